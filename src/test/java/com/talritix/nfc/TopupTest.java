/*
 * Tests EzlNFCManager's top-up, outstanding-amount and update paths against local payment and auth
 * server stubs, with the Purse shadow playing the card. start() launches both stubs, publishes
 * their addresses as system properties, resets the shadow's static state and only then binds the
 * manager to a fresh IsoDep, so every call made by a test reaches the stubs. stop() shuts the
 * stubs and clears the properties. pay() builds the request that topup and makeOutstanding take.
 */
package com.talritix.nfc;

import static com.talritix.nfc.EzlNFCManagerTest.failure;
import static org.junit.Assert.*;

import android.nfc.tech.IsoDep;

import com.talritix.nfc.authserver.AuthServerConnection;
import com.talritix.nfc.payment.PaymentMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.authserver.AuthServer;
import stubs.payment.PaymentService;

/** The top-up jobs of EzlNFCManager: a card held to the phone, the payment and auth server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TopupTest.Purse.class)
public class TopupTest {

	/** A CEPAS purse in the field (CAN 1009640000000001) whose balance the credit commands raise. */
	@Implements(IsoDep.class)
	public static class Purse extends ShadowIsoDep {
		/**
		 * Static, so every IsoDep instance and every test share it. start() resets it to 1000
		 * cents before each test.
		 */
		static int balance;
		static boolean creditFails;
		/** What the manager said it was doing when the last credit came. */
		static int operation;
		/**
		 * Holds every command received, in the hex form Generic.getHexString gives.
		 * loyaltyAreaRunsTheServersCommands searches this list.
		 */
		static List<String> commands = new ArrayList<String>();

		@Implementation
		protected byte[] transceive(byte[] cmd) {
			String c = Generic.getHexString(cmd);
			commands.add(c);
			String purse = EzlNFCManagerTest.PURSE;
			if (c.startsWith("00A4") || c.startsWith("00D6")) return ReaderModeTest.hex("9000");
			if (c.startsWith("0084")) return ReaderModeTest.hex("11223344556677889000");
			// Builds the read reply from PURSE by putting the six-digit hex balance at characters
			// 4 to 9 and 4E20 at characters 48 to 51. With a balance of 2000, the inserted digits
			// are 0007D0.
			if (c.startsWith("903203")) // the record with this balance and expiry 20000 days after 1995
				return ReaderModeTest.hex(purse.substring(0, 4) + String.format("%06X", balance)
						+ purse.substring(10, 48) + "4E20" + purse.substring(52) + "9000");
			// This is recorded before creditFails is checked, so a refused credit still shows
			// which operation the manager was in.
			if (c.startsWith("9024")) operation = EzlNFCManager.getInstance().getCurrentOperation();
			if (c.startsWith("9024") && !creditFails) {
				// The amount is the six hex digits at characters 10 to 15 of the command. A
				// 1000-cent credit on a balance of 1000 returns 0007D0 followed by 9000.
				balance += Integer.parseInt(c.substring(10, 16), 16);
				return ReaderModeTest.hex(String.format("%06X", balance) + "9000");
			}
			// Every other command gets 6982, and so does a credit while creditFails is set.
			return ReaderModeTest.hex("6982");
		}
	}

	EzlNFCManager nfcm = EzlNFCManager.getInstance();
	PaymentService payment;
	AuthServer auth;
	OTPageInfo page;
	/**
	 * Keeps the page the manager hands over in page, so the threeDS test can inspect it, and
	 * answers "1&" followed by the page's MD.
	 */
	OTPCallable<String, OTPageInfo> otp = new OTPCallable<String, OTPageInfo>() {
		public String call() {
			page = passedValue;
			return "1&" + page.getMD();
		}
	};

	@Before
	public void start() throws Exception {
		payment = PaymentService.start(PaymentService.DEFAULT_DATA);
		auth = AuthServer.start(AuthServer.DEFAULT_DATA);
		// The properties are set before initWithTag. refusedPaymentOrUnreachableServerLeaveTheCard
		// changes auth.port later and still expects the new port to take effect.
		System.setProperty("payment.url", payment.url());
		System.setProperty("auth.host", "127.0.0.1");
		System.setProperty("auth.port", String.valueOf(auth.port()));
		EzlNFCManagerTest.network(true);
		Purse.balance = 1000;
		Purse.creditFails = false;
		Purse.commands.clear();
		nfcm.initWithTag(RuntimeEnvironment.getApplication(), new ConfigObj(ConfigObj.SE_READERMODE, "", false),
				otp, ShadowIsoDep.newInstance());
	}

	@After
	public void stop() throws Exception {
		payment.stop();
		auth.stop();
		for (String p : new String[] {"payment.url", "auth.host", "auth.port"}) System.clearProperty(p);
	}

	/**
	 * Every request uses the same CAN, card and ad-hoc mode; only the amount and the threeDS flag
	 * vary. getConvenientFee runs for the same amount first, and it throws for amounts the service
	 * refuses.
	 */
	PaymentInfo pay(int cents, boolean threeDS) throws NFCMException {
		PaymentInfo info = new PaymentInfo();
		info.setCAN("1009640000000001");
		info.setPaymentAmount(String.valueOf(cents));
		info.setCCNum("4111111111111111");
		info.setCExpDate("1229");
		info.setCVV("123");
		info.setPayMode(PaymentMode.AD_HOC_MODE);
		info.setPayType(2);
		info.set3DSMode(threeDS);
		nfcm.getConvenientFee(cents);
		return info;
	}

	@Test
	public void convenientFeeFromThePaymentService() throws Exception {
		// The fees come from PaymentService.DEFAULT_DATA: 1000 cents costs 50, 20000 costs 100,
		// and 90000 is refused.
		assertEquals(50, nfcm.getConvenientFee(1000));
		assertEquals(100, nfcm.getConvenientFee(20000));
		assertEquals("Invalid topup amount", failure(() -> nfcm.getConvenientFee(90000)).getReason());
	}

	@Test
	public void topupPaysThenCreditsTheCard() throws Exception {
		payment.setPaid(true);
		// 1000 cents on top of the 1000 already held gives 2000. The 500 with threeDS passes
		// through the otp callable, whose page points at the payment stub, and gives 2500.
		assertEquals(0, nfcm.topup(pay(1000, false)));
		assertEquals(2000, nfcm.cardDetails().getPurseBalInt());
		assertEquals(0, nfcm.topup(pay(500, true)));
		assertTrue(page.getACSUrl().startsWith(payment.url()));
		assertEquals(2500, nfcm.cardDetails().getPurseBalInt());
	}

	@Test
	public void outstandingAmountIsLoadedByUpdate() throws Exception {
		payment.setPaid(true);
		assertEquals(0, nfcm.getOutstandingAmt());
		nfcm.makeOutstanding(pay(700, false));
		assertEquals(700, nfcm.getOutstandingAmt());
		// While 700 is outstanding, a new top-up is refused with code 9. update() then credits the
		// 700 (1000 + 700 = 1700) while the manager reports UPDATE. A second update with nothing
		// owed fails with code 10.
		assertEquals(9, failure(() -> nfcm.topup(pay(100, false))).getErrorCode());
		assertEquals(0, nfcm.update());
		assertEquals(NFCManagerHandler.UPDATE, Purse.operation);
		assertEquals(1700, nfcm.cardDetails().getPurseBalInt());
		assertEquals(0, nfcm.getOutstandingAmt());
		assertEquals(10, failure(() -> nfcm.update()).getErrorCode());
	}

	@Test
	public void loyaltyAreaRunsTheServersCommands() throws Exception {
		nfcm.testLoyalty();
		// The shadow answers every 00D6 command with 9000, so the server's write is both recorded
		// and accepted.
		assertTrue(Purse.commands.contains("00D600000400000064"));
	}

	@Test
	public void refusedPaymentOrUnreachableServerLeaveTheCard() throws Exception {
		// Without setPaid, the payment stub refuses the payment, giving code 3.
		assertEquals(3, failure(() -> nfcm.topup(pay(1000, false))).getErrorCode());
		// Binding port 0 and then closing the socket leaves a free port with nothing listening.
		// The connection is refused (code 4), and the purse keeps its 1000.
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("auth.port", String.valueOf(closed.getLocalPort()));
		closed.close();
		payment.setPaid(true);
		assertEquals(4, failure(() -> nfcm.topup(pay(1000, false))).getErrorCode());
		assertEquals(1000, nfcm.cardDetails().getPurseBalInt());
	}

	@Test(timeout = 60000)
	public void serverThatSendsMoreThanABufferButNeverAnswersTimesOut() throws Exception {
		// This server sends 5000 bytes and then only reads until the client goes away, never
		// answering. getChallenge must give up with code 25, and the 60 s timeout bounds the test
		// if it hangs.
		final ServerSocket silent = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = silent.accept()) {
				s.getOutputStream().write(new byte[5000]);
				while (s.getInputStream().read() >= 0);
			} catch (IOException e) {
				// the test is over
			}
		}).start();
		System.setProperty("auth.port", String.valueOf(silent.getLocalPort()));
		AuthServerConnection conn = new AuthServerConnection(false, false);
		conn.open(null);
		assertEquals(25, failure(() -> conn.getChallenge()).getErrorCode());
		conn.close();
		silent.close();
	}

	@Test
	public void failedTaskGivesErrorThirteen() throws Exception {
		// An IOException thrown by the task surfaces as code 13.
		assertEquals(13, failure(() -> new LongTaskProcessor().LongTask(new Callable<String>() {
			public String call() throws IOException {
				throw new IOException("connection reset");
			}
		}, 1000, new StringBuilder())).getErrorCode());
	}

	@Test
	public void failedCardCreditStaysOutstanding() throws Exception {
		payment.setPaid(true);
		Purse.creditFails = true;
		// With the credit refused (6982), the paid 1000 stays outstanding and the call fails with
		// code 14. Once credits work again, update() loads it: 1000 + 1000 = 2000.
		assertEquals(14, failure(() -> nfcm.topup(pay(1000, false))).getErrorCode());
		assertEquals(1000, nfcm.getOutstandingAmt());
		Purse.creditFails = false;
		nfcm.update();
		assertEquals(2000, nfcm.cardDetails().getPurseBalInt());
	}
}
