/*
 * Stand-in for the OpenMobileAPI (SIMalliance) Channel: a logical channel to one applet of the
 * stand-in SIM, which answers each command from its table.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

import stubs.sim.SimCard;

public class Channel {

    private final SimCard card;
    private final String aid;
    private boolean closed;

    Channel(SimCard card, String aid) {
        this.card = card;
        this.aid = aid;
    }

    public byte[] transmit(byte[] command) throws IOException {
        if (closed) {
            throw new IllegalStateException("channel is closed");
        }
        if (command == null || command.length < 4) {
            throw new IllegalArgumentException("command must not be shorter than 4 bytes");
        }
        return card.answer(aid, command);
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
