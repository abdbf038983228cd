package com.fh.crococryptmirror.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Iterator;

public class Utils {
	/**
	 * Scratch space for reads whose data is thrown away.
	 */
	public final byte[] DUMMYBUFFER = new byte[65536];

	/**
	 * Copies until the end of in. Closes neither stream. Returns false on an I/O error.
	 */
	public boolean copy(InputStream in, OutputStream out) {
		byte[] buf = new byte[65536];
		try {
			int len;
			while ((len = in.read(buf)) >= 0)
				out.write(buf, 0, len);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Deletes a folder and everything in it.
	 */
	public static void deltree(Path dir) throws IOException {
		Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
				Files.delete(d);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * The number of entries directly in a folder.
	 */
	public static int noOfFiles(Path dir) throws IOException {
		int n = 0;
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
			for (Iterator<Path> it = ds.iterator(); it.hasNext(); it.next())
				n++;
		}
		return n;
	}
}
