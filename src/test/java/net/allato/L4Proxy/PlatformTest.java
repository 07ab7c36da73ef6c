/*
 * Base class for the tests. It runs them under Robolectric with external storage pointed at
 * target/test-classes and starts one PlatformStub held in a static field. Before each test it
 * rewrites platform/ipConfig.txt so the gateway and platform addresses point at that stub.
 */
package net.allato.L4Proxy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.allato.L4Proxy.utils.CryptoHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** External storage is target/test-classes, where platform/ and Middleware/ hold the certificate files. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlatformTest {

	static final String EXTERNAL = new File("target/test-classes").getAbsolutePath();
	static PlatformStub stub;

	@Before
	public void setUpPlatform() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(EXTERNAL));
		// The stub is created only on first use, so every later test in the run talks to the same
		// pair of servers and ports.
		if (stub == null)
			stub = new PlatformStub("alice", "se&cret", "cookie1", 7);
		// The config is rewritten before each test, which undoes the wrong password that
		// connectsVPN leaves behind.
		writeIpConfig("certpass");
	}

	static int port() {
		return stub.http.getAddress().getPort();
	}

	static void writeIpConfig(String certPass) throws Exception {
		// The VPN and platform entries both use the HTTP port, because that one server answers the
		// safegate paths and the SSO info path. cerPass is encrypted with the same literal key as
		// AESEncryptor.KEY, so the app can decrypt it.
		JSONObject config = new JSONObject().put("vpnIp", "127.0.0.1").put("vpnPort", port())
				.put("platIp", "127.0.0.1").put("platPort", port()).put("cookie", "cookie1")
				.put("cerPass", CryptoHelper.encrypt("AES_KEY_PLACEHOLDER", certPass));
		Files.write(Paths.get(EXTERNAL, "platform", "ipConfig.txt"), config.toString().getBytes());
	}
}
