/*
 * Connects the OpenMobileAPI service callback to its owning SimConnection: it logs the connection
 * and reports readiness to the listener.
 */
package com.calnelio.tsm.secureElementLayer.connection;

import org.simalliance.openmobileapi.SEService;

final class ServiceCallback implements org.simalliance.openmobileapi.SEService.CallBack {

    private SimConnection connection;

    ServiceCallback(SimConnection connection) {
        this.connection = connection;
    }

    public final void serviceConnected(SEService service) {
        if (connection.configuration.isLogUsed()) connection.logs.appendln("--> selib <--", "SIM service connected");
        // The compareAndSet means only the first of this callback and ServiceTimeout notifies the
        // listener, so a connection arriving after the timeout is never reported.
        if (connection.waitingForService.compareAndSet(true, false)) {
            connection.listener.notifyServiceReady(true);
        }
    }
}
