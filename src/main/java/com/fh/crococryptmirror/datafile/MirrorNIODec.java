package com.fh.crococryptmirror.datafile;

import com.fh.crococryptmirror.utils.FileTimestamp;
import com.fh.crococryptmirror.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Decrypts a container's base into its source folder, names and times restored.
 */
public class MirrorNIODec {
	private final Utils utils = new Utils();
	private Container c;
	private boolean failed = false;

	/**
	 * Returns -1 if the base is not a folder or an entry could not be decrypted; otherwise returns
	 * the elapsed milliseconds. A null status turns off all reporting.
	 */
	public final long main(Container cont, StatusUpdate status) throws Exception {
		this.c = cont;
		Path dstPath = Paths.get(cont.getBaseString());
		if (!Files.isDirectory(dstPath, LinkOption.NOFOLLOW_LINKS))
			return -1;
		long start = System.currentTimeMillis();

		if (status != null)
			if (status.wantsSummary())
				status.receiveLatestMessageSummary(dstPath + " > " + cont.getSourceString());

		Files.createDirectories(Paths.get(cont.getSourceString()));
		decList(dstPath);
		cont.crypt().deinitCacheOnly();

		return failed ? -1 : System.currentTimeMillis() - start;
	}

	private final void decList(Path thedst) throws IOException {
		try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(thedst);) {
			for (Path path : directoryStream) {
				String name = path.getFileName().toString();
				if (name.equals(DataFile.DIRFILE) || name.equals(Container.CONTAINERFILE))
					continue;
				if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
					File dirfile = path.resolve(DataFile.DIRFILE).toFile();
					File plain = DataFile.makePlain(dirfile, c, utils);
					if (plain == null) {
						failed = true;
						continue;
					}
					// makePlain looks up the plain folder of the entries inside by this key.
					Path key = Paths.get(path.toFile().getAbsolutePath());
					c.hm_encToclear.put(key, plain.toPath());
					decList(path);
					c.hm_encToclear.remove(key);

					// Writing the entries changed the folder's times, so they are set again.
					DataFile df = DataFile.read2(c, dirfile);
					FileTimestamp.resetTimes(plain.getAbsolutePath(), df.h.getCreated(), df.h.getModified());
				} else if (DataFile.makePlain(path.toFile(), c, utils) == null)
					failed = true;
			}
		}
	}
}
