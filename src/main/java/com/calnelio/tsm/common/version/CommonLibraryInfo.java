package com.calnelio.tsm.common.version;

/**
 * Holds the fixed library version returned by getVersion().
 */
public class CommonLibraryInfo {
	/**
	 * Version of the library
	 */
	public final static String COMMON_LIBRARY_VERSION = "Android 1.1.1"; 

	/**
	 * @return the version of the library
	 */
	public static String getVersion() {
		return COMMON_LIBRARY_VERSION;
	}
}
