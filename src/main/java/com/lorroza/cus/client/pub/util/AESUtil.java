/*
 * Encrypts and decrypts UTF-8 text with AES. Both directions build their cipher through the same
 * helper, so a string round-trips only when encrypt and decrypt get the same key string.
 */
package com.lorroza.cus.client.pub.util;

import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 密钥为 key 的 SHA-256, 密文为 Base64
 */
public class AESUtil {

	public static String encrypt(String content, String key) throws Exception {
		return Base64.getEncoder().encodeToString(
				cipher(Cipher.ENCRYPT_MODE, key).doFinal(content.getBytes("UTF-8")));
	}

	public static String decrypt(String content, String key) throws Exception {
		// Throws if content isn't valid Base64, or if the padding doesn't check out, as happens
		// under a different key.
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(
				Base64.getDecoder().decode(content)), "UTF-8");
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		// The 32-byte digest selects AES-256, whatever the length of the key string.
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(k, "AES"));
		return cipher;
	}
}
