package com.mirabex.tunekast3.utils;

import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET of the station's documents.
 */
@Singleton
public class MirabexHttpUtils {
	public static final int TIMEOUT = 15000;

	/**
	 * The body of a successful answer. A timeout throws SocketTimeoutException, any other answer
	 * than 2xx an IOException.
	 */
	public String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		try {
			int code = connection.getResponseCode();
			if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + url);
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
				return out.toString("UTF-8");
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * A link of a document made absolute against the document's own URL; null or empty stays.
	 */
	public static String resolve(String documentUrl, String link) {
		if (link == null || link.length() == 0) return link;
		try {
			return new URL(new URL(documentUrl), link).toString();
		} catch (IOException e) {
			return link;
		}
	}
}
