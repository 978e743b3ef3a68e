/*
 * Leaves each SE type to supply the transport through sendAPDU, while the default methods build
 * the CEPAS commands from the shared templates, so every read goes through whatever channel the
 * implementation has open.
 */
package com.talritix.nfc.se;

import com.talritix.nfc.NFCMException;

import java.util.Arrays;

/**
 * Access to the secure element that holds the CEPAS purse: the CEPAS reads of CEPASCommandSet plus
 * opening, closing and raw APDU exchange. Implemented per SE type (UICC, microSD, reader mode,
 * Korean UICC). The CEPAS reads send CEPASCommandSet's templates through sendAPDU.
 */
public interface SecureElementAccess extends CEPASCommandSet {

	public abstract int cardOpen() throws NFCMException;

	public abstract int cardClose();

	public abstract int cardReset();

	public abstract int getSEType();

	public abstract byte[] sendAPDU(byte[] apdu) throws NFCMException;

	public abstract int select(byte[] aid) throws NFCMException;

	public abstract boolean isConnected();

	public abstract boolean isCardAvailable();

	public default byte[] getChallenge() throws NFCMException {
		return sendAPDU(GetChallenge);
	}

	public default byte[] readPurse() throws NFCMException {
		return sendAPDU(CEPAS_ReadPurse);
	}

	/**
	 * The CSN is bytes 16-23 of the purse record; null when the purse cannot be read.
	 */
	public default byte[] getCSN() {
		try {
			byte[] purse = readPurse();
			// An NFCMException and a reply under 24 bytes both yield null.
			return purse.length < 24 ? null : Arrays.copyOfRange(purse, 16, 24);
		} catch (NFCMException e) {
			return null;
		}
	}

	public default byte[] secureReadPurse(byte[] command) throws NFCMException {
		return sendAPDU(command);
	}

	public default byte[] credit(byte[] command) throws NFCMException {
		return sendAPDU(command);
	}

	public default byte[] readLog(int index) throws NFCMException {
		// The template is cloned so the shared array stays unchanged; the cast keeps the low 8
		// bits, so index 257 writes 1.
		byte[] cmd = CEPAS_ReadLog.clone();
		cmd[5] = (byte) index;
		return sendAPDU(cmd);
	}
}
