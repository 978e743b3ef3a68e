package com.talritix.nfc;

/**
 * This Exception class will throw when there is error occurs to the NFC
 * transaction. It provides a class method getReason to obtain the exception
 * reason.
 */
public class NFCMException extends Exception {
    
    // error codes
    public static final int ERROR_CARD_NOT_PRESENTED = 1;
    /**
     * Each code is the index of its text in desc, so the constants and the array must stay in
     * step. Index 0 is "reserved".
     */
    public static final int ERROR_NETWORK_NOT_AVAILABLE = 2;
    public static final int ERROR_PAYMENT_NOT_SUCCESSFUL = 3;
    public static final int ERROR_SERVER_NOT_AVAILABLE = 4;
    public static final int ERROR_TIME_OUT = 5;
    public static final int ERROR_CARD_BLACKLISTED_OR_EXPIRED = 6;
    public static final int ERROR_PURSE_NOT_ENABLE = 7;
    public static final int ERROR_EXCEED_MAX_PURSE_LIMIT = 8;
    public static final int ERROR_OUSTANDING_AMT_FOUND = 9;
    public static final int ERROR_NO_OUTSTANDING_AMT_FOUND = 10;
    public static final int ERROR_CARD_JUST_UPDATED = 11;
    public static final int ERROR_INCORRECT_PAYMENT_INFO = 12;
    public static final int ERROR_UNKNOWN = 13;
    public static final int ERROR_CARD_UPDATE_FAIL = 14;
    public static final int ERROR_PAYMENT_TIMEOUT = 15;
    public static final int ERROR_PAYMENT_AMOUNT = 16;
    public static final int ERROR_INSUFFICIENT_FUND = 17;
    public static final int ERROR_PAYMENT_SERVER_NOT_AVAILABLE = 18;
    public static final int ERROR_SE_NOT_SUPPORTED = 19;
    public static final int ERROR_CONFIG = 20;
    public static final int ERROR_NOT_NFC_HANDSET = 21;
    public static final int ERROR_SE_RETURN = 22;
    public static final int ERROR_NFCM_BUSY = 23;
    public static final int ERROR_CARD_DATA_ERROR = 24;
    public static final int ERROR_NETWORK_UNSTABLE = 25;
    public static final int ERROR_PAYMENT_MODE = 26;
    public static final int ERROR_CONVENIENCE_FEE = 27;
    public static final int ERROR_NOT_TALRITIX_CARD = 28;
    public static final int ERROR_PAY_DURATION = 29;
    public static final int ERROR_FEVO_NOT_FOUND = 30;
    public static final int ERROR_FEVO_DATA_INCOMPLETE = 31;
    public static final int ERROR_FEVO_ACTIVATE_PAY = 32;
    public static final int ERROR_CONTACTLESS_TYPE_NOT_SUPPORTED = 33;
    public static final int ERROR_CL_TYPE_SETTING_FAIL = 34;
    public static final int ERROR_GET_CSN_FAIL = 35;
    public static final int ERROR_GET_CEPAS_VER_FAIL = 36;
    /**
     * Codes 21 and 37 share the text "handset not supported".
     */
    public static final int ERROR_GANGNAM_NOT_KOREAN_HANDSET = 37;
    public static final int ERROR_TAG_WAS_LOST = 38;
    
    
    
    // reason text
    public static final String[] desc = { "reserved", "EZ-Link card not found",
	    "network not available", "payment not successful",
	    "server not available", "time out",
	    "card blacklisted or expired", "purse not enable",
	    "exceed max_purse_limit", "outstanding amount found",
	    "no outstanding amout found", "card just updated",
	    "incorrect payment info", "unknown", "card update failure",
	    "payment timeout", "payment amount error", "insufficient fund",
	    "payment server not available", "secure element type not supported",
	    "configuration error", "handset not supported", "card return error",
	    "NFC manager busy", "card data not correct",
	    "unstable network condition", "payment mode not supported",
	    "convenience fee error", "not talritix card",
	    "fevo payment duration setting error", "fevo card not found",
	    "fevo card data not complete", "fevo card activate payment fails",
	    "contactless mode not supported", "contactless mode settting error",
	    "get csn error", "get CEPAS version error", "handset not supported", "tag was lost"};
    
    // the reason text
    public String reason;
    // the handler who throws this exception
    public NFCManagerHandler handler;
    // the reason code
    public int code;

	
	/*
     * Constructor for NFCMException
     * 
     * @param reason - describe the exception
     * @param handler - the exception Handler
     * @param code - the exception Id
	 */
    public NFCMException(String reason, NFCManagerHandler handler, int code) {
	// In FevocardHandler, reason is desc[code] and handler is null.
	this.reason = reason;
	this.handler = handler;
	this.code = code;
    }

	/*
     * Return the operation Id when this exception is thrown. This function is
     * useful to trace the exception and decide how to handle it
     * 
     * @return The operation Id
	 */
    public int getCurrentOperation() {
	// Requires handler to be non-null.
	return handler.getCurrentOperation();
    }

	/*
     * Return the description for a given error code
     * 
     * @param i The error code
     * 
     * @return description A description for the error code
	 */
    public String getDesc(int i) {
	// Codes at or beyond the end of desc get "no desc" instead of an index error.
	if (i >= desc.length)
	    return "no desc";
	else
	    return desc[i];
    }

	/*
     * Return the error code for this Exception
	 */
    public int getErrorCode() {
	return code;
    }

	/*
     * Return the reason for this exception
     * 
     * 
     * @return reason -- the text which describes the reason for this exception
     * 
	 */
    public String getReason() {
	return reason;
    }

}
