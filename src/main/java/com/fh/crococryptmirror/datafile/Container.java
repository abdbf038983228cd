package com.fh.crococryptmirror.datafile;

import com.fh.crococryptmirror.crypto.Crypto;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;

/**
 * A plain source folder and the encrypted base folder that mirrors it under one key. The base
 * holds ".container", a data file of headers only written for the source when the container is
 * new.
 */
public class Container {
	public static final String CONTAINERFILE = ".container";

	private final File source, base;
	private final Crypto crypt;

	/**
	 * Plain folder to its encrypted folder, while a walk is in it.
	 */
	public final HashMap<Path, Path> hm_clearToenc = new HashMap<Path, Path>();
	/**
	 * Encrypted folder to its plain folder, while a decrypting walk is in it.
	 */
	public final HashMap<Path, Path> hm_encToclear = new HashMap<Path, Path>();

	public Container(File source, File base, Crypto crypt) {
		this.source = source.getAbsoluteFile();
		this.base = base.getAbsoluteFile();
		this.crypt = crypt;
	}

	public Crypto crypt() {
		return crypt;
	}

	public long keyid() {
		return crypt.keyid();
	}

	public byte[] salt() {
		return crypt.salt();
	}

	public File getSourceFile() {
		return source;
	}

	public String getSourceString() {
		return source.getPath();
	}

	public File getBaseFile() {
		return base;
	}

	public String getBaseString() {
		return base.getPath();
	}

	/**
	 * name inside the encrypted folder of org's parent, or inside the base when that parent is not
	 * mapped.
	 */
	public File makeSubpath(File org, String name) {
		Path enc = hm_clearToenc.get(org.getParentFile().toPath());
		return new File(enc == null ? base : enc.toFile(), name);
	}
}
