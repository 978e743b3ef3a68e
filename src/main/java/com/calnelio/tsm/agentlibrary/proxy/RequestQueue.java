/*
 * Keeps the fields of one message in a mutable holder whose int setters store values as given,
 * while every string setter turns null into "" so the string getters never return null. The
 * constructor and clear() share one reset path, so the empty state is defined in one place, and
 * clear() lets the same object start over for another message.
 */
package com.calnelio.tsm.agentlibrary.proxy;

/**
 * Status and header fields of one HTTP message (a request to send or a response received).
 * String fields read as "" when unset, and the result code reads -1 when none was received.
 */
final class RequestQueue {

    private int statusCode;
    private int contentLength;
    private int totalApdu;
    private int resultCode;
    private String nextUri;
    private String protocol;
    private String contentType;
    private String targetAid;
    private String title;
    private String text;
    private String logoUrl;
    private String instanceAid;
    private String soId;

    /**
     * Constructor.
     */
    public RequestQueue() {
        // Runs the reset instead of relying on Java's defaults, which would leave the strings null
        // and the result code 0 rather than -1.
        clear();
    }

    /**
     * Resets every field.
     */
    public final void clear() {
        this.statusCode = 0;
        this.contentLength = 0;
        this.totalApdu = 0;
        this.resultCode = -1;
        this.nextUri = "";
        this.protocol = "";
        this.contentType = "";
        this.targetAid = "";
        this.title = "";
        this.text = "";
        this.logoUrl = "";
        this.instanceAid = "";
        this.soId = "";
    }

    /**
     * Every string setter goes through this; for example setTitle(null) followed by getTitle()
     * yields "", the same value clear() sets.
     */
    private static String orEmpty(final String value) {
        return value == null ? "" : value;
    }

    /**
     * The int setters have no range check, so a negative content length or status code is stored
     * unchanged.
     */
    public final int getStatusCode() { return statusCode; }
    public final void setStatusCode(final int value) { statusCode = value; }
    public final int getContentLength() { return contentLength; }
    public final void setContentLength(final int value) { contentLength = value; }
    public final int getTotalApdu() { return totalApdu; }
    public final void setTotalApdu(final int value) { totalApdu = value; }
    public final int getResultCode() { return resultCode; }
    public final void setResultCode(final int value) { resultCode = value; }
    public final String getNextUri() { return nextUri; }
    public final void setNextUri(final String value) { nextUri = orEmpty(value); }
    public final String getProtocol() { return protocol; }
    public final void setProtocol(final String value) { protocol = orEmpty(value); }
    public final String getContentType() { return contentType; }
    public final void setContentType(final String value) { contentType = orEmpty(value); }
    public final String getTargetAid() { return targetAid; }
    public final void setTargetAid(final String value) { targetAid = orEmpty(value); }
    public final String getTitle() { return title; }
    public final void setTitle(final String value) { title = orEmpty(value); }
    public final String getText() { return text; }
    public final void setText(final String value) { text = orEmpty(value); }
    public final String getLogoUrl() { return logoUrl; }
    public final void setLogoUrl(final String value) { logoUrl = orEmpty(value); }
    public final String getInstanceAid() { return instanceAid; }
    public final void setInstanceAid(final String value) { instanceAid = orEmpty(value); }
    public final String getSoId() { return soId; }
    public final void setSoId(final String value) { soId = orEmpty(value); }
}
