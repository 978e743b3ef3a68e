/*
 * Stand-in for the SK Planet SmartTouch SDK's SEMDispatchData: a message the SDK dispatches.
 */
package com.skp.smarttouch.sem.tools.dao;

public class SEMDispatchData {

    private final String message;

    public SEMDispatchData(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
