/*
 * Stand-in for com.asiainfo.uap.util.des.EncryptInterface, the outside DES library that the
 * password file is encrypted for; no registry serves it. Written from its one caller in
 * JndiPwd: DES/ECB/PKCS5Padding under the 8-byte key KEY_HEX, hex ciphertext in, UTF-8 text out.
 */
package com.asiainfo.uap.util.des;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptInterface {
	private static final String KEY_HEX = "5365637572697479";

	/**
	 * Decrypts a DES value of the password file.
	 * @param encryptData the ciphertext as hex digits
	 * @return the plain text
	 * @throws IllegalArgumentException when the value is no such ciphertext
	 */
	public static String desUnEncryptData(String encryptData) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(KEY_HEX), "DES"));
			return new String(cipher.doFinal(HexFormat.of().parseHex(encryptData)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("not a DES value of the password file: " + encryptData, e);
		}
	}
}
