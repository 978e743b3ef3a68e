package com.calnelio.tsm.agentlibrary.proxy;

import java.util.Vector;

/**
 * Unique session container: this is a singleton.
 */
final class SessionManager {

    /** The static instance. */
    private static SessionManager instance = null;

    public int maxRetries;

    /** The configuration settings. */
    public Configuration configuration;

    public String token;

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

    public String lastError;

    /** The sequence number. */
    public int sequenceNumber;

    /** The number of buffered responses. */
    public int responseCount;

    /** The current buffer index id. */
    public int currentIndex;

    public int pendingCount;

    public int pollCount;

    public String serverUrl;

    public int version;

    /** The buffer. */
    public byte[] buffer;

    public String versionInfo;

    /** The default request url. */
    public String defaultUrl;
    
    public String scriptText;
    
    public String scriptName;

    /** The key of a pushed session, or the reason its trigger was refused. */
    public String sessionKey;

    /**
     * Constructor.
     */
    private SessionManager() {
    	this.currentRequest = new Request();
        this.requests = new Vector(1);
        this.versionInfo = "";
        this.defaultUrl = "";
        this.scriptText = "";
        this.scriptName = "";
        resetState();
    }

    /**
     * Gets the current instance.
     *
     * @return the single instance of SessionManager
     */
    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * Resets all session parameters.
     */
    private void resetState() {
        this.sendQueue    = new RequestQueue();
        this.receiveQueue = new RequestQueue();
        this.sequenceNumber  = 0;
        this.responseCount   = 0;
        this.currentIndex    = -1;
        this.pendingCount    = -1;
    }

    /**
     * Inserts a Request in the request list.
     *
     * @param aRequest the request descriptor
     */
    public final void enqueueRequest(final Request aRequest) {
    	
    	this.removeRequest(this.currentRequest);
    	
    	if (aRequest.url.equals("")){
    		this.currentRequest.url = this.defaultUrl;
    	} else {
    		this.currentRequest.url = aRequest.url;
    	}
    	
    	if (aRequest.host.equals("")){
    		this.currentRequest.host = "";
    	} else {
    		this.currentRequest.host = aRequest.host;
    	}
    	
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
    	
    	this.removeRequest(aRequest);
    	
        this.requests.insertElementAt(this.currentRequest, 0);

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

            for (int i = 0; i < this.requests.size(); i++) {
                Object dummy = this.requests.elementAt(i);

                if (dummy instanceof Request) {
                    result = (Request) dummy;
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

    public final int getCurrentIndex() {
        return this.currentIndex;
    }

    public final void setCurrentIndex(final int anIndex) {
        this.currentIndex = anIndex;
    }

    public final void setPollCount(final int aCount) {
        this.pollCount = aCount;
    }

    public final void setLastError(final String anError) {
        this.lastError = anError;
    }

    public final int getPendingCount() {
        return this.pendingCount;
    }

    public final void setPendingCount(final int aCount) {
        this.pendingCount = aCount;
    }

    public final String getToken() {
        return this.token;
    }

    public final void setToken(final String aToken) {
        this.token = aToken;
    }

    public final String getServerUrl() {
        return this.serverUrl;
    }

    public final void setServerUrl(final String aUrl) {
        this.serverUrl = aUrl;
    }

    public final String getScriptText() {
        return this.scriptText;
    }

    public final void setScriptText(final String aText) {
        this.scriptText = aText;
    }

    public final String getScriptName() {
        return this.scriptName;
    }

    public final void setScriptName(final String aName) {
        this.scriptName = aName;
    }

    public final String getVersionInfo() {
        return this.versionInfo;
    }

    public final void setVersionInfo(final String anInfo) {
        this.versionInfo = anInfo;
    }

    public final void setVersion(final int aVersion) {
        this.version = aVersion;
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

    public final void setMaxRetries(final int aCount) {
        this.maxRetries = aCount;
    }

    public final void setDefaultUrl(final String aUrl) {
        this.defaultUrl = aUrl;
    }

    public final int getResponseCount() {
        return this.responseCount;
    }

    public final void setResponseCount(final int aCount) {
        this.responseCount = aCount;
    }

    public final void incremResponseCount() {
        this.responseCount++;
    }

    /**
     * Drops the buffered responses.
     */
    public final void resetBuffer() {
        this.buffer = null;
    }
}
