/*
 * The fixed-size description of one stored entry: its flags, times, plain size and name. createOut
 * packs these into exactly 528 bytes, and instance reads them back in the same order.
 * optCompressed and setDir set the flag bits that readers test with isCompressed and isDir.
 */
package com.fh.crococryptmirror.datafile;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * The 528 plain bytes that are stored encrypted after the CryptHeader: flags (1), created (8),
 * modified (8), size (8), name length (2) and the UTF-8 name (at most 501 bytes).
 */
public class Header {
	public static final int HEADER_SIZE = 528;

	/**
	 * These are bit masks in flags, so an entry can be a folder and compressed at once.
	 */
	private static final int DIR = 1, COMPRESSED = 2;

	/**
	 * Extensions of files that are compressed already.
	 */
	private static final HashSet<String> packed = new HashSet<String>(Arrays.asList("zip", "gz", "tgz", "bz2", "xz", "7z", "rar", "jar", "jpg", "jpeg", "png", "gif", "mp3", "mp4", "avi", "mkv", "mov", "ogg", "pdf", "docx", "xlsx", "pptx"));

	private int flags;
	private long created, modified, size;
	private String name = "";

	public static Header instance(byte[] buf) {
		ByteBuffer bb = ByteBuffer.wrap(buf);
		Header h = new Header();
		h.flags = bb.get();
		h.created = bb.getLong();
		h.modified = bb.getLong();
		h.size = bb.getLong();
		// The length is read as a signed short; names written by createOut stay within 501 bytes,
		// so it is always positive.
		byte[] n = new byte[bb.getShort()];
		bb.get(n);
		h.name = new String(n, StandardCharsets.UTF_8);
		return h;
	}

	public void createOut(OutputStream out) throws IOException {
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		// The fixed fields take 27 bytes, leaving 501 for the name. A longer UTF-8 name makes put
		// throw BufferOverflowException. Unused bytes stay zero.
		out.write(ByteBuffer.allocate(HEADER_SIZE).put((byte) flags).putLong(created).putLong(modified).putLong(size).putShort((short) n.length).put(n).array());
	}

	/**
	 * Compresses unless the extension names an already compressed type.
	 */
	public void optCompressed(String path) {
		// With no dot, lastIndexOf gives -1, so the whole path lowercased is the extension.
		// "arch.zip" gives "zip" (not compressed), "a.txt" gives "txt" (compressed), and "README"
		// gives "readme" (compressed).
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
		if (packed.contains(ext))
			flags &= ~COMPRESSED;
		else
			flags |= COMPRESSED;
	}

	public void setDir() {
		flags |= DIR;
	}

	public boolean isDir() {
		return (flags & DIR) != 0;
	}

	public boolean isCompressed() {
		return (flags & COMPRESSED) != 0;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public long getModified() {
		return modified;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getNameString() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
