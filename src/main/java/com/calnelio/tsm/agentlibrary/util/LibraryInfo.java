package com.calnelio.tsm.agentlibrary.util;

import android.app.Activity;
import android.os.Build;

/**
 * Class used to provide the current version of the library used for OTA
 * operations.
 * 
 */
public class LibraryInfo extends Activity {

	/**
	 * Get the device information in which the library is running.
	 * @return The device information like model phone and OS version.
	 */

	public static String getDeviceInformation() {
    	// Returned as is if reading the Build fields throws.
    	String deviceInfos = " - ";
    	try {
    		// Example: "<Model: X>  <OS: Y>", with two spaces between the parts.
    		deviceInfos = "<Model: "+Build.MODEL+"> "+" <OS: "+Build.VERSION.RELEASE  +">" ;
    	}
    	catch (Exception e){}
    	return deviceInfos;
    }

    public static String getVersion()
	{
		return "1.4.1";
	}
	
	public static String getReleaseNote()
	{
		return "proxy library for Android 2.1-update1";
	}
}
