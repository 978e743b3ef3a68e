/*
 * Holds the secure element connection library's version text, which getVersion returns unchanged.
 */
package com.calnelio.tsm.secureElementLayer.version;

public class SEConnectionLibraryInfo {
	public static final String  SE_LIBRARY_VERSION  = "Android 1.2.4";
	
	public static String getVersion(){
		return SE_LIBRARY_VERSION;
	}
}
