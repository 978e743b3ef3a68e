package com.talritix.nfc.se;

import com.talritix.nfc.NFCMException;

/**
 * Access to the secure element that holds the CEPAS purse: the CEPAS reads of CEPASCommandSet plus
 * opening, closing and raw APDU exchange. Implemented per SE type (UICC, microSD, reader mode,
 * Korean UICC).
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
}
