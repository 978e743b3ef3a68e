/*
 * Waits 3000 ms, then reports the service as not ready unless ServiceCallback has already notified
 * the listener.
 */
package com.calnelio.tsm.secureElementLayer.connection;

final class ServiceTimeout extends Thread {

    private SimConnection connection;
    private long startTime;

    public ServiceTimeout(SimConnection connection) {
        super();
        // The clock starts when requestService builds this object, not when the thread starts
        // running.
        this.startTime = System.currentTimeMillis();
        this.connection = connection;
    }

    public final void run() {
        while (System.currentTimeMillis() - startTime < 3000) yield();

        // Losing this compareAndSet means ServiceCallback already notified the listener, so
        // nothing more is reported.
        if (connection.waitingForService.compareAndSet(true, false)) {
            if (connection.configuration.isLogUsed()) connection.logs.appendln("--> selib <--", "SIM service request timeout!");
            connection.listener.notifyServiceReady(false);
        }
    }
}
