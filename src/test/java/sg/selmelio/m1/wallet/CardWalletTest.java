/*
 * Checks how CardWallet turns SIM replies into results: the paged card list, credit card details,
 * the CEPAS purse and its history, and the wallet PIN replies. It also checks that
 * UncaughtExceptionLogger passes crashes on. connectSim() installs TABLE and requests the agent
 * again before each test. restoreTable() puts the usual table back after the last test, so other
 * test classes see their own SIM.
 */
package sg.selmelio.m1.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calnelio.tsm.SimTestSupport;
import com.calnelio.tsm.agentlibrary.proxy.Agent;
import com.calnelio.tsm.agentlibrary.proxy.Configuration;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sg.selmelio.m1.wallet.card.CardApplication;
import sg.selmelio.m1.wallet.card.CardInfo;
import sg.selmelio.m1.wallet.card.LoginLockout;
import sg.selmelio.m1.wallet.card.PurseBalanceInfo;
import sg.selmelio.m1.wallet.card.PurseInfo;
import sg.selmelio.m1.wallet.card.TransactionRecord;
import sg.selmelio.m1.wallet.util.UncaughtExceptionLogger;

@RunWith(RobolectricTestRunner.class)
public class CardWalletTest {

    /**
     * These are the applet ids the assertions compare against. CEPAS is the first purse listed;
     * the second purse's id differs only in its last digit.
     */
    private static final String PPMC = "A00000000410101201", DBS = "A00000000410101101",
            AMEX = "A00000002501041201", CEPAS = "A00000034100010102";
    /** 1995-01-01 00:00 in Singapore, epoch seconds: CEPAS dates count from it. */
    private static final long CEPAS_EPOCH = 788889600L;

    private static final String[] TABLE = {
        SimTestSupport.CARD_MANAGER + " 00B0 6A82",
        "A00000003080000000064901 9041000010 01039000",
        "A00000003080000000064901 90440000170FA00000003080000000063D0053544B0631323334353600 F09000",
        "A00000003080000000064901 90440000 029000",
        "A00000003080000000064901 904300001E0FA00000003080000000063D0053544B063132333435360636353433323100 019000",
        "A00000003080000000064901 9042000011 019000",
        "A00000015143525300 0020 9000",
        "A00000015143525300 80F0 9000",
        // the card list: PPMC (default) and DBS, "more" (6310), then AMEX; the CEPAS purses, "more",
        // then a second one; DBS refuses to be disabled as default
        "A00000015143525300 80F240000D 61204F09A000000004101012019F700207018701205F450A4D31205072657061696461204F09A000000004101011019F700207008701205F450A444253204F6E655461706310",
        "A00000015143525300 80F240010D 61224F09A000000025010412019F700207008701205F450C496D6167696E6520414D45589000",
        "A00000015143525300 80F2400013 61184F09A000000341000101028701105F4507455A2D4C696E6B6310",
        "A00000015143525300 80F2400113 61184F09A000000341000101038701105F4507455A2D4C696E6B9000",
        "A00000015143525300 80F001000B4F09A00000000410101101 6A88",
        "A00000003080000000063A00 0020 9000",
        "A00000003080000000063A00 90D20000 9000",
        "A00000003080000000063A00 90D201000580CADF470000 DF47DF020A4D312050726570616964DF0310353236343731303031323334353637385F240531322F32399000",
        "A00000002501041201 00B2010C00 700D570B376611234567890D2812FF9000",
        "A000000341000101 90E60A0200 030009A0000003410001010207455A2D4C696E6B00054345504153000102019000",
        "A000000341000101 90E60A00 030009A0000003410001010207455A2D4C696E6B00054345504153000102019000",
        "A000000341000101 90E60F00 9000",
        "A000000341000101 9032030000 01030004E2000000123456781234567800000000000000013A989000",
        "A000000341000101 90E608 30FFFF9C2D5B4E004255532031303000760003E82D5A0000544F5055500000009000",
    };

    /** The SIM service is requested again for this table, and for the usual one after the last test. */
    @Before
    public void connectSim() throws Exception {
        SimTestSupport.useTable(TABLE);
        Agent.getInstance(new Configuration(), null, null);
    }

    @AfterClass
    public static void restoreTable() throws Exception {
        SimTestSupport.restoreTable();
    }

    @Test
    public void cardListFollowsThePagingAndReadsEachCardsDetails() {
        List<CardApplication> cards = CardWallet.getInstance().findMyCards2();

        // financial before transport, the default first
        assertEquals(5, cards.size());
        // There are five cards in all: two from each list page of financial cards, and the two
        // purses that follow them.
        assertEquals(PPMC, cards.get(0).getAid());
        assertTrue(cards.get(0).isDefault());
        assertEquals("M1 Prepaid", cards.get(0).getName());
        assertEquals(DBS, cards.get(1).getAid());
        assertFalse(cards.get(1).isDefault());
        assertEquals(AMEX, cards.get(2).getAid());
        assertEquals(CEPAS, cards.get(3).getAid());
        assertTrue(cards.get(3).isTransport());
        assertEquals("EZ-Link", cards.get(3).getName());
        // Index 4 exists only if findMyCards2 went on to fetch the second purse page.
        assertEquals("A00000034100010103", cards.get(4).getAid());

        // The DBS card's number and expiry are the same ones fetchCreditCardInfo returns for PPMC
        // below.
        assertEquals("5264710012345678", cards.get(1).getCcAccountInfo().getPan());
        assertEquals("12/29", cards.get(1).getCcAccountInfo().getExpiry());
        // AMEX: the read record's track data, number and expiry split at 'D'
        assertEquals("376611234567890", cards.get(2).getCcAccountInfo().getPan());
        assertEquals("12/28", cards.get(2).getCcAccountInfo().getExpiry());

        // the card's answer decides; a fresh card's empty number shows masked
        assertTrue(CardWallet.getInstance().disableDefaultCreditCard2(cards.get(0)));
        assertFalse(CardWallet.getInstance().disableDefaultCreditCard2(cards.get(1)));
        ScreenTestSupport.phone(true);
        assertEquals("XXXX XXXXXX X", new CardInfo().maskPan(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void cepasAccountPurseAndHistory() {
        CardWallet wallet = CardWallet.getInstance();
        PurseInfo account = wallet.getDefaultCepasAccountInfo();
        assertEquals(CEPAS, account.getAid());
        assertEquals("03", account.getPurseId());
        assertEquals(CEPAS, wallet.getCepasAccountInfo(CEPAS).getAid());

        CardApplication card = new CardApplication();
        card.setAid(CEPAS);
        card.setDefault(true);
        card.setCepasAccountInfo(account);
        PurseBalanceInfo purse = wallet.getCepasPurseInfo(card, account.getPurseId());
        // The balance is 1250 cents. The expiry is 15000 days after CEPAS_EPOCH: 15000 × 86400 = 1
        // 296 000 000 s, added to 788 889 600 s and scaled to milliseconds.
        assertEquals(1250, purse.getBalanceInCents());
        assertEquals((CEPAS_EPOCH + 15000L * 86400L) * 1000L, purse.getExpiry().getTime());
        assertTrue(wallet.setDefaultCepasCard2(card));

        List<TransactionRecord> history = wallet.getCepasTransactionHistory(CEPAS);
        assertEquals(2, history.size());
        assertEquals("30", history.get(0).getType());
        assertEquals(-100, history.get(0).getAmountInCents());
        // History times are seconds after CEPAS_EPOCH, here 0x2D5B4E00 = 760 958 464 s. The first
        // record is a 100-cent debit and the second a 1000-cent credit.
        assertEquals((CEPAS_EPOCH + 0x2D5B4E00L) * 1000L, history.get(0).getDateTime().getTime());
        assertEquals("BUS 100", history.get(0).getUserData());
        assertEquals(1000, history.get(1).getAmountInCents());
    }

    @Test
    public void creditCardInfoAndPinReplies() throws Exception {
        CardWallet wallet = CardWallet.getInstance();
        // The returned LoginLockout carries the AID, account number and expiry read for the PPMC
        // card.
        LoginLockout ppmc = wallet.fetchCreditCardInfo(PPMC);
        assertEquals(PPMC, ppmc.getAid());
        assertEquals("5264710012345678", ppmc.getAccountId());
        assertEquals("12/29", ppmc.getExpiry());

        // getWalletPinStatus and verifyWalletPin return the card's whole reply bytes, so the
        // assertions compare whole arrays. changeWalletPin instead reports true for the right old
        // PIN and false for a wrong one.
        assertArrayEquals(SimTestSupport.hex("01039000"), wallet.getWalletPinStatus());
        assertArrayEquals(SimTestSupport.hex("F09000"), wallet.verifyWalletPin("123456"));
        assertArrayEquals(SimTestSupport.hex("029000"), wallet.verifyWalletPin("000000"));
        assertTrue(wallet.changeWalletPin("123456", "654321"));
        assertFalse(wallet.changeWalletPin("000000", "654321"));
        assertTrue(wallet.disableWalletPin());
        assertTrue(wallet.turnNfcOn());
    }

    @Test
    public void uncaughtExceptionGoesOnToTheReplacedHandler() {
        // The one-element array lets the anonymous handler record the throwable it receives.
        final Throwable[] seen = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                seen[0] = ex;
            }
        });
        try {
            // The logger is built while the recording handler is the default, so assertSame shows
            // that the logger passes the crash on to the handler it replaced.
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionLogger(RuntimeEnvironment.getApplication()));
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, seen[0]);
        } finally {
            // Restores the runner's handler so that later tests do not get the recording one.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
