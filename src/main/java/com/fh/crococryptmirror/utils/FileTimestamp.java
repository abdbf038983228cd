package com.fh.crococryptmirror.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

/**
 * File times in milliseconds. getTimes and lastModi read the same attribute, so their values can
 * be compared with ==.
 */
public class FileTimestamp {

	public static class FileTimestamp_Info {
		public long creation, modification;
	}

	public static FileTimestamp_Info getTimes(String path) throws IOException {
		BasicFileAttributes a = Files.readAttributes(Paths.get(path), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
		FileTimestamp_Info info = new FileTimestamp_Info();
		info.creation = a.creationTime().toMillis();
		info.modification = a.lastModifiedTime().toMillis();
		return info;
	}

	public static long lastModi(Path path) throws IOException {
		return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).lastModifiedTime().toMillis();
	}

	/**
	 * The creation time is set only where the file system keeps one.
	 */
	public static void resetTimes(String path, long created, long modified) throws IOException {
		Files.getFileAttributeView(Paths.get(path), BasicFileAttributeView.class).setTimes(FileTime.fromMillis(modified), null, FileTime.fromMillis(created));
	}
}
