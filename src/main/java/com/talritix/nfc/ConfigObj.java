/*
 * Holds the settings the app picks for the NFC manager: which kind of secure element to use, which
 * applet vendor, and whether debug logging and production mode are on.
 */
package com.talritix.nfc;

public class ConfigObj{
	public boolean debugMode;
	
	public final static int SE_UICC = 0;
	public final static int SE_SD = 1;
	public final static int SE_EMBEDDED = 2;
	public final static int SE_READERMODE=3;
	public final static int SE_KOREAN=4;
	
	public final static String SE_VENDOR_GMT="GMT";
	public final static String SE_VENDOR_WD="WD";
	public final static String SE_VENDOR_KOREAN="KR";
	public final static long APP_SINGTEL = 0L;
	public final static long APP_TALRITIX = 3L;
	public final static long APP_STARHUB =5L;
	public final static long APP_STARHUB_RMOD = 6L;
	public final static long APP_SGNAM = 7L;
	public final static long APP_KGNAM=8L;
	public final static long APP_CURRENT = 9L;
	/**
	 * Shares the value 9 with APP_CURRENT, so a comparison cannot tell the two apart.
	 */
	public final static long APP_M1_UICC = 9L;
	
	protected int seType;
	public boolean prodMode = false;
	protected String seVendor;
	/** @params
	SE Type 0-UICC,1-SD,2-Embedded,3-ReaderMode 4-Korean
	SE Vendor "GMT" - GMT,"WD"-WD Applet,  "KR" - Korean Applet

	**/
	public ConfigObj(int seType, String seVendor, boolean debugMode){
		// This form always leaves prodMode false; the four-argument constructor sets it.
		this.seType = seType;
		this.seVendor = seVendor;
		this.debugMode = debugMode;
		this.prodMode = false;//default: non-production mode
	}
	/**
	 * Same as the three-argument form, but prodMode comes from productionMode.
	 */
	public ConfigObj(int seType, String seVendor, boolean debugMode, boolean productionMode){
		this.seType = seType;
		this.seVendor = seVendor;
		this.debugMode = debugMode;
		this.prodMode = productionMode;//Production mode
	}
}
