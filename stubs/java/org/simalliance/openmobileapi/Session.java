/*
 * Stand-in for the OpenMobileAPI (SIMalliance) Session on the stand-in SIM: a logical channel
 * opens for an applet the SIM holds.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import stubs.Hex;
import stubs.sim.SimCard;

public class Session {

    private final SimCard card;
    private final List<Channel> channels = new ArrayList<Channel>();
    private boolean closed;

    Session(SimCard card) {
        this.card = card;
    }

    /** The SIM's answer to reset, or null when its table gives none. */
    public byte[] getATR() {
        return card.getAtr();
    }

    public Channel openLogicalChannel(byte[] aid) throws IOException {
        if (closed) {
            throw new IllegalStateException("session is closed");
        }
        String hexAid = Hex.toHex(aid);
        if (!card.hasApplet(hexAid)) {
            throw new NoSuchElementException("applet " + hexAid + " not found on the SIM");
        }
        Channel channel = new Channel(card, hexAid);
        channels.add(channel);
        return channel;
    }

    public void close() {
        for (Channel channel : channels) {
            channel.close();
        }
        channels.clear();
        closed = true;
    }
}
