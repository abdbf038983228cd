/*
 * Keeps key=value pairs in memory through Properties and reads or writes them as UTF-8. load
 * replaces the held pairs, and save writes all of them back.
 */
package com.fh.crococryptmirror.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * A key=value file.
 */
public class Ini {
	private final File file;
	private final Properties p = new Properties();

	public Ini(File file) {
		this.file = file;
	}

	/**
	 * Replaces what is held by the file's contents; no file leaves it empty.
	 */
	public void load() {
		// Clearing first means a reload drops keys the file no longer has.
		p.clear();
		if (!file.isFile())
			return;
		try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			p.load(r);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String get(String key) {
		return p.getProperty(key);
	}

	public void set(String key, String value) {
		p.setProperty(key, value);
	}

	/**
	 * Returns false after printing the error; CryptoCentral.create then reports that no key was
	 * made.
	 */
	public boolean save() {
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			p.store(w, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
