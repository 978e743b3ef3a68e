/*
 * Wraps a raw card reply whose last two bytes are the status words SW1 and SW2. It keeps a trimmed
 * copy of the data bytes followed by those two bytes. The constructor picks how many data bytes to
 * keep from le, useLe and the status, using isStatusError.
 */
package com.calnelio.tsm.agentlibrary.proxy;

/**
 * APDU response format
 * 
 */
final class ApduResponse {
    private byte[] data = null;
    int dataLength = 0;
    public byte sw1;
    public byte sw2;
    private boolean truncated = false;

    public ApduResponse(byte[] apduResponse, int le, boolean useLe) throws Exception {
        if (apduResponse == null)
            throw new Exception("APDU response data null.");
        if (apduResponse.length < 2)
            throw new Exception("APDU response data invalid.");
        sw1 = apduResponse[apduResponse.length - 2];
        sw2 = apduResponse[apduResponse.length - 1];
        int apduResponseLength = apduResponse.length - 2;
        truncated = false;
        // sw1 and sw2 must be set before this status check. Example: with le=4, useLe false and 90
        // 00, a 20-byte reply keeps bytes 0..3 plus 90 00, so dataLength is 6; le=-1 keeps only
        // the status words.
        if (le == 0 || useLe || this.isStatusError()) {
            truncated = true;
            le = apduResponseLength;
        } else if (le > apduResponseLength) {
            truncated = true;
            le = apduResponseLength;
        } else if (le != -1) {
            truncated = true;
        } else {
            le = 0;
        }
        dataLength = le + 2;
        data = new byte[dataLength];
        System.arraycopy(apduResponse, 0, data, 0, dataLength - 2);
        data[dataLength - 2] = sw1;
        data[dataLength - 1] = sw2;
    }

    /**
     * Not errors: 90 00, any 61xx or 62xx, and 63xx except 63 00. Every other pair is an error,
     * which makes the constructor keep all data bytes.
     */
    public final boolean isStatusError() {
        if (sw1 == (byte) 0x90 && sw2 == 0x00)
            return false;
        if (sw1 == 0x61)
            return false;
        if (sw1 == 0x62)
            return false;
        if (sw1 == 0x63 && sw2 != 0x00)
            return false;
        return true;
    }

    public final byte[] getData() {
        return data;
    }

    public final boolean isTruncated() {
        return (truncated);

    }
}
