/*
 * Card operations need the SE service that the constructor binds; until serviceConnected sets
 * isConnected, cardOpen and select fail with ERROR_NOT_NFC_HANDSET. Both first close any open
 * channel and then open a new logical channel through openChannel: cardOpen does so through the
 * overridable init(), and select uses the AID it is given. sendAPDU transmits on whichever channel
 * is current, and only one channel is held at a time.
 */
package com.talritix.nfc.se;

import android.content.Context;
import android.util.Log;

import com.talritix.nfc.Generic;
import com.talritix.nfc.NFCMException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;


/**
 * SE type 0: the CEPAS application on the SIM, reached through OpenMobileAPI. The constructor binds
 * the SEService; isConnected turns true when the service calls back. init() opens the logical
 * channel that the card operations use; subclasses replace it to open other applications.
 */
public class UICCAccess extends Generic implements SecureElementAccess, SEService.CallBack
{
	final String LOG_TAG = "UICCAccess";
	// AID of the CEPAS application
	static final byte[] CEPAS_AID = { (byte) 0xA0, 0x00, 0x00, 0x03, 0x41, 0x00, 0x01, 0x01 };

	protected SEService seService;
	protected Channel channel;
	protected boolean isDebug;
	/**
	 * Written by the service callback and read by checkService and isConnected(); nothing here
	 * sets it back to false.
	 */
	protected boolean isConnected = false;
	protected Context context;

	public UICCAccess(Object context, boolean debug) {
		this.context = (Context) context;
		this.isDebug = debug;
		if (isDebug) Log.d(LOG_TAG, "binding SE service...");
		seService = new SEService(this.context, this);
	}

	public void serviceConnected(SEService service) {
		if (isDebug) Log.d(LOG_TAG, "SE service connected");
		isConnected = true;
	}

	/**
	 * Opens a channel to aid on the first reader; false when there is no reader or the open fails.
	 */
	boolean openChannel(byte[] aid) {
		Session session = null;
		try {
			Reader[] readers = seService.getReaders();
			if (readers.length < 1 || !readers[0].isSecureElementPresent()) {
				return false;
			}
			// Only the first reader is tried. The session is closed here only when an exception
			// occurs; on success it stays open under the channel.
			session = readers[0].openSession();
			channel = session.openLogicalChannel(aid);
			return channel != null;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error occured:", e);
			if (session != null) session.close();
			channel = null;
			return false;
		}
	}

	protected boolean init() {
		return openChannel(CEPAS_AID);
	}

	private void checkService() throws NFCMException {
		if (!isConnected) {
			Log.e(LOG_TAG, "SE service not connected!");
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NOT_NFC_HANDSET], null, NFCMException.ERROR_NOT_NFC_HANDSET);
		}
	}

	public int cardOpen() throws NFCMException {
		checkService();
		// Closing first means a channel left from an earlier open or from select() is never kept
		// alongside the new one.
		cardClose();
		if (!init()) {
			Log.e(LOG_TAG, NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED]);
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED], null, NFCMException.ERROR_CARD_NOT_PRESENTED);
		}
		return 0;
	}

	public int cardClose() {
		if (channel != null && !channel.isClosed()) {
			channel.close();
		}
		channel = null;
		return 0;
	}

	public int cardReset() {
		cardClose();
		// Unlike cardOpen, this skips the service check and reports a failed reopen as 1 instead
		// of throwing.
		return init() ? 0 : 1;
	}

	public int getSEType() {
		return 0;
	}

	public int select(byte[] aid) throws NFCMException {
		checkService();
		// After select, sendAPDU reaches the selected application instead of CEPAS until the next
		// cardOpen.
		cardClose();
		if (!openChannel(aid)) {
			Log.e(LOG_TAG, NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED]);
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED], null, NFCMException.ERROR_CARD_NOT_PRESENTED);
		}
		return 0;
	}

	public byte[] sendAPDU(byte[] apdu) throws NFCMException {
		// channel is null before any open, after cardClose and after a failed open, because
		// openChannel clears it on error.
		if (channel == null) {
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED], null, NFCMException.ERROR_CARD_NOT_PRESENTED);
		}
		try {
			if (isDebug) Log.d(LOG_TAG, "sending: " + getHexString(apdu));
			return channel.transmit(apdu);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error occured:", e);
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_SE_RETURN], null, NFCMException.ERROR_SE_RETURN);
		}
	}

	public boolean isConnected() {
		return isConnected;
	}

	public boolean isCardAvailable() {
		return channel != null && !channel.isClosed();
	}
}
