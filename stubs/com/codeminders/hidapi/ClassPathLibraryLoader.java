// Stand-in for javahidapi and one NUScope board: no native library to load.
package com.codeminders.hidapi;

public class ClassPathLibraryLoader {
	/**
	 * Always true here, with nothing loaded.
	 */
	public static boolean loadNativeHIDLibrary() {
		return true;
	}
}
