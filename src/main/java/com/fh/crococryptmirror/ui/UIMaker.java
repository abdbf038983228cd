/*
 * Builds the placeholder values for the about, intro and container pages. The container list comes
 * from the lines Launcher registers, each rendered with a list template.
 */
package com.fh.crococryptmirror.ui;

import java.io.File;
import java.util.HashMap;

/**
 * The values of the MENU_ pages' ###name### placeholders.
 */
public class UIMaker {

	/**
	 * Returns null for pages without placeholders.
	 */
	public static HashMap<String, String> params(T page) {
		HashMap<String, String> params = new HashMap<String, String>();
		switch (page) {
		case MENU_about:
			params.put("title", Resource.optTitlePortable());
			params.put("portable", Resource.isPortable() ? T.MENU_about_portable.toString() : "");
			return params;
		case MENU_intro:
			params.put("text", T.MENU_intro_text.toString());
			return params;
		case MENU_container:
			StringBuilder list = new StringBuilder();
			// Each line of the list is "source<TAB>base".
			for (String line : Resource.getContainer().get()) {
				// Lines without a tab cannot name both folders and are skipped.
				String[] parts = line.split("\t");
				if (parts.length < 2)
					continue;
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("source", parts[0]);
				item.put("container", parts[1]);
				// The error template is chosen when either folder is no longer a directory.
				boolean gone = !new File(parts[0]).isDirectory() || !new File(parts[1]).isDirectory();
				list.append((gone ? T.MENU_container_errorlist : T.MENU_container_list).parameterize(item));
			}
			// An empty or all-skipped list shows the empty-page text instead.
			params.put("list", list.length() > 0 ? list.toString() : T.MENU_containerempty.toString());
			return params;
		default:
			return null;
		}
	}
}
