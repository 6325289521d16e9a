/*
 * Stand-in for the station's server (not part of this app): serves the files of a data folder
 * and answers /weather?lat=..&lon=.. from the folder's places.json with the reports of the
 * nearest place within 50 km, or {"error": "Incorrect location"}.
 *
 * Run: java stubs/station/StationServer.java <data-folder> <port>
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StationServer {
	private static final double MAX_DISTANCE_KM = 50;

	private final HttpServer server;
	private final Path folder;

	public StationServer(Path folder, int port) throws IOException {
		this.folder = folder.toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + getPort() + "/" + path;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		try {
			if (uri.getPath().equals("/weather")) {
				send(exchange, 200, weather(uri.getRawQuery()).getBytes(StandardCharsets.UTF_8));
				return;
			}
			Path file = folder.resolve(uri.getPath().substring(1)).normalize();
			if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
				send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 200, Files.readAllBytes(file));
			}
		} catch (Exception e) {
			send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private String weather(String query) throws IOException {
		double lat = Double.NaN, lon = Double.NaN;
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length < 2) continue;
			if (parts[0].equals("lat")) lat = Double.parseDouble(parts[1]);
			if (parts[0].equals("lon")) lon = Double.parseDouble(parts[1]);
		}
		Map<String, String> nearest = null;
		double nearestKm = MAX_DISTANCE_KM;
		for (Map<String, String> place : readPlaces()) {
			double km = distanceKm(lat, lon, Double.parseDouble(place.get("lat")), Double.parseDouble(place.get("lon")));
			if (km <= nearestKm) {
				nearest = place;
				nearestKm = km;
			}
		}
		if (nearest == null) return "{\"error\": \"Incorrect location\"}";
		StringBuilder answer = new StringBuilder();
		for (String key : new String[] { "leadAudioUrl", "forecastAudioUrl", "preRollAudioUrl" }) {
			if (!nearest.containsKey(key)) continue;
			answer.append(answer.length() == 0 ? "{" : ", ").append('"').append(key).append("\": \"")
					.append(nearest.get(key)).append('"');
		}
		return answer.append('}').toString();
	}

	private static final Pattern OBJECT = Pattern.compile("\\{([^{}]*)\\}");
	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|(-?[0-9.eE+-]+))");

	/** places.json: a flat array of flat objects, so a pattern reads it without a JSON library. */
	private List<Map<String, String>> readPlaces() throws IOException {
		String text = new String(Files.readAllBytes(folder.resolve("places.json")), StandardCharsets.UTF_8);
		List<Map<String, String>> places = new ArrayList<>();
		Matcher object = OBJECT.matcher(text);
		while (object.find()) {
			Map<String, String> place = new LinkedHashMap<>();
			Matcher field = FIELD.matcher(object.group(1));
			while (field.find()) place.put(field.group(1), field.group(2) != null ? field.group(2) : field.group(3));
			places.add(place);
		}
		return places;
	}

	/** Great-circle distance; NaN (a missing coordinate) is never within reach. */
	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		StationServer server = new StationServer(Paths.get(args[0]), Integer.parseInt(args[1]));
		System.out.println("Station stand-in on " + server.url(""));
	}
}
