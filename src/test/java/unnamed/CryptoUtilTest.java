/*
 * Checks CryptoUtil round trips on this machine: the token is the device id encrypted under
 * TOKEN_KEY, and a binary encrypted under the key derived from the device id decrypts only with
 * that key.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CryptoUtilTest {

	/**
	 * Raw AES encryption, the counterpart of CryptoUtil.decrypt, standing in for the server side.
	 */
	private static byte[] encrypt(byte[] data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return cipher.doFinal(data);
	}

	@Test
	public void tokenCarriesTheDeviceId() throws Exception {
		String id = CryptoUtil.getDeviceId();
		String token = CryptoUtil.encrypt(id);
		assertNotEquals(id, token);
		byte[] plain = CryptoUtil.decrypt(Base64.getDecoder().decode(token), CryptoUtil.TOKEN_KEY);
		assertEquals(id, new String(plain, StandardCharsets.UTF_8));
	}

	@Test
	public void binaryDecryptsOnlyWithThisDevicesKey() throws Exception {
		// For a six-byte MAC, the twelve hex digits plus "stan" make 16 bytes, which is an AES-128
		// key.
		String key = CryptoUtil.getDeviceId().replace(":", "") + "stan";
		// 5000 is not a multiple of the 16-byte block size, so padding is exercised.
		byte[] binary = new byte[5000];
		for (int i = 0; i < binary.length; i++) {
			binary[i] = (byte) i;
		}
		assertArrayEquals(binary, CryptoUtil.decrypt(encrypt(binary, key), key));
		try {
			// Any exception counts as a refusal; fail throws an AssertionError, which this catch
			// does not take.
			CryptoUtil.decrypt(encrypt(binary, "000000000000stan"), key);
			fail("A binary made for another device decrypted");
		} catch (Exception expected) {
		}
	}
}
