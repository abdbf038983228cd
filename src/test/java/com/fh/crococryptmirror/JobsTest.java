/*
 * Drives Launcher.run as a user would, with the passwords fed on standard input and standard
 * output captured. Each test builds a fresh source tree under a temporary folder with a fresh key.
 * It then checks the encrypted tree, decrypted copies, and printed output through snapshot, which
 * maps relative paths to contents.
 */
package com.fh.crococryptmirror;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fh.crococryptmirror.crypto.Crypto;
import com.fh.crococryptmirror.crypto.CryptoCentral;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.datafile.DataFile;
import com.fh.crococryptmirror.ui.Resource;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job through the start, as a user types it.
 */
public class JobsTest {
	static final String PW = "password1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File src, enc;
	String out;
	byte[] stdout;

	@Before
	public void tree() throws Exception {
		// each test starts without a key
		new File(Resource.getDatafolder(), "keyfile").delete();
		// Reloading after the delete clears the held key, so the first run of each test creates a
		// new one.
		Resource.getKeyfile().load();
		src = tmp.newFolder("src");
		enc = new File(tmp.getRoot(), "enc");
		write("a.txt", "hello plain text");
		write("empty.txt", "");
		write("deep/er/n.txt", "nested secret");
		write("grüße.txt", "umlaut");
		// Seed 1 fixes the bytes. The .zip extension makes this file stored uncompressed, and at
		// 3000 bytes it is the largest stored file.
		byte[] zip = new byte[3000];
		new Random(1).nextBytes(zip);
		Files.write(new File(src, "arch.zip").toPath(), zip);
	}

	void write(String path, String text) throws Exception {
		File f = new File(src, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The password twice: asked once when the key exists, twice when it is created.
	 */
	int run(String... args) {
		// When the key exists, only the first line is read and the second stays unused.
		return runWith(PW + "\n" + PW + "\n", args);
	}

	int runWith(String stdin, String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Set before Launcher is made, so its reader reads these lines whenever no console is
		// present.
		System.setIn(new ByteArrayInputStream(stdin.getBytes()));
		System.setOut(new PrintStream(bytes, true));
		try {
			return new Launcher().run(args);
		} finally {
			System.setOut(old);
			// Only what reaches this stream is kept. During cat that is the file contents alone,
			// since Launcher moves its messages to standard error.
			stdout = bytes.toByteArray();
			out = new String(stdout, StandardCharsets.UTF_8);
		}
	}

	static Map<String, String> snapshot(File dir) throws Exception {
		Map<String, String> m = new TreeMap<>();
		try (Stream<Path> s = Files.walk(dir.toPath())) {
			for (Path p : (Iterable<Path>) s::iterator)
				m.put(dir.toPath().relativize(p).toString(), Files.isDirectory(p) ? "dir" : new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1));
		}
		return m;
	}

	@Test
	public void mirrorEncryptsEachEntryAndRewritesOnlyWhatChanged() throws Exception {
		assertEquals(0, run("mirror", src.getPath(), enc.getPath()));
		Map<String, String> first = snapshot(enc);
		// root, .container, 4 files, deep with .x, er with .x, n.txt
		assertEquals(11, first.size());
		assertTrue(first.containsKey(".container"));
		for (Map.Entry<String, String> e : first.entrySet())
			for (String plain : new String[] { "a.txt", "deep", "n.txt", "hello plain", "nested secret", "umlaut" })
				assertFalse(e.getKey() + " shows " + plain, e.getKey().contains(plain) || e.getValue().contains(plain));

		assertEquals(0, run("mirror", src.getPath(), enc.getPath()));
		// An identical snapshot, encrypted bytes included, means the second mirror rewrote
		// nothing.
		assertEquals(first, snapshot(enc));

		write("a.txt", "changed");
		new File(src, "empty.txt").delete();
		write("empty.txt/inside.txt", "now a folder");
		assertEquals(0, run("mirror", src.getPath(), enc.getPath()));
		Map<String, String> second = snapshot(enc);
		second.keySet().removeAll(first.keySet());
		assertEquals(2, second.size()); // the new folder's .x and inside.txt
		// This leaves the old entries that changed or vanished.
		first.entrySet().removeAll(snapshot(enc).entrySet());
		assertEquals(2, first.size()); // a.txt rewritten, empty.txt now a folder
		assertEquals(0, run("cat", enc.getPath(), "empty.txt/inside.txt"));

		// a folder whose every name is taken is not stored, nor is what it holds stored elsewhere
		Container c = new Container(src, enc, CryptoCentral.open(Resource.getKeyfile(), PW.toCharArray()));
		write("full/f.txt", "in full");
		for (int i = 0; i < 4; i++)
			DataFile.make2(new File(src, "full"), c);
		assertEquals(0, run("mirror", src.getPath(), enc.getPath()));
		assertEquals(1, run("cat", enc.getPath(), "f.txt"));
	}

	@Test
	public void syncRemovesWhatTheSourceNoLongerHas() throws Exception {
		assertEquals(0, run("mirror", src.getPath(), enc.getPath()));
		int entries = snapshot(enc).size();
		new File(src, "a.txt").delete();
		new File(src, "deep/er/n.txt").delete();
		new File(src, "deep/er").delete();
		// Mirror keeps entries whose source is gone; only sync removes them.
		assertEquals(0, run("mirror", src.getPath(), enc.getPath()));
		assertEquals(entries, snapshot(enc).size());
		assertEquals(0, run("sync", src.getPath(), enc.getPath()));
		// The four removed entries are a.txt, n.txt, the er folder and its .x.
		assertEquals(entries - 4, snapshot(enc).size());
		assertEquals(1, run("cat", enc.getPath(), "a.txt"));
	}

	@Test
	public void keyIsCreatedOnceAndAWrongPasswordChangesNothing() throws Exception {
		// The short password fails before the container is looked at, so no key is created and the
		// next run creates it.
		assertEquals(1, runWith("short\nshort\n", "ls", enc.getPath()));
		assertTrue(out.contains(T.PWTriggerCreate_len.msg(Launcher.MIN_PASSWORD)));
		assertEquals(0, run("mirror", src.getPath(), enc.getPath()));
		assertTrue(out.contains(T.CryptoCentral_createok.toString()));
		Map<String, String> stored = snapshot(enc);

		write("a.txt", "changed");
		// Only one line is needed since the key now exists; the wrong key id stops the run before
		// anything is written.
		assertEquals(1, runWith("wrongpass\n", "sync", src.getPath(), enc.getPath()));
		assertTrue(out.contains(T.CryptoCentral_wrongpw.toString()));
		assertEquals(stored, snapshot(enc));
	}

	@Test
	public void decryptGivesBackTheTreeWithItsTimes() throws Exception {
		assertEquals(0, run("mirror", src.getPath(), enc.getPath()));
		File plain = new File(tmp.getRoot(), "plain");
		assertEquals(0, run("decrypt", enc.getPath(), plain.getPath()));
		assertEquals(snapshot(src), snapshot(plain));
		// Folders are compared too, because their times are set again after their entries are
		// decrypted.
		for (String f : new String[] { "a.txt", "deep/er/n.txt", "deep" })
			assertEquals(new File(src, f).lastModified(), new File(plain, f).lastModified());

		File other = new File(tmp.getRoot(), "other");
		assertEquals(1, run("decrypt", src.getPath(), other.getPath()));
		assertTrue(out.contains(T.Load_nocontainer.msg(src.getPath())));
		File foreign = tmp.newFolder("foreign");
		// A container made under a different key, so its .container key id does not match the test
		// key.
		DataFile.write(new Container(src, foreign, new Crypto(new byte[32])), src, new File(foreign, ".container"), false, new Utils(), null);
		assertEquals(1, run("decrypt", foreign.getPath(), other.getPath()));
		assertTrue(out.contains(T.ImportContainer_keyidwrong.toString()));
		// Open fails before the decrypting run, so the target folder is never created.
		assertFalse(other.exists());

		// a stored file cut short is not passed off as decrypted
		for (File f : enc.listFiles())
			if (f.isFile() && f.length() > 3000)
				try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
					raf.setLength(f.length() - 20);
				}
		assertEquals(1, run("decrypt", enc.getPath(), other.getPath()));
	}

	@Test
	public void lsShowsClearNamesAndSizes() throws Exception {
		assertEquals(0, run("mirror", src.getPath(), enc.getPath()));
		assertEquals(0, run("ls", enc.getPath(), "deep/er"));
		// 13 is the byte length of "nested secret".
		assertTrue(out, out.contains("n.txt, 13"));
		assertEquals(0, run("ls", enc.getPath(), "a.txt"));
		assertTrue(out, out.contains("a.txt, 16, 16"));
	}

	@Test
	public void catWritesOnlyTheStoredBytes() throws Exception {
		assertEquals(0, run("mirror", src.getPath(), enc.getPath()));
		assertEquals(0, run("cat", enc.getPath(), "arch.zip"));
		// A byte-for-byte match shows no prompt or progress text reached standard output.
		assertArrayEquals(Files.readAllBytes(new File(src, "arch.zip").toPath()), stdout);
		assertEquals(1, run("cat", enc.getPath(), "deep/nothing"));
	}

	@Test
	public void addStoresPathsInTheirPlace() throws Exception {
		assertEquals(0, run("mirror", src.getPath(), enc.getPath()));
		write("new/deeper/file.txt", "added");
		write("a.txt", "replaced");
		assertEquals(0, run("add", src.getPath(), enc.getPath(), "new/deeper/file.txt", "a.txt"));
		Map<String, String> stored = snapshot(enc);
		assertEquals(0, run("cat", enc.getPath(), "new/deeper/file.txt"));
		assertEquals("added", out);
		assertEquals(0, run("cat", enc.getPath(), "a.txt"));
		assertEquals("replaced", out);
		assertEquals(0, run("mirror", src.getPath(), enc.getPath()));
		// After add, the mirror finds nothing to change.
		assertEquals(stored, snapshot(enc));
	}

	@Test
	public void everyTextAndPageIsThere() throws Exception {
		for (T t : T.values()) {
			String s = t.toString();
			assertNotEquals(t.name(), s);
			assertFalse(s, s.contains("not found!") || s.contains("###base###") || s.contains("###path###"));
		}
		assertTrue(T.PWTriggerCreate_len.msg(8).contains("8"));
		assertTrue(T.MENU_about.toString().contains(Resource.optTitlePortable()));

		assertEquals(0, run("mirror", src.getPath(), enc.getPath()));
		// Once a container is registered, its row appears on the page with both placeholders
		// filled.
		assertTrue(T.MENU_container.toString().contains(T.MENU_container_list.toString().replace("###source###", src.getPath()).replace("###container###", enc.getPath())));
	}
}
