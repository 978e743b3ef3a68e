/*
 * Pins HexaUtils conversions between hex text, bytes, ASCII digits and BCD, including empty,
 * odd-length and invalid input.
 */
package com.calnelio.tsm.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.calnelio.tsm.common.utils.HexaUtils;

import org.junit.Test;

public class HexaUtilsTest {

    @Test
    public void hexStringsAndBytes() throws Exception {
        byte[] bytes = {0x0A, (byte) 0xFF};
        // Case is ignored and a trailing odd digit is dropped, so "0aFF1" gives 0A FF; empty text
        // gives null rather than an empty array, and a non-hex digit throws.
        assertArrayEquals(bytes, HexaUtils.HexaStrToByteArray("0aFF1"));
        assertNull(HexaUtils.HexaStrToByteArray(""));
        try {
            HexaUtils.HexaStrToByteArray("0G");
            fail();
        } catch (Exception expected) {
        }
        assertEquals("0A FF", HexaUtils.ByteArrayToHexaStr(bytes, " "));
        // In the offset/length form the separator follows every byte; a range running past the end
        // (offset 1, length 2) gives an empty string.
        assertEquals("FF.", HexaUtils.ByteArrayToHexaStr(bytes, 1, 1, "."));
        assertEquals("", HexaUtils.ByteArrayToHexaStr(bytes, 1, 2, "."));
        // Each byte's two digits are swapped, so 0A becomes A0.
        assertEquals("A0FF", HexaUtils.ByteArrayToReverseHexaStr(bytes, ""));
        assertEquals("AB", HexaUtils.HexaStrToAsciiStr("4142"));
        assertArrayEquals(new byte[] {0x31, 0x32, 0x30}, HexaUtils.convertNumericStringInAscii("120"));
    }

    @Test
    public void numbersAsHexAndBcd() {
        // Output is padded to an even digit count; -1 prints all 32 bits, width 4 keeps the low
        // four digits of 0x12345, and a negative byte at width 2 is not sign-extended.
        assertEquals("0ABC", HexaUtils.IntegerToHexaStr(0xABC));
        assertEquals("FFFFFFFF", HexaUtils.IntegerToHexaStr(-1));
        assertEquals("2345", HexaUtils.IntegerToHexaStr(0x12345, 4));
        assertEquals("90", HexaUtils.IntegerToHexaStr((byte) 0x90, 2));
        // Digits are paired with the separator between pairs, and the odd trailing 5 is dropped.
        assertEquals("01.20", HexaUtils.decodeBCD("01205", "."));
    }
}
