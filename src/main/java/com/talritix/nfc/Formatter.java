/*
 * Byte helpers: a 16-bit checksum, and hex text for single bytes and byte arrays.
 */
package com.talritix.nfc;

public class Formatter extends Generic {

    /**
     * Starts at 0xFFFF, folds in each of the first l bytes, and returns the one's complement
     * masked to 16 bits.
     */
    public static int ConnectionChecksumCompute(byte[] arrayToCompute, int l) {
	int crc = 0xFFFF;
	int temp, quick;
	for (int n = 0; n < l; n++) {
	    temp = crc ^ arrayToCompute[n];
	    quick = temp ^ (temp << 4 & 0xFF);
	    quick = quick & 0xFF;
	    crc = (crc >> 8 & 0xFFFF) ^ (quick << 8 & 0xFFFF)
		    ^ (quick << 3 & 0xFFFF) ^ (quick >> 4 & 0xFFFF);
	    crc = crc & 0xFFFF;
	}
	return ~crc & 0xFFFF;
    }

	/*
     * Converts a byte to hexadecimal
	 */
    public static String byteToHex(byte b) {
	char hexDigit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
		'a', 'b', 'c', 'd', 'e', 'f' };
	// The high nibble comes first, in lower-case digits, so 0x3A gives "3a".
	char[] array = { hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f] };
	return new String(array);
    }

	/*
     * Converts a byte array to hex string
     * 
     * @param byte[]
     * 
     * @return result - type String
	 */
    public String bytesToHex(byte[] b, int l) {
	StringBuffer result = new StringBuffer();
	int i = 0;
	int j = 0;
	// With l of 0 the whole array is formatted, otherwise the first l bytes; each byte gets a
	// trailing space, and a newline starts every 20 bytes.
	if (l == 0) {
	    for (j = 0; j < b.length; j++) {
		i++;
		if (i > 0x14) {
		    result.append("\n");
		    i = 1;
		}
		result.append(byteToHex(b[j]));
		result.append(" ");
	    }
	} else {
	    for (j = 0; j < l; j++) {
		i++;
		if (i > 0x14) {
		    result.append("\n");
		    i = 1;
		}
		result.append(byteToHex(b[j]));
		result.append(" ");
	    }
	}
	return result.toString();
    }

}
