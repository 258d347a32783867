/*
 * Tests JndiPwd by running its main on a password file, a directory of JDBC data-source XML files
 * and a backup directory, all inside a temporary folder. setUp writes a domain key file, points
 * weblogic.RootDirectory at it, and writes a password file whose sections hold DES-encrypted user
 * names and passwords. Each test writes data-source files, runs main, then checks the re-encrypted
 * passwords, the backups or the thrown exception.
 */
package pwdfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JndiPwdTest {
	// The key of the DES stand-in in stubs/.
	private static final byte[] DES_KEY = HexFormat.of().parseHex("5365637572697479");
	/**
	 * Sixteen ASCII bytes, so a valid AES-128 key; setUp stores it as the domain key and
	 * decryptPassword reads passwords back with it.
	 */
	private static final byte[] DOMAIN_KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File pwdFile;
	private File jdbcDir;
	private File bakDir;

	@Before
	public void setUp() throws Exception {
		File domain = tmp.newFolder("domain");
		new File(domain, "security").mkdir();
		Files.write(new File(domain, "security/SerializedSystemIni.dat").toPath(), DOMAIN_KEY);
		// The property is JVM-wide; resetting it before each test points it at that test's fresh
		// domain folder.
		System.setProperty("weblogic.RootDirectory", domain.getPath());
		pwdFile = new File(tmp.getRoot(), "pwd.ini");
		jdbcDir = tmp.newFolder("jdbc");
		bakDir = new File(tmp.getRoot(), "bak");
		// The billDS section stores the user "BILL" while its XML file says "bill", so the first
		// test passes only if main matches users without regard to case.
		Files.writeString(pwdFile.toPath(), section("crmDS", "scott", "tiger") + section("billDS", "BILL", "s3cret"));
	}

	@Test
	public void writesEncryptedPasswordsAndBacksUpMatchingFiles() throws Exception {
		File crm = jdbcFile("crmDS", "scott");
		File bill = jdbcFile("billDS", "bill");
		byte[] crmBefore = Files.readAllBytes(crm.toPath());
		byte[] billBefore = Files.readAllBytes(bill.toPath());

		run();

		assertEquals("tiger", decryptPassword(crm));
		assertEquals("s3cret", decryptPassword(bill));
		File[] backups = bakDir.listFiles();
		// listFiles gives no fixed order; sorting by path makes it stable, and the asserts expect
		// the billDS backup to come first.
		Arrays.sort(backups);
		assertEquals(2, backups.length);
		assertArrayEquals(billBefore, Files.readAllBytes(backups[0].toPath()));
		assertArrayEquals(crmBefore, Files.readAllBytes(backups[1].toPath()));
	}

	@Test
	public void leavesFileWithOtherUserUntouched() throws Exception {
		File crm = jdbcFile("crmDS", "other");
		byte[] before = Files.readAllBytes(crm.toPath());

		run();

		assertArrayEquals(before, Files.readAllBytes(crm.toPath()));
		// listFiles returns null for a missing directory, so this line also needs main to have
		// created the backup directory even when nothing was backed up.
		assertEquals(0, bakDir.listFiles().length);
	}

	@Test
	public void endsRunWhenPasswordFileHasNoSection() throws Exception {
		jdbcFile("unknownDS", "scott");

		assertThrows(IllegalStateException.class, this::run);
	}

	@Test
	public void nullPlainTextEncryptsToEmpty() {
		assertEquals("", JndiPwd.weblogicEncrypt(null));
	}

	private void run() throws Exception {
		JndiPwd.main(new String[] { pwdFile.getPath(), jdbcDir.getPath(), bakDir.getPath() });
	}

	private static String section(String name, String user, String password) throws Exception {
		return "[" + name + "]\nDBUSER=" + des(user) + "\nDBPASSWD=" + des(password) + "\n";
	}

	private static String des(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DES_KEY, "DES"));
		// ECB under a fixed key, so the same text always yields the same hex.
		return HexFormat.of().formatHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	private File jdbcFile(String name, String user) throws Exception {
		File file = new File(jdbcDir, name + "-jdbc.xml");
		Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<jdbc-data-source xmlns=\"http://xmlns.oracle.com/weblogic/jdbc-data-source\">\n"
				+ "  <name>" + name + "</name>\n"
				+ "  <jdbc-driver-params>\n"
				+ "    <properties><property><name>user</name><value>" + user + "</value></property></properties>\n"
				+ "    <password-encrypted>{AES}old</password-encrypted>\n"
				+ "  </jdbc-driver-params>\n"
				+ "</jdbc-data-source>\n");
		return file;
	}

	private static String decryptPassword(File jdbcFile) throws Exception {
		// Captures the Base64 after {AES} up to the next '<'; the result of find is unchecked, so
		// a file without a match fails at group with IllegalStateException.
		Matcher m = Pattern.compile("<password-encrypted>\\{AES\\}([^<]+)<").matcher(Files.readString(jdbcFile.toPath()));
		m.find();
		byte[] blob = Base64.getDecoder().decode(m.group(1));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The blob is a 16-byte IV followed by the ciphertext, so the IV is read from offset 0 and
		// decryption starts at offset 16.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DOMAIN_KEY, "AES"), new IvParameterSpec(blob, 0, 16));
		return new String(cipher.doFinal(blob, 16, blob.length - 16), StandardCharsets.UTF_8);
	}
}
