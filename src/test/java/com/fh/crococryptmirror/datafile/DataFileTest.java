/*
 * Checks how DataFile stores and finds entries for source files through a Container built over two
 * temporary folders, with originals written into src. Each test gets a fresh container from the
 * setup method, writes with DataFile.write and reads back with getRead, then compares sizes,
 * header fields and the chosen file. The cases cover header size, compression, a mismatched key,
 * name collisions and a cached folder lookup.
 */
package com.fh.crococryptmirror.datafile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fh.crococryptmirror.crypto.Crypto;
import com.fh.crococryptmirror.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data file rules that every job rests on.
 */
public class DataFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final Utils utils = new Utils();
	Container c;
	File src, base;

	@Before
	public void container() throws Exception {
		src = tmp.newFolder("src");
		base = tmp.newFolder("base");
		c = new Container(src, base, new Crypto(new byte[32]));
	}

	/**
	 * Fills the file with size zero bytes, so text files made here compress well.
	 */
	File file(String name, int size) throws Exception {
		File f = new File(src, name);
		Files.write(f.toPath(), new byte[size]);
		return f;
	}

	@Test
	public void headersTake572BytesBeforeTheContents() throws Exception {
		File photo = file("photo.JPG", 1000);
		// Writing to an explicit target with false yields exactly HEADER_SIZE bytes, so only the
		// header is written.
		File headers = DataFile.write(c, photo, new File(base, "h"), false, utils, null);
		assertEquals(DataFile.HEADER_SIZE, headers.length());
		assertEquals(c.keyid(), DataFile.readHeader(headers).getKeyid());

		File stored = DataFile.write(c, photo, utils, null);
		DataFile df = DataFile.getRead(photo, c);
		assertEquals(stored, df.f);
		assertEquals(photo.lastModified(), df.h.getModified());
		// an already compressed type is stored as it is
		assertFalse(df.h.isCompressed());
		assertTrue(stored.length() > DataFile.HEADER_SIZE + 1000);
		// Reports the original 1000 bytes, not the stored length.
		assertEquals(1000, df.plainSizeOnly(c, utils));

		File text = file("zeros.txt", 1000);
		// 1000 zero bytes in a .txt shrink to under HEADER_SIZE plus 100.
		assertTrue(DataFile.write(c, text, utils, null).length() < DataFile.HEADER_SIZE + 100);
		// A container with a different key gets null for the same file.
		assertNull(DataFile.getRead(text, new Container(src, base, new Crypto(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32 }))));
	}

	@Test
	public void aTakenNameMovesToTheNextCandidate() throws Exception {
		File a = file("a.txt", 10);
		File first = DataFile.write(c, a, utils, null);
		// another entry now holds a's first name
		DataFile.write(c, file("b.txt", 20), first, true, utils, null);
		// Once b holds that name, a's lookup returns null rather than b's entry.
		assertNull(DataFile.getRead(a, c));

		File second = DataFile.write(c, a, utils, null);
		assertNotEquals(first, second);
		assertEquals(second, DataFile.getRead(a, c).f);
	}

	@Test
	public void aCachedFolderIsFoundByItsPath() throws Exception {
		HashMap<String, String> cache = new HashMap<String, String>();
		cache.put(src.getPath(), base.getPath());
		// A separate String with the same text as the cached key still finds base.
		assertEquals(base, DataFile.findOcreate2(new String(src.getPath()), src.getPath(), c, cache, utils));
	}
}
