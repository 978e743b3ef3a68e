/*
 * Gives raw APDU access to the card's CEPAS application through the EzlNFCManager's secure
 * element. A caller opens the card with cepasSelect, exchanges commands with cepasCmd and ends
 * with cepasClose. cepasCmd also closes the card itself when a command fails or returns nothing,
 * so after an exception the card has to be opened again.
 */
package com.talritix.nfc;

import android.util.Log;

public class CepasHandler extends TopupHandler {
	public final static String LOG_TAG = "CEPAS";
	public int progress;
	EzlNFCManager nfcm;

    public CepasHandler(EzlNFCManager nfcMan){
        super(nfcMan);
        nfcm = nfcMan;
    }

    /**
     * Does nothing if the manager holds no secure element.
     */
    public void cepasClose() throws NFCMException {
        if (nfcm.se != null) {
            nfcm.se.cardClose();
        }
    }

    /**
     * Closes the card and rethrows any NFCMException. Any other exception also closes the card and
     * becomes ERROR_UNKNOWN, with the trace printed only in debug mode.
     */
    public byte[] cepasCmd(byte[] apdu) throws NFCMException {
        byte[] result = null;
        try {
            if (nfcm.isDebug)
                Log.d(LOG_TAG, "sending:  " + getHexString(apdu).toUpperCase());

            result = nfcm.se.sendAPDU(apdu);
        } catch (NFCMException e) {
            if (nfcm.se != null) {
                nfcm.se.cardClose();
            }
            throw e;
        } catch (Exception e) {
            if (nfcm.se != null) {
                nfcm.se.cardClose();
            }
            if (nfcm.isDebug)
                e.printStackTrace();
            throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null, NFCMException.ERROR_UNKNOWN);
        }

        // A null response is also error 13, and the card is closed as well.
        if (result == null) {
            nfcm.se.cardClose();
            throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null, NFCMException.ERROR_UNKNOWN);
        } else {
            if (nfcm.isDebug)
                Log.d(LOG_TAG, "response:  "
                        + getHexString(result).toUpperCase());
        }

        return result;

    }

    /**
     * Only calls cardOpen. Failures other than NFCMException become ERROR_UNKNOWN, and unlike in
     * cepasCmd the card is not closed here.
     */
    public void cepasSelect() throws NFCMException {
        if (nfcm.isDebug)
            Log.d(LOG_TAG, "trying to select CEPAS...");
        try {
            nfcm.se.cardOpen();
        } catch (NFCMException e) {
            throw e;
        } catch (Exception e) {
            if (nfcm.isDebug)
                e.printStackTrace();
            throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null, NFCMException.ERROR_UNKNOWN);
        }
        if (nfcm.isDebug)
            Log.d(LOG_TAG, "CEPAS applet is selected");
    }
	

}
