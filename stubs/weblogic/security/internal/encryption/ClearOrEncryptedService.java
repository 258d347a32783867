/*
 * Stand-in for the WebLogic server's ClearOrEncryptedService, which no registry serves. It writes
 * "{AES}" and the Base64 of what the domain's EncryptionService makes of the UTF-8 text.
 */
package weblogic.security.internal.encryption;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ClearOrEncryptedService {
	private final EncryptionService encryptionService;

	public ClearOrEncryptedService(EncryptionService encryptionService) {
		this.encryptionService = encryptionService;
	}

	public String encrypt(String clearText) {
		if (encryptionService == null) {
			throw new IllegalStateException("no encryption service: the domain key file was not found");
		}
		return "{AES}" + Base64.getEncoder().encodeToString(encryptionService.encryptBytes(clearText.getBytes(StandardCharsets.UTF_8)));
	}
}
