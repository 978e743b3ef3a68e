/*
 * Stand-in for the OpenMobileAPI (SIMalliance) SEService, backed by the stand-in SIM
 * (stubs.sim.SimCard, whose applets answer from the sim.applets table). Only the members the
 * project calls.
 */
package org.simalliance.openmobileapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import stubs.sim.SimCard;

public class SEService {

    /** Told when the service is bound. */
    public interface CallBack {
        void serviceConnected(SEService service);
    }

    private Reader[] readers;

    /**
     * Loads the SIM table and, as a bound service does, calls serviceConnected on the main looper
     * once this constructor has returned.
     */
    public SEService(Context context, final CallBack listener) {
        readers = new Reader[] {new Reader("SIM1", SimCard.load())};
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.serviceConnected(SEService.this);
                }
            }
        });
    }

    public Reader[] getReaders() {
        if (readers == null) {
            throw new IllegalStateException("service not connected to system");
        }
        return readers;
    }

    /** Closes every reader's sessions and unbinds. */
    public void shutdown() {
        if (readers != null) {
            for (Reader reader : readers) {
                reader.closeSessions();
            }
        }
        readers = null;
    }
}
