package com.calnelio.tsm.agentlibrary.proxy;

/**
 * A request description.
 */

final class Request {

	/** The URL. */
	public String url;
	/** The content. */
	public String payload;
	/** The tag. */
	public String tag;
	/** The delay. */
	public long delay;
	/** The timeout. */
	public long timeout;
	/** The number of retries. */
	public int retries;

	/**
	 * Constructor.
	 */
	public Request() {
		this.reset();
	}

	/**
	 * Gets the content (the host of a pushed request).
	 *
	 * @return the payload
	 */
	public final String getPayload() {
		return this.payload;
	}

	/**
	 * Resets all request infos to default values.
	 */
	public final void reset() {
		this.url = "";
		this.payload = "";
		this.tag = "";
		this.delay = -1;
		this.timeout = -1;
		this.retries = 0;
	}

}
