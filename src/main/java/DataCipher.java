import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Data encryption: AES/ECB/PKCS5Padding with one fixed 128-bit key. Stored passwords and the
 * names in archive file names are lower-case hex.
 */
public class DataCipher {

	private static final byte[] KEY = HexFormat.of().parseHex("3a7c91e45b0d28f6c13e9a4d7b25e8f0");

	private static byte[] run(int mode, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"));
		return cipher.doFinal(data);
	}

	/**
	 * Decrypts hex text to the plain string; throws on anything else.
	 */
	public static String decrypt(String hex) throws Exception {
		return new String(run(Cipher.DECRYPT_MODE, HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
	}

	/**
	 * Encrypts to lower-case hex.
	 */
	public static String encrypt(String plain) throws Exception {
		return HexFormat.of().formatHex(run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Writes the encrypted bytes of file from to file to.
	 */
	public static void encryptFile(String from, String to) throws Exception {
		Files.write(Paths.get(to), run(Cipher.ENCRYPT_MODE, Files.readAllBytes(Paths.get(from))));
	}
}
