/*
 * Posts URL-encoded forms and returns the whole response body as text. postHttps opens an HTTPS
 * connection with MyHostnameVerifier. post is shared with HttpClient and works on any connection
 * the caller has already set up.
 */
package net.allato.L4Proxy.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

public class NetHelper {

	private static NetHelper instance = null;

	private NetHelper() {
	}

	public synchronized static NetHelper getInstance() {
		if (instance == null)
			instance = new NetHelper();
		return instance;
	}

	/**
	 * Returns null when any step throws, including a non-HTTPS URL, where the cast to
	 * HttpsURLConnection fails, so callers must treat null as failure.
	 */
	public String postHttps(String url, String body) {
		try {
			HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
			conn.setHostnameVerifier(new MyHostnameVerifier());
			return post(conn, body);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Callers set request headers such as Cookie before calling, because getOutputStream starts
	 * the request.
	 */
	static String post(HttpURLConnection conn, String body) throws IOException {
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream os = conn.getOutputStream();
		os.write(body.getBytes("UTF-8"));
		os.close();
		// The \\A delimiter matches only at the start of input, so next() returns the whole body
		// as one token. An empty body has no token and gives "".
		Scanner sc = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
		String result = sc.hasNext() ? sc.next() : "";
		sc.close();
		return result;
	}
}
