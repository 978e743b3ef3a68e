/*
 * Every card exchange goes through the one IsoDep tag given to the constructor. connect() joins
 * the tag only when it is not already connected, and cardOpen and select connect and then select
 * an application. sendAPDU transceives without connecting, so one of those two must run first.
 * cardClose and cardReset both close the tag, and the next cardOpen connects it again.
 */
package com.talritix.nfc.se;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.util.Log;

import com.talritix.nfc.Generic;
import com.talritix.nfc.NFCMException;

import java.io.IOException;

/**
 * SE type 3: a CEPAS card held to the phone, reached through IsoDep. cardOpen connects the tag and
 * selects the purse file; a removed card gives code 38, any other I/O failure code 22.
 */
public class ReaderModeAccess extends Generic implements SecureElementAccess
{
	final String LOG_TAG = "ReaderModeAccess";
	boolean isDebug;
	IsoDep tag;

	public ReaderModeAccess(Object context, boolean debug, IsoDep tag) {
		this.isDebug = debug;
		this.tag = tag;
	}

	private void connect() throws NFCMException {
		if (tag == null) {
			Log.e(LOG_TAG, NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED]);
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED], null, NFCMException.ERROR_CARD_NOT_PRESENTED);
		}
		try {
			// TagLostException is caught before IOException because it is a subclass of it; a lost
			// tag gives ERROR_TAG_WAS_LOST, and any other failure gives ERROR_CARD_NOT_PRESENTED.
			if (!tag.isConnected()) tag.connect();
		} catch (TagLostException e) {
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_TAG_WAS_LOST], null, NFCMException.ERROR_TAG_WAS_LOST);
		} catch (IOException e) {
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED], null, NFCMException.ERROR_CARD_NOT_PRESENTED);
		}
	}

	public int cardOpen() throws NFCMException {
		connect();
		if (!isSuccess(sendAPDU(CEPAS_Select))) {
			Log.e(LOG_TAG, NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED]);
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED], null, NFCMException.ERROR_CARD_NOT_PRESENTED);
		}
		return 0;
	}

	public int cardClose() {
		if (tag != null) {
			try {
				tag.close();
			} catch (IOException e) {
				if (isDebug) Log.d(LOG_TAG, "close: " + e);
			}
		}
		return 0;
	}

	/**
	 * Only closes the tag; unlike UICCAccess it does not reopen anything, and it still returns 0.
	 */
	public int cardReset() {
		cardClose();
		return 0;
	}

	public int getSEType() {
		return 3;
	}

	public byte[] sendAPDU(byte[] apdu) throws NFCMException {
		if (tag == null) {
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED], null, NFCMException.ERROR_CARD_NOT_PRESENTED);
		}
		try {
			if (isDebug) Log.d(LOG_TAG, "sending: " + getHexString(apdu));
			return tag.transceive(apdu);
		} catch (TagLostException e) {
			Log.e(LOG_TAG, NFCMException.desc[NFCMException.ERROR_TAG_WAS_LOST]);
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_TAG_WAS_LOST], null, NFCMException.ERROR_TAG_WAS_LOST);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error occured:", e);
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_SE_RETURN], null, NFCMException.ERROR_SE_RETURN);
		}
	}

	/**
	 * SELECT by name (00 A4 04 00 Lc aid); a status other than 90 00 gives code 1.
	 */
	public int select(byte[] aid) throws NFCMException {
		connect();
		// Bytes 0 and 3, the class byte and P2, keep Java's initial 0; an 8-byte AID gives a
		// 13-byte command, 00 A4 04 00 08 followed by the AID.
		byte[] cmd = new byte[5 + aid.length];
		cmd[1] = (byte) 0xA4;
		cmd[2] = 0x04;
		cmd[4] = (byte) aid.length;
		System.arraycopy(aid, 0, cmd, 5, aid.length);
		if (!isSuccess(sendAPDU(cmd))) {
			Log.e(LOG_TAG, NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED]);
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED], null, NFCMException.ERROR_CARD_NOT_PRESENTED);
		}
		return 0;
	}

	/**
	 * True whenever a tag was given, connected or not; isCardAvailable also asks the tag whether
	 * its connection is live.
	 */
	public boolean isConnected() {
		return tag != null;
	}

	public boolean isCardAvailable() {
		return tag != null && tag.isConnected();
	}
}
