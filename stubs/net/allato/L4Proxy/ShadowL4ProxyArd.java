/*
 * Replaces L4ProxyArd's native methods under Robolectric. Certificate reads come from cert.cer and
 * cert.p12 in the given folder. Handshake and login call the HTTP gateway paths and remember the
 * gateway only on a reply of 0. The service run opens a loopback port and copies its connections
 * both ways to the named host:port.
 */
package net.allato.L4Proxy;

import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Scanner;

import javax.security.auth.x500.X500Principal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library libL4Proxy, which cannot be had here: a Robolectric shadow of
 * L4ProxyArd's natives. It asks PlatformStub over HTTP; a proxy port pipes straight to the server.
 */
@Implements(L4ProxyArd.class)
public class ShadowL4ProxyArd {

	private String gateway;

	@Implementation
	protected void nHook(byte[] libDir) {
		Log.i("L4Proxy", "nHook: " + new String(libDir));
	}

	@Implementation
	protected String nL4ProxyGetCertificate(byte[] certPath) {
		try {
			return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(new String(certPath), "cert.cer")));
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Implementation
	protected SubjectInfo nL4ProxyGetCertificateSubject(byte[] certPath) {
		try (InputStream is = new FileInputStream(new String(certPath) + "/cert.cer")) {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
			SubjectInfo info = new SubjectInfo();
			info.bDN = cert.getSubjectX500Principal()
					.getName(X500Principal.RFC2253, Collections.singletonMap("2.5.4.12", "T")).getBytes();
			info.boriginatetime = cert.getNotBefore().toString().getBytes();
			info.bendtime = cert.getNotAfter().toString().getBytes();
			return info;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Implementation
	protected int nL4ProxyShakeHandsWithVPN(byte[] address, int port, byte[] certPath, byte[] libPath, byte[] pass) {
		try (InputStream is = new FileInputStream(new String(certPath) + "/cert.p12")) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(is, new String(pass).toCharArray());
			X509Certificate cert = (X509Certificate) keyStore.getCertificate(keyStore.aliases().nextElement());
			String cn = cert.getSubjectX500Principal().getName().replaceAll("^(.*,)?CN=([^,]*).*$", "$2");
			return connect(address, port, "/safegate/cert?cn=" + URLEncoder.encode(cn));
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}
	}

	@Implementation
	protected int nLoginWithPass(byte[] address, int port, byte[] uid, byte[] pwd) {
		return connect(address, port, "/safegate/login?uid=" + URLEncoder.encode(new String(uid)) + "&pwd="
				+ URLEncoder.encode(new String(pwd)));
	}

	@Implementation
	protected int nL4ProxyGetPolicyFromSafeGate() {
		return gateway == null ? -1 : ask(gateway, "/safegate/policy");
	}

	@Implementation
	protected int nL4ProxyServiceRun(byte[] appDes) {
		try {
			String[] des = new String(appDes).split(":");
			int port = Integer.parseInt(des[1]);
			ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			new Thread(() -> {
				try {
					while (true) {
						Socket client = server.accept();
						Socket remote = new Socket(des[0], port);
						pipe(client, remote);
						pipe(remote, client);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}).start();
			return server.getLocalPort();
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}
	}

	private int connect(byte[] address, int port, String path) {
		String gateway = new String(address) + ":" + port;
		int ret = ask(gateway, path);
		if (ret == 0)
			this.gateway = gateway;
		return ret;
	}

	private static int ask(String gateway, String path) {
		try (Scanner sc = new Scanner(new URL("http://" + gateway + path).openStream())) {
			return sc.nextInt();
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}
	}

	private static void pipe(Socket from, Socket to) {
		new Thread(() -> {
			try {
				from.getInputStream().transferTo(to.getOutputStream());
				to.shutdownOutput();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}).start();
	}
}
