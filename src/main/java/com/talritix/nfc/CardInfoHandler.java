/*
 * Reads a stored-value card's purse record and, on request, its transaction log through the
 * EzlNFCManager's secure element, and turns the raw bytes into a CardDetails object of display
 * strings. getCardDetails opens the card, reads and checks the purse, and passes it to
 * getCardInfo. getCardInfo cuts the hex form into fields and hands the last transaction to
 * getTxnLog. Only when history is asked for does getCardDetails then read each log record with
 * readLog and decode it the same way. The card is closed whatever the outcome, and progress and
 * currentOperation record how far the read has got for callers polling through the handler
 * interface.
 */
package com.talritix.nfc;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CardInfoHandler extends Generic implements NFCManagerHandler{
	private static String LOG_TAG = "CARD_DETAILS";
	private int TransactionType;
	private int TransactionValue;
	/**
	 * Read through getProgress; getCardDetails moves it through 0, 50 and 100.
	 */
	int progress;
	/**
	 * Overwritten by getCardDetails, first with the requested mode and then with CARD_DETAILS or
	 * TXN_HISTORY.
	 */
	private int currentOperation = CARD_DETAILS;
	
	byte[] CSN, CAN;
	byte[][] ReadLogs;
	/**
	 * Set once in the constructor; the private helpers read isDebug from this field, while
	 * getCardDetails uses its own nfcm parameter.
	 */
	EzlNFCManager nfcm;

    public CardInfoHandler(EzlNFCManager nfcMan){
        nfcm = nfcMan;
    }

	/******************************************************************
	 * private functions
	 *****************************************************************/
	private void getTxnLog(String txnType, byte[] txnUserData, String alAmount,
			Transaction txn) throws NFCMException {
		// txnType holds a record header as hex: digits 0–2 are the type code, 2–8 a 24-bit amount
		// and 8–16 the time. A header whose type and amount digits are all zero counts as an
		// absent record and raises ERROR_CARD_DATA_ERROR. txnUserData needs at least 8 bytes; bit
		// 0 of its last byte marks a record that carries an autoload, in which case the alAmount
		// string is copied in, otherwise "$0.00".
		if (nfcm.isDebug)
			Log.d(LOG_TAG, "call txn log: ");
		// no txn log
		if (txnType.startsWith("00000000")) {
			Log.e(LOG_TAG, "wronng txn record data");
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_DATA_ERROR], null, NFCMException.ERROR_CARD_DATA_ERROR);
		} else {
			String typeHex = txnType.substring(0, 2);
			txn.txnType = getTypeString(typeHex);

			// The type code is passed as partype, so records with codes F0, 11 and 83 get "N.A."
			// instead of an amount.
			txn.txnAmt = getAmount(txnType.substring(2, 8), typeHex);
			txn.txnDatetime = getDatetime(txnType.substring(8, 16));
			txn.txnUserData = getCharFromHex(txnUserData);
			// check if the txn has AL amount
			if ((byte) (txnUserData[7] & (byte) 0x01) == (byte) 0x01) {
				txn.txnALAmt = alAmount;
				if (nfcm.isDebug)
					Log.d(LOG_TAG, "autoload amount is: " + alAmount);
			} else {
				txn.txnALAmt = "$0.00";
			}

		}
	}

	/**
	 * Each test uses endsWith on a two-character string, so it acts as an exact match: "31" gives
	 * "Bus Payment". Unknown codes come back unchanged as the code itself, as does a code with
	 * lowercase letters such as "a0".
	 */
	private String getTypeString(String subtype) {
		String result = subtype;
		if (subtype.endsWith("A0"))
			result = "Retail Payment";
		else if (subtype.endsWith("F0"))
			result = "Miscellaneous";
		else if (subtype.endsWith("87"))
			result = "Bus Refund with AL Disable";
		else if (subtype.endsWith("86"))
			result = "Bus Payment with AL Disable";
		else if (subtype.endsWith("85"))
			result = "Rail Payment with AL Disable";
		else if (subtype.endsWith("84"))
			result = "Purse and AL Disable";
		else if (subtype.endsWith("83"))
			result = "AL Disable";
		else if (subtype.endsWith("76"))
			result = "Bus Refund";
		else if (subtype.endsWith("75"))
			result = "Add Value";
		else if (subtype.endsWith("66"))
			result = "Cash back";
		else if (subtype.endsWith("3B"))
			result = "VEP Payment";
		else if (subtype.endsWith("32"))
			result = "EZL Debit";
		else if (subtype.endsWith("31"))
			result = "Bus Payment";
		else if (subtype.endsWith("30"))
			result = "Rail Payment";
		else if (subtype.endsWith("11"))
			result = "Purse Disable";
		else if (subtype.endsWith("09"))
			result = "EPS TBC (Time Based Charging)";
		else if (subtype.endsWith("08"))
			result = "ERP DBC (Distance Based Charging)";
		else if (subtype.endsWith("07"))
			result = "ERP CBC (Congestion Based Charging)";

		return result;
	}

    /**
     * Pads a formatted number to two decimals: "10" becomes "10.00", "10.5" becomes "10.50", and
     * "10.25" is left as is. It relies on "." being the decimal separator, which the Locale.US
     * formats in getAmount fix.
     */
    private String dotAppending(String input){
        String result = input;
        int dotpos = input.indexOf(".");
        if(dotpos<0){
            result += ".00";
        }else if(dotpos == input.length()-2){
            result += "0";
        }
        return  result;
    }

    /**
     * Needs at least 62 bytes, which getCardDetails checks first. Fields are cut from the hex
     * string at two digits per byte: byte 1 is the status byte, bytes 2–4 the balance, 5–7 the
     * autoload amount, 8–15 the CAN, 24–25 the expiry date, 46–53 the last transaction header and
     * 54–61 its user data.
     */
    private void getCardInfo(byte[] cardInfo, CardDetails details)
            throws NFCMException {
        String purseHex = getHexString(cardInfo);
        Long.parseLong(purseHex.substring(4, 10), 16);
        details.can = purseHex.substring(16, 32);
        details.purseBalance = getAmount(purseHex.substring(4, 10),"");
        details.intPurseBalance = getAmountInt(purseHex.substring(4, 10),"");
        details.expiryDate = getDate(purseHex.substring(48, 52));
        details.autoloadStatus = getALStatus(purseHex.substring(2, 4));
        details.status = getPusrseStatus(purseHex.substring(2, 4));
        details.auloloadAmount = getALAmount(purseHex.substring(2, 4),
                purseHex.substring(10, 16));
        String txnType = purseHex.substring(92,108);

        if (nfcm.isDebug) Log.d(LOG_TAG, "last txn string: " + txnType);

        byte[] txnUserData = new byte[8];
        for (int i = 0; i < txnUserData.length; i++) {
            txnUserData[i] = cardInfo[i + 54];
        }
        getTxnLog(txnType, txnUserData, details.getAutoloadAmt(),
                details.lastTxn);
        // Java bytes are signed, so a count byte of 0x80 or more becomes negative and
        // getCardDetails then reads no history.
        details.HistoryRecordNum = cardInfo[40];
    }

    /**
     * Any mode other than CARD_DETAILS also reads the history log. NFCMException is rethrown as
     * is, and any other exception is reported as ERROR_UNKNOWN. The finally block closes the card
     * on every path, including the early throws.
     */
    public CardDetails getCardDetails(int mode, EzlNFCManager nfcm)
            throws NFCMException {

        byte[] cardInfo;
        setProgress(0);
        CardDetails details = new CardDetails();
        try {
            setCurrentOperation(mode);
            if (nfcm.isDebug)
                Log.d(LOG_TAG, "uicc is opened");
            nfcm.se.cardOpen();
            if (!nfcm.se.isCardAvailable()) {// no card detected or
                // not in connection
                // range
                Log.e(LOG_TAG, NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED]);
                throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED], null, NFCMException.ERROR_CARD_NOT_PRESENTED);
            }
            cardInfo = nfcm.se.readPurse();
            // 62 is one more than the highest byte index getCardInfo reads (61).
            if (cardInfo.length < 62) {
                Log.e(LOG_TAG, "wrong  read purse data");
                throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_DATA_ERROR], null, NFCMException.ERROR_CARD_DATA_ERROR);
            }
            setProgress(50);
            String purseHex = getHexString(cardInfo);
            // Nine leading zero bytes in the purse are treated as no purse data.
            if (purseHex.startsWith("000000000000000000")) {// no card
                // exist
                Log.e(LOG_TAG, NFCMException.desc[NFCMException.ERROR_CARD_DATA_ERROR]);
                throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_DATA_ERROR], null, NFCMException.ERROR_CARD_DATA_ERROR);
            } else {
                if (nfcm.isDebug)
                    Log.d(LOG_TAG, "read purse rsp: " + purseHex);
                // get card detail only
                if (mode == CARD_DETAILS) {
                    setCurrentOperation(CARD_DETAILS);
                    if (nfcm.isDebug) Log.d(LOG_TAG, "card details mode is: 2");
                    getCardInfo(cardInfo, details);
                } else {// get card detail and txn history
                    if (nfcm.isDebug) Log.d(LOG_TAG, "card detaisl mode is: 1");
                    setCurrentOperation(TXN_HISTORY);

                    getCardInfo(cardInfo, details);

                    // Records are read by index from 0 up to the count, with one readLog call
                    // each. A short record aborts the whole read, and the finally block still
                    // closes the card.
                    if (details.HistoryRecordNum > 0) {
                        details.txnHistory = new Transaction[details.HistoryRecordNum];
                        for (int i = 0; i < details.HistoryRecordNum; i++) {
                            details.txnHistory[i] = new Transaction();
                            byte[] txnData = nfcm.se.readLog(i);
                            if (nfcm.isDebug) Log.d(LOG_TAG, "Log no." + i
                                    + " and return is: " + getHexString(txnData));
                            if (txnData.length < 16) {
                                Log.e(LOG_TAG, "txn log length not correct");
                                throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_DATA_ERROR], null, NFCMException.ERROR_CARD_DATA_ERROR);
                            }

                            // A history record has the same 16-byte layout as the last-transaction
                            // slot in the purse: the header is in bytes 0–7 and the user data in
                            // bytes 8–15. getTxnLog reads only the first 16 hex digits of txnType.
                            byte[] txnUserData = new byte[8];
                            for (int k = 0; k < txnUserData.length; k++) {
                                txnUserData[k] = txnData[k + 8];
                            }

                            String txnType = getHexString(txnData);
                            if (nfcm.isDebug)
                                Log.d(LOG_TAG, "transaction string is: "
                                        + txnType);

                            getTxnLog(txnType, txnUserData,
                                    details.getAutoloadAmt(),
                                    details.txnHistory[i]);
                        }
                    } else {
                        // Left null rather than empty when the count is zero or negative, so
                        // callers must check for null.
                        details.txnHistory = null;
                    }
                    if (nfcm.isDebug)
                        Log.d(LOG_TAG, "no txn history found");
                }
            }
        } catch (NFCMException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null, NFCMException.ERROR_UNKNOWN);
        } finally {
            if (nfcm.isDebug)
                Log.d(LOG_TAG, "uicc is closed");
            nfcm.se.cardClose();
        }
        // Assigned directly, so unlike setProgress it is not logged; it is reached only when no
        // exception escaped.
        progress = 100;
        return details;
    }

	/**
	 * The hex value is treated as seconds: "0000003C" gives 60 + 788918400 − 28800 = 788889660
	 * seconds after the Unix epoch. SimpleDateFormat then formats it in the device's default time
	 * zone, since none is set.
	 */
	public String getDatetime(String datetime) {
		long days = Long.parseLong(datetime, 16);
		long datetimeLong = (days + 788918400L - (8 * 3600)) * 1000L;// 25 years
		// adjustment
		// and 8 hour
		// offset
		Date dt = new Date();
		dt.setTime(datetimeLong);
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		return formatter.format(dt);
	}

	/**
	 * The hex value counts days: "0001" gives (1 + 9131) × 86,400,000 ms after the Unix epoch,
	 * formatted as a date in the default time zone.
	 */
	public String getDate(String date) {
		long days = Long.parseLong(date, 16);
		long secInMilli = 1000L;
		long secInDay = secInMilli * 86400L;
		long dateLong = (days + 9131) * secInDay;// 25 years adjustment
		Date dt = new Date();
		dt.setTime(dateLong);
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		return formatter.format(dt);
	}
	
	public String getPusrseStatus(String payload) {
		String result = "";
		// Parsed as an int and narrowed, so status values 80 to FF decode too. Bit 0 is the
		// purse-enabled flag.
		byte statusByte = (byte) Integer.parseInt(payload, 16);

		if ((byte) (statusByte & (byte) 0x01) == (byte) 0x00)
			result = "Not Enabled";
		else
			result = "Enabled";

		return result;
	}

    /**
     * Bit 0 gates the answer and bit 1 decides it: "02" gives "N.A.", "01" gives "Not Enabled" and
     * "03" gives "Enabled".
     */
    public String getALStatus(String payload) {
        String result = "";
        byte statusByte = (byte) Integer.parseInt(payload, 16);

        if ((byte) (statusByte & (byte) 0x01) == (byte) 0x00)
            result = "N.A.";
        else {
            if ((byte) (statusByte & (byte) 0x02) == (byte) 0x00)
                result = "Not Enabled";
            else
                result = "Enabled";
        }

        return result;
    }

    /**
     * Uses the same two bits as getALStatus, so an amount is decoded only when both are set:
     * status "03" with "0003E8" gives " $10.00", and any other status gives "N.A.".
     */
    public String getALAmount(String status, String amt) {
        String result = "";
        byte statusByte = (byte) Integer.parseInt(status, 16);

        if ((byte) (statusByte & (byte) 0x01) == (byte) 0x00)
            result = "N.A.";
        else {
            if ((byte) (statusByte & (byte) 0x02) == (byte) 0x00)
                result = "N.A.";
            else
                result = getAmount(amt,"");
        }
        return result;
    }

    /**
     * partype codes F0, 11 and 83 give "N.A.". Otherwise data is a 24-bit hex amount in cents.
     * With a leading "0" it is positive: "0003E8" → 1000 → 10.0 → " $10.00", with a leading space.
     * Any other first digit makes it a two's-complement negative: "FFFF9C" → 0xFFFFFF − 0xFFFF9C +
     * 1 = 100 → "-$1.00".
     */
    public String getAmount(String data, String partype) {
        int decValue = 0;
        String tmpStr = "";
        double dNum;
        long lNum;
        if(partype.startsWith("F0")||partype.startsWith("11")||partype.startsWith("83")) {
            tmpStr = "N.A.";
        }
        else{
            if (data.startsWith("0")) {
                int counter = 0;
                // Strips leading zeros but keeps the last digit, so "000000" parses as "0" and
                // gives " $0.00".
                for (; counter < data.length() - 1 && data.substring(counter).startsWith("0") ; counter++);
                decValue = Integer.parseInt(data.substring(counter), 16);
                dNum = decValue * 0.01;
                // Locale.US fixes "." as the decimal point and "," for grouping, so 123456 cents
                // prints as "1,234.56".
                DecimalFormat decfmt = new DecimalFormat("###,###,###.##", DecimalFormatSymbols.getInstance(Locale.US));
                tmpStr = " $" + dotAppending(decfmt.format(dNum));
            } else {

                lNum = Long.parseLong("FFFFFF", 16)
                        - Long.parseLong(data, 16) + 1;
                dNum = lNum * 0.01;
                DecimalFormat decfmt = new DecimalFormat("###,###,###.##", DecimalFormatSymbols.getInstance(Locale.US));
                tmpStr = "-$" + dotAppending(decfmt.format(dNum));

            }
        }
        return tmpStr;
    }

    /**
     * Uses the same decoding as getAmount but returns cents, negative in the second branch, so
     * "FFFF9C" gives -100 and "0003E8" gives 1000.
     */
    public int getAmountInt(String data, String partype) {
        int decValue = 0;
        long lNum = 0;
        double dNum;
        // These type codes yield 0 cents, where getAmount gives "N.A.".
        if(partype.startsWith("F0")||partype.startsWith("11")||partype.startsWith("83")) {
            decValue = 0;
        }
        else {
            if (data.startsWith("0")) {
                int counter = 0;
                for (; counter < data.length() - 1 && data.substring(counter).startsWith("0") ; counter++);
                decValue = Integer.parseInt(data.substring(counter), 16);
            } else {

                lNum = Long.parseLong("FFFFFF", 16)
                        - Long.parseLong(data, 16) + 1;
                dNum = lNum * 0.01;
                DecimalFormat decfmt = new DecimalFormat("###,###,###.##");
                dotAppending(decfmt.format(dNum));
                decValue = -(int)lNum;
            }
        }
        return decValue;
    }
	
	/******************************************************************
	 * override functions
	 *****************************************************************/
	@Override
	public int getProgress() {
		return progress;
	}

	@Override
	public int getCurrentOperation() {
		return currentOperation;
	}
	
	public void setCurrentOperation(int currentOperation) {
		this.currentOperation = currentOperation;
	}
	/**
	 * Logs every change at info level, whether or not debug mode is on.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		Log.i(LOG_TAG,"progress is " + progress);
	}
	/******************************************************************
	 * card details functions
	 *****************************************************************/
	public String getCharFromHex(byte[] inputCode){
		String result = "";
		try{
			result = new String(inputCode, "ascii");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return result;
	}
	
}
