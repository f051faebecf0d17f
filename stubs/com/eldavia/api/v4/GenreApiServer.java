package com.eldavia.api.v4;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the web music-metadata API's artist-genre lookup, on loopback only. It answers
 * GET /api/v4/artist/genres?name=ARTIST from its data file (artist-genres.txt beside it, one
 * "artist|genre,genre" a line) as {"response":{"status":{"code":0,...},"genres":[{"name":...}]}};
 * an unknown artist gets status code 5.
 *
 * Run: java -cp target/classes com.eldavia.api.v4.GenreApiServer [port]
 */
public final class GenreApiServer {

	public static final String PATH = "/api/v4/artist/genres";
	public static final File DATA = new File("stubs/com/eldavia/api/v4/artist-genres.txt");

	private GenreApiServer() {
	}

	/** Starts the server on this port (0: any free one) and returns it. */
	public static HttpServer start(int port) throws IOException {
		final Map<String, String[]> genres = new HashMap<String, String[]>();
		for (String line : Files.readAllLines(DATA.toPath(), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && line.contains("|")) {
				String[] parts = line.split("\\|", 2);
				genres.put(parts[0].trim().toLowerCase(), parts[1].split(","));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, exchange -> answer(exchange, genres));
		server.start();
		return server;
	}

	/** The address that the app's API setting takes to reach this server. */
	public static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	private static void answer(HttpExchange exchange, Map<String, String[]> genres) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String artist = query != null && query.startsWith("name=")
				? URLDecoder.decode(query.substring(5), "UTF-8").trim().toLowerCase() : "";
		String[] known = genres.get(artist);
		StringBuilder json = new StringBuilder("{\"response\":{\"status\":");
		if (known == null) {
			json.append("{\"code\":5,\"message\":\"The Identifier specified does not exist\"}");
		} else {
			json.append("{\"code\":0,\"message\":\"Success\"},\"genres\":[");
			for (int i = 0; i < known.length; i++) {
				json.append(i > 0 ? "," : "").append("{\"name\":\"").append(known[i].trim()).append("\"}");
			}
			json.append("]");
		}
		byte[] body = json.append("}}").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(known == null ? 400 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Genre API stand-in at " + url(server));
	}
}
