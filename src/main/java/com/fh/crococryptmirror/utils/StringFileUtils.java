package com.fh.crococryptmirror.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 text from files and streams.
 */
public class StringFileUtils {

	public static String readFile(File file) throws IOException {
		return read(new FileInputStream(file));
	}

	/**
	 * Reads to the end and closes the stream. A null stream gives null.
	 */
	public static String read(InputStream in) throws IOException {
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new Utils().copy(in, out);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
