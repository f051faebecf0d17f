package com.jalneren.skins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the widget-skin store's server, on loopback only. It holds a few placeholder packs
 * beside it (skins.txt lists them; PRODUCT_ID/assets and PRODUCT_ID/screenshots hold their files)
 * and answers, under /equalizer:
 * GET skins.txt, the pack list; GET screenshots/PRODUCT_ID.zip; and POST download with key,
 * dhash, version and skin, which answers the pack's assets as a zip when key is
 * Base64(SHA-1(version + shared key + dhash + salt + skin)), 403 otherwise.
 *
 * Run: java -cp target/classes com.jalneren.skins.SkinServer [port]
 */
public final class SkinServer {

	public static final File PACKS = new File("stubs/com/jalneren/skins");
	private static final String KEY = "eq-skins-7f3a";
	private static final String SALT = "c41d9e";

	private SkinServer() {
	}

	/** Starts the server on this port (0: any free one) and returns it. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/equalizer/", SkinServer::answer);
		server.start();
		return server;
	}

	/** The address that the app's skin server setting takes to reach this server. */
	public static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/equalizer";
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/equalizer/".length());
		if (path.equals("skins.txt")) {
			send(exchange, 200, Files.readAllBytes(new File(PACKS, "skins.txt").toPath()));
		} else if (path.startsWith("screenshots/") && path.endsWith(".zip")) {
			String pack = path.substring("screenshots/".length(), path.length() - 4);
			send(exchange, 200, zip(new File(new File(PACKS, pack), "screenshots")));
		} else if (path.equals("download") && exchange.getRequestMethod().equals("POST")) {
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String pack = form.get("skin");
			if (pack == null || !keyOf(form.get("version"), form.get("dhash"), pack).equals(form.get("key"))) {
				send(exchange, 403, new byte[0]);
			} else {
				send(exchange, 200, zip(new File(new File(PACKS, pack), "assets")));
			}
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	static String keyOf(String version, String dhash, String pack) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1")
					.digest((version + KEY + dhash + SALT + pack).getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		return form;
	}

	/** The folder's files as a zip; null when there is no such folder. */
	private static byte[] zip(File folder) throws IOException {
		File[] files = folder.listFiles();
		if (files == null) {
			return null;
		}
		Arrays.sort(files);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File file : files) {
				zip.putNextEntry(new ZipEntry(folder.getName() + "/" + file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		if (body == null) {
			status = 404;
			body = new byte[0];
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Skin server stand-in at " + url(server) + " (run the app with -Dskins.server=" + url(server) + ")");
	}
}
