/*
 * Satisfies SecureElementAccess with no device behind it: opening, selecting and sending all
 * throw, closing and resetting return 0, and both status checks report false.
 */
package com.talritix.nfc.se;

import android.util.Log;

import com.talritix.nfc.NFCMException;

/**
 * SE type 1, the microSD secure element. No transport to it exists here, so it reports no card:
 * every card operation fails with code 1, as the other access classes do when the card is absent.
 */
public class WDSDAccess implements SecureElementAccess
{
	final String LOG_TAG = "WDSDAccess";
	boolean isDebug;

	public WDSDAccess(Object context, boolean debug) {
		isDebug = debug;
	}

	/**
	 * Returns the exception instead of throwing it, so callers write throw noCard() and the
	 * compiler sees the method end; each call also logs the error.
	 */
	private NFCMException noCard() {
		Log.e(LOG_TAG, NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED]);
		return new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED], null, NFCMException.ERROR_CARD_NOT_PRESENTED);
	}

	public int cardOpen() throws NFCMException {
		throw noCard();
	}

	public int cardClose() {
		return 0;
	}

	public int cardReset() {
		return 0;
	}

	public int getSEType() {
		return 1;
	}

	public byte[] sendAPDU(byte[] apdu) throws NFCMException {
		throw noCard();
	}

	public int select(byte[] aid) throws NFCMException {
		throw noCard();
	}

	public boolean isConnected() {
		return false;
	}

	public boolean isCardAvailable() {
		return false;
	}
}
