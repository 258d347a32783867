/*
 * Stand-in for the WebLogic server's SerializedSystemIni, which no registry serves. It reads the
 * domain key, a 16-byte AES key, from security/SerializedSystemIni.dat under the domain root: the
 * system property weblogic.RootDirectory, else the current directory.
 */
package weblogic.security.internal;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import weblogic.security.internal.encryption.EncryptionService;

public class SerializedSystemIni {
	/**
	 * @return the domain's encryption service, or null when the domain has no key file
	 */
	public static EncryptionService getExistingEncryptionService() {
		File keyFile = new File(System.getProperty("weblogic.RootDirectory", "."), "security/SerializedSystemIni.dat");
		if (!keyFile.isFile()) {
			return null;
		}
		try {
			return new EncryptionService(Files.readAllBytes(keyFile.toPath()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
