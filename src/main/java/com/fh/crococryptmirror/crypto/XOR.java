package com.fh.crococryptmirror.crypto;

public class XOR {

	/**
	 * Returns a's length, each byte XORed with b, which repeats as often as needed.
	 */
	public static byte[] xor(byte[] a, byte[] b) {
		byte[] ret = new byte[a.length];
		for (int i = 0; i < a.length; i++)
			ret[i] = (byte) (a[i] ^ b[i % b.length]);
		return ret;
	}
}
