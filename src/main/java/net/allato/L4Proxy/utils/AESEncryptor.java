/*
 * Decrypts strings with CryptoHelper under the one fixed key held in KEY.
 */
package net.allato.L4Proxy.utils;

public class AESEncryptor {

	private static final String KEY = "AES_KEY_PLACEHOLDER";

	public String decrypt(String encrypted) throws Exception {
		return CryptoHelper.decrypt(KEY, encrypted);
	}
}
