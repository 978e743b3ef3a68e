package com.calnelio.tsm.common.utils.debug;

import android.util.Log;

/**
 * Single process-wide logger. It starts disabled and writes to the platform log only between
 * open() and close().
 */
public class Logs {

	private static Logs instance = null;

	public static final int LOG_MODE_CONSOLE = 1;

	private boolean enabled = false;
	private int logMode = -1;
	
	private Logs() {
		logMode = LOG_MODE_CONSOLE;
		enabled = false;
	}
	
	public static Logs getInstance() {
		if (instance == null) {
			instance = new Logs();
		}
		return instance;
	}
	
	/**
	 * The file name is ignored, so every caller gets the same shared instance.
	 */
	public static Logs getInstance(String fileName) {
		return getInstance();
	}
	
	/**
	 * Append message
	 * @param message
	 */
	public void append(String message) {
		// Messages are dropped until open() is called.
		if (enabled) {
			Log.v("", " "+message);
		}
	}

	/**
	 * appendln message
	 * @param tag
	 * @param message
	 */
	public void appendln(String tag, String message) {
		if (enabled) {
			Log.v(tag, " "+message);
		}
	}

	/**
	 * stop logging
	 */
	public void close() {
		enabled = false;
	}
	
	/**
	 * Get current mode
	 */
	public int getLogMode() {
		return logMode;
	}
	
	/**
	 * 
	 * @return true if opened
	 */
	public boolean isOpened() {
		return enabled;
	}
	
	/**
	 * start logging
	 */
	public void open() {
		enabled = true;
	}
	
	/**
	 * Select the output 
	 * @param mode the mode, e.g. LOG_MODE_CONSOLE
	 */
	public void setLogMode(int mode) {
		logMode = mode;
	}
}
