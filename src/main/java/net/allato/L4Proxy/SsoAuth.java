/*
 * Keeps an SSO session in an encrypted file on external storage and refreshes it against a server.
 * Certificate login posts the native library's base64 certificate with the password and, on status
 * success, replaces the file with the encrypted raw response. Session login posts the stored
 * session id and, on success, rewrites the file with the server's new issueInstant.
 * checkSessionValidate judges the stored session locally from sessionid, issueInstant and TTL, and
 * ssoLogout deletes the file.
 */
package net.allato.L4Proxy;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import net.allato.L4Proxy.utils.CryptoHelper;
import net.allato.L4Proxy.utils.NetHelper;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SsoAuth {

	public String TAG = getClass().getName();
	private static final String SMK = "SSO_KEY_PLACEHOLDER";
	private String ssoInfoFile = Environment.getExternalStorageDirectory().getPath() + "/Middleware/ssoInfo.dat";
	private static final String certPath = Environment.getExternalStorageDirectory().getPath() +
			"/Middleware";
	private static final String STATUS_SUCCESS = "success";
	private static final String KEY_SSO_SESSION = "sessionid";
	private static final String KEY_SSO_ISSUEINSTANT = "issueInstant";
	private static final String KEY_SSO_TTL = "TTL";

	private static SsoAuth instance = null;

	private SsoAuth() {
	}

	public synchronized static SsoAuth getInstance() {
		if (instance == null)
			instance = new SsoAuth();
		return instance;
	}

	/**
	 * Reads one chunk sized by available(), then closes the caller's stream itself.
	 */
	private String streamRead(InputStream is) throws IOException {
		int buffersize = is.available();
		byte[] buffer = new byte[buffersize];
		is.read(buffer);
		is.close();

		return EncodingUtils.getString(buffer, "UTF-8");
	}

	/**
	 * Null means the file is missing or reading or decrypting threw, so callers treat it as no
	 * session.
	 */
	private String getDeSsoInfo() {
		File file = new File(ssoInfoFile);
		if (!file.exists()) {
			return null;
		}
		try {
			FileInputStream fis = new FileInputStream(file);
			String enSsoInfo = streamRead(fis);
			return CryptoHelper.decrypt(SMK, enSsoInfo);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public Boolean checkSessionValidate() {
		String deSsoInfo = getDeSsoInfo();
		if (deSsoInfo == null)
			return false;
		try {
			JSONObject ssoJson = new JSONObject(deSsoInfo);
			// getString throws when the key is absent, and the catch turns that into false.
			String sessionId = ssoJson.getString(KEY_SSO_SESSION);
			if (sessionId == null || sessionId.equals(""))
				return false;
			// issueInstant is in milliseconds, TTL in seconds: 90000 ms with TTL 60 gives 90 > 60,
			// stale; 60999 ms truncates to 60, still valid.
			long now = System.currentTimeMillis();
			long ssoIssueInstant = ssoJson.getLong(KEY_SSO_ISSUEINSTANT);
			int ttl = ssoJson.getInt(KEY_SSO_TTL);
			long timeOffset = now - ssoIssueInstant;
			if (timeOffset / 1000 > ttl) {
				return false;
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	public String ssoAuthByCert(String password, String appID, String serverAddress) {
		String reqUrl = serverAddress + "/service/authn/sso/certificate";
		String certBase64 = L4ProxyArd.getInstance().getCertBase64(
				certPath);
		String postBody = "ip=192.168.1.110&serviceproviderid=" + URLEncoder.encode(appID) + "&password=" + URLEncoder.encode(password)
				+ "&certificate=" + URLEncoder.encode(certBase64);
		String retSsoInfo = NetHelper.getInstance().postHttps(reqUrl, postBody);
		// A null or empty response is returned as is and leaves the stored file untouched.
		if (retSsoInfo == null || retSsoInfo.equals(""))
			return retSsoInfo;
		try {
			JSONObject retJson = new JSONObject(retSsoInfo);
			String status = retJson.getString("status");
			if (status.equals(STATUS_SUCCESS)) {
				// The old file is deleted first, so a failure while encrypting or writing leaves
				// no session stored.
				ssoLogout();
				String enSsoInfo = CryptoHelper
						.encrypt(SMK, retSsoInfo);
				FileWriter fw = new FileWriter(ssoInfoFile);
				fw.write(enSsoInfo);
				fw.flush();
				fw.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The raw response is returned whatever its status; parse or save exceptions are only
		// printed.
		return retSsoInfo;

	}

	public String ssoAuthBySession(String appID, String serverAddress) {
		String reqUrl = serverAddress + "/service/authn/sso/session";
		String ssoInfo = getDeSsoInfo();
		if (ssoInfo == null)
			return null;
		try {
			JSONObject ssoJson = new JSONObject(ssoInfo);
			String sessionId = ssoJson.getString(KEY_SSO_SESSION);
			String postBody = "serviceproviderid=" + URLEncoder.encode(appID) + "&sessionid=" + sessionId;

			String retSsoInfo = NetHelper.getInstance().postHttps(reqUrl, postBody);
			// A null or non-JSON response throws here and the method returns null, keeping the old
			// file.
			JSONObject retJsonObj = new JSONObject(retSsoInfo);
			String status = retJsonObj.getString("status");
			if (status.equals(STATUS_SUCCESS)) {
				String newAuthTime = retJsonObj.getString(KEY_SSO_ISSUEINSTANT);
				// Only issueInstant is replaced; sessionid and TTL keep their stored values.
				ssoJson.put(KEY_SSO_ISSUEINSTANT, newAuthTime);
				ssoLogout();
				String newSsoInfo = ssoJson.toString();
				String enSsoInfo = CryptoHelper
						.encrypt(SMK, newSsoInfo);
				FileWriter fw = new FileWriter(ssoInfoFile);
				fw.write(enSsoInfo);
				fw.flush();
				fw.close();
			}
			return retSsoInfo;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public void ssoLogout() {
		File file = new File(ssoInfoFile);
		if (file.exists()) {
			file.delete();
		}
	}
}
