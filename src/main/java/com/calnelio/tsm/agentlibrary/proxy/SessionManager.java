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
    	
    	if (aRequest.payload.equals("")){
    		this.currentRequest.payload = "";
    	} else {
    		this.currentRequest.payload = aRequest.payload;
    	}
    	
    	if (aRequest.delay == -1){
    		this.currentRequest.delay = 0;
    	} else {
    		this.currentRequest.delay = aRequest.delay;
    	}
    	
    	if (aRequest.timeout == -1){
    		this.currentRequest.timeout = 10 * 1000;
    	} else {
    		this.currentRequest.timeout = aRequest.timeout;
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
}
