/*
 * Drives the My Cards list, the gallery and the card detail screens under Robolectric. They run
 * over the CARDS SIM table, a loopback update server and, in some tests, service list and TSM
 * stubs. setUp() installs the table, requests the SIM agent again, turns the phone's NFC on and
 * empties WalletSession, so each screen loads its own cards unless a test fills the session.
 * resetScreens() and restoreTable() undo the session and the table. Screens load through
 * background work, so tests poll with await(), which keeps idling the main looper, and pick up
 * started activities with next().
 */
package sg.selmelio.m1.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.selmelio.m1.wallet.PasscodeTestSupport.dialogMessage;
import static sg.selmelio.m1.wallet.ScreenTestSupport.phone;
import static sg.selmelio.m1.wallet.ScreenTestSupport.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.calnelio.tsm.SimTestSupport;
import com.calnelio.tsm.agentlibrary.proxy.Agent;
import com.calnelio.tsm.agentlibrary.proxy.Configuration;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sg.com.m1.nfcwallet.R;
import sg.selmelio.m1.wallet.card.CardApplication;

import stubs.services.ServiceListServer;
import stubs.tsm.TsmServer;

/** The My Cards screens on a SIM table written here: PPMC (default), DBS OneTap, AMEX, a CEPAS purse. */
@RunWith(RobolectricTestRunner.class)
public class MyCardsTest {

    /**
     * These applet ids end in a space so that a command and reply can follow them directly in a
     * table line.
     */
    private static final String CRS = "A00000015143525300 ", NCAP = "A000000341000101 ";
    /** The credit cards expire this month, so the PPMC is listed and the OneTap may be renewed. */
    private static final String EXPIRY = new SimpleDateFormat("MM/yy").format(new Date());
    /** An expiry in an earlier month of a later year. */
    private static final String LATER;
    static {
        // Goes one month back and then one year on from the current date. In MM/yy form it
        // replaces EXPIRY in listsTheCardsWithTheirDetailsAndTheDefaultMarker.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.MONTH, -1);
        later.add(Calendar.YEAR, 1);
        LATER = new SimpleDateFormat("MM/yy").format(later.getTime());
    }
    /** A Citibank card ("Citi Clear") listed after the AMEX. */
    private static final String CITI = "61204F09A0000000041010C1019F700207008701205F450A4369746920436C656172";

    /**
     * The PPMC details embed hex(EXPIRY), which table() can swap for another expiry.
     */
    private static final String[] CARDS = {
        CRS + "0020 9000",
        CRS + "80F0 9000",
        CRS + "80F240000D 61204F09A000000004101012019F700207018701205F450A4D31205072657061696461204F09A000000004101011019F700207008701205F450A444253204F6E655461706310",
        CRS + "80F240010D 61224F09A000000025010412019F700207008701205F450C496D6167696E6520414D45589000",
        CRS + "80F2400013 61184F09A000000341000101028701105F4507455A2D4C696E6B9000",
        "A00000003080000000063A00 0020 9000",
        "A00000003080000000063A00 90D2 9000",
        "A00000003080000000063A00 90D201000580CADF470000 DF47DF020A4D312050726570616964DF031035323634373130303132333435363738"
            + "5F2405" + hex(EXPIRY) + "9000",
        "A00000002501041201 00B2010C00 700D570B376611234567890D2812FF9000",
        NCAP + "90E60A 030009A0000003410001010207455A2D4C696E6B00054345504153000102019000",
        NCAP + "90E60F 9000",
        NCAP + "91E60F02 9000",
        NCAP + "9032030000 01030004E2000000123456781234567800000000000000013A989000",
        NCAP + "90E6080009A00000034100010102 30FFFF9C2D5B4E004255532031303000760003E82D5A0000544F5055500000009000",
        SimTestSupport.CARD_MANAGER + " 80E2 9000",
    };

    /**
     * Created by the first setUp() and shared by all tests. It answers every path with the current
     * version JSON.
     */
    private static HttpServer updates;
    /**
     * Read on every request, so a test sets it before opening the screen that checks.
     * resetScreens() restores versionCode 1.
     */
    private static String version = "{\"versionCode\":1,\"minVersionCode\":1}";

    @Before
    public void setUp() throws Exception {
        SimTestSupport.useTable(CARDS);
        Agent.getInstance(new Configuration(), null, null);
        phone(true);
        // Clearing the items, the index and the credit card info keeps one test's cards from
        // reaching the next test's screens.
        WalletSession.getInstance().setItems(new java.util.LinkedList<CardApplication>());
        WalletSession.getInstance().setCardIndex(0);
        WalletSession.getInstance().setCreditCardInfo(null);
        if (updates == null) {
            // Port 0 lets the system pick a free loopback port, and every setUp builds update.url
            // from it.
            updates = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            updates.createContext("/", exchange -> {
                byte[] body = version.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            updates.start();
        }
        System.setProperty("update.url", "http://127.0.0.1:" + updates.getAddress().getPort() + "/version.json");
    }

    @After
    public void resetScreens() {
        WalletSession.getInstance().setItems(new java.util.LinkedList<CardApplication>());
        version = "{\"versionCode\":1,\"minVersionCode\":1}";
    }

    /** After the last test: no update server, and the usual table (a change restarts the SIM service). */
    @AfterClass
    public static void restoreTable() throws Exception {
        System.clearProperty("update.url");
        SimTestSupport.restoreTable();
    }

    /** The table with a piece of its lines replaced. */
    private static String[] table(String piece, String by) {
        // Works on a clone so CARDS itself never changes, and replaces every occurrence in every
        // line. For example, table(hex(EXPIRY), hex(LATER)) changes only the PPMC expiry.
        String[] lines = CARDS.clone();
        for (int i = 0; i < lines.length; i++) {
            lines[i] = lines[i].replace(piece, by);
        }
        return lines;
    }

    private static String hex(String text) {
        StringBuilder sb = new StringBuilder();
        // Writes each byte of the platform-default encoding as two upper-case hex digits, so "AB"
        // becomes 4142.
        for (byte b : text.getBytes()) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Checks the condition before each idle, so one that already holds returns at once. Otherwise
     * it runs main-looper work every 5 ms and fails with "timed out" after 8 s.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static Class<?> next(Activity activity) throws Exception {
        // Peeks while waiting so the intent is not consumed, then takes it, so the next call sees
        // only later starts.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** My Cards as the app opens it, with its list loaded. */
    private static MyCardsActivity myCards() throws Exception {
        MyCardsActivity activity = Robolectric.buildActivity(MyCardsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.mycards_list);
        // Loading ends either with an adapter set or with a message in loader_txt, as happens when
        // there are no cards.
        await(() -> list.getAdapter() != null || text(activity, R.id.loader_txt).length() > 0);
        return activity;
    }

    /** Taps a row of My Cards and opens the gallery it starts. */
    private static MyCardsGalleryActivity gallery(MyCardsActivity myCards, int row) throws Exception {
        ListView list = myCards.findViewById(R.id.mycards_list);
        list.performItemClick(null, row, row);
        assertEquals(MyCardsGalleryActivity.class, next(myCards));
        // The gallery is built without the started intent. The tapped position reaches it through
        // state the tap leaves behind, as the selection checked in
        // tappedRowOpensTheGalleryOnThatCard shows.
        return Robolectric.buildActivity(MyCardsGalleryActivity.class).setup().get();
    }

    /** Lets the drawer's closing animation run. */
    private static void closed(SlidingDrawer drawer) {
        // One second of main-looper time lets the drawer finish closing before the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(drawer.isOpened());
    }

    @Test
    public void listsTheCardsWithTheirDetailsAndTheDefaultMarker() throws Exception {
        // With LATER in place of EXPIRY, the PPMC row must show LATER.
        SimTestSupport.useTable(table(hex(EXPIRY), hex(LATER)));
        MyCardsActivity activity = myCards();
        ListView list = activity.findViewById(R.id.mycards_list);

        // the OneTap card is never listed
        assertEquals(3, list.getAdapter().getCount());
        View ppmc = list.getAdapter().getView(0, null, list);
        assertEquals("M1 NFC Prepaid MasterCard", text(ppmc, R.id.card_name));
        // The number is grouped in fours, and only the default card gets the ic_default
        // background.
        assertEquals("Account No.: 5264 7100 1234 5678\nExpiry: " + LATER, text(ppmc, R.id.card_info));
        assertEquals(R.drawable.ic_default,
                shadowOf(ppmc.findViewById(R.id.card_default).getBackground()).getCreatedFromResId());
        View amex = list.getAdapter().getView(1, null, list);
        // The AMEX number keeps only its last four digits.
        assertEquals("Card No.: XXXX XXXXXX X7890\nExpiry: 12/28", text(amex, R.id.card_info));
        assertEquals(null, amex.findViewById(R.id.card_default).getBackground());
        View cepas = list.getAdapter().getView(2, null, list);
        assertEquals("EZ-Link", text(cepas, R.id.card_name));
        // 1250 cents, from the same purse reply CardWalletTest reads, is shown as $12.50.
        assertEquals("CAN: 1234 5678 1234 5678\nBalance: $12.50", text(cepas, R.id.card_info));
    }

    @Test
    public void noCardsAndAirplaneMode() throws Exception {
        // The table has only three lines: the list command and the purse list both get 6A88, so no
        // card is found.
        SimTestSupport.useTable(CRS + "0020 9000", CRS + "80F2 6A88", NCAP + "90E60A 6A88");
        // With airplane mode on, the flight-mode dialog shows on top of the empty-list message.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 1);

        MyCardsActivity activity = myCards();
        assertEquals(activity.getString(R.string.err_no_mycards), text(activity, R.id.loader_txt));
        assertEquals(activity.getString(R.string.dialog_flight_mode_on), dialogMessage());

        // the gallery, loading its own cards, finds none either
        MyCardsGalleryActivity gallery = Robolectric.buildActivity(MyCardsGalleryActivity.class).setup().get();
        assertEquals(activity.getString(R.string.err_no_mycards), text(gallery, R.id.loader_txt));
    }

    @Test
    public void prepaidRowWhoseDetailsCannotBeReadHidesThem() throws Exception {
        // Changing these bytes in the PPMC details reply leaves details the adapter cannot read,
        // so the row hides card_info.
        SimTestSupport.useTable(table("DF47DF020A", "DF47DF0280"));
        CardApplication ppmc = new CardApplication();
        ppmc.setAid("A00000000410101201");
        ppmc.setFamily(CardApplication.CardFamily.Financial);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The adapter is built directly over one PPMC CardApplication and a plain Activity, with
        // null for its other two arguments.
        View row = new MyCardsActivity.CardAdapter(activity, java.util.Collections.singletonList(ppmc), null, null)
                .getView(0, null, new ListView(activity));
        assertEquals(View.GONE, row.findViewById(R.id.card_info).getVisibility());
    }

    @Test
    public void updateCheckOffersOrForcesTheUpdate() throws Exception {
        // versionCode 2 with minVersionCode 1 yields the optional prompt. versionCode 3 with
        // minVersionCode 2 yields the forced one, whose OK opens the store page and finishes the
        // screen. appUpdateCheck is set in the saved preferences first.
        version = "{\"versionCode\":2,\"minVersionCode\":1}";
        RuntimeEnvironment.getApplication().getSharedPreferences("M1AndroidSavedData", Context.MODE_PRIVATE).edit()
                .putBoolean("appUpdateCheck", true).commit();
        MyCardsActivity activity = myCards();
        await(() -> activity.getString(R.string.dialog_optional_update_available).equals(dialogMessage()));

        version = "{\"versionCode\":3,\"minVersionCode\":2}";
        MyCardsActivity forced = myCards();
        await(() -> forced.getString(R.string.dialog_force_update_available).equals(dialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=sg.com.m1.nfcwallet", shadowOf(forced).getNextStartedActivity().getDataString());
        assertTrue(forced.isFinishing());

        // a page left by its menu before the check returns shows no prompt
        List<Runnable> tasks = new java.util.ArrayList<>();
        // AsyncTask work is queued in tasks instead of running, so the menu click lands before the
        // check completes. The latest dialog staying the same shows that the page that was left
        // added no prompt.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        MyCardsActivity left = Robolectric.buildActivity(MyCardsActivity.class).setup().get();
        left.findViewById(R.id.menu_settings).performClick();
        tasks.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void faqButtonOpensTheHelpPage() throws Exception {
        MyCardsActivity activity = myCards();
        activity.findViewById(R.id.btn_info).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyCardsHelpActivity.class.getName(), intent.getComponent().getClassName());

        // The help screen is built from the intent the button started.
        MyCardsHelpActivity help = Robolectric.buildActivity(MyCardsHelpActivity.class, intent).setup().get();
        WebView page = help.findViewById(R.id.wv_help);
        assertEquals(help.getString(R.string.url_faq), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void tappedRowOpensTheGalleryOnThatCard() throws Exception {
        // Row 2 of the three listed rows is the purse. The gallery opens on it, with one pager
        // child for each listed card.
        MyCardsGalleryActivity gallery = gallery(myCards(), 2);

        assertEquals("EZ-Link", text(gallery, R.id.mycards_name));
        MyGallery cards = gallery.findViewById(R.id.mycards_gallery);
        assertEquals(2, cards.getSelectedItemPosition());
        assertEquals(3, ((android.view.ViewGroup) gallery.findViewById(R.id.mycards_pager)).getChildCount());
    }

    @Test
    public void payingSetsTheCardAsDefaultForTheCountdownAndRestoresThePreviousDefault() throws Exception {
        // the gallery loads its own cards when the session holds none: PPMC (default), DBS, AMEX, CEPAS
        MyCardsGalleryActivity gallery = Robolectric.buildActivity(MyCardsGalleryActivity.class).setup().get();
        MyGallery cards = gallery.findViewById(R.id.mycards_gallery);
        SlidingDrawer drawer = gallery.findViewById(R.id.slidingDrawer);
        WalletPrefs prefs = new WalletPrefs(gallery);

        // Each refusal has its own dialog, checked in turn: NFC off on the phone, NFC off in
        // WalletPrefs, then the DBS card at position 1, which is not activated. closed() lets each
        // refused drawer finish closing.
        phone(false);
        drawer.open();
        assertEquals(gallery.getString(R.string.dialog_phone_nfc_off), dialogMessage());
        closed(drawer);
        phone(true);
        prefs.disableNfc();
        drawer.open();
        assertEquals(gallery.getString(R.string.dialog_application_nfc_off), dialogMessage());
        closed(drawer);
        prefs.enableNfc();
        cards.setSelection(1);
        drawer.open();
        assertEquals(gallery.getString(R.string.dialog_dbs_onetap_not_activated), dialogMessage());
        drawer.close();

        cards.setSelection(2);
        drawer.open();
        // This is the command prefix the assertions compare against; each comparison adds the AID
        // the command was sent for.
        String lastCommand = "80F001010B4F09";
        // Opening on the AMEX card (position 2) sends the command for its AID, shows a 30 s
        // countdown and disables Back.
        await(() -> (lastCommand + "A00000002501041201").equals(SimTestSupport.connectSim().getLastCommand()));
        assertEquals("30", text(gallery, R.id.lbl_timer));
        assertFalse(gallery.findViewById(R.id.btn_back).isEnabled());

        // after 30 s the drawer closes and the PPMC is the default again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The 31 s of idling take the countdown past zero. The drawer then closes, and the same
        // command is sent for the PPMC, which was the default before.
        await(() -> !drawer.isOpened());
        assertEquals(lastCommand + "A00000000410101201", SimTestSupport.connectSim().getLastCommand());
        assertTrue(gallery.findViewById(R.id.btn_back).isEnabled());

        // a later open that starts no payment changes no default
        phone(false);
        // With the phone's NFC off, the drawer only shows the refusal, so the last command is
        // still the one for the PPMC.
        drawer.open();
        closed(drawer);
        assertEquals(lastCommand + "A00000000410101201", SimTestSupport.connectSim().getLastCommand());
    }

    @Test
    public void galleryOpensTheDetailsOfEachKindOfCard() throws Exception {
        MyCardsGalleryActivity gallery = Robolectric.buildActivity(MyCardsGalleryActivity.class).setup().get();
        // A Financial card whose AID matches none of the named cards is appended to the four the
        // gallery loaded, and it opens the generic credit card screen.
        CardApplication other = new CardApplication();
        other.setAid("A0000000041010C101");
        other.setFamily(CardApplication.CardFamily.Financial);
        WalletSession.getInstance().getItems().add(other);

        MyGallery cards = gallery.findViewById(R.id.mycards_gallery);
        Class<?>[] details = {MyCardInfoPPMCActivity.class, MyCardInfoDBSOneTapActivity.class,
            MyCardInfoImagineAMEXActivity.class, MyCardInfoCepasActivity.class, MyCardInfoCcActivity.class};
        // Each click starts the detail screen for that kind of card and stores its position as the
        // session's card index.
        for (int i = 0; i < details.length; i++) {
            cards.performItemClick(null, i, i);
            assertEquals(details[i], next(gallery));
            assertEquals(i, WalletSession.getInstance().getCardIndex());
        }
    }

    @Test
    public void creditCardDetailsToggleTheDefaultAndRenew() throws Exception {
        // Inserts the CITI record after the AMEX name in the card list reply, so that card becomes
        // the third listed row.
        SimTestSupport.useTable(table("414D45589000", "414D4558" + CITI + "9000"));
        ServiceListServer services = ServiceListServer.start();
        // The finally block clears services.url and stops the stub even when an assertion fails.
        System.setProperty("services.url", services.getUrl());
        try {
            MyCardsActivity myCards = myCards();
            ListView list = myCards.findViewById(R.id.mycards_list);
            View row = list.getAdapter().getView(2, null, list);
            assertEquals("Citi Clear", text(row, R.id.card_name));
            assertEquals(86, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.card_img)).getDrawable()).getBitmap().getWidth());
            assertEquals(View.GONE, row.findViewById(R.id.card_info).getVisibility());
            // Reusing the CITI row as convertView for the AMEX row shows card_info again, so the
            // adapter resets the visibility of recycled rows.
            assertEquals(View.VISIBLE, list.getAdapter().getView(1, row, list).findViewById(R.id.card_info).getVisibility());
            MyCardsGalleryActivity gallery = gallery(myCards, 2);
            ((MyGallery) gallery.findViewById(R.id.mycards_gallery)).performItemClick(null, 2, 2);
            assertEquals(MyCardInfoCcActivity.class, next(gallery));
        } finally {
            System.clearProperty("services.url");
            services.stop();
        }
        // Item 2 of the session list is the CITI card the detail screens act on.
        CardApplication card = WalletSession.getInstance().getItems().get(2);

        MyCardInfoCcActivity activity = Robolectric.buildActivity(MyCardInfoCcActivity.class).setup().get();
        assertEquals("Citi Clear", text(activity, R.id.card_name));
        assertEquals("Your Citibank credit card on your phone. - Citibank", text(activity, R.id.card_desc));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logo_citi).getVisibility());
        // Each press restarts the screen and flips the card's default flag. The command sent for
        // its AID begins 80F00101 when setting the default and 80F00100 when clearing it.
        activity.findViewById(R.id.btn_default).performClick();
        assertEquals(MyCardInfoCcActivity.class, next(activity));
        assertTrue(card.isDefault());
        assertEquals("80F001010B4F09A0000000041010C101", SimTestSupport.connectSim().getLastCommand());

        MyCardInfoCcActivity back = Robolectric.buildActivity(MyCardInfoCcActivity.class).setup().get();
        back.findViewById(R.id.btn_default).performClick();
        assertEquals(MyCardInfoCcActivity.class, next(back));
        assertFalse(card.isDefault());
        assertEquals("80F001000B4F09A0000000041010C101", SimTestSupport.connectSim().getLastCommand());

        // renew: Cancel starts nothing; OK hands the code typed to the renewal screen
        MyCardInfoCcActivity renew = Robolectric.buildActivity(MyCardInfoCcActivity.class).setup().get();
        assertEquals(View.VISIBLE, renew.findViewById(R.id.btn_renew).getVisibility());
        renew.findViewById(R.id.btn_renew).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(renew).getNextStartedActivity());
        renew.findViewById(R.id.btn_renew).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("12345678");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(renew).getNextStartedActivity();
        assertEquals(MyCardRenewSetupActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("12345678", intent.getStringExtra(WalletConstants.activationCodeExtra));
        TsmServer tsm = TsmServer.start();
        System.setProperty("tsm.url", tsm.getUrl());
        try {
            // The renewal runs against the TSM stub until a new dialog replaces the code prompt
            // and the bar reaches 100. The stub then holds exactly one response script.
            MyCardRenewSetupActivity renewal = Robolectric.buildActivity(MyCardRenewSetupActivity.class, intent).setup().get();
            assertEquals("Your Citibank credit card on your phone.", text(renewal, R.id.card_name));
            ProgressBar bar = renewal.findViewById(R.id.progress_bar);
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != ask && bar.getProgress() == 100);
            assertEquals(renew.getString(R.string.lbl_renew_success), dialogMessage());
            assertEquals("Your card is up to date", text(renewal, R.id.lbl_status));
            assertEquals(1, tsm.getResponseScripts().size());
        } finally {
            System.clearProperty("tsm.url");
            tsm.stop();
        }
    }

    @Test
    public void oneTapDefaultThroughThePinChallengeRenewAndCalls() throws Exception {
        // Loads the cards straight from CardWallet into the session with index 1, the DBS card, so
        // the detail screen shows that card.
        List<CardApplication> cards = CardWallet.getInstance().findMyCards2();
        WalletSession.getInstance().setItems(cards);
        WalletSession.getInstance().setCardIndex(1);
        CardApplication dbs = cards.get(1);

        MyCardInfoDBSOneTapActivity activity = Robolectric.buildActivity(MyCardInfoDBSOneTapActivity.class).setup().get();
        activity.findViewById(R.id.btn_default).performClick();
        Intent challenge = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetAsDefaultPINChallengeActivity.class.getName(), challenge.getComponent().getClassName());
        // Feeding result code 3001 back from the PIN challenge makes the DBS card the default. The
        // screen restarts itself and the PPMC loses the default.
        shadowOf(activity).receiveResult(challenge, 3001, null);
        assertEquals(MyCardInfoDBSOneTapActivity.class, next(activity));
        assertTrue(dbs.isDefault());
        assertFalse(cards.get(0).isDefault());

        // default: the button unsets it
        activity = Robolectric.buildActivity(MyCardInfoDBSOneTapActivity.class).setup().get();
        activity.findViewById(R.id.btn_default).performClick();
        assertEquals(MyCardInfoDBSOneTapActivity.class, next(activity));
        assertFalse(dbs.isDefault());
        assertEquals("80F001000B4F09A00000000410101101", SimTestSupport.connectSim().getLastCommand());

        // renew: the card expires this month
        TsmServer tsm = TsmServer.start();
        System.setProperty("tsm.url", tsm.getUrl());
        try {
            // The renewal goes through the TSM stub and ends on the success dialog, with one
            // response script sent.
            MyCardInfoDBSOneTapActivity renew = Robolectric.buildActivity(MyCardInfoDBSOneTapActivity.class).setup().get();
            assertEquals(View.VISIBLE, renew.findViewById(R.id.btn_renew).getVisibility());
            renew.findViewById(R.id.btn_renew).performClick();
            await(() -> renew.getString(R.string.lbl_dbs_onetap_renew_success).equals(dialogMessage()));
            assertEquals(1, tsm.getResponseScripts().size());
        } finally {
            System.clearProperty("tsm.url");
            tsm.stop();
        }

        // a renewal that cannot start ends on the failure dialog
        dbs.setName(null);
        // With the name cleared, the renewal cannot start, and the failure dialog shows after a
        // single idle.
        MyCardInfoDBSOneTapActivity failed = Robolectric.buildActivity(MyCardInfoDBSOneTapActivity.class).setup().get();
        failed.findViewById(R.id.btn_renew).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(failed.getString(R.string.lbl_renew_failure), dialogMessage());

        // the contact text calls the bank
        TextView contact = activity.findViewById(R.id.card_contact_info);
        ((Spanned) contact.getText()).getSpans(32, 45, ClickableSpan.class)[0].onClick(contact);
        // The span over characters 32 to 45 of the contact text asks for confirmation with the
        // number as the title. OK then starts a tel: intent with the spaces removed.
        assertEquals("Call 1800 555 0100?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:18005550100", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void cepasDetailsShowTheCanBalanceHistoryAndSetTheDefault() throws Exception {
        // Tapping row 2 fills the session, and item 2 is the purse.
        gallery(myCards(), 2);
        CardApplication cepas = WalletSession.getInstance().getItems().get(2);

        MyCardInfoCepasActivity activity = Robolectric.buildActivity(MyCardInfoCepasActivity.class).setup().get();
        assertEquals("EZ-Link", text(activity, R.id.card_name));
        assertEquals("CAN: 1234 5678 1234 5678", text(activity, R.id.card_can));
        assertEquals("Balance: $12.50", text(activity, R.id.card_balance));
        // The purse is already the default, so its button is hidden; once the flag is cleared, the
        // next screen shows the button.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_default).getVisibility());

        activity.findViewById(R.id.tab_history).performClick();
        // History loads in the background. The text starts with "Retrieving" until the load
        // finishes, then shows one line per record with the date, the time and a signed dollar
        // amount.
        await(() -> !text(activity, R.id.card_history).startsWith("Retrieving"));
        assertEquals("11/02/2019 09:21  -$1.00\n10/02/2019 09:36  $10.00", text(activity, R.id.card_history));

        cepas.setDefault(false);
        MyCardInfoCepasActivity other = Robolectric.buildActivity(MyCardInfoCepasActivity.class).setup().get();
        other.findViewById(R.id.btn_default).performClick();
        assertEquals(MyCardInfoCepasActivity.class, next(other));
        assertTrue(cepas.isDefault());
        // After the default is set, the last SIM command is 9032030000, the command whose reply
        // gives the balance.
        assertEquals("9032030000", SimTestSupport.connectSim().getLastCommand());
    }
}
