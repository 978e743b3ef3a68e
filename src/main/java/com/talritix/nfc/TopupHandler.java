package com.talritix.nfc;

/**
 * Top-up, outstanding-amount and loyalty operations. Part 2 of the library work (issue 12) writes
 * them; until then each one fails with code 13 so that the rest of the library (CepasHandler
 * extends this class) builds and runs.
 */
public class TopupHandler extends Generic implements NFCManagerHandler {
	EzlNFCManager nfcm;
	int progress;

	public TopupHandler(EzlNFCManager nfcMan) {
		nfcm = nfcMan;
	}

	// Placeholder until issue 12: the top-up paths are not written yet.
	private NFCMException notYet() {
		return new NFCMException(NFCMException.desc[13], this, 13);
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int topup(PaymentInfo payInfo, boolean outstanding) throws NFCMException {
		throw notYet();
	}

	public void makeOutstanding(PaymentInfo payInfo, boolean outstanding) throws NFCMException {
		throw notYet();
	}

	public int getOutstanding() throws NFCMException {
		throw notYet();
	}

	public void loyaltyAreaAccess(EzlNFCManager nfcm) throws NFCMException {
		throw notYet();
	}

	@Override
	public int getProgress() {
		return progress;
	}

	@Override
	public int getCurrentOperation() {
		return TOPUP;
	}
}
