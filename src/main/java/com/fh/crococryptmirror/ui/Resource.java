/*
 * Sets up application-wide resources once, when the class loads: title and version strings, icon
 * images, the classpath base URL, the data folder and the keyfile, settings and container stores
 * kept in it. Static initializers run top to bottom, so base is computed before uipath. The large
 * block finds where the code runs from, picks the locale from an optional lang file and chooses
 * between portable and user mode, which decides where the data folder lies. All getters just
 * return these static values.
 */
package com.fh.crococryptmirror.ui;

import com.fh.crococryptmirror.PlatformBits;
import com.fh.crococryptmirror.utils.Ini;
import com.fh.crococryptmirror.utils.Lin;
import com.fh.crococryptmirror.utils.StringFileUtils;

import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.ImageIcon;

public class Resource {
	/**
	 * Becomes true only when the code runs from a .jar that also contains a root resource named
	 * "p".
	 */
	private static boolean MODE_PORTABLE = false;

	private static final Class<Resource> THECLASS;
	static {
		THECLASS = Resource.class;
	}

	public static final String DATAFOLDER = "Crococrypt";
	public static final String TITLE = "CrococryptMirror";
	public static final String VERSION = "1.3";
	public static final String VERSIONCODE = "5";
	public static final String TITLEwVERSION = TITLE + " " + VERSION;

	public static final Image logo16 = (new ImageIcon(THECLASS.getResource("l16.png"))).getImage();
	public static final Image logo32 = (new ImageIcon(THECLASS.getResource("l32.png"))).getImage();
	public static final Image logo48 = (new ImageIcon(THECLASS.getResource("l48.png"))).getImage();
	public static final Image logo64 = (new ImageIcon(THECLASS.getResource("l64.png"))).getImage();

	private static final String ui_subpath = "com/fh/crococryptmirror/ui/";

	private static final String base;
	static {
		// Takes the URL of root resource "x" and drops its last character to get the classpath
		// root, e.g. "file:/app/classes/x" becomes "file:/app/classes/"; if "x" is absent,
		// toString on null fails class loading.
		String tmp = getAbsoluteRes("x").toString();
		base = tmp.substring(0, tmp.length() - 1);
	}

	/**
	 * Declared after the block that sets base, because static fields are initialized in textual
	 * order.
	 */
	private static final String uipath = base + ui_subpath;

	public final static String getBase() {
		return base;
	}

	public final static String getUIAbsolute() {
		return uipath;
	}

	public final static String getUIRelative() {
		return ui_subpath;
	}

	public static final ArrayList<Image> icons = new ArrayList<>();

	/**
	 * A leading "/" makes the path resolve from the classpath root instead of this class's
	 * package.
	 */
	public final static URL getAbsoluteRes(String path) {
		return THECLASS.getResource("/" + path);
	}

	public final static InputStream getAbsoluteStreamRes(String path) {
		return THECLASS.getResourceAsStream("/" + path);
	}

	private static File datafolder, whereami, portable_container;
	private static String s_portable_container;

	private static Ini keyfile, settings;
	private static Lin container;
	private static Locale locale;
	private static String locale_code;
	static {
		{
			{
				String decodedPath;
				try {
					// The code source location is URL-decoded so escapes such as %20 become real
					// characters; whereami is the folder holding the jar or class directory.
					decodedPath = URLDecoder.decode(THECLASS.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
					whereami = (new File(decodedPath)).getParentFile();

					{
						// The optional lang file next to the code holds a language code; a missing
						// or blank file leaves English.
						File lang = new File(whereami, "lang");
						if (lang.exists() && lang.isFile()) {
							String langText = StringFileUtils.readFile(lang);
							if (langText != null && langText.trim().length() > 0) {
								langText = langText.trim();
								locale = new Locale(langText);
							}
						}
						if (locale == null)
							locale = Locale.ENGLISH;

						locale_code = locale.getLanguage();

						try {
							Locale.setDefault(locale);
						} catch (Exception e) {
							Locale.setDefault(Locale.ENGLISH);
						}
					}

					// Portable mode needs both a .jar location and the "p" marker resource.
					if (decodedPath.toLowerCase().endsWith(".jar"))
						if (getAbsoluteRes("p") != null)
							MODE_PORTABLE = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (MODE_PORTABLE) {
				System.out.println("Running in portable mode");
				// In portable mode the data and container folders are siblings of whereami, in its
				// parent folder.
				datafolder = new File(whereami.getParentFile(), "data");
				portable_container = new File(whereami.getParentFile(), "container");
				if (!portable_container.exists())
					portable_container.mkdir();
				try {
					s_portable_container = portable_container.getCanonicalPath();
				} catch (Exception e) {
					s_portable_container = portable_container.getAbsolutePath();
				}
			} else {
				System.out.println("Running in user mode");
				// If appdata is unset, File with a null parent resolves the folder relative to the
				// working directory.
				datafolder = new File(System.getenv("appdata"), DATAFOLDER);
			}

			// mkdir creates one level only, so a missing parent leaves the folder uncreated.
			if (!datafolder.exists())
				datafolder.mkdir();

			// All three stores are read during class loading, so the first use of Resource pays
			// for this.
			keyfile = new Ini(new File(datafolder, "keyfile"));
			keyfile.load();
			settings = new Ini(new File(datafolder, "settings"));
			settings.load();
			container = new Lin(new File(datafolder, "container"));
			container.load();
		}

		for (Image i : new Image[] { logo64, logo32, logo48, logo16 })
			icons.add(i);
	}

	public final static File getDatafolder() {
		return datafolder;
	}

	public final static File getWhereiam() {
		return whereami;
	}

	public final static File getPortableContainer() {
		return portable_container;
	}

	public final static String getPortableContainerString() {
		return s_portable_container;
	}

	public final static Ini getKeyfile() {
		return keyfile;
	}

	public final static Ini getSettings() {
		return settings;
	}

	public final static Lin getContainer() {
		return container;
	}

	public final static Locale getLocale() {
		return locale;
	}

	public final static String getLocaleCode() {
		return locale_code;
	}

	public final static boolean isPortable() {
		return MODE_PORTABLE;
	}

	/**
	 * Gives e.g. "CrococryptMirror 1.3 Portable (…)", with the platform string always appended.
	 */
	public final static String optTitlePortable() {
		String tmp = TITLEwVERSION;
		if (isPortable())
			tmp += " Portable";
		tmp += " (" + PlatformBits.userString() + ")";
		return tmp;
	}

	public final static File make(String file_path) {
		return new File(datafolder, file_path);
	}

}
