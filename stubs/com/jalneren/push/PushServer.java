/*
 * Keeps registrations in one static, synchronized map held in insertion order, shared by every
 * server that start opens in this JVM; registrations() hands out that live map, not a copy. Each
 * request is answered with status 200 and no body.
 */
package com.jalneren.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app's push-registration server, on loopback only. It keeps the registrations it
 * is sent: POST /register (regId, packageName, unlocked, oldRegId, which it drops) and POST
 * /unregister (regId).
 *
 * Run: java -cp target/classes com.jalneren.push.PushServer [port]
 */
public final class PushServer {

	/** The registrations kept: registration id to its form parameters. */
	private static final Map<String, Map<String, String>> REGISTRATIONS =
			Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());

	private PushServer() {
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/register", PushServer::register);
		server.createContext("/unregister", PushServer::unregister);
		server.start();
		return server;
	}

	public static Map<String, Map<String, String>> registrations() {
		return REGISTRATIONS;
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		return form;
	}

	private static void register(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		if (form.containsKey("oldRegId")) {
			REGISTRATIONS.remove(form.get("oldRegId"));
		}
		REGISTRATIONS.put(form.get("regId"), form);
		answer(exchange, 200);
	}

	private static void unregister(HttpExchange exchange) throws IOException {
		REGISTRATIONS.remove(form(exchange).get("regId"));
		answer(exchange, 200);
	}

	private static void answer(HttpExchange exchange, int status) throws IOException {
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		System.out.println("Push server stand-in on port " + server.getAddress().getPort());
	}
}
