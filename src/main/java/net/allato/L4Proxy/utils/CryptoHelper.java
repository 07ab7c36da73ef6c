/*
 * Encrypts and decrypts UTF-8 text with AES, carrying the ciphertext as Base64 without line
 * breaks.
 */
package net.allato.L4Proxy.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

	public static String encrypt(String key, String clearText) throws Exception {
		byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(clearText.getBytes("UTF-8"));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	public static String decrypt(String key, String encrypted) throws Exception {
		byte[] clear = getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
		return new String(clear, "UTF-8");
	}

	private static Cipher getCipher(int mode, String key) throws Exception {
		// Any key string is hashed to a 32-byte SHA-256 digest, so a key of any length gives a
		// 256-bit AES key, and the same string always gives the same key.
		byte[] rawKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		// No mode or padding is named, so the provider's default AES transformation is used for
		// both directions.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(mode, new SecretKeySpec(rawKey, "AES"));
		return cipher;
	}
}
