package com.fh.crococryptmirror.crypto;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds one AES-256 key. Headers are encrypted with AES/CBC/PKCS5Padding (528 plain bytes become
 * 544), contents with AES/CTR/NoPadding, so they can follow the headers and be read to the end.
 */
public class Crypto {
	private final SecretKeySpec key;
	private final long keyid;
	private final byte[] salt;

	private Cipher cbc, ctr;

	public Crypto(byte[] key) throws GeneralSecurityException {
		this.key = new SecretKeySpec(key, "AES");
		this.keyid = ByteBuffer.wrap(derive("keyid")).getLong();
		this.salt = derive("salt");
	}

	private byte[] derive(String label) throws GeneralSecurityException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(label.getBytes());
		return md.digest(key.getEncoded());
	}

	/**
	 * Stored in the keyfile and in every CryptHeader; it tells which key a container needs.
	 */
	public long keyid() {
		return keyid;
	}

	/**
	 * The secret name salt, stable for this key.
	 */
	public byte[] salt() {
		return salt;
	}

	public static byte[] randIv() {
		byte[] iv = new byte[16];
		CryptoCentral.random.nextBytes(iv);
		return iv;
	}

	private Cipher cbc(int mode, byte[] iv) throws GeneralSecurityException {
		if (cbc == null)
			cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cbc.init(mode, key, new IvParameterSpec(iv));
		return cbc;
	}

	private Cipher ctr(int mode, byte[] iv) throws GeneralSecurityException {
		if (ctr == null)
			ctr = Cipher.getInstance("AES/CTR/NoPadding");
		ctr.init(mode, key, new IvParameterSpec(iv));
		return ctr;
	}

	public OutputStream makeCrocoOS(OutputStream out, byte[] iv) throws GeneralSecurityException {
		return new CipherOutputStream(out, cbc(Cipher.ENCRYPT_MODE, iv));
	}

	public byte[] makeCrocoDec(byte[] buf, byte[] iv) throws GeneralSecurityException {
		return cbc(Cipher.DECRYPT_MODE, iv).doFinal(buf);
	}

	public OutputStream makeCrocoOSstream(OutputStream out, byte[] iv) throws GeneralSecurityException {
		return new CipherOutputStream(out, ctr(Cipher.ENCRYPT_MODE, iv));
	}

	public InputStream makeCrocoISstream(InputStream in, byte[] iv) throws GeneralSecurityException {
		return new CipherInputStream(in, ctr(Cipher.DECRYPT_MODE, iv));
	}

	/**
	 * Drops the cached ciphers; the key stays.
	 */
	public void deinitCacheOnly() {
		cbc = null;
		ctr = null;
	}
}
