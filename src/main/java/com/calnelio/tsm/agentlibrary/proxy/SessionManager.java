/*
 * Process-wide session state shared by the agent classes. One object from getInstance holds the
 * configuration, the request list, the send and receive queues, counters, and the title, text,
 * logo URL and IDs gathered during a session. Fields are public and also have getters and setters,
 * so any class in the package can change them directly. enqueueRequest makes currentRequest the
 * head of requests and resets the per-session state. removeRequest and findRequest lock the
 * requests vector, the same lock Agent.launch takes when adding.
 */
package com.calnelio.tsm.agentlibrary.proxy;

import java.util.Vector;

/**
 * Unique session container: this is a singleton.
 */
final class SessionManager {

    /** The static instance. */
    private static SessionManager instance = null;

    public int engineRunning;

    /** The configuration settings. */
    public Configuration configuration;

    public String instanceAid;

    public int status;

    /** The current request. */
    public Request currentRequest;

    /** The requests. */
    public Vector requests;

    /** The sending messages queue. */
    public RequestQueue sendQueue;

    /** The receiving messages queue. */
    public RequestQueue receiveQueue;

    public String server;

    public String targetAid;

    /** The sequence number. */
    public int sequenceNumber;

    /** The number of requests sent in the session. */
    public int requestCount;

    /** The number of C-APDUs in the script. */
    public int commandApduCount;

    public int serverResultCode;

    public int responseApduCount;

    public String soId;

    public int totalApdu;

    /** The buffer. */
    public byte[] buffer;

    public String logoUrl;

    /** The default request url. */
    public String defaultUrl;
    
    public String title;
    
    public String text;

    /** "None", or the reason a trigger SMS was refused. */
    public String trigSmsStatus;

    /**
     * Constructor.
     */
    private SessionManager() {
    	// configuration is left null here until setConfiguration runs; HttpConnection and
    	// LogoLoader read it when they are constructed.
    	this.currentRequest = new Request();
        this.requests = new Vector(1);
        this.logoUrl = "";
        this.defaultUrl = "";
        this.title = "";
        this.text = "";
        // status, buffer, responseApduCount, totalApdu and the ID fields keep Java defaults until
        // set.
        resetState();
    }

    /**
     * Gets the current instance.
     *
     * @return the single instance of SessionManager
     */
    public static SessionManager getInstance() {
        // Created on first call and kept for the life of the process, so values carry over between
        // sessions unless reset.
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * Resets all session parameters.
     */
    private void resetState() {
        // Replacing the queues drops any pending messages. responseApduCount and totalApdu are not
        // touched here.
        this.sendQueue    = new RequestQueue();
        this.receiveQueue = new RequestQueue();
        this.sequenceNumber  = 0;
        this.requestCount   = 0;
        // -1 until a value is set for this session.
        this.commandApduCount    = -1;
        this.serverResultCode    = -1;
    }

    /**
     * Inserts a Request in the request list.
     *
     * @param aRequest the request descriptor
     */
    public final void enqueueRequest(final Request aRequest) {
    	
    	// Takes the old currentRequest out first, so the insert below can't list it twice.
    	this.removeRequest(this.currentRequest);
    	
    	// Values are copied into the existing currentRequest object, so references obtained
    	// earlier from getCurrentRequest see them. seUid and retries are not copied.
    	if (aRequest.url.equals("")){
    		this.currentRequest.url = this.defaultUrl;
    	} else {
    		this.currentRequest.url = aRequest.url;
    	}
    	
    	// Either branch leaves host equal to aRequest.host.
    	if (aRequest.host.equals("")){
    		this.currentRequest.host = "";
    	} else {
    		this.currentRequest.host = aRequest.host;
    	}
    	
    	// Example: a fresh Request with only a URL set gets 0 retries and a 10000 ms retry delay.
    	if (aRequest.retryNumber == -1){
    		this.currentRequest.retryNumber = 0;
    	} else {
    		this.currentRequest.retryNumber = aRequest.retryNumber;
    	}
    	
    	if (aRequest.retryDelay == -1){
    		this.currentRequest.retryDelay = 10 * 1000;
    	} else {
    		this.currentRequest.retryDelay = aRequest.retryDelay;
    	}
    	
    	// Removes aRequest if the caller had already put it in the list, so only currentRequest
    	// represents it.
    	this.removeRequest(aRequest);
    	
        // Index 0 makes this the first element, the one findRequest returns.
        this.requests.insertElementAt(this.currentRequest, 0);

        // Each enqueue starts with fresh queues and zeroed counters.
        resetState();
    }

    /**
     * Removes a request from the request list.
     *
     * @param aRequest the request
     * @return true, if successful
     */
    public final boolean removeRequest(final Object aRequest) {
        boolean result = false;

        synchronized (this.requests) {
            // Request doesn't override equals, so this removes the first element that is the same
            // object.
            if (this.requests.removeElement(aRequest)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * resets current Request to default values.
     */
    public final void resetCurrentRequest()
    {
    	// Resets fields on the same object, which may still sit in the requests list.
    	this.currentRequest.reset();
    }
    
    /**
     * Returns the first Request of the request list without removing it.
     *
     * @return the request found, or null
     */
    public final Object findRequest() {
        Object result = null;

        synchronized (this.requests) {

            // Scans from the front and skips elements that are not Request; returns null for an
            // empty list.
            for (int i = 0; i < this.requests.size(); i++) {
                Object element = this.requests.elementAt(i);

                if (element instanceof Request) {
                    result = element;
                    break;
                }
            }
        }
        return result;
    }

    public final void setConfiguration(final Configuration aConfiguration) {
        this.configuration = aConfiguration;
    }

    public final RequestQueue getReceiveQueue() {
        return this.receiveQueue;
    }

    public final RequestQueue getSendQueue() {
        return this.sendQueue;
    }

    public final Request getCurrentRequest() {
        return this.currentRequest;
    }

    public final Vector getRequests() {
        return this.requests;
    }

    public final void setStatus(final int aStatus) {
        this.status = aStatus;
    }

    public final int getCommandApduCount() {
        return this.commandApduCount;
    }

    public final void setCommandApduCount(final int aCount) {
        this.commandApduCount = aCount;
    }

    public final void setResponseApduCount(final int aCount) {
        this.responseApduCount = aCount;
    }

    public final void setTargetAid(final String anAid) {
        this.targetAid = anAid;
    }

    public final int getServerResultCode() {
        return this.serverResultCode;
    }

    public final void setServerResultCode(final int aCode) {
        this.serverResultCode = aCode;
    }

    public final String getInstanceAid() {
        return this.instanceAid;
    }

    public final void setInstanceAid(final String anInstanceAid) {
        this.instanceAid = anInstanceAid;
    }

    public final String getSoId() {
        return this.soId;
    }

    public final void setSoId(final String aSoId) {
        this.soId = aSoId;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(final String aTitle) {
        this.title = aTitle;
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(final String aText) {
        this.text = aText;
    }

    public final String getLogoUrl() {
        return this.logoUrl;
    }

    public final void setLogoUrl(final String aLogoUrl) {
        this.logoUrl = aLogoUrl;
    }

    public final void setTotalApdu(final int aTotalApdu) {
        this.totalApdu = aTotalApdu;
    }

    public final int getSequenceNumber() {
        return this.sequenceNumber;
    }

    public final void setSequenceNumber(final int aNumber) {
        this.sequenceNumber = aNumber;
    }

    public final void incremSequenceNumber() {
        this.sequenceNumber++;
    }

    public final void setEngineRunning(final int aFlag) {
        this.engineRunning = aFlag;
    }

    public final void setDefaultUrl(final String aUrl) {
        this.defaultUrl = aUrl;
    }

    public final int getRequestCount() {
        return this.requestCount;
    }

    public final void setRequestCount(final int aCount) {
        this.requestCount = aCount;
    }

    public final void incremRequestCount() {
        this.requestCount++;
    }

    /**
     * Drops the buffered responses.
     */
    public final void resetBuffer() {
        // Only drops the reference; other holders of the array keep it.
        this.buffer = null;
    }
}
