package com.fh.crococryptmirror;

public class PlatformBits {

	/**
	 * "64-bit" or "32-bit", for the running JVM.
	 */
	public static String userString() {
		String model = System.getProperty("sun.arch.data.model");
		if (model == null)
			model = System.getProperty("os.arch", "").contains("64") ? "64" : "32";
		return model + "-bit";
	}
}
