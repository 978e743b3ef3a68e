/*
 * Exercises the secure element layer without Android. SEConnectionFactory builds a FakeConnection
 * from a simulated SIM configuration, and its static helpers read status words. A microSD
 * connection is built over an SDAPDUConnection handed in through the configuration, and a
 * FakeConnection replays a script of expected steps. select always acts on the factory's one
 * shared connection, so it reaches the connection getInstance just returned.
 */
package com.calnelio.tsm.secureElementLayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calnelio.tsm.common.utils.HexaUtils;
import com.calnelio.tsm.secureElementLayer.connection.DeviceFidelityConnection;
import com.calnelio.tsm.secureElementLayer.connection.FakeConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;

import com.devicefidelity.lib.SDAPDUConnection;

import org.junit.Test;

/** Plain JUnit: the factory's one shared connection here is the simulated one. */
public class FakeConnectionTest {

    private static byte[] hex(String s) throws Exception {
        return HexaUtils.HexaStrToByteArray(s);
    }

    @Test
    public void simulatedConfigurationGivesAFakeConnection() throws Exception {
        SEConfiguration config = new SEConfiguration();
        config.setType(SEConfiguration.SE_TYPE_SIM);
        config.setSimulationMode(SEConfiguration.SIMULATION_MODE_RESP_IN_CMD);
        SEConnection connection = SEConnectionFactory.getInstance(config);
        assertTrue(connection instanceof FakeConnection);

        // mode 2 answers from the class byte: echo, counting pattern capped by INS, P1 P2 only
        assertArrayEquals(hex("AABB9000"), connection.exchangeData(hex("9100900002AABB00")));
        // The class byte picks the answer: 91 echoes the data AABB with 9000; 92 returns a
        // counting pattern whose P3 of 08 is capped by INS 04 to 01020304, with P1 P2 6110 as
        // status; 93 returns P1 P2 only; 94 throws.
        assertArrayEquals(hex("010203046110"), connection.exchangeData(hex("9204611008")));
        assertArrayEquals(hex("6A82"), connection.exchangeData(hex("93006A8200")));
        try {
            connection.exchangeData(hex("9400000000"));
            fail();
        } catch (SEException expected) {
        }
        assertEquals("A0A1A2A3A4A5A6A7A8A9", connection.getUniqueID());

        // select builds the SELECT by AID for the shared connection, Lc padded to two digits
        assertArrayEquals(hex("9000"), SEConnectionFactory.select("A000000003"));
        // select prefixes 00A40400 and the AID length as two hex digits, here 05 for the five-byte
        // AID.
        assertEquals("00A4040005A000000003", connection.getLastCommand());
    }

    @Test
    public void statusWords() throws Exception {
        // The status word is the last two bytes; an answer shorter than two bytes or null gives 0,
        // and isSuccess holds only for a trailing 9000.
        assertEquals(0x6A82, SEConnectionFactory.getStatusWord(hex("016A82")));
        assertEquals(0, SEConnectionFactory.getStatusWord(hex("90")));
        assertEquals(0, SEConnectionFactory.getStatusWord(null));
        assertEquals("9000", SEConnectionFactory.getStatusWordHexaString(hex("019000")));
        assertTrue(SEConnectionFactory.isSuccess(hex("019000")));
        assertFalse(SEConnectionFactory.isSuccess(hex("9001")));
        assertFalse(SEConnectionFactory.isSuccess(null));
    }

    /** A microSD connection handed in by the app whose card does not know the CIN query. */
    static class UnknownCinSDAPDUConnection extends SDAPDUConnection {
        /**
         * Every command gets 6D00, and those two status bytes alone are too short to hold a CIN.
         */
        @Override
        public byte[] exchangeData(byte[] command) {
            return new byte[] {0x6D, 0x00};
        }
    }

    @Test
    public void deviceFidelityShortCinAnswerThrows() throws Exception {
        SEConfiguration config = new SEConfiguration();
        config.setExternalConnectionObject(new UnknownCinSDAPDUConnection());
        try {
            // getUniqueID turns the short CIN answer into an SEException rather than returning a
            // partial ID.
            new DeviceFidelityConnection(config).getUniqueID();
            fail();
        } catch (SEException expected) {
        }
    }

    @Test
    public void scriptModeReplaysTheScript() throws Exception {
        SEConfiguration config = new SEConfiguration();
        config.setSimulationMode(SEConfiguration.SIMULATION_MODE_RESP_SCRIPT);
        FakeConnection connection = new FakeConnection(config);
        // Steps are consumed in order: OK succeeds, a hex value is returned, and EXCEPTION or KO
        // throws. getLastCommand accumulates every step, including the failed ones.
        connection.setSimulationScript(new String[] {"OPEN: OK", "EXCHANGE: 6F00", "EXCHANGE: EXCEPTION", "CLOSE: KO"});
        connection.open();
        assertArrayEquals(hex("6F00"), connection.exchangeData(hex("00A4040000")));
        try {
            connection.exchangeData(hex("00B0000000"));
            fail();
        } catch (SEException expected) {
        }
        try {
            connection.close();
            fail();
        } catch (SEException expected) {
        }
        assertEquals("OPEN 00A4040000 00B0000000 CLOSE", connection.getLastCommand());

        // a step the script does not expect next fails
        connection.setSimulationScript(new String[] {"EXCHANGE: 9000"});
        try {
            // The new script expects an EXCHANGE first, so open is out of order and fails.
            connection.open();
            fail();
        } catch (SEException expected) {
        }
    }
}
