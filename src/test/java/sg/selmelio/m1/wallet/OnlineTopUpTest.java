/*
 * Robolectric tests of revealing the prepaid card's number and CVC behind a password, and of
 * topping the card up online. setUp opens a My Cards session for the card's AID, starts the
 * prepaid-card server and the top-up gateway with their default data, publishes their URLs in
 * "ppmc.url" and "narada.url", and records the card's activation as done for the test IMSI. A
 * top-up passes through four screens: the details screen's Top-Up tab, the payment form, the 3-D
 * Secure web step that polls the gateway for the payment status, and the status screen. Each test
 * builds the next screen from the intent the previous one started, and WalletSession's TopUpResult
 * is shared by these screens and read by the tests.
 */
package sg.selmelio.m1.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.selmelio.m1.wallet.ScreenTestSupport.IMSI;
import static sg.selmelio.m1.wallet.ScreenTestSupport.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import sg.com.m1.nfcwallet.R;
import sg.selmelio.m1.wallet.card.TopUpResult;
import stubs.narada.NaradaGateway;
import stubs.ppmc.PpmcServer;

/**
 * Revealing the prepaid card's details and topping it up online, from the card's details screen,
 * against the top-up gateway and 3-D Secure page stand-ins (stubs/data/narada-gateway.txt), the
 * prepaid-card server stand-in and the start's SIM table.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTopUpTest {

    /**
     * AID of the prepaid card under test, used both to set up the session and to open its details
     * screen.
     */
    private static final String PPMC = "A00000000410101201";

    private Application app;
    private PpmcServer ppmc;
    private NaradaGateway gateway;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ScreenTestSupport.myCardsSession(app, PPMC);
        ppmc = PpmcServer.start(0, PpmcServer.DEFAULT_DATA);
        System.setProperty("ppmc.url", ppmc.getUrl());
        startGateway(NaradaGateway.DEFAULT_DATA);
        new WalletPrefs(app).markPmcActivationDone(IMSI);
    }

    @After
    public void tearDown() {
        ppmc.stop();
        gateway.stop();
        System.clearProperty("ppmc.url");
        System.clearProperty("narada.url");
    }

    /**
     * Starts a gateway with the given data, either DEFAULT_DATA or a file path, and points
     * "narada.url" at it. Callers stop the previous gateway first, so the field always holds the
     * one that tearDown will stop.
     */
    private void startGateway(String data) throws Exception {
        gateway = NaradaGateway.start(0, data);
        System.setProperty("narada.url", gateway.getUrl());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MyCardInfoPPMCActivity details() {
        return ScreenTestSupport.open(MyCardInfoPPMCActivity.class, PPMC);
    }

    /**
     * Message of the latest alert dialog as text; it throws if no alert has been shown yet.
     */
    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The screen that a started; its tasks run at once, their results on the main looper. */
    private static Intent next(Activity a) {
        idle();
        // getNextStartedActivity hands out each intent once, so a second call returns null until
        // another screen starts.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Waits for the 3-D Secure screen's status poll (on its timer's thread) to start the next screen. */
    private static Intent nextStarted(Activity a, long ms) throws InterruptedException {
        // Sleeps 20 ms before every check and idles the main looper so that a start made from the
        // timer's thread is seen; it returns null if no screen started within ms milliseconds.
        Intent next = null;
        for (long end = System.currentTimeMillis() + ms; next == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
            next = shadowOf(a).getNextStartedActivity();
        }
        return next;
    }

    /** Show, then the password dialog's Login. */
    private static void reveal(MyCardInfoPPMCActivity details, String password) {
        details.findViewById(R.id.btn_show).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.verifyPasswordTxt)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The login's result arrives through the main looper, so the looper is idled before the
        // caller reads the card fields.
        idle();
    }

    /** Asks for a top-up of the amount on the details screen's Top-Up tab; the screen it opens. */
    private Intent requestTopUp(String amount) throws InterruptedException {
        // Each request opens a fresh details screen, so state left on an earlier screen does not
        // carry over.
        MyCardInfoPPMCActivity details = details();
        details.findViewById(R.id.tab_topup).performClick();
        ((EditText) details.findViewById(R.id.topup_amt)).setText(amount);
        details.findViewById(R.id.btn_topup).performClick();
        return next(details);
    }

    private static Intent pay(OnlineTopUpActivity pay, String number, String cvv, String month, String year) {
        ((EditText) pay.findViewById(R.id.pmc_ccNum)).setText(number);
        ((EditText) pay.findViewById(R.id.pmc_ccCvv)).setText(cvv);
        ((EditText) pay.findViewById(R.id.pmc_ccMonth)).setText(month);
        ((EditText) pay.findViewById(R.id.pmc_ccYear)).setText(year);
        // Returns the screen the confirmation started, or null when the form is refused or the
        // payment fails.
        pay.findViewById(R.id.btn_confirm).performClick();
        return next(pay);
    }

    @Test
    public void revealShowsTheCardNumberAndCvcForAMinute() throws Exception {
        MyCardInfoPPMCActivity details = details();
        View show = details.findViewById(R.id.btn_show);
        assertEquals(View.VISIBLE, show.getVisibility());
        // The right password fills both fields and disables Show while they are visible.
        reveal(details, "246802");
        assertEquals("Card No.: 5264710012345678", text(details, R.id.card_number));
        assertEquals("CVC: 381", text(details, R.id.card_cvc));
        assertFalse(show.isEnabled());

        // The hide task is read by reflection from the private revealTimerTask field, so the test
        // can check its schedule and run it at once instead of waiting a minute.
        java.lang.reflect.Field f = MyCardInfoPPMCActivity.class.getDeclaredField("revealTimerTask");
        f.setAccessible(true);
        TimerTask hide = (TimerTask) f.get(details);
        // The task is due 60000 ms after the reveal, with 2000 ms allowed for the time between
        // scheduling and this check.
        assertEquals(60000, hide.scheduledExecutionTime() - System.currentTimeMillis(), 2000);
        hide.run();
        idle();
        assertEquals("Card No.: --", text(details, R.id.card_number));
        assertEquals("CVC: --", text(details, R.id.card_cvc));
        assertTrue(show.isEnabled());
    }

    @Test
    public void wrongPasswordsAreCountedAndTheFifthLocksTheReveal() {
        MyCardInfoPPMCActivity details = details();
        // The locked message is the one PpmcApi maps from the code "-1005".
        String locked = details.getString(PpmcApi.getInstance().getErrorResId("-1005"));
        // Four wrong passwords each give the wrong-password alert and keep the number hidden; the
        // fifth locks the reveal.
        for (int i = 1; i <= 4; i++) {
            reveal(details, "Pass1357");
            assertEquals(details.getString(R.string.m1ppmc_api_ERROR_WRONG_PASS), alert());
            assertEquals("Card No.: --", text(details, R.id.card_number));
        }
        reveal(details, "Pass1357");
        assertEquals(locked, alert());
        AlertDialog lockAlert = ShadowAlertDialog.getLatestAlertDialog();
        // locked: no password dialog, even with the right password at hand
        details.findViewById(R.id.btn_show).performClick();
        assertNotSame(lockAlert, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(locked, alert());
        // The lock time is saved in shared preferences under "disableLoginTime", outside the
        // screen itself.
        assertTrue(app.getSharedPreferences("M1AndroidSavedData", 0).getLong("disableLoginTime", 0) > 0);
    }

    @Test
    public void topUpRequestChecksTheAmountAndOpensThePaymentScreen() throws Exception {
        MyCardInfoPPMCActivity details = details();
        details.findViewById(R.id.tab_topup).performClick();
        EditText amount = (EditText) details.findViewById(R.id.topup_amt);
        // An empty amount, zero and an amount with a leading zero are each refused with an alert,
        // and the loader never shows.
        String[][] refused = { { "", "Please enter an amount." },
                { "0", "Please enter a valid amount." }, { "05", "Please enter a valid amount." } };
        for (String[] c : refused) {
            amount.setText(c[0]);
            details.findViewById(R.id.btn_topup).performClick();
            assertEquals(c[1], alert());
            assertEquals(View.GONE, details.findViewById(R.id.loader).getVisibility());
        }

        Intent next = requestTopUp("100");
        assertEquals(OnlineTopUpActivity.class.getName(), next.getComponent().getClassName());
        OnlineTopUpActivity pay = Robolectric.buildActivity(OnlineTopUpActivity.class, next).setup().get();
        // The total is top-up plus fee, 100.00 + 0.50 = 100.50, while the balance of 125.50 comes
        // from the card's account.
        assertEquals("$125.50", text(pay, R.id.card_balance_txt));
        assertEquals("$100.00", text(pay, R.id.card_topup_txt));
        assertEquals("$0.50", text(pay, R.id.card_topup_fee_txt));
        assertEquals("$100.50", text(pay, R.id.card_total_amt_txt));
        // no stored card: a new card it is
        assertEquals(View.GONE, pay.findViewById(R.id.pmc_chkStoredCC).getVisibility());
        assertTrue(((CheckBox) pay.findViewById(R.id.pmc_chkNewCC)).isChecked());
    }

    @Test
    public void topUpRequestErrorsAndUnregisteredCardsStayOnTheDetailsScreen() throws Exception {
        // Template for one account line of the gateway data: the first %s is the registration
        // state and the second is the case's code, and each case also adds a fee line.
        String account = "account 5264710012345678 %s 125.50 NO_DATA 5264710012345678 381 12/29 246802 %s\n";
        String[][] cases = { { "Registered", "CRDEXP", app.getString(R.string.m1ppmc_api_ERROR_EXPIRED_CARD) },
                { "Registered", "LESZER", app.getString(R.string.m1ppmc_api_ERROR_OVER_THOUSAND) },
                { "Unregistered", "", "You have not registered for this Northwind Prepaid MasterCard/ NFC PMC account. Please register via the mobile app or at https://prepaidmastercard.northwind.example." } };
        for (String[] c : cases) {
            // Each case writes its own data file, deleted when the JVM exits, and restarts the
            // gateway with it.
            File data = File.createTempFile("gateway", ".txt");
            data.deleteOnExit();
            Files.write(Paths.get(data.getPath()), (String.format(account, c[0], c[1]) + "fee .50\n").getBytes());
            gateway.stop();
            startGateway(data.getPath());
            MyCardInfoPPMCActivity details = details();
            details.findViewById(R.id.tab_topup).performClick();
            ((EditText) details.findViewById(R.id.topup_amt)).setText("20");
            details.findViewById(R.id.btn_topup).performClick();
            // No screen starts; the message goes into the details screen's loader text, and the
            // loader icon is hidden.
            assertEquals(null, next(details));
            assertEquals(c[2], text(details, R.id.loader_txt));
            assertEquals(View.GONE, details.findViewById(R.id.loader_ico).getVisibility());
        }
        // the gateway does not answer: the general error, not the last request's result
        MyCardInfoPPMCActivity details = details();
        // The gateway is stopped after the details screen is open, so only the top-up request
        // meets the stopped gateway.
        gateway.stop();
        details.findViewById(R.id.tab_topup).performClick();
        ((EditText) details.findViewById(R.id.topup_amt)).setText("20");
        details.findViewById(R.id.btn_topup).performClick();
        assertEquals(null, next(details));
        assertEquals(app.getString(R.string.m1ppmc_api_ERROR_GENERAL), text(details, R.id.loader_txt));
        // A running gateway is restored for tearDown to stop.
        startGateway(NaradaGateway.DEFAULT_DATA);
    }

    @Test
    public void payByCardChecksTheCardAndOpensThe3DSecureStep() throws Exception {
        OnlineTopUpActivity pay = Robolectric.buildActivity(OnlineTopUpActivity.class, requestTopUp("100")).setup().get();
        String cvc = "The 3-digit CVC entered is incorrect/invalid. Please re-enter the CVC number or call your bank for assistance.";
        // Each of these forms shows an alert and starts no screen; the card numbers and CVC
        // lengths are used as given.
        String[][] refused = { { "", "123", "12", "29", "Please enter a credit card number." },
                { "4111111111111111", "", "12", "29", "Please enter the 3-digit CVC number." },
                { "4111111111111111", "123", "13", "29", "The Month/Year entered is incorrect/invalid. Please re-enter the Month/Year or call your bank for assistance." },
                { "6011111111111117", "123", "12", "29", "You have entered an invalid/incorrect credit card number. Please re-enter your credit/debit card number or call your bank for assistance." },
                { "5500000000000004", "1234", "12", "29", cvc }, { "378282246310005", "123", "12", "29", cvc } };
        for (String[] c : refused) {
            assertEquals(null, pay(pay, c[0], c[1], c[2], c[3]));
            assertEquals(c[4], alert());
        }
        // a card the gateway declines (010)
        assertEquals(null, pay(pay, "4000000000000002", "123", "12", "29"));
        // A declined card shows the general error in the form's loader text rather than in an
        // alert.
        assertEquals(app.getString(R.string.m1ppmc_api_ERROR_GENERAL), text(pay, R.id.loader_txt));
        // the gateway does not answer the payment
        pay = Robolectric.buildActivity(OnlineTopUpActivity.class, requestTopUp("100")).setup().get();
        gateway.stop();
        assertEquals(null, pay(pay, "4111111111111111", "123", "12", "29"));
        assertEquals(app.getString(R.string.m1ppmc_api_ERROR_GENERAL), text(pay, R.id.loader_txt));
        startGateway(NaradaGateway.DEFAULT_DATA);
        // the gateway answers the payment with an HTTP error
        pay = Robolectric.buildActivity(OnlineTopUpActivity.class, requestTopUp("100")).setup().get();
        // Points the gateway URL at the path "/none" on the same server, so the payment request
        // gets an HTTP error.
        System.setProperty("narada.url", new URL(new URL(gateway.getUrl()), "/none").toString());
        assertEquals(null, pay(pay, "4111111111111111", "123", "12", "29"));
        assertEquals(app.getString(R.string.m1ppmc_api_ERROR_GENERAL), text(pay, R.id.loader_txt));
        System.setProperty("narada.url", gateway.getUrl());

        pay = Robolectric.buildActivity(OnlineTopUpActivity.class, requestTopUp("100")).setup().get();
        Intent web = pay(pay, "4111111111111111", "123", "12", "29");
        assertEquals(OnlineTopUpWebActivity.class.getName(), web.getComponent().getClassName());
        TopUpResult topUp = WalletSession.getInstance().getTopUpResult();
        // On success the TopUpResult's card number holds the 3-D Secure page's URL on the local
        // gateway, and its card category equals its transaction reference.
        assertTrue(topUp.getCardNumber().matches("http://127\\.0\\.0\\.1:\\d+/acs"));
        assertEquals(topUp.getTxRefNo(), topUp.getCardCategory());
    }

    @Test
    public void threeDSecurePageThenStatusPollingShowsTheResultAndTheStoredCardServesTheNextTopUp() throws Exception {
        OnlineTopUpActivity pay = Robolectric.buildActivity(OnlineTopUpActivity.class, requestTopUp("100")).setup().get();
        ((CheckBox) pay.findViewById(R.id.pmc_chkPreferredCC)).setChecked(true);
        ActivityController<OnlineTopUpWebActivity> web = Robolectric.buildActivity(OnlineTopUpWebActivity.class,
                pay(pay, "4111111111111111", "123", "12", "29")).setup();
        // The web step's page is read only after the main looper has run its queued tasks.
        idle();
        WebView page = (WebView) web.get().findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("one-time password"));
        // The page is loaded as data, with the 3-D Secure URL from the TopUpResult as its base
        // URL.
        assertEquals(WalletSession.getInstance().getTopUpResult().getCardNumber(), shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);

        // Once the gateway reports the payment as paid, a status poll from the web step's timer
        // thread starts the status screen; the test allows 8 s for it.
        gateway.setPaid(true);
        Intent status = nextStarted(web.get(), 8000);
        // Destroying the web step ends its polling before the next screens run.
        web.destroy();
        assertEquals(OnlineTopUpStatusActivity.class.getName(), status.getComponent().getClassName());
        OnlineTopUpStatusActivity result = Robolectric.buildActivity(OnlineTopUpStatusActivity.class, status).setup().get();
        assertEquals("Reference No.: " + WalletSession.getInstance().getTopUpResult().getTxRefNo(), text(result, R.id.topup_trans_ref));
        assertTrue(text(result, R.id.topup_newbal).startsWith("You have topped up $100.00 to your NFC PMC account number '5264 7100 1234 5678'."));
        result.findViewById(R.id.btn_ok).performClick();
        assertEquals(MyCardInfoPPMCActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());

        // the new balance, and the card kept for the next top-up
        pay = Robolectric.buildActivity(OnlineTopUpActivity.class, requestTopUp("50")).setup().get();
        // The new balance is 125.50 + 100.00 = 225.50.
        assertEquals("$225.50", text(pay, R.id.card_balance_txt));
        CheckBox stored = (CheckBox) pay.findViewById(R.id.pmc_chkStoredCC);
        // Only the last four digits of the card used earlier, 4111111111111111, are shown, and the
        // stored card is preselected.
        assertEquals("Use XXXX-XXXX-XXXX-1111", stored.getText().toString());
        assertTrue(stored.isChecked());
        // Confirming with the stored card needs no card fields to be filled in.
        pay.findViewById(R.id.btn_confirm).performClick();
        assertEquals(OnlineTopUpWebActivity.class.getName(), next(pay).getComponent().getClassName());
    }

    @Test
    public void noAnswerWithin300SecondsFailsTheTopUp() throws Exception {
        OnlineTopUpActivity pay = Robolectric.buildActivity(OnlineTopUpActivity.class, requestTopUp("100")).setup().get();
        ActivityController<OnlineTopUpWebActivity> web = Robolectric.buildActivity(OnlineTopUpWebActivity.class,
                pay(pay, "4111111111111111", "123", "12", "29")).setup();
        TopUpResult topUp = WalletSession.getInstance().getTopUpResult();
        // The first poll sets a status; the loop waits up to 8 s of real time for it.
        for (long end = System.currentTimeMillis() + 8000; topUp.getStatus() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals("Transaction Pending", topUp.getStatus());
        // A short wait and an idle show that a pending answer starts no screen by itself.
        Thread.sleep(200);
        idle();
        assertEquals(null, shadowOf(web.get()).getNextStartedActivity());
        // Moving the looper's clock past 300 s fires the timeout, which marks the top-up failed
        // and starts the status screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        Intent status = shadowOf(web.get()).getNextStartedActivity();
        web.destroy();
        assertEquals("Transaction Failed", topUp.getStatus());
        OnlineTopUpStatusActivity result = Robolectric.buildActivity(OnlineTopUpStatusActivity.class, status).setup().get();
        assertEquals("Top-Up Failed", text(result, R.id.topup_success));
        assertTrue(text(result, R.id.topup_newbal).startsWith("Sorry, Top-Up for NFC PMC account number '5264 7100 1234 5678' is unsuccessful."));
    }

    @Test
    public void leavingThe3DSecureStepStopsItsStatusPollsAndTimeout() throws Exception {
        OnlineTopUpActivity pay = Robolectric.buildActivity(OnlineTopUpActivity.class, requestTopUp("100")).setup().get();
        Intent step = pay(pay, "4111111111111111", "123", "12", "29");
        // back before the first poll: no poll and no timeout opens the status screen later
        OnlineTopUpWebActivity web = Robolectric.buildActivity(OnlineTopUpWebActivity.class, step).setup().get();
        idle();
        web.findViewById(R.id.btn_back).performClick();
        assertEquals(OnlineTopUpActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        // 6 s of real time lets any poll still scheduled fire, and 301 s of looper time passes the
        // timeout; neither may start a screen.
        Thread.sleep(6000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        assertEquals(null, shadowOf(web).getNextStartedActivity());

        // back while the first poll's answer is on its way: no next round is scheduled
        web = Robolectric.buildActivity(OnlineTopUpWebActivity.class, step).setup().get();
        TopUpResult topUp = WalletSession.getInstance().getTopUpResult();
        for (long end = System.currentTimeMillis() + 8000; topUp.getStatus() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        web.findViewById(R.id.btn_back).performClick();
        idle();
        // pollTimer is a field of OnlineTopUpWebActivity that the test can read, and null shows
        // that the timer was dropped when the screen was left.
        assertEquals(null, web.pollTimer);
    }
}
