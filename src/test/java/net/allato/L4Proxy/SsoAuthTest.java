/*
 * Tests SsoAuth sign-on by certificate and by session against the HTTPS server, and
 * L4ProxyArd.getSSoInfo against the HTTP one. It also covers the expiry check on the stored
 * session file and logout.
 */
package net.allato.L4Proxy;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.allato.L4Proxy.utils.CryptoHelper;

import org.json.JSONObject;
import org.junit.Test;

public class SsoAuthTest extends PlatformTest {

	@Test
	public void signsOn() throws Exception {
		SsoAuth sso = SsoAuth.getInstance();
		String server = "https://127.0.0.1:" + stub.https.getAddress().getPort();
		// The password and app id both contain &, so sign-on only succeeds if they are encoded as
		// form fields.
		assertEquals("success", new JSONObject(sso.ssoAuthByCert("se&cret", "app&1", server)).getString("status"));
		assertTrue(sso.checkSessionValidate());
		Path file = Paths.get(EXTERNAL, "Middleware", "ssoInfo.dat");
		// Setting issueInstant to 0 inside the encrypted session file must make
		// checkSessionValidate report the session as expired. ssoAuthBySession can still renew it,
		// because the server still holds that session id.
		JSONObject stored = new JSONObject(CryptoHelper.decrypt("SSO_KEY_PLACEHOLDER", new String(Files.readAllBytes(file))));
		Files.write(file, CryptoHelper.encrypt("SSO_KEY_PLACEHOLDER", stored.put("issueInstant", 0).toString()).getBytes());
		assertFalse(sso.checkSessionValidate());
		assertEquals("success", new JSONObject(sso.ssoAuthBySession("app&1", server)).getString("status"));
		assertTrue(sso.checkSessionValidate());
		sso.ssoLogout();
		assertFalse(sso.checkSessionValidate());
	}

	@Test
	public void getsSsoInfo() throws Exception {
		L4ProxyArd ard = L4ProxyArd.getInstance();
		assertTrue(ard.L4ProxyConnectVPN());
		JSONObject info = new JSONObject(ard.getSSoInfo("app&1", "web"));
		assertEquals("success", info.getString("status"));
		assertEquals("engineer", info.getString("title"));
		assertEquals("app&1", info.getString("serviceproviderid"));
		// Setting the static cookie to a value the server does not expect must make the info call
		// return status fail.
		L4ProxyArd.cookie = "unknown";
		assertEquals("fail", new JSONObject(ard.getSSoInfo("app&1", "web")).getString("status"));
	}
}
