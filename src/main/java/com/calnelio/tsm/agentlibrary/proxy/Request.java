/*
 * Mutable record for one server request: URL, host, SE UID, retry count and delay. reset sets the
 * strings to "" and retryNumber and retryDelay to -1. SessionManager.enqueueRequest reads -1 as
 * "use the default" (0 retries, 10000 ms) and an empty URL as "use defaultUrl".
 */
package com.calnelio.tsm.agentlibrary.proxy;

/**
 * A request description.
 */

final class Request {

	/** The URL. */
	public String url;
	/** The host. */
	public String host;
	/** The secure element UID. */
	public String seUid;
	/** The number of retries left. */
	public long retryNumber;
	/** The delay before a retry, in milliseconds. */
	public long retryDelay;
	/** The number of retries. */
	public int retries;

	/**
	 * Constructor.
	 */
	public Request() {
		this.reset();
	}

	/**
	 * Gets the host of a pushed request.
	 *
	 * @return the host
	 */
	public final String getHost() {
		return this.host;
	}

	/**
	 * Resets all request infos to default values.
	 */
	public final void reset() {
		this.url = "";
		this.host = "";
		this.seUid = "";
		// -1 marks a value as not given, so enqueueRequest replaces it with its default.
		this.retryNumber = -1;
		this.retryDelay = -1;
		this.retries = 0;
	}

}
