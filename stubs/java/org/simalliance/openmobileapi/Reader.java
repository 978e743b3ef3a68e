/*
 * Stand-in for the OpenMobileAPI (SIMalliance) Reader: the "SIM1" slot holding the stand-in SIM.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.sim.SimCard;

public class Reader {

    private final String name;
    private final SimCard card;
    private final List<Session> sessions = new ArrayList<Session>();

    Reader(String name, SimCard card) {
        this.name = name;
        this.card = card;
    }

    public String getName() {
        return name;
    }

    public boolean isSecureElementPresent() {
        return card != null;
    }

    public Session openSession() throws IOException {
        if (card == null) {
            throw new IOException("no secure element in " + name);
        }
        Session session = new Session(card);
        synchronized (sessions) {
            sessions.add(session);
        }
        return session;
    }

    void closeSessions() {
        synchronized (sessions) {
            for (Session session : sessions) {
                session.close();
            }
            sessions.clear();
        }
    }
}
