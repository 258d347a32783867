/*
 * Stand-in for the WebLogic server's EncryptionService, which no registry serves. It holds the
 * domain's AES key and encrypts with AES/CBC/PKCS5Padding under a random IV.
 */
package weblogic.security.internal.encryption;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionService {
	private final byte[] key;

	public EncryptionService(byte[] key) {
		this.key = key;
	}

	/**
	 * @return a random 16-byte IV followed by the ciphertext
	 */
	byte[] encryptBytes(byte[] plain) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] cipherText = cipher.doFinal(plain);
			byte[] out = new byte[iv.length + cipherText.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("cannot encrypt with the domain key", e);
		}
	}
}
