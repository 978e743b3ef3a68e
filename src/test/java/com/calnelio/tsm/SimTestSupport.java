/*
 * Configures the shared SIM connection the same way for each call and runs the Robolectric main
 * looper until the connection's service is ready. Static fields remember which connection was last
 * requested, when, and which SIM table is loaded. That lets repeated calls in one sandbox reuse
 * the started service instead of requesting it again. useTable writes a table to a temporary file,
 * points the sim.applets property at it and restarts the service. restoreTable must run after a
 * class that used useTable, so that later classes get the earlier setting back.
 */
package com.calnelio.tsm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calnelio.tsm.common.utils.HexaUtils;
import com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.protocol.SEServiceListener;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Starts the SIM connection the way the app's start does (type 1, ICCID, card manager AID). */
public final class SimTestSupport {

    public static final String CARD_MANAGER = "A0000000871001FFFFFFFF8901000000";

    /** The connection whose service was last requested here, and when. */
    private static SEConnection requested;
    /**
     * Used only to space requests on the same connection at least 3.1 s apart.
     */
    private static long requestedAt;

    /** The table a test class loaded with useTable, and the setting it replaced. */
    private static String[] loadedTable;
    /**
     * The sim.applets value from before the first useTable, null when the property was unset. It
     * is kept across several useTable calls until restoreTable.
     */
    private static String savedTable;

    private SimTestSupport() {
    }

    /** The shared connection with its service started (requested once per sandbox). */
    public static SEConnection connectSim() throws Exception {
        return connectSim(false);
    }

    /**
     * Gets the shared connection, requests the service (again if asked) and runs the main looper
     * until it is ready. A request's 3 s timeout reports to whichever request is pending then, so
     * a new request waits for the previous one's timeout to pass.
     */
    public static SEConnection connectSim(boolean again) throws Exception {
        SEConfiguration config = new SEConfiguration();
        config.setType(SEConfiguration.SE_TYPE_SIM);
        config.setIDType(SEConfiguration.SE_ID_TYPE_ICCID);
        config.setCardManagerAID(CARD_MANAGER);
        config.setApplicationReference(RuntimeEnvironment.getApplication());
        SEConnection connection = SEConnectionFactory.getInstance(config);
        // When the connection is the same object as requested, its service was already started
        // here.
        if (connection == requested && !again) {
            return connection;
        }
        // For example, a request at t=1000 and a call at t=3000 give a wait of 1100 ms. The new
        // request then starts after the earlier 3 s timeout has fired, with 100 ms to spare.
        long wait = requestedAt + 3100 - System.currentTimeMillis();
        if (connection == requested && wait > 0) {
            Thread.sleep(wait);
        }
        requestedAt = System.currentTimeMillis();
        // An array holder lets the anonymous listener store the result; null means no answer yet.
        final Boolean[] ready = {null};
        connection.requestService(new SEServiceListener() {
            @Override
            public void notifyServiceReady(boolean serviceDidStart) {
                ready[0] = serviceDidStart;
            }
        });
        long end = System.currentTimeMillis() + 2500;
        // Idling the main looper runs the posted callbacks that deliver notifyServiceReady. After
        // 2.5 s the loop gives up, which leaves ready null and fails the assertion.
        while (ready[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(Boolean.TRUE, ready[0]);
        // Recorded only after a successful start, so a failed start is requested again on the next
        // call.
        requested = connection;
        return connection;
    }

    /** Loads this table into the SIM (a new service request) unless it is the one loaded. */
    public static void useTable(String... lines) throws Exception {
        // Compares the lines one by one, so an equal table passed as a new array is not reloaded.
        if (Arrays.equals(lines, loadedTable)) {
            return;
        }
        File file = File.createTempFile("sim", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        String previous = System.setProperty("sim.applets", file.getPath());
        // Only the first load saves the earlier setting; a later load would otherwise save the
        // previous table's temporary path.
        if (loadedTable == null) {
            savedTable = previous;
        }
        // The new property takes effect only with a fresh service request, so the service is
        // requested again.
        connectSim(true);
        loadedTable = lines;
    }

    /** After a test class that used useTable: the table in use before it, for the classes that follow. */
    public static void restoreTable() throws Exception {
        if (savedTable == null) {
            System.clearProperty("sim.applets");
        } else {
            System.setProperty("sim.applets", savedTable);
        }
        connectSim(true);
        // Cleared so that the next useTable always reloads, even for the table used before.
        loadedTable = null;
    }

    public static byte[] hex(String hex) throws Exception {
        return HexaUtils.HexaStrToByteArray(hex);
    }
}
