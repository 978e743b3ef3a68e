/*
 * Callback that receives whether the requested secure element service started.
 */
package com.calnelio.tsm.secureElementLayer.protocol;

public interface SEServiceListener {
    public void notifyServiceReady(boolean serviceDidStart);
}
