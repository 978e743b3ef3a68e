/*
 * Starts the simulated SIM service under Robolectric and checks that the SimConnection it yields
 * answers from its applet table: unique ID, SELECT, table answers, an unknown applet and a bare
 * command.
 */
package com.calnelio.tsm.secureElementLayer;

import static com.calnelio.tsm.SimTestSupport.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calnelio.tsm.SimTestSupport;
import com.calnelio.tsm.secureElementLayer.connection.SimConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimConnectionTest {

    @Test
    public void serviceStartsAndTheSimAnswersFromItsTable() throws Exception {
        SEConnection connection = SimTestSupport.connectSim(true);
        assertTrue(connection instanceof SimConnection);
        connection.open();
        assertEquals("89650300001234567890", connection.getUniqueID());

        // a SELECT opens a logical channel to the applet, whose commands answer from the table
        assertArrayEquals(hex("9000"), SEConnectionFactory.select("A00000003080000000064901"));
        assertArrayEquals(hex("01039000"), connection.exchangeData(hex("90410000100FA00000003080000000063D0053544B00")));
        // A command the table does not list for the selected applet gets 6D00.
        assertArrayEquals(hex("6D00"), connection.exchangeData(hex("80CA9F7F00")));
        // an applet the SIM lacks: the select fails with AAAA
        assertArrayEquals(hex("AAAA"), SEConnectionFactory.select("A0000000041010"));
        // a four-byte command (no Lc, no Le) goes to the card manager as it is
        assertArrayEquals(hex("9000"), connection.exchangeData(hex("80E60000")));
        connection.close();
    }
}
