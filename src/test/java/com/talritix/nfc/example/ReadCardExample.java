/*
 * Reads a card through EzlNFCManager, with Robolectric's IsoDep shadow replaying two queued
 * replies, and prints the CardDetails and last Transaction decoded from them.
 */
package com.talritix.nfc.example;

import android.nfc.tech.IsoDep;

import com.talritix.nfc.CardDetails;
import com.talritix.nfc.ConfigObj;
import com.talritix.nfc.EzlNFCManager;
import com.talritix.nfc.Generic;
import com.talritix.nfc.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Example: read a CEPAS card held to the phone with EzlNFCManager and print its details.
 * Run: mvn -B -q test -Dtest=ReadCardExample
 * On a device the IsoDep comes from the tag in the reader-mode callback; here Robolectric's IsoDep
 * shadow plays the card, answering the purse-file select and the purse read.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

	@Test
	public void readCard() throws Exception {
		// The shadow hands out the queued replies in transceive order, so the 9000 for the select
		// must come before the purse record.
		IsoDep tag = ShadowIsoDep.newInstance();
		((ShadowIsoDep) Shadow.extract(tag)).setTransceiveResponseQueue(new LinkedList<byte[]>(Arrays.asList(
				hex("9000"),
				hex("0201" + "001F40" + "000000" + "8008123412341234" + "0000000000000000" + "2CEC"
						+ "0000000000000000000000000000" + "00" + "0000000000"
						+ "31FFFF6A2F6A1234" + "4255532031373020" + "9000"))));

		EzlNFCManager nfcm = EzlNFCManager.getInstance();
		// No OTP callable is passed, because only reading is exercised here.
		nfcm.initWithTag(RuntimeEnvironment.getApplication(),
				new ConfigObj(ConfigObj.SE_READERMODE, ConfigObj.SE_VENDOR_GMT, false), null, tag);
		CardDetails card = nfcm.cardDetails();
		Transaction last = card.getLastTxn();
		System.out.println("CAN:          " + card.getCan());
		System.out.println("Status:       " + card.getCardStatus());
		System.out.println("Balance:     " + card.getPurseBal());
		System.out.println("Expiry:       " + card.getExpiryDate());
		System.out.println("Autoload:     " + card.getAutoloadStatus() + " " + card.getAutoloadAmt());
		// The amount and user data are trimmed before printing.
		System.out.println("Last payment: " + last.txnType + " " + last.txnAmt.trim() + " on " + last.txnDatetime
				+ " (" + last.txnUserData.trim() + ")");
	}

	/**
	 * Converts a hex string to bytes through Generic.hexStringToByteArray, which needs a Generic
	 * instance.
	 */
	static byte[] hex(String s) {
		return new Generic().hexStringToByteArray(s);
	}
}
