/*
 * Runs EzlNFCManager jobs over an IsoDep tag held to the phone instead of the SIM. card queues
 * canned answers, one per transceive in order, and hands the tag to initWithTag in reader mode.
 * The CardInField shadow, installed through @Config, records the manager's progress before every
 * command and can act as a removed card. Its fields are static and shared across tests, so each
 * test sets them first.
 */
package com.talritix.nfc;

import static com.talritix.nfc.EzlNFCManagerTest.failure;
import static org.junit.Assert.*;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import com.talritix.nfc.se.ReaderModeAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/** EzlNFCManager over a card held to the phone (initWithTag), answered by the IsoDep shadow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderModeTest.CardInField.class)
public class ReaderModeTest {

	/** Notes the manager's progress at each command; throws TagLostException once the card is gone. */
	@Implements(IsoDep.class)
	public static class CardInField extends ShadowIsoDep {
		/**
		 * Static so the test reads and sets them without a handle on the shadow instance.
		 */
		static List<Integer> progress = new ArrayList<Integer>();
		static boolean removed;

		@Implementation
		protected byte[] transceive(byte[] cmd) throws IOException {
			progress.add(EzlNFCManager.getInstance().getProgress());
			// Progress is recorded before the throw, so a lost card still leaves an entry.
			if (removed) throw new TagLostException();
			return super.transceive(cmd);
		}
	}

	EzlNFCManager nfcm = EzlNFCManager.getInstance();

	IsoDep card(String... answers) throws NFCMException {
		IsoDep tag = ShadowIsoDep.newInstance();
		LinkedList<byte[]> queue = new LinkedList<byte[]>();
		// Answers are consumed in order: here the SELECT, the purse read and the two history
		// reads.
		for (String a : answers) queue.add(hex(a));
		((ShadowIsoDep) Shadow.extract(tag)).setTransceiveResponseQueue(queue);
		// initWithTag accepts a null OTP callable, which init refuses with 20.
		nfcm.initWithTag(RuntimeEnvironment.getApplication(), new ConfigObj(ConfigObj.SE_READERMODE, "", false),
				null, tag);
		return tag;
	}

	static byte[] hex(String s) {
		return new Generic().hexStringToByteArray(s);
	}

	@Test
	public void txnLogFromTheCardReportsProgressMeanwhile() throws Exception {
		CardInField.progress.clear();
		CardInField.removed = false;
		IsoDep tag = card("9000", EzlNFCManagerTest.PURSE + "9000", EzlNFCManagerTest.LOG0 + "9000",
				EzlNFCManagerTest.LOG1 + "9000");
		assertTrue(nfcm.se instanceof ReaderModeAccess);
		CardDetails d = nfcm.getTxnLog();
		assertEquals("1009640000000001", d.getCan());
		assertEquals("Add Value", d.getTxnLog()[1].txnType);
		// select and purse read at 0 %, the history reads after the purse at 50 %
		assertEquals(Arrays.asList(0, 0, 50, 50), CardInField.progress);
		// The job disconnects the tag when it finishes.
		assertFalse(tag.isConnected());
	}

	@Test
	public void cardRemovedOrNotCepas() throws Exception {
		CardInField.removed = true;
		card();
		// The first transceive throws TagLostException, which the manager reports as
		// ERROR_TAG_WAS_LOST.
		assertEquals(NFCMException.ERROR_TAG_WAS_LOST, failure(() -> nfcm.cardDetails()).getErrorCode());
		CardInField.removed = false;
		card("6A82");
		// 6A82 to the SELECT means no CEPAS applet, reported as ERROR_CARD_NOT_PRESENTED.
		assertEquals(NFCMException.ERROR_CARD_NOT_PRESENTED, failure(() -> nfcm.cardDetails()).getErrorCode());
	}
}
