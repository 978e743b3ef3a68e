/*
 * Exercises the prepaid-card detail screens, their activation forms and the screens shown after a
 * download under Robolectric. Each test runs against a PpmcServer started fresh in setUp and a
 * session built by ScreenTestSupport.myCardsSession. A test opens a screen on the card picked by
 * AID, clicks its views, and reads back texts, toasts, dialogs, started intents and WalletPrefs
 * values. Work posted to the main looper is flushed with idle. Screens whose worker threads start
 * the next activity are polled with nextStarted. The screens take the server's address from the
 * ppmc.url system property, which tearDown clears so an override in one test cannot reach the
 * next.
 */
package sg.selmelio.m1.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.selmelio.m1.wallet.ScreenTestSupport.IMSI;
import static sg.selmelio.m1.wallet.ScreenTestSupport.open;
import static sg.selmelio.m1.wallet.ScreenTestSupport.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calnelio.tsm.SimTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sg.com.m1.nfcwallet.R;
import sg.selmelio.m1.wallet.card.CardApplication;
import stubs.ppmc.PpmcServer;

/**
 * The prepaid MasterCard and Imagine AMEX screens against the prepaid-card server stand-in
 * (stubs/data/ppmc-accounts.txt) and the start's SIM table, with the session as My Cards leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class PrepaidCardsTest {

    /**
     * AIDs that open matches against the session's items to pick the card index; PPMC is also the
     * card whose details myCardsSession puts in the session.
     */
    private static final String PPMC = "A00000000410101201", AMEX = "A00000002501041201";

    private Application app;
    private PpmcServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ScreenTestSupport.myCardsSession(app, PPMC);
        // A new server per test matters because the server keeps activation state: after a
        // successful activation it answers "already activated", which would break any later test
        // that activates again.
        server = PpmcServer.start(0, PpmcServer.DEFAULT_DATA);
        // Screens read the server address from this property, so the first test can point it
        // elsewhere to make the server unreachable.
        System.setProperty("ppmc.url", server.getUrl());
    }

    @After
    public void tearDown() {
        // Stopping and clearing here means the next setUp starts a new server and the property
        // never names a stopped one.
        server.stop();
        System.clearProperty("ppmc.url");
    }

    private static void idle() {
        // Runs everything queued on the main looper; with AsyncTasks forced inline by
        // myCardsSession, their posted results are handled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        // The toast carries a custom view, so its message is read from R.id.toast_text inside that
        // view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Fills the given fields, submits and returns the message shown. */
    private static String submit(Activity a, int[] ids, String... values) {
        // Fields and values pair by index, and extra values are ignored; the Imagine test passes
        // the expected message name as a sixth value that never reaches a field.
        for (int i = 0; i < ids.length; i++) {
            ((EditText) a.findViewById(ids[i])).setText(values[i]);
        }
        a.findViewById(R.id.btn_submit).performClick();
        idle();
        return toast();
    }

    /** Waits for a screen's worker thread to start the next screen. */
    private static Intent nextStarted(Activity a) throws InterruptedException {
        Intent next = null;
        // Polls up to 500 times, 10 ms apart (about 5 seconds), idling each round so an activity
        // start posted by a worker thread gets processed; returns null if nothing starts in time.
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(10);
            idle();
            next = shadowOf(a).getNextStartedActivity();
        }
        return next;
    }

    /**
     * Clicks the first ClickableSpan covering the character at offset at; if no span covers it,
     * the array is empty and indexing fails, so each offset used must fall inside a link's text.
     */
    private static void clickSpan(TextView view, int at) {
        ((Spanned) view.getText()).getSpans(at, at + 1, ClickableSpan.class)[0].onClick(view);
        idle();
    }

    /**
     * Presses the given button on the latest alert dialog and returns the activity that click
     * started, or null if it started none.
     */
    private static Intent confirm(Activity a, int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void ppmcBalanceFromTheServerIsCachedAndShownWhenTheServerIsAway() {
        // The first open fetches 125.50 from the server and caches it under the subscriber's IMSI,
        // which the next line checks.
        assertEquals("Balance: $125.50", text(open(MyCardInfoPPMCActivity.class, PPMC), R.id.card_balance));
        assertEquals("125.50", new WalletPrefs(app).getPmcValue(IMSI));

        // With the server unreachable, the balance must come from the cache; removing the cache
        // afterwards leaves only the placeholder "--".
        System.setProperty("ppmc.url", "http://127.0.0.1:1/");
        assertEquals("Balance: $125.50", text(open(MyCardInfoPPMCActivity.class, PPMC), R.id.card_balance));
        new WalletPrefs(app).removePmcValue(IMSI);
        assertEquals("Balance: --", text(open(MyCardInfoPPMCActivity.class, PPMC), R.id.card_balance));
    }

    @Test
    public void ppmcScreenOpensWhenTheCardDetailsCannotBeRead() throws Exception {
        // Clearing the session's card info and releasing the SIM service leaves the screen no way
        // to read the card's details.
        WalletSession.getInstance().setCreditCardInfo(null);
        SimTestSupport.connectSim().releaseService();
        try {
            MyCardInfoPPMCActivity details = open(MyCardInfoPPMCActivity.class, PPMC);
            assertEquals("Balance: --", text(details, R.id.card_balance));
            // without the card's account there is nothing to top up
            details.findViewById(R.id.tab_topup).performClick();
            ((EditText) details.findViewById(R.id.topup_amt)).setText("20");
            details.findViewById(R.id.btn_topup).performClick();
            // The loader staying hidden shows that the top-up click started no request.
            assertEquals(View.GONE, details.findViewById(R.id.loader).getVisibility());
        } finally {
            // Reconnecting in finally restores the SIM even if an assertion fails, so later tests
            // still see it.
            SimTestSupport.connectSim(true);
        }
    }

    @Test
    public void ppmcActivationChecksTheFieldsAndActivatesOnTheServer() {
        MyCardInfoPPMCActivity details = open(MyCardInfoPPMCActivity.class, PPMC);
        View activate = details.findViewById(R.id.btn_activate);
        // Before activation, activate is shown and show is hidden; the end of this test checks the
        // reverse.
        assertEquals(View.VISIBLE, activate.getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.btn_show).getVisibility());
        activate.performClick();
        ShadowActivity.IntentForResult request = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(SetupPPMCActivationActivity.class.getName(), request.intent.getComponent().getClassName());
        // The request code the details screen uses for the form; the same intent is passed back
        // below with result 3004.
        assertEquals(2003, request.requestCode);

        SetupPPMCActivationActivity setup = Robolectric.buildActivity(SetupPPMCActivationActivity.class, request.intent).setup().get();
        // Field order for submit: activation code, new password, new password again.
        int[] f = { R.id.txt_enter_actvn_pwd, R.id.txt_create_new_pwd, R.id.txt_reenter_new_pwd };
        // The first failing rule decides the message: a five-digit code like 48291 counts as
        // blank, and a five-digit new password like 97531 counts as a blank setup.
        assertEquals(setup.getString(R.string.m1ppmc_actvn_err_blank_actvn), submit(setup, f, "", "", ""));
        assertEquals(setup.getString(R.string.m1ppmc_actvn_err_blank_actvn), submit(setup, f, "48291", "", ""));
        assertEquals(setup.getString(R.string.m1ppmc_actvn_err_blank_setup), submit(setup, f, "482913", "97531", ""));
        // 777777 fails the repeated-digit rule and 345678 the ascending-run rule, both before the
        // re-entry field is looked at.
        assertEquals(setup.getString(R.string.m1ppmc_actvn_err_repetitive), submit(setup, f, "482913", "777777", ""));
        assertEquals(setup.getString(R.string.m1ppmc_actvn_err_consecutive), submit(setup, f, "482913", "345678", ""));
        assertEquals(setup.getString(R.string.m1ppmc_actvn_err_blank_reenter), submit(setup, f, "482913", "975310", ""));
        assertEquals(setup.getString(R.string.m1ppmc_actvn_err_mismatch), submit(setup, f, "482913", "975310", "975311"));
        // A new password equal to the activation code (482913) is rejected as used before, even
        // when both entries match.
        assertEquals(setup.getString(R.string.m1ppmc_actvn_err_usedbefore), submit(setup, f, "482913", "482913", "482913"));
        // None of the local checks closes the form.
        assertFalse(setup.isFinishing());

        // the server: wrong code (-1003), then right (1), then already activated (-24003); the
        // screen reads the prepaid card's details itself when the session has none
        WalletSession.getInstance().setCreditCardInfo(null);
        // A wrong code from the server also clears the activation-code field, as the next line
        // checks.
        assertEquals(setup.getString(R.string.m1ppmc_actvn_err_invalid_actvn), submit(setup, f, "000000", "975310", "975310"));
        assertEquals("", text(setup, R.id.txt_enter_actvn_pwd));
        assertEquals(setup.getString(R.string.m1ppmc_actvn_success), submit(setup, f, "482913", "975310", "975310"));
        // On success the form sets result 3004, finishes, and records activation in WalletPrefs.
        assertEquals(3004, shadowOf(setup).getResultCode());
        assertTrue(setup.isFinishing());
        assertTrue(new WalletPrefs(app).isPmcActivationDone(IMSI));
        // Built without an intent, this form works from the session alone, and the server now
        // reports the account as already activated.
        SetupPPMCActivationActivity again = Robolectric.buildActivity(SetupPPMCActivationActivity.class).setup().get();
        assertEquals(setup.getString(R.string.m1ppmc_actvn_err_already_actvn), submit(again, f, "482913", "975310", "975310"));
        // any other status (an account the server does not know)
        WalletSession.getInstance().getCreditCardInfo().setAccountId("5264000000000000");
        // An unknown account gets the generic error, and the form stays open.
        again = Robolectric.buildActivity(SetupPPMCActivationActivity.class).setup().get();
        assertEquals(setup.getString(R.string.m1ppmc_actvn_err_generic), submit(again, f, "482913", "975310", "975310"));
        assertFalse(again.isFinishing());

        // Passing result 3004 back hides the activate button on the already open screen, without
        // reopening it.
        shadowOf(details).receiveResult(request.intent, 3004, null);
        assertEquals(View.GONE, activate.getVisibility());
        // reopened: activation done and a balance cached, the card details may be revealed
        details = open(MyCardInfoPPMCActivity.class, PPMC);
        assertEquals(View.VISIBLE, details.findViewById(R.id.btn_show).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.btn_activate).getVisibility());
    }

    @Test
    public void ppmcHistoryListsTheStatements() {
        // The history tab hides the balance and lists each statement as six labelled lines plus a
        // blank line, with "-" for an empty debit, credit or remark.
        MyCardInfoPPMCActivity details = open(MyCardInfoPPMCActivity.class, PPMC);
        details.findViewById(R.id.tab_history).performClick();
        idle();
        assertEquals(View.GONE, details.findViewById(R.id.card_balance).getVisibility());
        assertEquals("Transaction Date: 2014-03-01 09:12\nDescription: Top-up by card\nDebit: -\nCredit: $100.00\n"
                + "Balance: $150.00\nRemarks: -\n\nTransaction Date: 2014-03-02 18:40\nDescription: Coffee Corner\n"
                + "Debit: $24.50\nCredit: -\nBalance: $125.50\nRemarks: NFC\n\n", text(details, R.id.card_history));
    }

    @Test
    public void ppmcCardIsUnsetAndSetAsDefaultAfterThePinChallenge() throws Exception {
        MyCardInfoPPMCActivity details = open(MyCardInfoPPMCActivity.class, PPMC);
        // This is the same object in the session's list, so its default flag is read after the
        // screen changes it.
        CardApplication card = WalletSession.getInstance().getItems().get(WalletSession.getInstance().getCardIndex());
        assertTrue(card.isDefault());
        // The card starts as default, so this press unsets it with no PIN challenge, and the
        // screen restarts itself on a worker thread.
        details.findViewById(R.id.btn_default).performClick();
        assertEquals(MyCardInfoPPMCActivity.class.getName(), nextStarted(details).getComponent().getClassName());
        assertFalse(card.isDefault());

        details = open(MyCardInfoPPMCActivity.class, PPMC);
        // Making the card default again goes through the PIN challenge (request code 2009); result
        // 3001 lets the change complete and restarts the screen.
        details.findViewById(R.id.btn_default).performClick();
        ShadowActivity.IntentForResult challenge = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(SetAsDefaultPINChallengeActivity.class.getName(), challenge.intent.getComponent().getClassName());
        assertEquals(2009, challenge.requestCode);
        shadowOf(details).receiveResult(challenge.intent, 3001, null);
        assertEquals(MyCardInfoPPMCActivity.class.getName(), nextStarted(details).getComponent().getClassName());
        assertTrue(card.isDefault());
    }

    @Test
    public void imagineBalanceActivationCheckAndHistory() {
        MyCardInfoImagineAMEXActivity details = open(MyCardInfoImagineAMEXActivity.class, AMEX);
        assertEquals("Balance: $80.00", text(details, R.id.card_balance));
        // The Imagine balance is cached through getLastBalance, a different preference from the
        // PPMC one.
        assertEquals("80.00", new WalletPrefs(app).getLastBalance(IMSI));
        assertEquals(View.VISIBLE, details.findViewById(R.id.btn_activate).getVisibility());

        details.findViewById(R.id.tab_history).performClick();
        idle();
        assertEquals("Transaction Date: 2014-02-27 12:05\nDescription: Bookshop\nDebit: $20.00\nCredit: -\n"
                + "Balance: $80.00\nRemarks: -\n\n", text(details, R.id.card_history));
        // On the history tab the activate button is hidden.
        assertEquals(View.GONE, details.findViewById(R.id.btn_activate).getVisibility());
    }

    @Test
    public void imagineActivationChecksTheFieldsAndActivatesOnTheServer() {
        MyCardInfoImagineAMEXActivity details = open(MyCardInfoImagineAMEXActivity.class, AMEX);
        details.findViewById(R.id.btn_activate).performClick();
        ShadowActivity.IntentForResult request = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(2004, request.requestCode);
        ImagineAMEXActivationActivity screen = Robolectric.buildActivity(ImagineAMEXActivationActivity.class, request.intent).setup().get();
        // Field order: activation code, user id, new password, re-entered password, security
        // answer.
        int[] f = { R.id.txt_actvn_code, R.id.txt_new_user_id, R.id.txt_new_pwd, R.id.txt_reenter_new_pwd, R.id.txt_security_ans };
        // Each row gives the five field values and then the name of the expected string. Unlike
        // the PPMC form, a five-digit code here gets a length error, and a two-letter user id is
        // rejected. The last row passes every local check, so the invalid-code error comes from
        // the server.
        String[][] checks = {
            { "", "", "", "", "", "imagine_actvn_err_blank_actvn" },
            { "73918", "", "", "", "", "imagine_actvn_err_length_actvn" },
            { "739184", "", "", "", "", "imagine_actvn_err_blank_userid" },
            { "739184", "walletuser1", "", "", "", "imagine_actvn_err_blank_setup" },
            { "739184", "walletuser1", "97531", "", "", "imagine_actvn_err_length_setup" },
            { "739184", "walletuser1", "222222", "", "", "imagine_actvn_err_repetitive" },
            { "739184", "walletuser1", "456789", "", "", "imagine_actvn_err_consecutive" },
            { "739184", "walletuser1", "975310", "", "", "imagine_actvn_err_blank_reenter" },
            { "739184", "walletuser1", "975310", "975311", "", "imagine_actvn_err_mismatch" },
            { "739184", "walletuser1", "739184", "739184", "", "imagine_actvn_err_usedbefore" },
            { "739184", "me", "975310", "975310", "", "imagine_actvn_err_invalid_userid" },
            { "739184", "walletuser1", "975310", "975310", "", "imagine_actvn_err_blank_security_ans" },
            { "111111", "walletuser1", "975310", "975310", "Tan Ah Mei", "imagine_actvn_err_invalid_actvn" },
        };
        for (String[] c : checks) {
            // The expected message is looked up by name, and the name doubles as the assertion
            // message so a failure shows which row broke.
            int message = app.getResources().getIdentifier(c[5], "string", app.getPackageName());
            assertEquals(c[5], app.getString(message), submit(screen, f, c));
        }
        assertFalse(screen.isFinishing());

        // Success records activation and shows a dialog; the result code and finishing are checked
        // after its neutral button is pressed.
        submit(screen, f, "739184", "walletuser1", "975310", "975310", "Tan Ah Mei");
        assertTrue(new WalletPrefs(app).isImagineActivationDone(IMSI));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.lbl_imagine_amex_actvn_success), shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(3008, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        shadowOf(details).receiveResult(request.intent, 3008, null);
        assertEquals(View.GONE, details.findViewById(R.id.btn_activate).getVisibility());

        // already activated: back to My Cards
        screen = Robolectric.buildActivity(ImagineAMEXActivationActivity.class, request.intent).setup().get();
        // Once the account is already activated, the form shows that message and sends the user
        // back to MyCardsActivity.
        assertEquals(app.getString(R.string.imagine_actvn_err_already_actvn),
                submit(screen, f, "739184", "walletuser1", "975310", "975310", "Tan Ah Mei"));
        assertEquals(MyCardsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void afterADownloadAnExistingUserCopiesTheCardNumberAndANewUserActivates() {
        // New user leads to the activation form and existing user to the proceed screen; a fresh
        // screen is built for the second check so the first start is not read again.
        ImagineAMEXDledActivity downloaded = Robolectric.buildActivity(ImagineAMEXDledActivity.class).setup().get();
        downloaded.findViewById(R.id.btn_new_user).performClick();
        assertEquals(ImagineAMEXActivationActivity.class.getName(), shadowOf(downloaded).getNextStartedActivity().getComponent().getClassName());
        downloaded = Robolectric.buildActivity(ImagineAMEXDledActivity.class).setup().get();
        downloaded.findViewById(R.id.btn_existing_user).performClick();
        assertEquals(ImagineAMEXDledProceedActivity.class.getName(), shadowOf(downloaded).getNextStartedActivity().getComponent().getClassName());

        ImagineAMEXDledProceedActivity proceed = Robolectric.buildActivity(ImagineAMEXDledProceedActivity.class).setup().get();
        // Offset 105 of the instructions falls on the card-number link; clicking it copies the
        // number to the clipboard and shows a tooltip toast.
        clickSpan((TextView) proceed.findViewById(R.id.lbl_imagine_exst_user_instr), 105);
        assertEquals("376611234567890", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.imagine_copy_pan_tooltip), toast());

        proceed.findViewById(R.id.btn_proceed).performClick();
        // Proceed asks for confirmation; the positive button opens the app's store page and
        // finishes the screen.
        assertEquals("market://details?id=com.mggsoftware.imagineamex", confirm(proceed, DialogInterface.BUTTON_POSITIVE).getDataString());
        assertTrue(proceed.isFinishing());
    }

    @Test
    public void detailsScreensOpenTheAppsLinksAndCalls() {
        // The app link on the PPMC screen opens the store page directly, with no dialog.
        MyCardInfoPPMCActivity ppmc = open(MyCardInfoPPMCActivity.class, PPMC);
        ppmc.findViewById(R.id.m1ppmc_app).performClick();
        assertEquals("market://details?id=sg.com.m1.prepaidmastercard", shadowOf(ppmc).getNextStartedActivity().getDataString());

        MyCardInfoImagineAMEXActivity imagine = open(MyCardInfoImagineAMEXActivity.class, AMEX);
        TextView contact = (TextView) imagine.findViewById(R.id.card_contact_info);
        // Each link on the Imagine screen asks for confirmation first; the positive button then
        // starts a call or a view intent, and confirm returns that intent.
        clickSpan(contact, 40);
        Intent call = confirm(imagine, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+6565550100", call.getDataString());
        clickSpan(contact, 124);
        assertEquals("https://secure.wallet-partner.example/portal/login.do", confirm(imagine, DialogInterface.BUTTON_POSITIVE).getDataString());
        clickSpan((TextView) imagine.findViewById(R.id.card_tnc_info), 40);
        assertEquals("http://www.wallet-partner.example/guide/frequently-asked-questions",
                confirm(imagine, DialogInterface.BUTTON_POSITIVE).getDataString());
        // The screen is reopened before switching to the top-up tab, so the link at offset 275 is
        // read from a freshly built screen.
        imagine = open(MyCardInfoImagineAMEXActivity.class, AMEX);
        imagine.findViewById(R.id.tab_topup).performClick();
        clickSpan((TextView) imagine.findViewById(R.id.card_topup), 275);
        assertEquals("http://www.wallet-partner.example/guide/reloading", confirm(imagine, DialogInterface.BUTTON_POSITIVE).getDataString());
        imagine = open(MyCardInfoImagineAMEXActivity.class, AMEX);
        clickSpan((TextView) imagine.findViewById(R.id.card_contact_info), 95);
        assertEquals("market://details?id=com.mggsoftware.imagineamex", confirm(imagine, DialogInterface.BUTTON_POSITIVE).getDataString());
    }
}
