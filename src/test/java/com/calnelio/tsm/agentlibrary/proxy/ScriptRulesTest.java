/*
 * Checks the byte-level rules of script exchange. TlvReader decodes and encodes lengths.
 * ApduCommand.parseScript turns an expanded script (tag AA) of tag-22 C-APDUs into commands, and
 * ApduCommand.encodeResponses packs ApduResponse objects into a response script (tag AB). Hex
 * literals are written with spaces for readability and compacted by hex.
 */
package com.calnelio.tsm.agentlibrary.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calnelio.tsm.common.utils.HexaUtils;

import java.util.Vector;

import org.junit.Test;

/** TLV lengths, the C-APDU script reader and the R-APDU script writer. */
public class ScriptRulesTest {

    private static byte[] hex(String s) throws Exception {
        return HexaUtils.HexaStrToByteArray(s.replace(" ", ""));
    }

    @Test
    public void tlvLengthsInShortAndLongForm() throws Exception {
        // The short form is a single byte; 81 takes one following byte (C8 = 200) and 82 takes two
        // (012C = 300); the trailing 8201 lacks its second byte, so readLength gives -1.
        TlvReader reader = new TlvReader(hex("05 81C8 82012C 8201"));
        assertEquals(5, reader.readLength());
        assertEquals(200, reader.readLength());
        assertEquals(300, reader.readLength());
        assertEquals(-1, reader.readLength());
        // Encoding picks the shortest form: 127 fits one byte, while 128 already needs 81 80.
        assertArrayEquals(hex("7F"), TlvReader.encodeLength(127));
        assertArrayEquals(hex("8180"), TlvReader.encodeLength(128));
        assertArrayEquals(hex("82012C"), TlvReader.encodeLength(300));
    }

    @Test
    public void scriptCommandsAreSentWithLeZero() throws Exception {
        // case 2 (Le 0A), case 3 (no Le), case 4 (Le 10)
        Vector commands = ApduCommand.parseScript(hex("AA 1A 2205 00B000000A 2207 80E2000002AABB 2208 00A4040002AABB10"));
        // Script length 1A = 26 covers entries of 2+5, 2+7 and 2+8 bytes; each command goes out
        // with Le forced to 00 (replaced or appended), while getExpectedLength keeps the original
        // Le (0A = 10, 10 = 16) or -1 when there was none.
        ApduCommand case2 = (ApduCommand) commands.elementAt(0);
        ApduCommand case3 = (ApduCommand) commands.elementAt(1);
        ApduCommand case4 = (ApduCommand) commands.elementAt(2);
        assertArrayEquals(hex("00B0000000"), case2.getData());
        assertEquals(10, case2.getExpectedLength());
        assertArrayEquals(hex("80E2000002AABB00"), case3.getData());
        assertEquals(-1, case3.getExpectedLength());
        assertArrayEquals(hex("00A4040002AABB00"), case4.getData());
        assertEquals(16, case4.getExpectedLength());
        // long-form script length
        assertEquals(1, ApduCommand.parseScript(hex("AA 8107 2205 00B000000A")).size());
    }

    @Test
    public void malformedScriptsAreRejected() throws Exception {
        String[] bad = {
            "AB07 2205 00B000000A",        // not an expanded script
            "AA08 2205 00B000000A",        // script length off
            "AA06 2204 00B00000",          // C-APDU under 5 bytes
            "AA08 2206 80E2000002AA",      // Lc beyond the command
            "AA0A 2208 80E2000001AABBCCDD"  // more than Lc + Le
        };
        for (String script : bad) {
            try {
                ApduCommand.parseScript(hex(script));
                fail(script);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void responsesKeepLeBytesAndErrorsWhole() throws Exception {
        Vector responses = new Vector();
        // 80 02 0003 carries the count of responses; AB length 10 = 16 is those 4 bytes plus two
        // kept responses of 6 bytes each (23 04 and four bytes).
        responses.addElement(new ApduResponse(hex("01020304 9000"), 2, false)); // cut to Le
        responses.addElement(new ApduResponse(hex("0102 9000"), -1, false));    // no Le: left out
        responses.addElement(new ApduResponse(hex("0102 6A82"), -1, false));    // error: whole
        assertArrayEquals(hex("AB10 8002 0003 2304 0102 9000 2304 0102 6A82"), ApduCommand.encodeResponses(responses));
    }
}
