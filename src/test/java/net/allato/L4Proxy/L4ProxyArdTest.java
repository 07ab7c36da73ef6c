/*
 * Tests L4ProxyArd against the local servers that PlatformTest sets up. The tests cover reading
 * the certificate from external storage, connecting to the gateway and reading policy 7, logging
 * in with a password, and opening a forwarded port.
 */
package net.allato.L4Proxy;

import static org.junit.Assert.*;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Scanner;

import org.junit.Test;

public class L4ProxyArdTest extends PlatformTest {

	@Test
	public void readsCertificate() throws Exception {
		String dir = EXTERNAL + "/platform";
		L4ProxyArd ard = L4ProxyArd.getInstance();
		// The Base64 returned for the folder must decode to the exact bytes of cert.cer, and the
		// subject must give common name alice and title engineer.
		assertArrayEquals(Files.readAllBytes(Paths.get(dir, "cert.cer")), Base64.getDecoder().decode(ard.getCertBase64(dir)));
		assertEquals("alice", ard.getCertCN(dir));
		assertEquals("engineer", ard.getTitle());
	}

	@Test
	public void connectsVPN() throws Exception {
		L4ProxyArd ard = L4ProxyArd.getInstance();
		assertTrue(ard.L4ProxyConnectVPN());
		assertEquals(7, ard.L4ProxyGetPolicyFromSafeGate());
		// After the config is rewritten with a cerPass that encrypts a different password, the
		// next connect must fail.
		writeIpConfig("wrongpass");
		assertFalse(ard.L4ProxyConnectVPN());
	}

	@Test
	public void logsInWithPass() {
		// The password contains &, so it only matches if it is encoded on its way to the gateway.
		assertEquals(0, L4ProxyArd.getInstance().L4ProxyLoginWithPass("127.0.0.1", port(), "alice", "se&cret"));
		assertNotEquals(0, L4ProxyArd.getInstance().L4ProxyLoginWithPass("127.0.0.1", port(), "alice", "wrong"));
	}

	@Test
	public void connectsServer() throws Exception {
		// The returned host:port must carry plain HTTP through to the gateway, so fetching the
		// policy through it yields 7.
		String address = L4ProxyArd.getInstance().L4ProxyConnectServer("127.0.0.1:" + port());
		assertTrue(address.startsWith("127.0.0.1:"));
		try (Scanner sc = new Scanner(new URL("http://" + address + "/safegate/policy").openStream())) {
			assertEquals(7, sc.nextInt());
		}
	}
}
