/*
 * The unencrypted prefix of every data file, which open checks against the key id before anything
 * is decrypted.
 */
package com.fh.crococryptmirror.datafile;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The plain 28 bytes at the start of every data file: version (4), key id (8), IV (16).
 */
public class CryptHeader {
	public static final int HEADER_SIZE = 28;
	public static final int VERSION = 1;

	private int version = VERSION;
	private long keyid;
	private byte[] iv = new byte[16];

	/**
	 * Reads the fields big-endian in the order createOut writes them. buf needs at least 28 bytes,
	 * or ByteBuffer throws BufferUnderflowException.
	 */
	public static CryptHeader instance(byte[] buf) {
		ByteBuffer bb = ByteBuffer.wrap(buf);
		CryptHeader ch = new CryptHeader();
		ch.version = bb.getInt();
		ch.keyid = bb.getLong();
		bb.get(ch.iv);
		return ch;
	}

	public void createOut(OutputStream out) throws IOException {
		// The buffer is exactly 28 bytes, so the IV must be 16 bytes long to fill it.
		out.write(ByteBuffer.allocate(HEADER_SIZE).putInt(version).putLong(keyid).put(iv).array());
	}

	public byte[] getIV() {
		return iv;
	}

	public void setIV(byte[] iv) {
		this.iv = iv;
	}

	public long getKeyid() {
		return keyid;
	}

	public void setKeyid(long keyid) {
		this.keyid = keyid;
	}
}
