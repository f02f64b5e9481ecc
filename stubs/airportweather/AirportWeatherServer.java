/*
 * Stand-in for the airport weather server that Main asks for the airports around a location.
 * JDK only. GET /airports?lat=LAT&lon=LON answers, one airport a line, the airports of the data
 * file that lie within RADIUS_KM of the asked point:
 *   code,name,latitude,longitude,elevation_m,qnh_inHg,observation_time
 * The data file has the same format; lines starting with # are skipped.
 *
 * Command line (from the project folder; DATA defaults to stubs/airportweather/airports.csv):
 *   java stubs/airportweather/AirportWeatherServer.java PORT [DATA]
 * Tests: int port = AirportWeatherServer.start(0, dataFile); ... AirportWeatherServer.stop();
 */
package airportweather;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class AirportWeatherServer {

	public static final double RADIUS_KM = 150;

	private static HttpServer server;

	// Starts the server on the loopback address (port 0: a free port) and returns the bound port
	public static int start(int port, File data) throws IOException {
		final List<String> airports = Files.readAllLines(data.toPath(), StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/airports", exchange -> {
			double lat = 0, lon = 0;
			for (String param : exchange.getRequestURI().getQuery().split("&")) {
				String[] pair = param.split("=");
				if (pair[0].equals("lat")) {
					lat = Double.parseDouble(pair[1]);
				} else if (pair[0].equals("lon")) {
					lon = Double.parseDouble(pair[1]);
				}
			}
			StringBuilder reply = new StringBuilder();
			for (String line : airports) {
				String[] fields = line.split(",");
				if (line.startsWith("#") || fields.length < 7) {
					continue;
				}
				if (distanceKm(lat, lon, Double.parseDouble(fields[2]), Double.parseDouble(fields[3])) <= RADIUS_KM) {
					reply.append(line).append('\n');
				}
			}
			byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public static void stop() {
		server.stop(0);
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1) / 2;
		double dLon = Math.toRadians(lon2 - lon1) / 2;
		double a = Math.sin(dLat) * Math.sin(dLat)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon) * Math.sin(dLon);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public static void main(String[] args) throws IOException {
		File data = new File(args.length > 1 ? args[1] : "stubs/airportweather/airports.csv");
		int port = start(Integer.parseInt(args[0]), data);
		System.out.println("Airport weather stand-in on http://127.0.0.1:" + port + "/airports?lat=..&lon=..");
	}
}
