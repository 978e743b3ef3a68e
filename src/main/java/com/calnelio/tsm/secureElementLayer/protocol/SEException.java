/*
 * Checked exception signalling secure element connection or exchange failures.
 */
package com.calnelio.tsm.secureElementLayer.protocol;

public class SEException extends Exception {
    public SEException() {
        super();
    }

    public SEException(String message) {
        super(message);
    }
}
