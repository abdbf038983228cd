/*
 * Runs one typed command against an encrypted container: the arguments are checked, then the
 * user's key is opened or created from a password, then the container is opened and the command is
 * carried out. run sets up the shared reader `in` before password, because every ask reads from
 * it. command uses open to turn folder arguments into a Container, then hands it to the mirror,
 * decrypt or DataFile code with this object as the StatusUpdate. During cat, System.out points at
 * standard error, so prompts and progress never mix with the file's bytes.
 */
package com.fh.crococryptmirror;

import com.fh.crococryptmirror.crypto.Crypto;
import com.fh.crococryptmirror.crypto.CryptoCentral;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.datafile.CryptHeader;
import com.fh.crococryptmirror.datafile.DataFile;
import com.fh.crococryptmirror.datafile.MirrorNIODec;
import com.fh.crococryptmirror.datafile.MirrorNIOEnc;
import com.fh.crococryptmirror.datafile.StatusUpdate;
import com.fh.crococryptmirror.ui.Resource;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.utils.Ini;
import com.fh.crococryptmirror.utils.Utils;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The start: typed commands on the console, reporting through its own StatusUpdate.
 */
public class Launcher implements StatusUpdate {
	public static final int MIN_PASSWORD = 8;

	private static final String USAGE = "mirror SOURCE CONTAINER | sync SOURCE CONTAINER | add SOURCE CONTAINER PATH... | decrypt CONTAINER FOLDER | ls CONTAINER [PATH] | cat CONTAINER PATH";

	private final Utils utils = new Utils();
	private BufferedReader in;

	public static void main(String[] args) {
		System.exit(new Launcher().run(args));
	}

	/**
	 * Returns the exit code.
	 */
	public int run(String... args) {
		String cmd = args.length > 0 ? args[0] : "";
		int n = args.length;
		// Argument counts include the command itself: mirror, sync, decrypt and cat need exactly
		// 3, add needs 4 or more, and ls needs 2 or 3. For example, "cat enc" gives n = 2, so the
		// usage line is printed and 2 is returned before any password is asked.
		boolean ok = (cmd.equals("mirror") || cmd.equals("sync") || cmd.equals("decrypt") || cmd.equals("cat")) ? n == 3 : cmd.equals("add") ? n >= 4 : cmd.equals("ls") && (n == 2 || n == 3);
		if (!ok) {
			System.err.println(USAGE);
			return 2;
		}
		// Only the stored contents may reach standard output during cat.
		PrintStream stdout = System.out;
		if (cmd.equals("cat"))
			System.setOut(System.err);
		try {
			in = new BufferedReader(new InputStreamReader(System.in));
			Crypto crypto = password(Resource.getKeyfile());
			// A null key (wrong password, too short, mismatch, or a keyfile that could not be
			// saved) ends with 1 before any folder is touched.
			return crypto == null ? 1 : command(args, crypto, stdout);
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		} finally {
			// Restores the real standard output even when the command throws, so a cat failure
			// does not leave System.out on standard error.
			System.setOut(stdout);
		}
	}

	private int command(String[] args, Crypto crypto, PrintStream stdout) throws Exception {
		String cmd = args[0];
		File first = new File(args[1]);
		if (cmd.equals("mirror") || cmd.equals("sync")) {
			// Only mirror and sync may create a new container; every other command needs an
			// existing .container.
			Container c = open(first, new File(args[2]), crypto, true);
			if (c == null)
				return 1;
			long ms = new MirrorNIOEnc(cmd.equals("sync")).main(c, this);
			if (ms < 0) {
				System.out.println(T.Load_nosource.msg(c.getSourceString()));
				return 1;
			}
			System.out.println(T.ManualSync_finish.msg(ms));
		} else if (cmd.equals("add")) {
			Container c = open(first, new File(args[2]), crypto, false);
			if (c == null)
				return 1;
			for (int i = 3; i < args.length; i++) {
				File file = new File(c.getSourceFile(), args[i]);
				if (!file.exists()) {
					System.out.println(T.CreateContainer_notexisting.msg(file));
					return 1;
				}
				// A path naming a folder only gets its stored entry, while a file also has its
				// contents written. A failure returns 1 at once, and paths earlier in the list
				// stay stored.
				File dest = DataFile.findOcreate2(args[i], null, c, new HashMap<String, String>(), utils);
				if (dest == null || file.isFile() && DataFile.write(c, file, dest, true, utils, this) == null)
					return 1;
			}
		} else if (cmd.equals("decrypt")) {
			// The argument order is swapped here: args[1] is the container, which becomes the
			// base, and args[2] is the plain folder, which becomes the source.
			Container c = open(new File(args[2]), first, crypto, false);
			if (c == null)
				return 1;
			if (new MirrorNIODec().main(c, this) < 0)
				return 1;
			System.out.println(T.DecryptContainer_finished.msg(c.getSourceString()));
		} else {
			// ls and cat use the container folder as both source and base, because they only read
			// from the base.
			Container c = open(first, first, crypto, false);
			if (c == null)
				return 1;
			if (args.length == 2) {
				DataFile.showDir(c.getBaseFile(), c);
				return 0;
			}
			DataFile df = DataFile.find(args[2], c);
			// cat on a folder is rejected with the same message as a missing path.
			if (df == null || (cmd.equals("cat") && df.h.isDir())) {
				System.out.println(T.CreateContainer_notexisting.msg(args[2]));
				return 1;
			}
			if (cmd.equals("cat")) {
				// The contents go to the saved stream, which is the real standard output, because
				// System.out was moved to standard error in run.
				InputStream plain = df.plain(c);
				boolean copied = utils.copy(plain, stdout);
				plain.close();
				stdout.flush();
				return copied ? 0 : 1;
			}
			if (df.h.isDir())
				DataFile.showDir(df.f.getParentFile(), c);
			else
				System.out.println(df.h.getNameString() + ", " + df.h.getSize() + ", " + df.plainSizeOnly(c, utils));
		}
		return 0;
	}

	/**
	 * The key of the keyfile: created after asking twice when there is none yet, else opened.
	 */
	private Crypto password(Ini keyfile) throws Exception {
		// An existing key needs one prompt. A new key needs two, and the length is checked before
		// the second: "short" (5 < 8) returns null without reading the retype line.
		if (CryptoCentral.exists(keyfile)) {
			Crypto crypto = CryptoCentral.open(keyfile, ask(T.PWTrigger_pw));
			if (crypto == null)
				System.out.println(T.CryptoCentral_wrongpw);
			return crypto;
		}
		char[] pw = ask(T.PWTriggerCreate_pw);
		if (pw.length < MIN_PASSWORD) {
			System.out.println(T.PWTriggerCreate_len.msg(MIN_PASSWORD));
			return null;
		}
		if (!Arrays.equals(pw, ask(T.PWTriggerCreate_retype))) {
			System.out.println(T.PWTriggerCreate_nomatch);
			return null;
		}
		Crypto crypto = CryptoCentral.create(keyfile, pw);
		System.out.println(crypto == null ? T.CryptoCentral_createfailed : T.CryptoCentral_createok);
		return crypto;
	}

	/**
	 * From the console, else a line of standard input; nothing at all gives an empty password.
	 */
	private char[] ask(T prompt) throws Exception {
		Console console = System.console();
		if (console != null) {
			// A console reads without echo. End of input gives null, which becomes an empty
			// password, so it fails the length check on create or the key id check on open.
			char[] pw = console.readPassword("%s ", prompt);
			return pw == null ? new char[0] : pw;
		}
		System.out.println(prompt);
		String line = in.readLine();
		return line == null ? new char[0] : line.toCharArray();
	}

	/**
	 * The container of base, or null after saying why it cannot be used. A new one (no
	 * .container) is written and registered when create is true and its source exists.
	 */
	private Container open(File source, File base, Crypto crypto, boolean create) {
		// A .container is accepted only when its header can be read and its key id equals this
		// key's. Anything else, including another user's container, stops here.
		Container c = new Container(source, base, crypto);
		File cf = new File(c.getBaseFile(), Container.CONTAINERFILE);
		if (cf.isFile()) {
			CryptHeader ch = DataFile.readHeader(cf);
			if (ch != null && ch.getKeyid() == crypto.keyid())
				return c;
			System.out.println(T.ImportContainer_keyidwrong);
			return null;
		}
		if (!create) {
			System.out.println(T.Load_nocontainer.msg(c.getBaseString()));
			return null;
		}
		// When the source is missing, nothing is written or registered, and the container is
		// returned as it is.
		if (c.getSourceFile().exists()) {
			c.getBaseFile().mkdirs();
			if (DataFile.write(c, c.getSourceFile(), cf, false, utils, null) == null) {
				System.out.println(T.CreateContainer_notwritable.msg(c.getBaseString()));
				return null;
			}
			// The registered line is "source<TAB>base", which UIMaker splits for the container
			// page.
			Resource.getContainer().add(c.getSourceString() + "\t" + c.getBaseString());
			System.out.println(T.CreateContainer_success.msg(c.getBaseString()));
		}
		return c;
	}

	/**
	 * Every kind of report is wanted, and each one is printed on its own line of System.out
	 * (standard error during cat).
	 */
	public boolean wantsSummary() {
		return true;
	}

	public void receiveLatestMessageSummary(String msg) {
		System.out.println(msg);
	}

	public boolean wantsProgress() {
		return true;
	}

	public void receiveLatestProgress(int percent) {
		System.out.println(percent + "%");
	}

	public boolean wantsDetails() {
		return true;
	}

	public void receiveLatestMessageDetails(String msg) {
		System.out.println(msg);
	}
}
