/*
 * Mutable settings pair with no validation: the default URL starts as an empty string, and logging
 * starts on. The copy constructor lets Agent keep its own snapshot, so later changes to the
 * caller's object don't reach it.
 */
package com.calnelio.tsm.agentlibrary.proxy;

/** Configuration object containing all the library settings.
 * Please note that there is <b>no</b> data validation for this object.
 */
public class Configuration
{
	private String defaultUrl = "";
	private boolean logUsed = true;

	/** Constructor.
	 */
	public Configuration()
	{
	}

	/** Copy constructor.
	 * @param aConfiguration
	 */
	public Configuration(Configuration aConfiguration)
	{
		// A null argument throws NullPointerException.
		this.defaultUrl = aConfiguration.defaultUrl;
		this.logUsed = aConfiguration.logUsed;
	}

	/** Gets the default URL
	 * @return the default URL
	 */
	public String getDefaultURL()
	{
		return defaultUrl;
	}

	/** Returns showLog parameter value
	 * @return true if log is showed, else otherwise
	 */
	public boolean isLogUsed()
	{
		return logUsed;
	}

	/** Sets the default URL
	 * @param aDefaultUrl
	 */
	public void setDefaultURL(String aDefaultUrl)
	{
		defaultUrl = aDefaultUrl;
	}

	/** Sets whether the library writes its log.
	 * @param aShowLog true to write the log, false otherwise
	 */
	public void showLog(boolean aShowLog)
	{
		logUsed = aShowLog;
	}

}
