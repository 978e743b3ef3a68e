/*
 * Drives the card-reading jobs of the EzlNFCManager singleton on the simulated SIM. Its answers
 * come from a text table that sim writes to a temp file and names in the sim.applets property;
 * each line holds an applet AID, a command and the answer ending in its status word. The @Before
 * table answers the CEPAS purse read and two history records, and tests that need other cards
 * replace it, always calling init afterwards. @After restores the property and the default time
 * zone. Errors are checked through failure, which returns the NFCMException a job throws.
 */
package com.talritix.nfc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.talritix.nfc.se.GangnamUICCAccess;
import com.talritix.nfc.se.UICCAccess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.TimeZone;

/** The card-reading jobs of EzlNFCManager on the stand-in SIM, whose table each test writes. */
@RunWith(RobolectricTestRunner.class)
public class EzlNFCManagerTest {
	/**
	 * Each AID ends in a space so that AID, command and answer concatenate into one
	 * space-separated table line.
	 */
	static final String CEPAS = "A000000341000101 ", FEVO = "A00000003080000000063A0053505549 ",
			XB = "11223344556601 ";
	// status 03, balance $10.00, autoload $30.00, CAN, CSN, expiry 11000 days, 2 logs, last txn
	static final String PURSE = "0203" + "0003E8" + "000BB8" + "1009640000000001" + "0102030405060708"
			+ "2AF8" + zeros(14) + "02" + zeros(5) + "30FFFF9C2F67F7084F52434841524420";
	/**
	 * LOG0 repeats the last 16 bytes of PURSE, so record 0 decodes like the purse's last
	 * transaction; in PURSE, 0003E8 = 1000 cents and 000BB8 = 3000 cents.
	 */
	static final String LOG0 = "30FFFF9C2F67F7084F52434841524420", LOG1 = "75000BB82F672C55544F505550202031";

	/**
	 * The singleton keeps its state across tests, which is why every test calls init again.
	 */
	EzlNFCManager nfcm = EzlNFCManager.getInstance();
	OTPCallable<String, OTPageInfo> otp = new OTPCallable<String, OTPageInfo>() {
		public String call() { return null; }
	};
	TimeZone zone = TimeZone.getDefault();
	String table = System.getProperty("sim.applets");

	static String zeros(int bytes) {
		// A string of n NUL characters, each replaced by "00", gives 2n zero digits; for example,
		// zeros(5) gives ten zeros.
		return new String(new char[bytes]).replace("\0", "00");
	}

	static String hex(String ascii) {
		StringBuilder sb = new StringBuilder();
		// Each character becomes two uppercase hex digits; for example, "12/27" becomes
		// 31322F3237.
		for (char c : ascii.toCharArray()) sb.append(String.format("%02X", (int) c));
		return sb.toString();
	}

	void sim(String... lines) throws IOException {
		File f = File.createTempFile("sim", ".txt");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		for (String l : lines) w.write(l + "\n");
		w.close();
		System.setProperty("sim.applets", f.getPath());
	}

	void init(int seType) throws NFCMException {
		nfcm.init(RuntimeEnvironment.getApplication(), new ConfigObj(seType, "GMT", false), otp);
		// Idling the main looper runs the work init posted to the main thread before the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Networks named as a device names them (the shadow's defaults have no type name). */
	static void network(boolean mobileUp) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			// Only the mobile type (0) is marked connected, and only when mobileUp is set; wifi is
			// never connected here.
			NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, mobileUp && type == 0);
			ReflectionHelpers.setField(info, "mTypeName", type == 0 ? "MOBILE" : "WIFI");
			shadowOf(cm).setNetworkInfo(type, info);
		}
	}

	interface Job { void run() throws Exception; }

	static NFCMException failure(Job job) throws Exception {
		// Only NFCMException is caught; other exceptions propagate, and a job that throws nothing
		// fails the test.
		try { job.run(); } catch (NFCMException e) { return e; }
		fail("no NFCMException");
		return null;
	}

	@Before
	public void card() throws IOException {
		// A fixed zone makes the decoded date strings the same on any machine.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
		sim(CEPAS + "9032030000 " + PURSE + "9000", CEPAS + "90320300010010 " + LOG0 + "9000",
				CEPAS + "90320300010110 " + LOG1 + "9000");
	}

	@After
	public void restore() {
		TimeZone.setDefault(zone);
		if (table == null) System.clearProperty("sim.applets");
		else System.setProperty("sim.applets", table);
	}

	@Test
	public void initPicksTheSecureElementOrRefuses() throws Exception {
		init(ConfigObj.SE_UICC);
		assertTrue(nfcm.se instanceof UICCAccess);
		assertTrue(nfcm.isSEServiceConnected());
		// Re-initializing replaces se; the Korean access reads the same table, so the purse still
		// decodes.
		init(ConfigObj.SE_KOREAN);
		assertTrue(nfcm.se instanceof GangnamUICCAccess);
		assertTrue(nfcm.isSEServiceConnected());
		assertEquals(" $10.00", nfcm.cardDetails().getPurseBal());
		// An embedded secure element is refused with 19, and a null OTP callable with 20.
		assertEquals(19, failure(() -> init(ConfigObj.SE_EMBEDDED)).getErrorCode());
		assertEquals(20, failure(() -> nfcm.init(RuntimeEnvironment.getApplication(),
				new ConfigObj(0, "GMT", false), null)).getErrorCode());
	}

	@Test
	public void cardDetailsDecodesThePurseRecord() throws Exception {
		init(ConfigObj.SE_UICC);
		CardDetails d = nfcm.cardDetails();
		assertEquals("1009640000000001", d.getCan());
		assertEquals(" $10.00", d.getPurseBal());
		assertEquals(1000, d.getPurseBalInt());
		// Expiry 2AF8 = 11000 days decodes to 12/02/2025; status 03 gives autoload enabled at
		// 000BB8 = $30.00.
		assertEquals("12/02/2025", d.getExpiryDate());
		assertEquals("Enabled", d.getAutoloadStatus());
		assertEquals(" $30.00", d.getAutoloadAmt());
		assertEquals(2, d.getTxnLogNum());
		Transaction t = d.getLastTxn();
		// The last transaction is type 30, amount FFFF9C (-100 cents as a signed 24-bit value),
		// time 2F67F708, then 8 bytes of user data.
		assertEquals("Rail Payment", t.txnType);
		assertEquals("-$1.00", t.txnAmt);
		assertEquals("15/03/2020 08:30:00", t.txnDatetime);
		assertEquals("ORCHARD ", t.txnUserData);
		assertEquals("$0.00", t.txnALAmt);
		// cardDetails fills only the last transaction; the history array comes from getTxnLog.
		assertNull(d.getTxnLog());
	}

	@Test
	public void cardDetailsOfAnOverdrawnPurse() throws Exception {
		// status 83 (enabled, autoload on, bit 7 set), balance -$1.05
		sim(CEPAS + "9032030000 0283FFFF97" + PURSE.substring(10) + "9000");
		// The first five purse bytes were replaced: status 83, and FFFF97 as a signed 24-bit
		// amount is -105 cents.
		init(ConfigObj.SE_UICC);
		CardDetails d = nfcm.cardDetails();
		assertEquals(-105, d.getPurseBalInt());
		assertEquals("Enabled", d.getAutoloadStatus());
	}

	@Test
	public void txnLogReadsEveryHistoryRecord() throws Exception {
		init(ConfigObj.SE_UICC);
		// The record count 02 in the purse drives two history reads, records 00 and 01 of 16 bytes
		// each.
		Transaction[] log = nfcm.getTxnLog().getTxnLog();
		assertEquals(2, log.length);
		assertEquals("Rail Payment", log[0].txnType);
		assertEquals("Add Value", log[1].txnType);
		assertEquals(" $30.00", log[1].txnAmt);
		// Record 1 is type 75 with amount 000BB8, so both its amount and its autoload amount read
		// $30.00.
		assertEquals("14/03/2020 18:05:09", log[1].txnDatetime);
		assertEquals(" $30.00", log[1].txnALAmt);
	}

	@Test
	public void cardErrors() throws Exception {
		// A purse answer cut to three bytes gives 24; a table with no CEPAS applet gives 1 for
		// both the purse and the FEVO reads.
		sim(CEPAS + "9032030000 0203E89000");
		init(ConfigObj.SE_UICC);
		assertEquals(24, failure(() -> nfcm.cardDetails()).getErrorCode());
		sim("# no CEPAS applet");
		init(ConfigObj.SE_UICC);
		assertEquals(1, failure(() -> nfcm.cardDetails()).getErrorCode());
		assertEquals(1, failure(() -> nfcm.getFevoDetails()).getErrorCode());
	}

	@Test
	public void fevoActivatesAndReadsDetails() throws Exception {
		// a leading tag whose value A5 F2 4C 31 holds the characters 5F24 across a byte boundary
		String data = "DF0104A5F24C31" + "DF020C" + hex("USER00000042") + "DF0313" + hex("5399********1234   ")
				+ "5F2405" + hex("12/27");
		// The FEVO record is padded with zeros to 176 bytes; because DF01's value holds 5F24 in
		// its hex text, the reader has to step over tags by their lengths rather than search the
		// text.
		sim(FEVO + "90D00000 9000", FEVO + "90D00001 01000000009000", FEVO + "00AB 01009000",
				FEVO + "90D20000 9000", FEVO + "90D20100 " + data + zeros(176 - data.length() / 2) + "9000");
		init(ConfigObj.SE_UICC);
		nfcm.activatePay(45);
		// An amount of 45 is accepted, while 100 is refused with 29.
		assertEquals(29, failure(() -> nfcm.activatePay(100)).getErrorCode());
		FevoDetails f = nfcm.getFevoDetails();
		assertEquals("USER00000042", f.getUserId());
		assertEquals("5399********1234   ", f.getPartialPan());
		assertEquals("12/27", f.getExpiryDate());
	}

	@Test
	public void crossBorderCommands() throws Exception {
		sim(XB + "80020C00 9000", XB + "00CC0000 11223344556677889000",
				CEPAS + "90CA5F52 000000030201" + zeros(9) + "9000");
		init(ConfigObj.SE_UICC);
		nfcm.crossBorderSetCLType(CrossBorderHandler.TYPE_AnB);
		// TYPE_AnB is accepted and type 3 is refused with 33.
		assertEquals(33, failure(() -> nfcm.crossBorderSetCLType(3)).getErrorCode());
		assertArrayEquals(new byte[] {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88},
				nfcm.getCrossBorderCsn());
		// The version is the fourth to seventh bytes of the 90CA5F52 answer.
		assertArrayEquals(new byte[] {0x03, 0x02, 0x01, 0x00}, nfcm.getCrossBorderCepasVer());
	}

	@Test
	public void cepasPassThrough() throws Exception {
		init(ConfigObj.SE_UICC);
		// cepasSelect keeps the applet open for raw cepasCmd calls; after cepasClose a command
		// fails with 1.
		nfcm.cepasSelect();
		assertEquals(LOG1 + "9000", Generic.getHexString(nfcm.cepasCmd(
				new byte[] {(byte) 0x90, 0x32, 0x03, 0x00, 0x01, 0x01, 0x10})));
		nfcm.cepasClose();
		assertEquals(1, failure(() -> nfcm.cepasCmd(new byte[] {(byte) 0x90, 0x32, 0x03, 0x00, 0x00})).getErrorCode());
	}

	@Test
	public void statusCalls() throws Exception {
		init(ConfigObj.SE_UICC);
		network(true);
		assertTrue(nfcm.isConnected());
		network(false);
		assertFalse(nfcm.isConnected());
		nfcm.cardDetails();
		// After a finished job the manager is idle again, with operation and progress back at 0.
		assertFalse(nfcm.isBusy());
		assertEquals(0, nfcm.getCurrentOperation());
		assertEquals(0, nfcm.getProgress());
		assertTrue(nfcm.isSEServiceConnected());
		nfcm.close();
		assertFalse(nfcm.isSEServiceConnected());
		// After close, jobs fail with 20, the same code init gives without an OTP callable.
		assertEquals(20, failure(() -> nfcm.cardDetails()).getErrorCode());
	}
}
