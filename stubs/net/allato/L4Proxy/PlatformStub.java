package net.allato.L4Proxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's servers, which cannot be had here, started by tests on
 * 127.0.0.1 with a system-chosen port: the SafeGate gateway over HTTP, answering a number as text.
 */
public class PlatformStub {

	public final HttpServer http;

	public PlatformStub(String user, String password, String cookie, int policy) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/safegate/cert", ex -> reply(ex, user.equals(form(ex.getRequestURI().getRawQuery()).get("cn")) ? "0" : "-1"));
		http.createContext("/safegate/login", ex -> {
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			reply(ex, user.equals(query.get("uid")) && password.equals(query.get("pwd")) ? "0" : "-1");
		});
		http.createContext("/safegate/policy", ex -> reply(ex, String.valueOf(policy)));
		http.start();
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : text.split("&")) {
			String[] keyValue = pair.split("=", 2);
			form.put(keyValue[0], URLDecoder.decode(keyValue[keyValue.length - 1], "UTF-8"));
		}
		return form;
	}

	private static void reply(HttpExchange ex, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
