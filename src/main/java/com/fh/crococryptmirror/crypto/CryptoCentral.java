package com.fh.crococryptmirror.crypto;

import com.fh.crococryptmirror.utils.Ini;

import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Creates and opens the user's key. The keyfile keeps the random PBKDF2 salt and the key id, so a
 * wrong password is seen when the key is opened.
 */
public class CryptoCentral {
	static SecureRandom random;

	public static synchronized void INIT() {
		if (random == null)
			random = new SecureRandom();
	}

	public static boolean exists(Ini keyfile) {
		return keyfile.get("keyid") != null;
	}

	/**
	 * Returns the new key, or null when the keyfile could not be saved.
	 */
	public static Crypto create(Ini keyfile, char[] pw) throws Exception {
		INIT();
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		Crypto crypto = new Crypto(derive(pw, salt));
		keyfile.set("salt", Base64.encodeBase64String(salt));
		keyfile.set("keyid", Long.toString(crypto.keyid()));
		return keyfile.save() ? crypto : null;
	}

	/**
	 * Returns null when the password does not give the stored key id.
	 */
	public static Crypto open(Ini keyfile, char[] pw) throws Exception {
		INIT();
		Crypto crypto = new Crypto(derive(pw, Base64.decodeBase64(keyfile.get("salt"))));
		return Long.toString(crypto.keyid()).equals(keyfile.get("keyid")) ? crypto : null;
	}

	private static byte[] derive(char[] pw, byte[] salt) throws Exception {
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		return f.generateSecret(new PBEKeySpec(pw, salt, 100000, 256)).getEncoded();
	}
}
