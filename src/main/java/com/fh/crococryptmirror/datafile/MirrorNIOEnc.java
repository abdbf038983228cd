/*
 * Mirrors a source directory tree into the encrypted tree of a Container, then optionally prunes
 * stored entries whose source has gone. main checks the paths, creates the destination, seeds the
 * container's hm_clearToenc map with the source-to-destination pair and starts copyList. copyList
 * walks one folder, adds each subfolder's mapping before recursing into it and removes it
 * afterwards, so every level can look up its own destination. For each source entry it asks
 * DataFile for the stored counterpart and writes a new one only when that counterpart is missing,
 * of the wrong kind or out of date. Progress is reported only for entries of the top folder.
 */
package com.fh.crococryptmirror.datafile;

import com.fh.crococryptmirror.utils.FileTimestamp;
import com.fh.crococryptmirror.utils.Utils;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.util.HashMap;

public class MirrorNIOEnc {
	private String src, dst;
	private long sum = 0;
	private boolean sync = false;

	public MirrorNIOEnc(boolean sync) {
		this.sync = sync;
	}

	/**
	 * Full path strings to skip; okay compares whole strings with equals, so a path differing in
	 * case or with a trailing separator is not skipped.
	 */
	private static HashMap<String, String> exceps = new HashMap<String, String>();
	private static String[] exceptionlist = { "E:\\System Volume Information", "E:\\RECYCLER", "C:\\System Volume Information", "C:\\RECYCLER", "C:\\pagefile.sys", "C:\\hiberfil.sys" };
	static {
		for (int i = 0; i < exceptionlist.length; i++)
			exceps.put(exceptionlist[i], "0");
	}

	private static final FileAttribute<?>[] emptyattr = new FileAttribute[0];
	private Container c;

	/**
	 * Returns the elapsed milliseconds, or -1 when the source or base string is null or empty, or
	 * the source does not exist; a null status turns off every report.
	 */
	public final long main(Container cont, StatusUpdate status) throws Exception {
		if (status != null) {
			this.status = status;
			dostatus = true;
		}
		this.c = cont;
		src = cont.getSourceString();
		dst = cont.getBaseString();
		if (src == null || dst == null || src.length() == 0 || dst.length() == 0)
			return -1;
		long start = System.currentTimeMillis();

		Path srcPath = Paths.get(src);
		Path dstPath = Paths.get(dst);

		if (!Files.exists(srcPath, LinkOption.NOFOLLOW_LINKS))
			return -1;

		if (dostatus)
			if (status.wantsSummary())
				status.receiveLatestMessageSummary(src + " > " + dst);

		// The destination root must exist before any entry is written into it.
		Files.createDirectories(dstPath, emptyattr);
		curNoof = Utils.noOfFiles(srcPath);
		// A non-empty source is copied recursively; an empty one is only pruned, and only in sync
		// mode.
		if (curNoof > 0) {
			curSrc = srcPath;
			c.hm_clearToenc.put(srcPath, dstPath);
			copyList(srcPath);
		} else if (sync)
			sync(srcPath, dstPath);
		cont.crypt().deinitCacheOnly();

		return System.currentTimeMillis() - start;
	}

	private final Utils utils = new Utils();
	private Path curSrc = null;
	private int curNoof = 0;
	private StatusUpdate status;
	private boolean dostatus = false;

	/**
	 * Expects hm_clearToenc to already map thesrc to its destination folder, because sync at the
	 * end looks it up.
	 */
	private final void copyList(Path thesrc) {
		try {
			boolean doneit = false;

			int noof = Utils.noOfFiles(thesrc);
			sum += noof;
			int countFiles = 0;

			try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(thesrc);) {
				for (Path path : directoryStream) {
					countFiles++;
					String strtmp = path.toString();
					if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
						if (okay(strtmp)) {
							DataFile df = DataFile.getRead(path.toFile(), c);
							Path goal = null;
							if (df == null) {
								try {
									goal = Paths.get(DataFile.write(c, path.toFile(), utils, status).getParentFile().getAbsolutePath());
								} catch (Exception err) {
									err.printStackTrace();
								}
							} else {
								// The stored entry is a file but the source is now a folder, so
								// the entry is deleted and rewritten as a folder.
								if (!df.h.isDir()) {
									df.f.delete();
									df = null;
									try {
										goal = Paths.get(DataFile.write(c, path.toFile(), utils, status).getParentFile().getAbsolutePath());
									} catch (Exception err) {
										err.printStackTrace();
									}
								} else
									goal = Paths.get(df.f.getParentFile().getAbsolutePath());
							}
							// An entry that could not be stored takes nothing below it.
							if (goal == null)
								continue;
							// The mapping must be present while the child is walked and is removed
							// afterwards, so the map holds only the chain of folders now being
							// visited.
							c.hm_clearToenc.put(path, goal);

							copyList(path);
							c.hm_clearToenc.remove(path);
						}
					} else if (okay(strtmp)) {
						DataFile df = DataFile.getRead(path.toFile(), c);
						Path tmpdest = null;
						if (df != null) {
							tmpdest = Paths.get(df.f.getAbsolutePath());
							// The stored entry is a folder but the source is now a file, so the
							// whole stored folder, the parent of its entry file, is deleted and a
							// fresh entry is written.
							if (df.h.isDir()) {
								Utils.deltree(tmpdest.getParent());
								tmpdest = null;
								df = null;
							}
						}

						boolean checker = true;
						try {

							// A file is skipped only when both timestamp and size match; equal
							// timestamps with sizes 10 and 12 still cause a rewrite, and a failure
							// reading them also leaves checker true.
							if (df != null)
								if ((df.h.getModified() == FileTimestamp.lastModi(path)) && (df.h.getSize() == Files.size(path)))
									checker = false;
						} catch (Exception err) {
							System.out.println("ERROR244: " + strtmp + "\n");
						}
						if (checker) {
							doneit = true;
							// An existing entry is re-encrypted in place at tmpdest; otherwise
							// write creates a new one.
							if (df != null)
								df.encwrite(c, path.toFile(), tmpdest.toFile(), utils);
							else
								DataFile.write(c, path.toFile(), utils, status);
						}
					}

					// Reference comparison: only the top call passes the same Path object, so
					// nested folders report nothing; the 3rd of 12 entries gives 25.
					if (thesrc == curSrc) {
						if (dostatus)
							if (status.wantsProgress())
								status.receiveLatestProgress((countFiles * 100) / curNoof);
					}
				}
			} catch (IOException ex) {
				throw ex;
			}

			if (doneit)
				if (dostatus)
					if (status.wantsSummary())
						status.receiveLatestMessageSummary(thesrc + " > " + dst);

			// Pruning is skipped when the destination holds exactly one entry more than the
			// source.
			if (sync)
				if (Utils.noOfFiles(thesrc) != Utils.noOfFiles(c.hm_clearToenc.get(thesrc)) - 1)
					sync(thesrc, c.hm_clearToenc.get(thesrc));
		} catch (Throwable t) {
			// Rethrows checked exceptions unchanged, so the caller of main sees the original
			// exception.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Reads the header of each stored entry, using a folder's DIRFILE for folders, to get the
	 * original name, then deletes the entry when the source has nothing of that name.
	 */
	private final void sync(Path dirsrc, Path dirdst) {
		try {
			try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dirdst);) {
				for (Path path : directoryStream) {
					if (path.getFileName().toString().equals(DataFile.DIRFILE))
						continue;
					else if (path.toFile().getName().equalsIgnoreCase(Container.CONTAINERFILE))
						continue;

					DataFile df = null;
					if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
						df = DataFile.read2(c, path.resolve(DataFile.DIRFILE).toFile());
					else
						df = DataFile.read2(c, path.toFile());

					Path comp = dirsrc.resolve(df.h.getNameString());

					if (Files.exists(comp, LinkOption.NOFOLLOW_LINKS))
						continue;
					else if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
						Utils.deltree(path);
					} else {
						Files.delete(path);
					}
				} // end for
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private static boolean okay(String tmp) {
		return !exceps.containsKey(tmp);
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
