/*
 * Device id, device token and AES decryption of the downloaded application binary.
 */
package unnamed;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
	static final String TOKEN_KEY = "mirelioprimeapp1";

	/**
	 * Last device token sent to the server.
	 */
	public static String token;

	/**
	 * MAC address of the first non-loopback interface that has one, as XX:XX:XX:XX:XX:XX.
	 */
	public static String getDeviceId() throws Exception {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] mac = ni.getHardwareAddress();
			if (ni.isLoopback() || mac == null || mac.length == 0) {
				continue;
			}
			StringBuilder id = new StringBuilder();
			for (byte b : mac) {
				id.append(id.length() > 0 ? ":" : "").append(String.format("%02X", b));
			}
			return id.toString();
		}
		throw new IllegalStateException("No network interface with a hardware address");
	}

	/**
	 * Encrypts a text with the program's own key, as Base64.
	 */
	public static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(TOKEN_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Decrypts data encrypted with AES under a 16 character key.
	 */
	public static byte[] decrypt(byte[] data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return cipher.doFinal(data);
	}

	public static void register(String token) {
		CryptoUtil.token = token;
	}
}
