/*
 * Sends single configuration and query commands to card applets through the EzlNFCManager's secure
 * element: setting the contactless type, reading the card serial number and reading the CEPAS
 * version. Each public method selects an applet, sends one APDU, and accepts the reply only when
 * its second-to-last byte is 0x90. It then closes the card in a finally block, so every call is a
 * session of its own. NFCMException passes through as is; any other exception, including an index
 * error from a reply shorter than two bytes, becomes ERROR_UNKNOWN.
 */
package com.talritix.nfc;

import android.util.Log;

public class CrossBorderHandler extends Formatter implements NFCManagerHandler{

    /**
     * SetCLMode accepts exactly these three values, 0 to 2.
     */
    public static final int TYPE_A = 0;
    public static final int TYPE_B = TYPE_A + 1;
    public static final int TYPE_AnB = TYPE_A + 2;

    public final static String LOG_TAG = "Cross Border";
    public int progress;
    /**
     * Applet identifier selected before SetCLMode and getCSN. It is public and static, so every
     * handler instance shares this one array.
     */
    public static byte[] aid = {(byte) 0x11, (byte) 0x22, (byte) 0x33,
            (byte) 0x44, (byte) 0x55, (byte) 0x66,
            (byte) 0x01};
    EzlNFCManager nfcm;

    public CrossBorderHandler(EzlNFCManager nfcMan){
        nfcm = nfcMan;
    }


    /**
     * Types outside 0–2 are rejected before anything is sent, so the switch's default branch is
     * not reached after that check. The card is closed in finally even when the select or the send
     * fails.
     */
    public void SetCLMode(int type) throws NFCMException {
        // contactless type setting commands
        byte[] getData_NfcTypeA = {(byte) 0x80, 0x02, 0x0C, 0x00, 0x03, 0x01, 0x01, 0x02};
        byte[] getData_NfcTypeB = {(byte) 0x80, 0x02, 0x0C, 0x00, 0x03, 0x11, 0x01, 0x02};
        byte[] getData_NfcTypeAnB = {(byte) 0x80, 0x02, 0x0C, 0x00, 0x06, 0x01, 0x01, 0x02, 0x11, 0x01, 0x02};
        byte[] response;

        try {

            if (type < TYPE_A || type >= TYPE_AnB + 1) {
                if (nfcm.isDebug) Log.d(LOG_TAG, "type A is selected");
                throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CONTACTLESS_TYPE_NOT_SUPPORTED],null, NFCMException.ERROR_CONTACTLESS_TYPE_NOT_SUPPORTED);

            }
            nfcm.se.select(aid);
            if (nfcm.isDebug) Log.d(LOG_TAG, "WD applet is selected for contactless mode setting");

            switch (type) {

                case TYPE_A:
                    response = nfcm.se.sendAPDU(getData_NfcTypeA);
                    if (nfcm.isDebug) Log.d(LOG_TAG, "type A is selected");

                    break;
                case TYPE_B:
                    response = nfcm.se.sendAPDU(getData_NfcTypeB);
                    if (nfcm.isDebug) Log.d(LOG_TAG, "type B is selected");
                    break;
                case TYPE_AnB:
                    response = nfcm.se.sendAPDU(getData_NfcTypeAnB);
                    if (nfcm.isDebug) Log.d(LOG_TAG, "type AnB is selected");
                    break;
                default:

                    throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CONTACTLESS_TYPE_NOT_SUPPORTED],null, NFCMException.ERROR_CONTACTLESS_TYPE_NOT_SUPPORTED);

            }

            // Only the first status byte is checked; a reply shorter than two bytes throws an
            // index error, which the generic catch turns into ERROR_UNKNOWN.
            if (response == null || response[response.length - 2] != (byte) 0x90) {
                if (nfcm.isDebug) Log.d(LOG_TAG, "no response from contactless type setting command");
                throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CL_TYPE_SETTING_FAIL],null, NFCMException.ERROR_CL_TYPE_SETTING_FAIL);
            }


        } catch (NFCMException e) {
            throw e;
        } catch (Exception e) {
            if (nfcm.isDebug) e.printStackTrace();
            throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN],null, NFCMException.ERROR_UNKNOWN);

        } finally {
            if (nfcm.se != null) {
                nfcm.se.cardClose();
            }

        }
        if (nfcm.isDebug) Log.d(LOG_TAG, "contactless type is successfully set");
    }

    /**
     * The reply must be at least 10 bytes: eight data bytes followed by the two status bytes. The
     * first eight are returned as the serial number, in a new array on each call.
     */
    public byte[] getCSN() throws NFCMException {
        // GET CSN command
        byte[] getData_CSN = {(byte) 0x00, (byte) 0xCC, 0x00, 0x00, 0x00};
        byte[] CSN = new byte[8];
        byte[] response;
        try {
            nfcm.se.select(aid);
            if (nfcm.isDebug) Log.d(LOG_TAG, "WD applet is selected for get CSN command");

            response = nfcm.se.sendAPDU(getData_CSN);
            if (nfcm.isDebug)
                Log.d(LOG_TAG, "send getCSN APDU command");
            //wrong response
            if (response == null || response.length < 10 || response[response.length - 2] != (byte) 0x90) {
                if (nfcm.isDebug) Log.d(LOG_TAG, "wrong response from get CSN command");
                throw new NFCMException(NFCMException.desc[NFCMException.ERROR_GET_CSN_FAIL],null, NFCMException.ERROR_GET_CSN_FAIL);

            } else {
                for (int i = 0; i < 8; i++) {
                    CSN[i] = response[i];
                }
            }
        } catch (NFCMException e) {
            throw e;
        } catch (Exception e) {
            if (nfcm.isDebug) e.printStackTrace();
            throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN],null, NFCMException.ERROR_UNKNOWN);

        } finally {
            if (nfcm.se != null) {
                nfcm.se.cardClose();
            }
        }

        return CSN;
    }

    public byte[] getCEPASVer() throws NFCMException {
        // Passed to se.select in the same way as aid is for the other commands.
        byte[] APDU_SELECT = {(byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x03, 0x41, 0x00, (byte) 0x01, 0x01};
        byte[] APDU_GET_VERSION = {(byte) 0x90, (byte) 0xCA, (byte) 0x5F, (byte) 0x52, (byte) 0x0F};
        byte[] response;
        byte[] cepasVer = new byte[4];

        try {
            nfcm.se.select(APDU_SELECT);
            if (nfcm.isDebug) Log.d(LOG_TAG, "CEPAS applet is selected for get data (CEPAS ver)");

            response = nfcm.se.sendAPDU(APDU_GET_VERSION);
            if (nfcm.isDebug)
                Log.d(LOG_TAG, "send get Cepas version APDU command");

            // At least 17 bytes are required, and the four bytes at offsets 3 to 6 are copied out
            // as the version.
            if (response != null && response.length >= 17 && response[response.length - 2] == (byte) 0x90) {
                for (int i = 0; i < 4; i++) {
                    cepasVer[i] = response[i + 3];
                }
            } else {
                if (nfcm.isDebug) Log.d(LOG_TAG, "wrong response from get Cepas version command");
                throw new NFCMException(NFCMException.desc[NFCMException.ERROR_GET_CEPAS_VER_FAIL],null, NFCMException.ERROR_GET_CEPAS_VER_FAIL);
            }
        } catch (NFCMException e) {
            throw e;
        } catch (Exception e) {
            if (nfcm.isDebug) e.printStackTrace();
            throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN],null, NFCMException.ERROR_UNKNOWN);

        } finally {
            if (nfcm.se != null) {
                nfcm.se.cardClose();
            }

        }
        return cepasVer;

    }

    @Override
    public int getProgress() {
        return progress;
    }

    /**
     * Returns the fixed CROSS_BORDER value rather than a field; nothing in this class assigns
     * progress.
     */
    @Override
    public int getCurrentOperation() {
        return CROSS_BORDER;
    }
}
