/*
 * Carries the URL for the first request of a pull session. Agent.launch copies it into a queued
 * Request, and a null URL makes launch fail with end code 6.
 */
package com.calnelio.tsm.agentlibrary.proxy;

public class ServiceParameters {

	private String url;
	
	public ServiceParameters(String aUrl){
		url = aUrl;
	}
	
	/**
	 * Returns the URL for the FIRST Request.
	 * @return the URL for the FIRST Request
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Sets the URL for the FIRST Request.
	 * @param url the URL for the FIRST Request
	 */
	public void setUrl(String url) {
		this.url = url;
	}
}
