/*
 * Stand-in for the SK Planet SmartTouch SDK's SEIO: APDU access to the SIM through the SDK's
 * service. It fronts the same stand-in SIM as the OpenMobileAPI stand-in (stubs.sim.SimCard, whose
 * applets answer from the sim.applets table). Only the members the project calls.
 */
package com.skp.smarttouch.sem.applet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.skp.smarttouch.sem.SEManagerConnection;

import java.io.IOException;
import java.util.Arrays;

import stubs.Hex;
import stubs.sim.SimCard;

public class SEIO {

    private static SEIO instance;

    private SimCard card;
    private int channel;
    private String selected;

    private SEIO() {
    }

    public static synchronized SEIO getInstance(Context context) {
        if (instance == null) {
            instance = new SEIO();
        }
        return instance;
    }

    /** Loads the SIM and, as the SDK's bound service does, reports it connected on the main looper. */
    public void initialize(String appKey, String stId, final SEManagerConnection connection) {
        card = SimCard.load();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(SEIO.class.getName());
            }
        });
    }

    /** Opens logical channel 1 to the SIM. */
    public void connect() throws IOException {
        if (card == null) {
            throw new IOException("SEIO not initialized");
        }
        channel = 1;
        selected = null;
    }

    /** The open logical channel's number, 0 when none is open. */
    public int getChannel() {
        return channel;
    }

    /**
     * Sends cmd on the open channel and writes the answer into rsp; returns its length. SELECT by
     * name picks the applet (90 00, or 6A 82 for one the SIM lacks); other commands go to it.
     */
    public int transmit(byte[] cmd, byte[] rsp) throws IOException {
        if (channel == 0) {
            throw new IOException("no channel open");
        }
        byte[] answer;
        if (cmd.length > 5 && cmd[1] == (byte) 0xA4 && cmd[2] == 0x04) {
            String aid = Hex.toHex(Arrays.copyOfRange(cmd, 5, 5 + (cmd[4] & 0xff)));
            selected = card.hasApplet(aid) ? aid : null;
            answer = selected != null ? new byte[] {(byte) 0x90, 0x00} : new byte[] {0x6A, (byte) 0x82};
        } else if (selected == null) {
            answer = new byte[] {0x69, (byte) 0x85};
        } else {
            answer = card.answer(selected, cmd);
        }
        System.arraycopy(answer, 0, rsp, 0, answer.length);
        return answer.length;
    }

    public void disconnect() {
        channel = 0;
        selected = null;
    }

    @Override
    public void finalize() {
        disconnect();
    }
}
