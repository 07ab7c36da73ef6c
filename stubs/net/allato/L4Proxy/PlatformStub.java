/*
 * Serves HTTP and HTTPS on loopback ports picked by the system. Over HTTP it answers certificate
 * and login checks with 0 or -1, the policy number, and SSO info when the cookie matches. Over
 * HTTPS it checks a Base64 X.509 certificate with its password and checks known session ids. Every
 * reply has status 200.
 */
package net.allato.L4Proxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the platform's servers, which cannot be had here, on 127.0.0.1: over HTTP the
 * SafeGate gateway and the SSO info service; over HTTPS (stubs/platform.p12) SSO sign-on.
 */
public class PlatformStub {

	public final HttpServer http;
	public final HttpsServer https;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	public PlatformStub(String user, String password, String cookie, int policy) throws Exception {
		InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
		http = HttpServer.create(loopback, 0);
		http.createContext("/safegate/cert", ex -> reply(ex, user.equals(form(ex.getRequestURI().getRawQuery()).get("cn")) ? "0" : "-1"));
		http.createContext("/safegate/login", ex -> {
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			reply(ex, user.equals(query.get("uid")) && password.equals(query.get("pwd")) ? "0" : "-1");
		});
		http.createContext("/safegate/policy", ex -> reply(ex, String.valueOf(policy)));
		http.createContext("/service/authn/sso/info", ex -> {
			Map<String, String> form = form(body(ex));
			reply(ex, !cookie.equals(ex.getRequestHeaders().getFirst("Cookie")) ? json("fail") : json("success", "title",
					form.get("title"), "serviceproviderid", form.get("serviceproviderid"), "type", form.get("type"), "sessionid", newSession()));
		});
		http.start();
		https = HttpsServer.create(loopback, 0);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		https.createContext("/service/authn/sso/certificate", ex -> {
			try {
				Map<String, String> form = form(body(ex));
				byte[] certificate = Base64.getDecoder().decode(form.get("certificate"));
				CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate));
				reply(ex, !password.equals(form.get("password")) ? json("fail") : json("success", "sessionid", newSession(), "issueInstant", System.currentTimeMillis(), "TTL", 3600));
			} catch (Exception e) {
				reply(ex, json("fail"));
			}
		});
		https.createContext("/service/authn/sso/session", ex -> reply(ex, sessions.contains(form(body(ex)).get("sessionid"))
				? json("success", "issueInstant", System.currentTimeMillis()) : json("fail")));
		https.start();
	}

	private String newSession() {
		String session = UUID.randomUUID().toString();
		sessions.add(session);
		return session;
	}

	private static String json(String status, Object... pairs) {
		Map<String, Object> json = new HashMap<>();
		json.put("status", status);
		for (int i = 0; i < pairs.length; i += 2)
			json.put((String) pairs[i], pairs[i + 1]);
		return new JSONObject(json).toString();
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), "UTF-8");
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
