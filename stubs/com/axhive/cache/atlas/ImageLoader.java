/*
 * Stand-in for the outside image library com.axhive.cache.atlas: downloads an image's bytes on a
 * worker thread and hands them to the callback (on the given handler, or on the worker when none).
 */
package com.axhive.cache.atlas;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ImageLoader {

	public interface LoadedCallback {
		/** Null when the image could not be loaded. */
		void loaded(ImageLoaderResult result);
	}

	public static class ImageLoaderResult {
		private final byte[] rawImage;

		public ImageLoaderResult(byte[] rawImage) {
			this.rawImage = rawImage;
		}

		public byte[] getRawImage() {
			return rawImage;
		}
	}

	private final Map<String, byte[]> memoryCache = new HashMap<String, byte[]>();

	public void asyncLoadImage(final String url, final String tag, final String md5, final boolean useCache,
			final LoadedCallback callback, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] bytes;
				synchronized (memoryCache) {
					bytes = useCache ? memoryCache.get(tag + url) : null;
				}
				if (bytes == null) {
					bytes = download(url);
					if (bytes != null && useCache) {
						synchronized (memoryCache) {
							memoryCache.put(tag + url, bytes);
						}
					}
				}
				final ImageLoaderResult result = bytes == null ? null : new ImageLoaderResult(bytes);
				Runnable deliver = new Runnable() {
					@Override
					public void run() {
						callback.loaded(result);
					}
				};
				if (handler != null) handler.post(deliver);
				else deliver.run();
			}
		}, "ImageLoader").start();
	}

	static byte[] download(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
				return out.toByteArray();
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
