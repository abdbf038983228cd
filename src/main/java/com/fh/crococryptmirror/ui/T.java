/*
 * Names every UI text. Plain constants read their string from the "text" resource bundle for the
 * chosen locale. MENU_ constants instead load an HTML file from the UI resource folder, preferring
 * a locale-specific file. That HTML is cached and its ###name### placeholders are filled on each
 * use. On any error a text falls back to its constant's name.
 */
package com.fh.crococryptmirror.ui;

import com.fh.crococryptmirror.utils.StringFileUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

public enum T {
	General_cancel, General_open, General_quit, General_none, General_empty, General_synchronize, Load_nocontainer, Load_nosource, PWTrigger_pw, PWTriggerCreate_pw, PWTriggerCreate_len, PWTriggerCreate_nomatch, PWTriggerCreate_retype, PWTriggerCreate_caps, CreateContainer_dest, CreateContainer_destname, CreateContainer_src, CreateContainer_identical, CreateContainer_contains, CreateContainer_notwritable, CreateContainer_success, CreateContainer_initenc, CreateContainer_notexisting, CreateContainer_autosync, CreateContainer_already, CreateContainer_conflict, CryptoCentral_wrongpw, CryptoCentral_createok, CryptoCentral_createfailed, Container_switchon, Container_switchoff, DecryptContainer_choose, DecryptContainer_finished, DeleteContainer_really, ImportContainer_choose, ImportContainer_notexisting, ImportContainer_notexistingornosrc, ImportContainer_already, ImportContainer_unknown, ImportContainer_success, ImportContainer_keyidwrong, ImportContainer_appversionwrong, ManualSync_finish, ManualSync_running, BatchSync_started, BatchSync_running, BatchSync_progress, BatchSync_finish, Explorer_warning, Explorer_warning_ok, Explorer_warning_disable, Decrypt_warning, Decrypt_warning_ok, Decrypt_warning_disable, Launcher_reallyquit, SingleInstance_lockdelerr, SingleInstance_locked, MENU_start, MENU_intro, MENU_container, MENU_containerempty, MENU_about, MENU_intro_text, MENU_container_list, MENU_container_errorlist, MENU_about_portable;

	private boolean ref = false;

	T() {
		// ref marks the MENU_ constants, whose text comes from an HTML file instead of the bundle.
		this.ref = name().startsWith("MENU_");
	}

	/**
	 * For MENU_about with locale code "de" this tries about_de.html and falls back to about.html;
	 * it returns null for non-MENU constants.
	 */
	public String file() {
		if (!ref)
			return null;
		String name = name().substring("MENU_".length(), name().length());
		String locale_file = Resource.getUIRelative() + name + "_" + Resource.getLocaleCode() + ".html";

		if (Resource.getAbsoluteRes(locale_file) == null)
			locale_file = Resource.getUIRelative() + name + ".html";

		return locale_file;
	}

	public String val() {
		return toString();
	}

	/**
	 * MessageFormat fills {0}, {1} and so on in order from obj.
	 */
	public String msg(Object... obj) {
		return MessageFormat.format(toString(), obj);
	}

	public String parameterize(HashMap<String, String> params) {
		return parameterize(toString(), params);
	}

	@Override
	public String toString() {
		try {
			if (!ref)
				return rb.getString(name());
			else {
				String tmp = null;
				// The cache stores the raw HTML, so UIMaker.params is applied again on every call.
				if (hm.containsKey(this))
					tmp = hm.get(this);
				else {
					tmp = StringFileUtils.read(Resource.getAbsoluteStreamRes(file()));
					// A missing file is not cached, so it is looked up again on the next call.
					if (tmp == null)
						return "Language resource for " + name() + " not found!";
					hm.put(this, tmp);
				}
				return parameterize(tmp, UIMaker.params(this));
			}
		} catch (Exception e) {
			// A missing bundle key or any other failure returns the constant's name.
			e.printStackTrace();
			return name();
		}
	}

	/**
	 * Replaces each ###key### with its value, e.g. {name: "X"} turns ###name### into X; caller
	 * params run first, so an entry named base or path overrides the two defaults.
	 */
	private static String parameterize(String raw, HashMap<String, String> params) {
		if (params != null && params.size() > 0)
			for (Iterator<String> it = params.keySet().iterator(); it.hasNext();) {
				String key = it.next();
				raw = raw.replace("###" + key + "###", params.get(key));
			}
		raw = raw.replace("###base###", Resource.getBase());
		raw = raw.replace("###path###", Resource.getUIAbsolute());
		return raw;
	}

	private final static HashMap<T, String> hm = new HashMap<T, String>();

	private static ResourceBundle rb;
	static {
		// If the bundle lookup for the chosen locale throws, the English bundle is loaded instead.
		try {
			rb = ResourceBundle.getBundle(Resource.getUIRelative() + "text", Resource.getLocale());
		} catch (Exception e) {
			rb = ResourceBundle.getBundle(Resource.getUIRelative() + "text", Locale.ENGLISH);
		}
	}

}
