/*
 * Parses a trig SMS held as nested TLV into a Request and queues it on the shared SessionManager.
 * The constructor reads the first tag at once. processSms checks that this tag is the header 129
 * and then runs parseTrigSms, which walks the elements with one TlvReader and the tag, offset and
 * length fields. Only a message that parses fully is added to sessionManager.requests; otherwise
 * trigSmsStatus gets an error text. Log lines are written only when configuration.isLogUsed() is
 * true.
 */
package com.calnelio.tsm.agentlibrary.proxy;

import com.calnelio.tsm.common.utils.HexaUtils;
import com.calnelio.tsm.common.utils.debug.Logs;

/**
 * Parse a trig sms received
 * 
 *
 */
final class TrigSmsParser {

    private byte[] data;

    private SessionManager sessionManager;
    private TlvReader tlvReader;
    /**
     * Holds the current tag, read ahead by the constructor and again after each element; -1 means
     * the data is exhausted or parsing was stopped.
     */
    private int tag = -1;
    private int offset = -1;
    private int length = -1;

    private Configuration configuration = null;
    private Logs logs;

    public TrigSmsParser(byte[] data) {
        this.data = data;
        this.sessionManager = SessionManager.getInstance();
        this.configuration = this.sessionManager.configuration;
        this.tlvReader = new TlvReader(data);
        tag = tlvReader.readByte();
        logs = Logs.getInstance();
    }

    /**
     * Each pass reads a length, takes the cursor as the value start and rejects a length that
     * overruns the data. Container tags 129, 131 and 137 are not skipped, so the next tag is read
     * from inside their value. Other known tags are skipped by their length, and an unknown tag
     * ends parsing as invalid. Success needs the data end reached with no overrun, no unknown tag
     * and a header spanning the rest.
     */
    private boolean parseTrigSms(Request request) {
        boolean isValidSms = true;
        if (configuration.isLogUsed()) {
            logs.appendln("--> pal <-- ", "parseTrigSMS begin");
        }
        while (tag != -1 && isValidSms) {
            boolean isConsume = true;
            length = tlvReader.readLength();
            offset = tlvReader.getPosition();
            // A negative length covers both the end of data and a long-form length whose bytes do
            // not all fit.
            if (length < 0 || length > data.length - offset) {
                isValidSms = false;
                tag = -1;
            } else {
                switch (tag) {
                case 140: { // URL
                    request.url = TlvReader.decodeUtf8(data, offset, length);
                    if (configuration.isLogUsed()) {
                        logs.appendln("--> pal <-- ", "parseTrigSMS session.URL:" + request.url);
                    }
                    break;
                }
                case 138: { // host
                    if (configuration.isLogUsed()) {
                        logs.appendln("--> pal <-- ", "parseTrigSMS session.Host:" + request.host + " (NOT used)");
                    }
                    break;
                }
                case 134: { // retry
                    // The first two value bytes give the retry number. Bytes 4 to 6 are hours, minutes
                    // and seconds, so 01 02 03 gives 1000 * (3600 + 120 + 3) = 3723000 ms.
                    request.retryNumber = TlvReader.readBigEndian(data, offset, 2);
                    // retry delay is given as hours, minutes and seconds
                    request.retryDelay = 1000L * ((long) (TlvReader.readBigEndian(data, offset + 4, 1) * 3600) + TlvReader.readBigEndian(data, offset + 5, 1) * 60 + TlvReader.readBigEndian(
                            data, offset + 6, 1));
                    if (configuration.isLogUsed()) {
                        logs.appendln("--> pal <-- ", "parseTrigSMS session.retryNumber:" + request.retryNumber + " session.retryDelay:" + request.retryDelay);
                    }
                    break;
                }
                case 131: {
                    // the value holds nested tags, parsing goes on inside it
                    isConsume = false;
                    break;
                }
                case 137: {
                    // the value holds nested tags, parsing goes on inside it
                    isConsume = false;
                    break;
                }
                case 139: {
                    break;
                }
                case 129: { // trig header
                    isConsume = false;
                    // The header value must run exactly to the end of the data: for 81 05 followed
                    // by five bytes, offset is 2 and 7 - 2 equals 5.
                    if (data.length - this.offset == length) {
                        isValidSms = true;
                    } else {
                        isValidSms = false;
                    }
                    if (configuration.isLogUsed()) {
                        logs.appendln("--> pal <-- ", "parseTrigSMS validFormat:" + isValidSms);
                    }
                    break;
                }
                default:
                    isConsume = true;
                    isValidSms = false;
                    break;
                }
                if (isConsume)
                    tlvReader.skip(length);
                tag = tlvReader.readByte();
            }
        }
        if (configuration.isLogUsed()) {
            logs.appendln("--> pal <-- ", "parseTrigSMS end");
        }
        return isValidSms;
    }

    /**
     * trigSmsStatus is reset to "None" and then holds the error text when parsing fails. Only a fully
     * valid request is queued.
     */
    public final void processSms() {
        if (configuration.isLogUsed()) {
            logs.appendln("--> pal <-- ", ">SMS parsing is running: " + this.getClass().toString());
        }
        // Reset first, so that an earlier error text never remains after a valid message.
        sessionManager.trigSmsStatus = "None";
        boolean isValidSms = false;
        // After a successful parse, tag is -1, so calling processSms again on the same instance
        // reports an unknown sms type.
        if (tag == 129) {
            if (configuration.isLogUsed()) {
                logs.appendln("--> pal <-- ", "TAG_TRIG_HEADER detected");
            }
            Request request = new Request();
            isValidSms = parseTrigSms(request);
            if (isValidSms) {
                // The append holds the lock of the shared requests collection, so code reading it
                // from another thread must synchronize on the same object.
                synchronized (sessionManager.requests) {
                    sessionManager.requests.addElement(request);
                }
                if (configuration.isLogUsed()) {
                    logs.appendln("--> pal <-- ", "TAG_TRIG_HEADER ok");
                }
            } else {
                sessionManager.trigSmsStatus = "Invalid trig sms format. Stop at tag = " + HexaUtils.IntegerToHexaStr(tag) + ".";
                if (configuration.isLogUsed()) {
                    logs.appendln("--> pal <-- ", sessionManager.trigSmsStatus);
                }
            }
        } else {
            sessionManager.trigSmsStatus = "Unknown sms type";
        }
        if (configuration.isLogUsed()) {
            logs.appendln("--> pal <-- ", "<SMS parsing END: " + this.getClass().toString());
        }
    }
}
