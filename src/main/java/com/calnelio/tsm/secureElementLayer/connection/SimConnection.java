/*
 * Drives a SIM through the OpenMobileAPI. requestService sets waitingForService and starts a
 * ServiceTimeout and a ServiceStarter thread, and whichever finishes first sends the single
 * listener notification. Once the service is ready, open picks a reader and opens a session.
 * exchangeData then either turns a SELECT by AID into a new logical channel or transmits the APDU
 * on the current channel, opening a channel to the card manager AID if there is none. close
 * releases the channel and then the session, releaseService shuts the service down, and
 * lastCommand and lastResponse keep a hex trace of the latest exchange.
 */
package com.calnelio.tsm.secureElementLayer.connection;

import com.calnelio.tsm.common.utils.HexaUtils;
import com.calnelio.tsm.common.utils.debug.Logs;
import com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.secureElementLayer.protocol.SEServiceListener;

import java.util.concurrent.atomic.AtomicBoolean;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

/**
 * This class enables to exchange with the SIM card thanks to the OpenMobileAPI SEService.
 */
public final class SimConnection implements SEConnection {

    Logs logs = null;
    /**
     * Assigned on the ServiceStarter thread and read by open and releaseService on the caller's
     * thread; it stays null until the starter has run and again after releaseService.
     */
    SEService service = null;

    private Reader reader = null;
    private Session session = null;
    private Channel channel = null;

    /**
     * Set by requestService and notified by whichever of ServiceCallback or ServiceTimeout clears
     * waitingForService first; open refuses to run while it is null.
     */
    SEServiceListener listener = null;

    SEService.CallBack callBack = new ServiceCallback(this);

    private String lastCommand = "";
    private String lastResponse = "";

    SEConfiguration configuration;

    /**
     * True from requestService until the first compareAndSet(true, false) in ServiceCallback or
     * ServiceTimeout, so the listener hears once per request.
     */
    final AtomicBoolean waitingForService = new AtomicBoolean(false);

    /**
     * Creates an object enabling to communicate with the SIM card using the OMAPI API
     *
     * @param configuration configuration parameters
     */
    public SimConnection(SEConfiguration configuration) {
        // duplicates the parameters
        this.configuration = new SEConfiguration(configuration);

        logs = Logs.getInstance();
    }

    @Override
    public final void close() {
        if (configuration.isLogUsed()) logs.appendln("--> selib <--", "SIMConnection close");

        try {
            if (channel != null) {
                channel.close();
                channel = null;
            }

            if (session != null) {
                session.close();
                session = null;
            }

            reader = null;
        } catch (Exception error) {
            // sneakyThrow lets the checked SEException escape even though this override declares
            // no throws clause.
            throw sneakyThrow(new SEException("" + error));
        }
    }

    @Override
    public final void disableContactless() {
        logs = Logs.getInstance();
        if (configuration.isLogUsed()) logs.appendln("--> selib <--", "Info - disableContactless not implemented");
    }

    @Override
    public final void enableContactless() {
        logs = Logs.getInstance();
        if (configuration.isLogUsed()) logs.appendln("--> selib <--", "Info - enableContactless not implemented");
    }

    @Override
    public final byte[] exchangeData(byte pApduCommand[]) {
        // Stays null when the command is null or shorter than 4 bytes, because neither branch
        // below runs then.
        byte[] res = null;

        try {
            lastCommand = HexaUtils.ByteArrayToHexaStr(pApduCommand, "");
            lastResponse = "";
            if (configuration.isLogUsed()) logs.appendln("--> selib <--", "==> " + lastCommand);

            if (pApduCommand != null && pApduCommand.length >= 4) {
                // SELECT by AID is detected from INS 0xA4 and P1 0x04 with an Lc only; CLA and P2
                // are ignored. Lc at index 4 is read unsigned and gives the AID length, e.g. 00 A4
                // 04 00 06 + 6 AID bytes.
                if (pApduCommand.length > 4 && (pApduCommand[1] == (byte) 0xA4) && ((pApduCommand[2] & 0xff) == 0x04)) {
                    // A SELECT by AID opens a logical channel to the given AID
                    String aid = HexaUtils.ByteArrayToHexaStr(pApduCommand, 5, pApduCommand[4] & 0xff, "");

                    // The previous channel is closed first, so selecting a new AID never leaves
                    // two logical channels open.
                    if (channel != null && !channel.isClosed()) {
                        channel.close();
                        channel = null;
                    }

                    try {
                        lastCommand = "Open channel (select) with " + aid;
                        lastResponse = "";
                        if (configuration.isLogUsed()) logs.appendln("--> selib <--", "Open channel (select) with " + aid);
                        // Opening the channel performs the selection, so the SELECT APDU itself is
                        // never transmitted and a made-up 0x9000 is returned on success.
                        channel = session.openLogicalChannel(HexaUtils.HexaStrToByteArray(aid));
                        lastResponse = "Channel opened";
                        res = new byte[]{(byte) 0x90, 0x00};

                    } catch (Exception error) {
                        if (configuration.isLogUsed()) {
                            logs.appendln("--> selib <--", "(INFO) Impossible to select " + aid + "(Select APDU response != 0x9000)");
                            logs.appendln("--> selib <--", "(INFO) API exception info --> " + error);
                        }

                        channel = null;

                        // A failed select returns status word 0xAAAA instead of throwing, and
                        // SEConnectionFactory.isSuccess reports it as failure; channel stays null,
                        // so the next non-SELECT command falls back to the card manager.
                        res = new byte[]{(byte) 0xAA, (byte) 0xAA};
                    }
                } else {
                    // With no channel, for example right after open or after a failed select, the
                    // command goes on a new channel to the configured card manager AID.
                    if (channel == null) {
                        if (configuration.isLogUsed()) logs.appendln("--> selib <--", "Open channel with the card manager");
                        channel = session.openLogicalChannel(HexaUtils.HexaStrToByteArray(configuration.getCardManagerAID()));
                    }

                    if (channel != null) {
                        res = channel.transmit(pApduCommand);
                    } else {
                        if (configuration.isLogUsed()) logs.appendln("--> selib <--", "No channel opened");
                        // Caught below and rewrapped, so the SEException message reads
                        // "java.lang.Exception: No channel opened".
                        throw new Exception("No channel opened");
                    }
                }

            }

            // For a successful SELECT this replaces "Channel opened" with "9000".
            lastResponse = HexaUtils.ByteArrayToHexaStr(res, "");
            if (configuration.isLogUsed()) logs.appendln("--> selib <--", "<== " + lastResponse);

            return res;
        } catch (Exception error) {
            throw sneakyThrow(new SEException("" + error));
        }
    }

    @Override
    public final SEConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public final String getLastCommand() {
        return lastCommand;
    }

    @Override
    public final String getLastResponse() {
        return lastResponse;
    }

    @Override
    public final String getUniqueID() throws SEException {
        String res = "";

        try {
            // The ICCID path serves both SE_ID_TYPE_ICCID and the default idType of -1 set by
            // SEConfiguration.
            if (configuration.getIDType() == SEConfiguration.SE_ID_TYPE_ICCID || configuration.getIDType() == -1) {
                if (configuration.isLogUsed()) logs.appendln("--> selib <--", "Retrieve ICCID");

                // The APDU 0x00B000000A reads the 10 first bytes of the file '2FE2' (ICCID).

                if (configuration.isLogUsed()) logs.appendln("--> selib <--", "SEConnection SIM select " + "00A40804022FE2");
                // select builds the SELECT by AID and sends it through the factory's connection;
                // when that connection is this one, the channel it opens to the card manager
                // carries the two APDUs below.
                if (!SEConnectionFactory.isSuccess(SEConnectionFactory.select(configuration.getCardManagerAID()))) {
                    throw new SEException("Impossible to select the card manager " + configuration.getCardManagerAID());
                }

                // Select the elementary file
                byte[] response = exchangeData(HexaUtils.HexaStrToByteArray("00A40804022FE2"));

                if (configuration.isLogUsed()) logs.appendln("--> selib <--", "SEConnection SIM read " + "00B000000A");
                response = exchangeData(HexaUtils.HexaStrToByteArray("00B000000A"));

                if (configuration.isLogUsed())
                    logs.appendln("--> selib <--", "SEConnection SIM getUID response " + HexaUtils.ByteArrayToHexaStr(response, " "));

                // Only SW1 is checked, so any response ending in 90 xx is accepted; otherwise res
                // stays empty and an empty string is returned.
                if (response.length > 1 && (response[response.length - 2] & 0xff) == 0x90) {
                    String reversedIccid = HexaUtils.ByteArrayToReverseHexaStr(response, "");
                    // Skip the status word
                    res = reversedIccid.substring(0, reversedIccid.length() - 4);
                }
            } else if (configuration.getIDType() == SEConfiguration.SE_ID_TYPE_TEST) {
                if (configuration.isLogUsed()) logs.appendln("--> selib <--", "Retrieve TEST SEID");
                // A fixed 20-character value, returned without touching the card.
                res = "01020304050607080910";
            } else
                throw new SEException("Secure element ID type not supported");

            if (configuration.isLogUsed()) logs.appendln("--> selib <--", "UID: " + res);

            return res;
        } catch (Exception error) {
            // Every failure is rewrapped, including the SEExceptions thrown above, so messages
            // gain a class-name prefix, e.g.
            // "com.calnelio.tsm.secureElementLayer.protocol.SEException: Secure element ID type
            // not supported".
            throw new SEException("" + error);
        }
    }

    @Override
    public final String getVersions() throws SEException {
        String libVersion;

        try {
            logs = Logs.getInstance();
            if (configuration.isLogUsed()) logs.appendln("--> selib <--", "Secure element connection implementation = SIMConnection");

            libVersion = "OpenmobileAPI " + "v2.2.2";
        } catch (Exception error) {
            throw new SEException("" + error);
        }

        return libVersion;
    }

    @Override
    public final void open() {
        if (configuration.isLogUsed()) logs.appendln("--> selib <--", "SIMConnection open");

        try {
            // open uses the listener set by requestService as its readiness check; callers must
            // wait for notifyServiceReady(true), because service is assigned on another thread.
            if (listener != null) {
                if (configuration.isLogUsed()) logs.appendln("--> selib <--", "get Readers");
                Reader[] readers = service.getReaders();
                if (readers.length > 0) {
                    if (!configuration.getAddress().equals("")) {
                        // Names match case-insensitively and the loop does not stop at the first
                        // match, so with duplicate names the last matching reader wins.
                        for (Reader currReader : readers) {
                            if (currReader.getName().equalsIgnoreCase(configuration.getAddress())) {
                                reader = currReader;
                            }
                        }

                        if (reader != null) {
                            if (configuration.isLogUsed()) logs.appendln("--> selib <--", "Reader [" + configuration.getAddress() + "] found.");
                        } else {
                            throw new Exception(
                                    "No secure element with the name " + configuration.getAddress() + " has been found. Check the parameter seAddress");
                        }

                    } else {
                        // An empty address, which is the SEConfiguration default, selects the
                        // first reader reported.
                        reader = readers[0];
                    }
                } else {
                    throw new Exception("No secure element has been found.");
                }
            } else {
                throw new Exception("Service not ready.");
            }

            // A failure here or in the ATR read below is wrapped in SEException and thrown
            // unchecked through sneakyThrow.
            session = reader.openSession();

            // To test the communication to the secure element
            session.getATR();
        } catch (Exception error) {
            throw sneakyThrow(new SEException("" + error));
        }
    }

    @Override
    public final void releaseService() {
        if (configuration.isLogUsed()) logs.appendln("--> selib <--", "SIMConnection releaseService");
        // After shutdown service is null, so requestService must be called again before the next
        // open.
        if (service != null) {
            service.shutdown();
            service = null;
        }
    }

    @Override
    public final void requestService(SEServiceListener listener) {
        // Each call resets waitingForService and starts a fresh timeout thread, so a new request
        // gets its own 3000 ms window.
        if (configuration.isLogUsed()) logs.appendln("--> selib <--", "SIMConnection requestService");

        // remembers the listener in order to notify it when the service is ready or on timeout
        this.listener = listener;

        // concurrently starts the service and a timeout
        waitingForService.set(true);
        (new ServiceTimeout(this)).start();
        (new ServiceStarter(this)).start();
    }

    /**
     * Always reports false; scripts apply only to simulated connections.
     */
    @Override
    public final boolean setSimulationScript(String[] pScript) {
        // not implemented
        return false;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so the unchecked cast lets any
        // Throwable be thrown without a throws clause; because the method never returns, callers
        // write throw sneakyThrow(...) to end the flow for the compiler.
        throw (T) thrown;
    }

}
