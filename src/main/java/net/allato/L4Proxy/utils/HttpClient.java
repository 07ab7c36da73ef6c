/*
 * Lazily created singleton that posts a form to the platform's SSO info path over plain HTTP. It
 * sends the caller's cookie and hands the write and read to NetHelper.post.
 */
package net.allato.L4Proxy.utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpClient {

	private static HttpClient instance = null;

	private HttpClient() {
	}

	public synchronized static HttpClient getInstance() {
		if (instance == null)
			instance = new HttpClient();
		return instance;
	}

	public String post_getSSoInfo(String ip, String port, String title, String appId, String type, String cookie) {
		try {
			String url = "http://" + ip + ":" + port + "/service/authn/sso/info";
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestProperty("Cookie", cookie);
			// Each value is URL-encoded, so an id such as app&1 becomes app%261 and cannot split
			// the form into extra fields.
			String body = "title=" + URLEncoder.encode(title) + "&serviceproviderid=" + URLEncoder.encode(appId) + "&type=" + URLEncoder.encode(type);
			return NetHelper.post(conn, body);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
