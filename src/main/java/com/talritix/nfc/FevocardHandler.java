/*
 * Drives a card session through the manager's secure element. activatePay selects an applet, sends
 * a pay command carrying a BCD-encoded duration, waits, and then checks a status reply.
 * getFevoDetails selects the same applet and then a second target, reads a data block, and pulls
 * three tagged fields out of its hex text. Both methods log only when the manager's debug flag is
 * set, and they pass NFCMException through while turning any other exception into ERROR_UNKNOWN.
 * Both also close the card in a finally block, whether they succeed or fail.
 */
package com.talritix.nfc;

import android.util.Log;

public class FevocardHandler extends Formatter implements NFCManagerHandler {
    
    public static final String LOG_TAG = "FEVO";
    
    EzlNFCManager nfcManager;
    public int progress;
    
    public FevocardHandler(EzlNFCManager nfcManager) {
	this.nfcManager = nfcManager;
    }
    
    /**
     * Needs payDuration from 1 to 99 and a selectable secure element on nfcManager; it returns
     * normally only when the status reply confirms activation, and otherwise it throws
     * NFCMException.
     */
    void activatePay(int payDuration) throws NFCMException {
	byte[] commandSelect = { (byte) 0xA0, 0x00, 0x00, 0x00, 0x30,
		(byte) 0x80, 0x00, 0x00, 0x00, 0x06, 0x3A, 0x00,
		0x53, 0x50, 0x55, 0x49 };

	// Index 5 of this command is overwritten with the encoded duration before it is sent.
	byte[] commandPay = { (byte) 0x90, (byte) 0xD0, 0x00, 0x00, 0x0A,
		(byte) 0x10, (byte) 0xA0, 0x00, 0x00, 0x00, 0x04,
		0x10, 0x10, 0x12, 0x01 };

	byte[] commandGetCardStatus = { (byte) 0x90, (byte) 0xD0, 0x00, 0x01, 0x00 };

	try {
	    
	    // Zero and values of 100 or more are rejected because the duration must fit two decimal
	    // digits in one byte; for example, 45 becomes (4*16)+5 = 0x45 in commandPay[5].
	    if (payDuration == 0 || payDuration >= 100) {
		throw new NFCMException(NFCMException.desc[NFCMException.ERROR_PAY_DURATION], null, NFCMException.ERROR_PAY_DURATION);
	    }

	    this.nfcManager.se.select(commandSelect);
	    
	    // payDuration is decimal, encode it as BCD
	    commandPay[5] = (byte) ((payDuration/10)*16 + (payDuration%10));
	    
	    if (nfcManager.isDebug) {
		Log.d(LOG_TAG,
			"send activivate payment command: "
				+ getHexString(commandPay).toUpperCase());
	    }
	    byte[] returnPay = this.nfcManager.se.sendAPDU(commandPay);

	    String rspCode = getHexString(returnPay).toUpperCase();
	    if (nfcManager.isDebug) {
		Log.d(LOG_TAG, " trying to activate Fevo for " + payDuration
			+ " sec... rsp status code is: " + rspCode);
	    }
	    
	    // The reply is accepted only if its second-to-last byte, the first of the two trailing
	    // status bytes, is 0x90; anything else is reported as an activation failure.
	    if (returnPay == null
		    || returnPay[returnPay.length - 2] != (byte) 0x90) {
		if (nfcManager.isDebug) {
		    Log.d(LOG_TAG, "no response from activate pay command");
		}
		throw new NFCMException(NFCMException.desc[NFCMException.ERROR_FEVO_ACTIVATE_PAY], null, NFCMException.ERROR_FEVO_ACTIVATE_PAY);
	    }
	    
	    //wait 300ms
	    Thread.sleep(300);
	    
	    //check status
	    returnPay = this.nfcManager.se
		    .sendAPDU(commandGetCardStatus);
	    rspCode = getHexString(returnPay).toUpperCase();
	    if (nfcManager.isDebug) {
		Log.d(LOG_TAG, "status command response: " + rspCode);
	    }

	    // After the 300 ms pause the status reply must hold at least 5 bytes and start with 0x01,
	    // or activation is treated as failed.
	    if (returnPay == null || returnPay.length < 5) {
		if (nfcManager.isDebug) {
		    Log.d(LOG_TAG, "no response from status command");
		}
		throw new NFCMException(NFCMException.desc[NFCMException.ERROR_FEVO_ACTIVATE_PAY], null, NFCMException.ERROR_FEVO_ACTIVATE_PAY);
	    }
	    if (returnPay[0] != (byte) 0x01) {
		if (nfcManager.isDebug) {
		    Log.d(LOG_TAG,
			    "status byte shows fevo not activated for payment!");
		}
		throw new NFCMException(NFCMException.desc[NFCMException.ERROR_FEVO_ACTIVATE_PAY], null, NFCMException.ERROR_FEVO_ACTIVATE_PAY);
	    }
	    if (nfcManager.isDebug) {
		Log.d(LOG_TAG, "fevo activated successfully!");
	    }

	} catch (NFCMException ne) {
	    // NFCMException is rethrown unchanged so that its specific code is not replaced by
	    // ERROR_UNKNOWN in the catch below.
	    throw ne;
	    
	} catch (Exception e) {
	    if (nfcManager.isDebug) {
		e.printStackTrace();
	    }
	    throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null, NFCMException.ERROR_UNKNOWN);

	} finally {
	    // Runs on success and on every thrown error, so the card is closed after each call.
	    if (this.nfcManager.se != null) {
		this.nfcManager.se.cardClose();
	    }
	}

    }

    @Override
    public int getCurrentOperation() {
	return NFCManagerHandler.FEVO;
    }
    
    String getExpiryDate() {
	return "";
    }//get expiry date
    
    @Override
    public int getProgress() {
	return progress;
    }
    
    // get Fevo details
    public FevoDetails getFevoDetails() throws NFCMException {

	FevoDetails fevoDetails = new FevoDetails();

	// select Fevo
	byte[] commandSelect = { (byte) 0x90, (byte) 0xD2, 0x00, 0x00, 0x09,
		(byte) 0xA0, 0x00, 0x00, 0x00, 0x04, 0x10, 0x10, 0x12, 0x01,
		0x00 };

	// getData
	byte[] commandGetData = { (byte) 0x90, (byte) 0xD2, 0x01, 0x00, 0x05,
		(byte) 0x80, (byte) 0xCA, (byte) 0xDF, 0x47, 0x00, 0x00 };
	// get version
	byte[] commandGetVersion = new byte[] { 0x00, (byte) 0xAB, 0x00, 0x00,
	    0x00 };

	try {
	    
	    // select applet
	    byte[] commandSelectAid = { (byte) 0xA0, 0x00, 0x00, 0x00, 0x30,
		    (byte) 0x80, 0x00, 0x00, 0x00, 0x06, 0x3A, 0x00,
		    0x53, 0x50, 0x55, 0x49 };
	    this.nfcManager.se.select(commandSelectAid);
	    
	    byte[] returnGetVersion = this.nfcManager.se
		    .sendAPDU(commandGetVersion);
	    // The version reply is only logged; its content does not affect the result.
	    String strVersion = getHexString(returnGetVersion).toUpperCase();
	    if (nfcManager.isDebug) {
		Log.d(LOG_TAG, "Version number is: " + strVersion);
	    }
	    
	    byte[] returnSelect = null;
	    String rspCode;
	    
	    returnSelect = this.nfcManager.se.sendAPDU(commandSelect);
	    rspCode = getHexString(returnSelect).toUpperCase();
	    if (nfcManager.isDebug) {
		Log.d(LOG_TAG, "select Fevo return is: " + rspCode);
		Log.d(LOG_TAG, "select Fevo return and status is: " + Byte.toString(returnSelect[returnSelect.length-2]) + Byte.toString(returnSelect[returnSelect.length-1]));
	    }
	    
	    // A missing reply, or one whose second-to-last byte is not 0x90, means the target could
	    // not be selected and gives ERROR_FEVO_NOT_FOUND.
	    if (returnSelect == null
		    || returnSelect[returnSelect.length - 2] != (byte) 0x90) {
		if (nfcManager.isDebug) {
		    Log.d(LOG_TAG, "no fevo card found");
		}
		throw new NFCMException(NFCMException.desc[NFCMException.ERROR_FEVO_NOT_FOUND], null, NFCMException.ERROR_FEVO_NOT_FOUND);
	    }

	    byte[] returnData = this.nfcManager.se
		    .sendAPDU(commandGetData);
	    rspCode = getHexString(returnData).toUpperCase();
	    if (nfcManager.isDebug) {
		Log.d(LOG_TAG, "get data return is: " + rspCode);
	    }

	    // Replies shorter than 176 bytes are rejected before any parsing.
	    if (returnData == null || returnData.length < 176) {
		if (nfcManager.isDebug) {
		    Log.d(LOG_TAG, " Get Data command not successful");
		}
		throw new NFCMException(NFCMException.desc[NFCMException.ERROR_FEVO_DATA_INCOMPLETE], null, NFCMException.ERROR_FEVO_DATA_INCOMPLETE);
	    }

	    // UserID
	    int indexUserId = rspCode.indexOf("DF02");
	    // Tags are searched in the uppercase hex string, where each byte takes two characters, so
	    // a match at an odd index straddles two bytes and the search goes on. Each value starts 6
	    // characters after its tag: 4 for the two-byte tag and 2 for the length byte.
	    int indexExp = rspCode.indexOf("5F24");
	    int indexPan = rspCode.indexOf("DF03");
	    while (indexUserId % 2 == 1) indexUserId = rspCode.indexOf("DF02", indexUserId + 1);
	    while (indexExp % 2 == 1) indexExp = rspCode.indexOf("5F24", indexExp + 1);
	    while (indexPan % 2 == 1) indexPan = rspCode.indexOf("DF03", indexPan + 1);

	    // A missing tag gives -1, and -1 % 2 is -1 in Java, so the odd-index loops above stop and
	    // this check catches it.
	    if (indexUserId == -1) {
		Log.e(LOG_TAG, "can't find User Id info");
		throw new NFCMException(NFCMException.desc[NFCMException.ERROR_FEVO_DATA_INCOMPLETE], null, NFCMException.ERROR_FEVO_DATA_INCOMPLETE);
	    }
	    // The user id is the 24 hex characters after the tag, that is 12 bytes, turned into a
	    // String with the platform default charset.
	    byte[] byUserId = hexStringToByteArray(rspCode.substring(
		    indexUserId + 6, indexUserId + 6 + 24));
	    String sUserId = new String(byUserId);
	    fevoDetails.setUserId(sUserId);

	    // Fields are checked and set in the order user id, partial PAN, expiry, so a missing later
	    // tag throws and no partly filled FevoDetails is returned.
	    if (indexPan == -1) {
		Log.e(LOG_TAG, "can't find Partial PAN");
		throw new NFCMException(NFCMException.desc[NFCMException.ERROR_FEVO_DATA_INCOMPLETE], null, NFCMException.ERROR_FEVO_DATA_INCOMPLETE);
	    }
	    // The partial PAN spans 38 hex characters, that is 19 bytes.
	    byte[] byPan = hexStringToByteArray(rspCode.substring(
		    indexPan + 6, indexPan + 6 + 38));
	    String sPan = new String(byPan);
	    fevoDetails.setPartialPan(sPan);

	    if (indexExp == -1) {
		Log.e(LOG_TAG, "can't find Expiry date");
		throw new NFCMException(NFCMException.desc[NFCMException.ERROR_FEVO_DATA_INCOMPLETE], null, NFCMException.ERROR_FEVO_DATA_INCOMPLETE);
	    }
	    // The expiry date spans 10 hex characters, that is 5 bytes.
	    byte[] byCardExp = hexStringToByteArray(rspCode.substring(
		    indexExp + 6, indexExp + 6 + 10));
	    String sExp = new String(byCardExp);
	    fevoDetails.setExpiryDate(sExp);

	} catch (NFCMException ne) {
	    throw ne;
	    
	} catch (Exception e) {
	    if (nfcManager.isDebug) {
		e.printStackTrace();
	    }
	    throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null, NFCMException.ERROR_UNKNOWN);

	} finally {
	    if (this.nfcManager.se != null) {
		this.nfcManager.se.cardClose();
	    }
	}

	// Reached only after all three fields were found and set.
	return fevoDetails;

    }//get fevo details
    
 
}
