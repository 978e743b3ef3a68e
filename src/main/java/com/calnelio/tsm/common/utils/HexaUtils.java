package com.calnelio.tsm.common.utils;

public class HexaUtils {

	/**
	 * Convert an integer to an hexadecimal string
	 * 
	 * @param integer
	 *            : value
	 * @return String
	 */
	public static String IntegerToHexaStr(int integer) {
		// Padded to an even digit count, so 0xABC gives "0ABC" and -1 gives "FFFFFFFF".
		String hexa = Integer.toHexString(integer).toUpperCase();
		if (hexa.length() % 2 != 0) {
			hexa = "0" + hexa;
		}
		return hexa;
	}

	public static String IntegerToHexaStr(int integer, int digitNumber) {
		String hexa = Integer.toHexString(integer).toUpperCase();
		if (hexa.length() % 2 != 0) {
			hexa = "0" + hexa;
		}
		// Keeps only the last digitNumber digits: 0x12345 with 4 gives "2345". Shorter results are
		// not padded out, so 0xA gives "0A".
		while (hexa.length() > digitNumber)
			hexa = hexa.substring(1);
		return hexa;
	}
	
	/**
	 * Each two-character group is parsed as a decimal number and reprinted with two digits, so
	 * "0102" with "." gives "01.02". An odd last character is ignored, and a non-digit pair throws
	 * NumberFormatException.
	 */
	public static String decodeBCD(String str, String sep) {
		String result = "";
		for (int i = 0; i < (str.length() / 2); i++) {
			if (i != 0) {
				result += sep;
			}
			String digits = "" + Integer.valueOf(str.substring(i * 2, (i + 1) * 2)).intValue();
			if (digits.length() == 1) {
				digits = "0" + digits;
			}
			result += digits;
		}
		return result;
	}

	/**
	 * *********************************************************************************
	 * Convert a numeric string in a plain text byte(ascii) string avec 1234 =
	 * 31323334 0102030405 = 30313032303330343035 zero converted also.
	 * 
	 * @param numeric
	 *            numeric string
	 * @return byte array
	 * 
	 ***********************************************************************************
	 */
	public static byte[] convertNumericStringInAscii(String numeric) {
		// Prefixes each character with "3", so "12" becomes "3132" and then bytes 31 32. Null or
		// empty input gives null.
		String retString = "";
		if (numeric != null && numeric.length() > 0) {
			for (int i = 0; i < numeric.length(); i++) {
				retString = "3" + numeric.substring((numeric.length() - 1 - i), (numeric.length() - i)) + retString;
			}
			// We know we have hexa string so no exception must be raised
			try {
				return HexaStrToByteArray(retString);
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Convert a part of an array of byte to its hexa string representation,
	 * every byte being followed by the separator.
	 * 
	 * @param bData
	 *            the array to convert
	 * @param offset
	 *            index of the first byte to convert
	 * @param length
	 *            number of bytes to convert
	 * @param sepChar
	 *            the separator char
	 * @return the hexa representation, empty if the range is invalid.
	 * */
	public static String ByteArrayToHexaStr(byte[] bData, int offset, int length, String sepChar) {
		String retStr = "";
		// Every byte is followed by the separator, the last one too. An out-of-range request or
		// null array gives "".
		if (bData != null && offset >= 0 && offset + length - 1 < bData.length) {
			for (int i = 0; i < length; i++) {
				retStr += (toHexChar((bData[offset + i] & 0xF0) >> 4));
				retStr += (toHexChar(bData[offset + i] & 0x0F));
				retStr += sepChar;
			}
		}
		return retStr;
	}

	/**
	 * Convert an array of byte to its hexa string representation
	 * 
	 * @param bData
	 *            the array to convert
	 * @param sepChar
	 *            the separator char. i.e. shall every byte be separated by a
	 *            space
	 * @return the hexa representation of the array.
	 * */
	public static String ByteArrayToHexaStr(byte[] bData, String sepChar) {
		String retStr = "";
		if (bData != null) {
			for (int i = 0; i < bData.length; i++) {
				retStr += (toHexChar((bData[i] & 0xF0) >> 4));
				retStr += (toHexChar(bData[i] & 0x0F));
				// Unlike the ranged overload, no separator follows the last byte.
				if (i != (bData.length - 1)) {
					retStr += sepChar;
				}
			}
		}
		return retStr;
	}

	/**
	 * Convert a byte to its hexa string representation
	 * 
	 * @param b
	 *            the byte to convert
	 * @return the hexa representation of the byte.
	 * */
	public static String ByteToHexaStr(byte b) {
		String str = toHexChar((b & 0xF0) >> 4);
		str += toHexChar(b & 0x0F);
		return str;
	}

	/**
	 * Any value outside 0..15 gives "X".
	 */
	private static String toHexChar(int nibble) {
		String hexChar = "X";
		if ((nibble < 0 || nibble >= 16)) {
			hexChar = "X";
		} else if (nibble < 10) { // return '0' to '9'
			hexChar = "" + nibble;
		} else { // return 'A' to 'F'
			switch (nibble) {
			case 10:
				hexChar = "A";
				break;
			case 11:
				hexChar = "B";
				break;
			case 12:
				hexChar = "C";
				break;
			case 13:
				hexChar = "D";
				break;
			case 14:
				hexChar = "E";
				break;
			case 15:
				hexChar = "F";
				break;
			}
		}
		return hexChar;
	}

	/**
	 * *********************************************************************************
	 * Convert an hexadecimal string in byte array
	 * 
	 * @param hexa
	 *            HexaUtils string
	 * @return byte array
	 * 
	 ***********************************************************************************
	 */
	public static byte[] HexaStrToByteArray(String hexa) throws Exception {
		byte[] bytes = null;
		int signedValue;
		int value;
		try {
			if (hexa != null && hexa.length() > 0) {
				// An odd last character is ignored; "0AFF" gives 0A FF. Null or empty input gives
				// null, and any parse error is rethrown as a plain Exception.
				bytes = new byte[hexa.length() / 2];
				for (int i = 0; i < hexa.length() - 1; i += 2) {
					value = (Integer.parseInt(hexa.substring(i, i + 1), 16) << 4) & 0xF0;
					value += Integer.parseInt(hexa.substring(i + 1, i + 2), 16) & 0x0F;
					if (value < 128) {
						bytes[i >> 1] = (byte) value;
					} else {
						signedValue = value - 256;
						bytes[i >> 1] = (byte) signedValue;
					}
				}
			}
		} catch (Exception e) {
			throw new Exception("Error while converting an hexadecimal string into a byte array");
		}
		return bytes;
	}

	/**
	 * *********************************************************************************
	 * Convert an hexadecimal string in an Ascii string
	 * 
	 * @param hexa
	 *            HexaUtils string
	 * @return ascii string
	 * 
	 ***********************************************************************************
	 */
	public static String HexaStrToAsciiStr(String hexa) throws Exception {
		StringBuffer ascii = new StringBuffer();
		try {
			// Each digit pair becomes one char of code 0..255, so "4142" gives "AB". Null input
			// ends in the rethrown Exception.
			for (int i = 0; i < hexa.length() - 1; i += 2) {
				ascii.append((char) ((Integer.parseInt(hexa.substring(i, i + 1), 16) << 4) & 0xF0 | Integer.parseInt(hexa.substring(i + 1, i + 2), 16) & 0x0F));
			}
		} catch (Exception e) {
			throw new Exception("Error while converting an hexadecimal string in ascii string");
		}
		return ascii.toString();
	}

	/**
	 * *********************************************************************************
	 * Convert an array of byte to its hexa string representation with the two
	 * digits of every byte swapped, every byte being followed by the separator.
	 * 
	 * @param bData
	 *            the array to convert
	 * @param sepChar
	 *            the separator char
	 * @return the swapped hexa representation of the array
	 * 
	 ***********************************************************************************
	 */
	public static String ByteArrayToReverseHexaStr(byte[] bData, String sepChar) {
		String retStr = "";
		if (bData != null) {
			for (int i = 0; i < bData.length; i++) {
				// The low nibble is written first, so 0x21 gives "12". A separator follows every
				// byte.
				retStr += toHexChar((bData[i] & 0x0F));
				retStr += toHexChar((bData[i] & 0xF0) >> 4);
				retStr += sepChar;
			}
		}
		return retStr;
	}

}
