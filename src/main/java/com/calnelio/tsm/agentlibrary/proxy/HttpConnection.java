/*
 * Wraps one Apache HttpClient POST exchange. setUrl builds the HttpPost, addHeader and setBody
 * fill it, execute sends it and keeps the response, and the getters read status, headers and body
 * from that response. Calls must follow that order: addHeader and setBody dereference post, and
 * getContentLength and getContent dereference response. The configuration, taken from
 * SessionManager at construction, only decides whether steps are logged.
 */
package com.calnelio.tsm.agentlibrary.proxy;

import com.calnelio.tsm.common.utils.debug.Logs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The Class HttpConnection.
 */
final class HttpConnection {

	/** The HTTP client. */
	private HttpClient client;

	/** Http post method */
	private HttpPost post;
	
	/** Http response */
	private HttpResponse response;

	/** The configuration object */
	private Configuration configuration = null;
	
	/** The In stream. */
	private InputStream content;

	/** The logger */
    private Logs logger;
        
	/**
	 * Constructor.
	 */
	public HttpConnection() {
		// Read once; a later SessionManager.setConfiguration doesn't change this connection's
		// logging.
		this.configuration = SessionManager.getInstance().configuration;
		this.client = new DefaultHttpClient();
		this.content = null;
		this.logger     = Logs.getInstance();
	}
        
	/**
	 * Example: "a b c" becomes "a%20b%20c". Only spaces are escaped; other characters reach URI as
	 * given.
	 */
	private static String encodeSpaces(final String aString) {
		String string = aString;

		int index = string.indexOf(" ");

		while (index != -1) {
			string = string.substring(0, index) + "%20"
					+ string.substring(index + 1);
			index = string.indexOf(" ");
		}
		return string;
	}

	/**
	 * Performs the request.
	 *
	 * @return the HTTP status code
	 */
	public final int execute() throws IOException {

		// Every failure, including a ClientProtocolException already logged by the inner catch,
		// leaves as an IOException wrapping the original.
		try
		{
			if (configuration.isLogUsed()){
			if (post == null) {
				logger.appendln("--> pal <-- ", "connectionHTTP null");
			} else {
				logger.appendln("--> pal <-- ", "connectionHTTP::" + this.post.getRequestLine().getUri());
			}
			}
			try {
				response = client.execute(post);
			} catch (ClientProtocolException e) {
				if(configuration.isLogUsed()){logger.appendln("--> pal <-- ", "getResponseCode Exception "+e.getCause());}
				throw e;
			}
		} catch (Exception ex) {
			if(configuration.isLogUsed()){ logger.appendln("--> pal <-- ", "getResponseCode Exception "+ex);}
			throw new IOException(ex);
		}
		// The stream is taken once here; getContent returns this same stream afterwards.
		if (response.getEntity() == null) {
			content = null;
		} else {
			content = response.getEntity().getContent();
		}
		
		// Any status code is returned as is; error codes do not throw.
		return response.getStatusLine().getStatusCode();
	}

	/**
	 * Sets the URL.
	 *
	 * @param aUrl the URL
	 */
	public final void setUrl(final String aUrl) {
		// If the URI can't be built, the failure is only logged and post keeps its previous value
		// (null on the first call).
		try {
			URI uri = new URI(encodeSpaces(aUrl));
			post = new HttpPost(uri);
		} catch (Exception ex) {
			if (configuration.isLogUsed()){
				logger.appendln("--> pal <-- ", "Exception url: " + aUrl);
			}
		}
	}

	/**
	 * Sets a request header.
	 *
	 * @param aKey the key
	 * @param aValue the value
	 */
	public final void addHeader(final String aKey, final String aValue) {
		
		// Empty values are skipped; a null value throws NullPointerException.
		if (!aValue.equals("")) {
			this.post.addHeader(aKey, aValue);
		}
	}

	/**
	 * Sets the content.
	 *
	 * @param aContent the content bytes
	 */
	public final void setBody(final byte[] aContent) {
		
		try {
			ByteArrayEntity entity = new ByteArrayEntity(aContent);			
			post.setEntity(entity);
		} catch (Exception ex) {
			if(configuration.isLogUsed()){ logger.appendln("--> pal <-- ", "setBody Exception:" + ex); }
		}
	}

	/**
	 * Gets the response length.
	 *
	 * @return the length
	 */
	public final long getContentLength()
	{
		// 0 when there is no entity; otherwise the entity's length, which is negative when
		// unknown.
		return (response.getEntity() == null) ? 0 : response.getEntity().getContentLength();
	}

	/**
	 * Gets a response header.
	 *
	 * @param aName the name
	 * @return the header value, an empty string if the header is not found, or null without a response
	 */
	public final String getHeader(final String aName) {
		// Three outcomes: null before any response, "" when the header is absent, otherwise the
		// first matching header's value.
		String value = "";

		if (response == null)
		{
			value = null;
		}
		else if (response.containsHeader(aName))
		{
			value = response.getFirstHeader(aName).getValue();
		}

		return value;
	}

	/**
	 * Gets the response data.
	 *
	 * @return the response content stream
	 */
	public final InputStream getContent() throws IOException {
		// Normally already set by execute. Without an entity an empty stream is returned, so
		// callers never get null after a response.
		if (content == null) {
			content = (response.getEntity() == null) ? new ByteArrayInputStream(new byte[0]) : response.getEntity().getContent();
		}
		return content;
	}
}
