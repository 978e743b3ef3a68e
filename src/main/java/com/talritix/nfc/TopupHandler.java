/*
 * Runs each card operation as one pass: it opens the auth server session with openServer and,
 * where needed, the card, then passes server replies to the card and card answers back to the
 * server, and it always ends in close() from a finally block. readCard is the shared first step:
 * the card's challenge, the server's secure read command, the card's purse record, and then the
 * server's verdict with the held amount. Every server call goes through ask() for the time limit
 * and through payload() and check() to unwrap and judge the reply. progress, operation and
 * serverOpen are shared fields, so operations on one handler must not overlap.
 */
package com.talritix.nfc;

import android.util.Log;

import com.talritix.nfc.authserver.Packet;
import com.talritix.nfc.payment.GenericPayment;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Top-up, outstanding amounts and the loyalty area. The auth server (nfcm.conn) builds the
 * commands that read and credit the purse and keeps what has been paid for a card until the card
 * holds it (the outstanding amount); the payment service takes the payment. Each operation opens
 * its own server session and closes it and the card when it ends. The data of the server's
 * replies starts with a result: 0 done, 1 unknown card, 2 blacklisted or expired, 3 the card
 * already holds the credit last issued to it, 4 refused.
 */
public class TopupHandler extends Generic implements NFCManagerHandler {
	public final static String LOG_TAG = "TOPUP";
	// The server requests give up after 8 s without a reply; each one also runs under this limit.
	static final int SERVER_TIMEOUT = 20000;
	static final int PAYMENT_TIMEOUT = 60000;
	EzlNFCManager nfcm;
	/**
	 * Percentage read through getProgress: 10 once the server opens, 30 after the purse record is
	 * read, 50 after payment and 80 after the card is credited; it keeps its last value after an
	 * operation ends.
	 */
	int progress;
	/**
	 * Set only after conn.open succeeds and cleared by close(), so close() never closes a session
	 * that failed to open and a second close() skips the server.
	 */
	boolean serverOpen;
	/**
	 * Reported by getCurrentOperation; only topup() changes it, to UPDATE on the outstanding path,
	 * and its finally block puts TOPUP back even when the operation throws.
	 */
	int operation = TOPUP;

	public TopupHandler(EzlNFCManager nfcMan) {
		nfcm = nfcMan;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	/**
	 * Loads the card held to the phone with payInfo's amount once it is paid or, with outstanding
	 * set (payInfo unused), with the amount the server holds for the card. An amount left over
	 * from an earlier payment must be loaded first (code 9). Returns ERROR_NONE.
	 */
	public int topup(PaymentInfo payInfo, boolean outstanding) throws NFCMException {
		operation = outstanding ? UPDATE : TOPUP;
		try {
			int owed = readCard();
			int paid = 0;
			// For example, outstanding true with owed 0 fails here with
			// ERROR_NO_OUTSTANDING_AMT_FOUND, while outstanding false with owed 500 fails below
			// before any payment is taken.
			if (outstanding && owed == 0) {
				throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NO_OUTSTANDING_AMT_FOUND], this, NFCMException.ERROR_NO_OUTSTANDING_AMT_FOUND);
			}
			if (!outstanding) {
				if (owed > 0) {
					throw new NFCMException(NFCMException.desc[NFCMException.ERROR_OUSTANDING_AMT_FOUND], this, NFCMException.ERROR_OUSTANDING_AMT_FOUND);
				}
				pay(payInfo);
				paid = Integer.parseInt(payInfo.getPaymentAmount());
			}
			// On the outstanding path paid is 0, so the server's command loads exactly what it
			// already holds: with 500 held, credit(0) returns a command for 500, and the card's
			// answer is then sent back as a receipt.
			final byte[] receipt = nfcm.se.credit(credit(paid));
			setProgress(80);
			// On failure the amount stays outstanding on the server for update().
			if (!isSuccess(receipt) || payload(ask(new Callable<byte[]>() {
				public byte[] call() throws Exception {
					return nfcm.conn.creditReceipt(receipt);
				}
			}))[0] != 0) {
				// Reached when the card's status is not success, in which case the receipt is
				// never sent, or when the server's result byte is not 0.
				Log.e(LOG_TAG, "card credit failed");
				throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_UPDATE_FAIL], this, NFCMException.ERROR_CARD_UPDATE_FAIL);
			}
			return ERROR_NONE;
		} finally {
			operation = TOPUP;
			close();
		}
	}

	/**
	 * Pays for the card whose CAN payInfo holds, without the card: the server keeps the amount
	 * outstanding until update() loads it. The flag is not used.
	 */
	public void makeOutstanding(PaymentInfo payInfo, boolean outstanding) throws NFCMException {
		try {
			openServer();
			// The CAN arrives as a hex string and is turned into bytes; any amount already held
			// refuses the request before the payment service is called.
			if (outstanding(hexStringToByteArray(payInfo.getCAN())) > 0) {
				throw new NFCMException(NFCMException.desc[NFCMException.ERROR_OUSTANDING_AMT_FOUND], this, NFCMException.ERROR_OUSTANDING_AMT_FOUND);
			}
			pay(payInfo);
			credit(Integer.parseInt(payInfo.getPaymentAmount()));
		} finally {
			close();
		}
	}

	/** The amount the server holds for the card held to the phone. */
	public int getOutstanding() throws NFCMException {
		try {
			nfcm.se.cardOpen();
			byte[] purse = nfcm.se.readPurse();
			// Reads the purse in plain form, without the server's challenge step, and opens the
			// server only after the card answers with at least 62 bytes.
			if (purse.length < 62) {
				throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_DATA_ERROR], this, NFCMException.ERROR_CARD_DATA_ERROR);
			}
			openServer();
			return outstanding(Arrays.copyOfRange(purse, 8, 16));
		} finally {
			close();
		}
	}

	/** Runs the commands the server gives for the card's loyalty area on the card. */
	public void loyaltyAreaAccess(EzlNFCManager nfcm) throws NFCMException {
		try {
			// The amount readCard returns is ignored; the call runs for the card check and for the
			// open session and card that the steps below need.
			readCard();
			// The anonymous classes and sendAPDU use the nfcm parameter, which shadows the field,
			// while readCard and close() use the field.
			byte[] cmds = payload(ask(new Callable<byte[]>() {
				public byte[] call() throws Exception {
					return nfcm.conn.getCardDetails();
				}
			}));
			check(cmds[0]);
			// each command is preceded by its length
			for (int i = 1; i < cmds.length; i += 1 + (cmds[i] & 0xff)) {
				if (!isSuccess(nfcm.se.sendAPDU(Arrays.copyOfRange(cmds, i + 1, i + 1 + (cmds[i] & 0xff))))) {
					throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_UPDATE_FAIL], this, NFCMException.ERROR_CARD_UPDATE_FAIL);
				}
			}
		} finally {
			close();
		}
	}

	/**
	 * Opens the server session and the card, and has the server check the card: the card's
	 * challenge gets the server's read purse command, and the server checks the purse record the
	 * card answers. Returns the amount the server holds for the card.
	 */
	private int readCard() throws NFCMException {
		openServer();
		nfcm.se.cardOpen();
		final byte[] challenge = nfcm.se.getChallenge();
		// The first 8 bytes go to the server; the minimum of 10 covers those and the two-byte
		// status word.
		if (!isSuccess(challenge) || challenge.length < 10) {
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_DATA_ERROR], this, NFCMException.ERROR_CARD_DATA_ERROR);
		}
		byte[] cmd = payload(ask(new Callable<byte[]>() {
			public byte[] call() throws Exception {
				return nfcm.conn.getSecureReadPurseCmd(Arrays.copyOf(challenge, 8));
			}
		}));
		final byte[] purse = nfcm.se.secureReadPurse(cmd);
		if (!isSuccess(purse) || purse.length < 62) {
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_DATA_ERROR], this, NFCMException.ERROR_CARD_DATA_ERROR);
		}
		// status byte, bit 0: purse enabled
		if ((purse[1] & 0x01) == 0) {
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_PURSE_NOT_ENABLE], this, NFCMException.ERROR_PURSE_NOT_ENABLE);
		}
		setProgress(30);
		byte[] checked = payload(ask(new Callable<byte[]>() {
			public byte[] call() throws Exception {
				return nfcm.conn.sendPurseData(purse);
			}
		}));
		check(checked[0]);
		// Byte 0 is the result and bytes 1 to 4 are the amount, low byte first: F4 01 00 00 gives
		// 500.
		return (int) StreamToData(DATA_LITTLE_ENDIAN, 4, Arrays.copyOfRange(checked, 1, 5));
	}

	private int outstanding(final byte[] can) throws NFCMException {
		byte[] owed = payload(ask(new Callable<byte[]>() {
			public byte[] call() throws Exception {
				return nfcm.conn.getOutstandingAmt(can);
			}
		}));
		check(owed[0]);
		return (int) StreamToData(DATA_LITTLE_ENDIAN, 4, Arrays.copyOfRange(owed, 1, 5));
	}

	/** Adds paid to what the server holds for the card; returns its command loading all of it. */
	private byte[] credit(final int paid) throws NFCMException {
		byte[] reply = ask(new Callable<byte[]>() {
			public byte[] call() throws Exception {
				return nfcm.conn.credit(paid);
			}
		});
		// the credit reply's result byte comes before its data, which Packet skips
		check(reply[56]);
		return payload(reply);
	}

	/**
	 * Pays through the payment service. In 3-D Secure mode the caller's OTPCallable gets the page
	 * the payer must complete and answers with the service's result, "1&..." when paid.
	 */
	private void pay(final PaymentInfo payInfo) throws NFCMException {
		final GenericPayment payment = new GenericPayment(nfcm.context, nfcm.isDebug, nfcm.isProdMode);
		StringBuilder result = new StringBuilder();
		// LongTask returns true when the time limit passes; the service's text lands in result,
		// which the 3-D Secure branch splits.
		if (new LongTaskProcessor().LongTask(new Callable<String>() {
			public String call() throws Exception {
				return payment.processPayment(payInfo);
			}
		}, PAYMENT_TIMEOUT, result)) {
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_PAYMENT_SERVER_NOT_AVAILABLE], this, NFCMException.ERROR_PAYMENT_SERVER_NOT_AVAILABLE);
		}
		if (payInfo.get3DSMode()) {
			// status, reference, "3DS", then ACS URL, PaReq, TermUrl and MD
			String[] fields = result.toString().split("&");
			Object answer = nfcm.otpPage.call(new OTPageInfo(fields[3], fields[4], fields[5], fields[6]));
			if (answer == null || !answer.toString().startsWith("1&")) {
				throw new NFCMException(NFCMException.desc[NFCMException.ERROR_PAYMENT_NOT_SUCCESSFUL], this, NFCMException.ERROR_PAYMENT_NOT_SUCCESSFUL);
			}
		}
		setProgress(50);
	}

	private void openServer() throws NFCMException {
		try {
			nfcm.conn.open(null);
		} catch (Exception e) {
			Log.e(LOG_TAG, "auth server not reachable: " + e);
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_SERVER_NOT_AVAILABLE], this, NFCMException.ERROR_SERVER_NOT_AVAILABLE);
		}
		serverOpen = true;
		setProgress(10);
		// The terminal random is the first request of every session and its reply is discarded; if
		// it fails, serverOpen is already true, so close() still ends the session.
		ask(new Callable<byte[]>() {
			public byte[] call() throws Exception {
				return nfcm.conn.getTerminalRandom();
			}
		});
	}

	private void close() {
		if (serverOpen) {
			nfcm.conn.close();
			serverOpen = false;
		}
		if (nfcm.se != null) {
			nfcm.se.cardClose();
		}
	}

	/** Runs one server request; a reply that does not come in time gives code 5. */
	private byte[] ask(final Callable<byte[]> request) throws NFCMException {
		final byte[][] reply = new byte[1][];
		boolean late = new LongTaskProcessor().LongTask(new Callable<String>() {
			public String call() throws NFCMException {
				try {
					// A null reply fails with NullPointerException and so becomes
					// ERROR_NETWORK_UNSTABLE, like any other exception that is not an
					// NFCMException; an NFCMException passes through with its own code.
					reply[0] = request.call().clone();
					return "";
				} catch (NFCMException e) {
					throw e;
				} catch (Exception e) {
					throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
				}
			}
		}, SERVER_TIMEOUT, new StringBuilder());
		if (late) {
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_TIME_OUT], this, NFCMException.ERROR_TIME_OUT);
		}
		return reply[0];
	}

	private byte[] payload(byte[] reply) throws NFCMException {
		byte[] data = new Packet(reply, 0).getPayloadData();
		if (data == null) {
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], this, NFCMException.ERROR_NETWORK_UNSTABLE);
		}
		return data;
	}

	/** Throws the error for a server result other than 0 (done). */
	private void check(byte result) throws NFCMException {
		// Any result from 4 upward, and any negative byte such as 0xFF, maps to
		// ERROR_CARD_UPDATE_FAIL.
		int code = result == 0 ? ERROR_NONE : result == 1 ? NFCMException.ERROR_NOT_TALRITIX_CARD
				: result == 2 ? NFCMException.ERROR_CARD_BLACKLISTED_OR_EXPIRED : result == 3 ? NFCMException.ERROR_CARD_JUST_UPDATED
				: NFCMException.ERROR_CARD_UPDATE_FAIL;
		if (code != ERROR_NONE) {
			throw new NFCMException(NFCMException.desc[code], this, code);
		}
	}

	@Override
	public int getProgress() {
		return progress;
	}

	@Override
	public int getCurrentOperation() {
		return operation;
	}
}
