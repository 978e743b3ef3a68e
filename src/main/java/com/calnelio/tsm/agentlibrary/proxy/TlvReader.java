/*
 * Reads BER-style TLV data from a byte array through one cursor. readByte returns the next
 * unsigned byte as a tag, and readLength decodes a short or long form length; both return -1 when
 * the data runs out. Callers take getPosition after readLength as the value start and call skip to
 * jump over a value. The static helpers encode lengths and convert big-endian integers and UTF-8
 * text.
 */
package com.calnelio.tsm.agentlibrary.proxy;

import java.io.UnsupportedEncodingException;

/**
 * Decode the TLV
 * 
 */
final class TlvReader {
    private byte[] buffer;
    private int position;

    public TlvReader(byte[] data) {
        buffer = data;
        position = 0;

    }

    /**
     * Writes the low 16 bits of value big-endian at offset and returns the position after them.
     * 0x1234 gives 12 34.
     */
    public static int writeShort(long value, int size, byte[] output, int offset) {
        // the size is always two bytes, whatever is passed
        size = 2;
        int i = size - 1;
        // Each pass writes the byte at bit shift 8*i, most significant first, and subtracts it so
        // only the lower bytes remain; bits above the low 16 are cut off by the byte cast.
        while (i >= 0) {
            long shifted = value >> (i << 3);
            value = value - (shifted << (i << 3));
            output[offset + size - i - 1] = (byte) shifted;
            i--;
        }
        offset += size;
        return offset;
    }

    public static String decodeUtf8(byte[] data, int offset, int length) {
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            return new String(data, offset, length);
        }
    }

    public static int readBigEndian(byte data[], int index, int len) {
        int i;
        int value = 0;
        i = len;
        // Reads len bytes most significant first, so 01 2C gives 300; running past the array end
        // is caught and the value read so far is returned.
        try {
            while (i > 0) {
                value = (data[index] & 0xFF) + (value << 8);
                index++;
                i--;
            }
        } catch (Exception ex) {
        }
        return (value);
    }

    /**
     * Short form below 128; otherwise 0x80 plus the count of following bytes, then the length
     * big-endian, so 300 (0x012C) gives 82 01 2C.
     */
    public static byte[] encodeLength(int length) {
        int nbOctet = TlvReader.sizeOfLength(length);
        byte[] res = new byte[nbOctet];
        if (nbOctet == 1) {
            res[0] = (byte) length;
        } else {
            res[0] = (byte) (0x80 + nbOctet - 1);
            for (int i = 0; i < nbOctet - 1; i++) {
                res[nbOctet - 1 - i] = (byte) (((0xFF << (i * 8)) & length) >> (i * 8));
            }
        }
        return res;
    }

    public static int sizeOfLength(int length) {
        if (length < 128) { // oct 8 = 0
            return 1;
        } else if ((length & 0xFF000000) != 0) {
            return 5;
        } else if ((length & 0x00FF0000) != 0) {
            return 4;
        } else if ((length & 0x0000FF00) != 0) {
            return 3;
        } else if ((length & 0x000000FF) != 0) {
            return 2;
        } else {
            return 1;
        }
    }

    public final int readByte() {
        if (position > buffer.length - 1) {
            return -1;
        }
        byte value = buffer[position++];
        return value & 0x00FF;
    }

    /**
     * There is no bounds check; a position past the end makes the next readByte or readLength
     * return -1.
     */
    public final void skip(int offset) {
        position += offset;
        return;
    }

    public final int readLength() {
        int value = 0;
        int len = 0;
        if (position > buffer.length - 1) {
            return -1;
        }
        byte b;
        b = buffer[position++];
        int lengthByte = b & 0x000000FF;
        // Long form: the low seven bits give how many length bytes follow, and -1 is returned
        // unless that many remain; 82 01 2C decodes to 300.
        if ((lengthByte & 0x00000080) != 0) {
            len = lengthByte - 0x80;
            if (position > (buffer.length - len)) {
                return -1;
            }
        } else if (lengthByte == 0x80) {
            return -1;
        } else {
            return lengthByte;
        }
        for (int i = 0; i < len; i++) {
            value = value << 8;
            value += buffer[position++] & 0xFF;
        }
        return value;
    }

    public final int getPosition() {
        return position;
    }
}
