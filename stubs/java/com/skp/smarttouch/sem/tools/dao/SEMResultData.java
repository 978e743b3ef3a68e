/*
 * Stand-in for the SK Planet SmartTouch SDK's SEMResultData: the result of an SDK call.
 */
package com.skp.smarttouch.sem.tools.dao;

public class SEMResultData {

    public enum ResultCode { SUCCESS, FAIL }

    private final ResultCode resultCode;

    public SEMResultData(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }
}
