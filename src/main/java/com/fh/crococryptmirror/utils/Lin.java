/*
 * A list of lines kept in memory. load fills it from the file, and add appends a line and rewrites
 * the whole file.
 */
package com.fh.crococryptmirror.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * A file of lines.
 */
public class Lin {
	private final File file;
	private final ArrayList<String> lines = new ArrayList<>();

	public Lin(File file) {
		this.file = file;
	}

	public void load() {
		lines.clear();
		try {
			if (file.isFile())
				lines.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ArrayList<String> get() {
		return lines;
	}

	/**
	 * Adds the line unless it is held already, and saves.
	 */
	public boolean add(String line) {
		// A duplicate is not appended, but the file is still rewritten.
		if (!lines.contains(line))
			lines.add(line);
		try {
			// Files.write creates the file if absent and truncates it otherwise, so the file
			// always equals the list.
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
