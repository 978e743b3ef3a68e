/*
 * Builds the SEService on its own thread, passing it the connection's application reference as a
 * Context and the connection's ServiceCallback.
 */
package com.calnelio.tsm.secureElementLayer.connection;

import android.content.Context;

import org.simalliance.openmobileapi.SEService;

final class ServiceStarter extends Thread {

    private SimConnection connection;

    public ServiceStarter(SimConnection connection) {
        super();
        this.connection = connection;
    }

    public final void run() {
        // The configured application reference must be an Android Context, or the cast throws on
        // this thread.
        connection.service = new SEService((Context) connection.configuration.getApplicationReference(), connection.callBack);
    }
}
