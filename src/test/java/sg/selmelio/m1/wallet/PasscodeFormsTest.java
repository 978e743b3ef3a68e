/*
 * Drives the passcode form screens through Robolectric against the served wallet API and the SIM
 * set up by PasscodeTestSupport. These screens are first setup, reset after an NRIC check, and
 * change with or without checking the old passcode. Each test picks a subscriber with phone(),
 * connects the SIM with sim() when the screen will reach it, then fills and submits a screen. It
 * asserts on the dialog or toast shown, the next started intent, WalletPrefs and what the server
 * now accepts. The leaving tests share leaveWhileAsking, which proves that a reply arriving after
 * the screen is destroyed shows and starts nothing.
 */
package sg.selmelio.m1.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.selmelio.m1.wallet.PasscodeTestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import sg.com.m1.nfcwallet.R;
import sg.selmelio.m1.wallet.rest.M1WalletRequest;

@RunWith(RobolectricTestRunner.class)
public class PasscodeFormsTest {

    /**
     * A second subscriber and passcode, distinct from IMSI and PASSCODE, so serverTakes after a
     * setup or change proves the server now takes this new value.
     */
    private static final String NEW_SUBSCRIBER = "525039876543210", NEW_PASSCODE = "135790";

    @AfterClass
    public static void settleSim() throws Exception {
        // Runs once after the class, so a test that left extra SIM lines or a pending SIM request
        // cannot affect the next test class.
        settle();
    }

    private static boolean serverTakes(String imsi, String passcode) throws Exception {
        // Runs the passcode login call on the test thread and reports whether the response was
        // successful; the tests use it to confirm the server now accepts a passcode.
        return M1WalletRequest.getInstance().getService().loginPasscode(imsi, passcode).execute().isSuccessful();
    }

    /** Presses the button that asks the server, leaves the screen, and runs until the answer: nothing follows. */
    private static void leaveWhileAsking(ActivityController<? extends Activity> screen, int button) throws Exception {
        // Remembered so that a dialog shown after the screen is gone would appear as a different
        // instance.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.get().findViewById(button).performClick();
        // The screen is torn down right after the click, while the request is still outstanding,
        // so the reply reaches a destroyed activity.
        screen.pause().stop().destroy();
        // The loader hiding marks the reply's arrival; until gives up after 5 s without failing,
        // so the checks below always run.
        until(() -> screen.get().findViewById(R.id.loader).getVisibility() != View.VISIBLE);
        // The same latest dialog and no started screen mean the late reply was dropped.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void firstSetupStoresThePasscodeAndOpensMyCards() throws Exception {
        Application app = phone(NEW_SUBSCRIBER);
        // The SIM is connected because this submission passes the form checks and goes on to the
        // server.
        sim();
        Activity setup = start(SetupPasscodeActivity.class, new Intent());
        // The same six digits twice pass every check, so the success dialog follows the request.
        submit(setup, NEW_PASSCODE, NEW_PASSCODE);
        assertEquals(text(R.string.passcode_change_success), dialogMessage());
        // Pressing OK is what opens MyCardsActivity; before it, nothing is started.
        ok();
        assertEquals(MyCardsActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(new WalletPrefs(app).isPasscodeOn(NEW_SUBSCRIBER));
        assertTrue(serverTakes(NEW_SUBSCRIBER, NEW_PASSCODE));
    }

    @Test
    public void setupWantsSixDigitsTwice() throws Exception {
        // No sim() here: every submission below fails a check on the form and is answered with a
        // toast.
        phone(NEW_SUBSCRIBER);
        Activity setup = start(SetupPasscodeActivity.class, new Intent());
        // The checks run in order, blank first, then length (five digits fail), then a blank
        // confirmation, then a mismatch; each later case is reached only once the earlier ones
        // pass.
        submit(setup, "", "");
        assertEquals(text(R.string.passcode_setup_err_blank), toastText());
        submit(setup, "12345", "12345");
        assertEquals(text(R.string.passcode_setup_err_length), toastText());
        submit(setup, NEW_PASSCODE, "");
        assertEquals(text(R.string.passcode_setup_cfm_err_blank), toastText());
        submit(setup, NEW_PASSCODE, "135791");
        assertEquals(text(R.string.passcode_setup_cfm_err_mismatch), toastText());
    }

    @Test
    public void leavingSetupWhileItAsksShowsNothing() throws Exception {
        phone(NEW_SUBSCRIBER);
        sim();
        // Built through a controller rather than start() so that leaveWhileAsking can pause, stop
        // and destroy it.
        ActivityController<SetupPasscodeActivity> setup = Robolectric.buildActivity(SetupPasscodeActivity.class).setup();
        ((TextView) setup.get().findViewById(R.id.txt_enter_new_passcode)).setText(NEW_PASSCODE);
        ((TextView) setup.get().findViewById(R.id.txt_reenter_new_passcode)).setText(NEW_PASSCODE);
        leaveWhileAsking(setup, R.id.btn_submit);
    }

    @Test
    public void aForgottenPasscodeIsResetAfterTheNricCheck() throws Exception {
        // IMSI and NRIC are the pair the reset check accepts.
        phone(IMSI);
        Activity login = start(PasscodeLoginActivity.class, new Intent());
        // The login screen's info button is the way into the reset; the intent it started is
        // handed to the reset screen.
        login.findViewById(R.id.btn_info).performClick();
        Activity reset = start(PasscodeResetActivity.class, next());
        ((TextView) reset.findViewById(R.id.txt_enter_nric)).setText(NRIC);
        // The typed NRIC must not have reached the log output at this point.
        assertFalse(ShadowLog.getLogs().toString().contains(NRIC));
        submit(reset);
        assertEquals(text(R.string.passcode_reset_verification_success), dialogMessage());
        ok();
        Intent change = next();
        assertEquals(PasscodeChangeActivity.class.getName(), change.getComponent().getClassName());
        // The "RESET" extra marks the change as following a reset, the same extra the test below
        // uses to start the change screen.
        assertEquals("RESET", change.getStringExtra("CHG_TYPE"));
    }

    @Test
    public void threeWrongNricsBlockTheResetForAnHour() throws Exception {
        phone(IMSI);
        Activity reset = start(PasscodeResetActivity.class, new Intent());
        // Three submissions of an NRIC that does not match; the third reaches the limit.
        for (int i = 0; i < 3; i++) {
            ((TextView) reset.findViewById(R.id.txt_enter_nric)).setText("S0000000A");
            submit(reset);
        }
        assertEquals(text(R.string.verification_maxattempt, "60 minutes"), dialogMessage());

        // A fresh login screen reads the stored block: with a little under an hour left, its info
        // button shows 59 minutes and starts no reset screen.
        Activity login = start(PasscodeLoginActivity.class, new Intent());
        login.findViewById(R.id.btn_info).performClick();
        assertEquals(text(R.string.verification_maxattempt, "59 minutes"), dialogMessage());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void leavingTheResetWhileItAsksShowsNothing() throws Exception {
        phone(IMSI);
        ActivityController<PasscodeResetActivity> reset = Robolectric.buildActivity(PasscodeResetActivity.class).setup();
        ((TextView) reset.get().findViewById(R.id.txt_enter_nric)).setText(NRIC);
        leaveWhileAsking(reset, R.id.btn_submit);
    }

    @Test
    public void theNewPasscodeAfterAResetMigratesAndLiftsTheBlocks() throws Exception {
        WalletPrefs prefs = new WalletPrefs(phone(IMSI));
        // Both blocks are set an hour ahead so that clearing them to 0 is visible after the
        // change.
        prefs.setLastLoginBlock(IMSI, System.currentTimeMillis() + 3600000L);
        prefs.setLastVerificationBlock(IMSI, System.currentTimeMillis() + 3600000L);
        Activity change = start(PasscodeChangeActivity.class, new Intent().putExtra("CHG_TYPE", "RESET"));
        submit(change, NEW_PASSCODE, NEW_PASSCODE);
        ok();
        assertTrue(prefs.isPasscodeMigrated(IMSI));
        assertEquals(0L, prefs.getLastLoginBlock(IMSI));
        assertEquals(0L, prefs.getLastVerificationBlock(IMSI));
        Intent cards = next();
        assertEquals(MyCardsActivity.class.getName(), cards.getComponent().getClassName());
        // MyCardsActivity opens with FLAG_ACTIVITY_CLEAR_TASK, so the screens of the reset flow
        // leave the task.
        assertTrue((cards.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(serverTakes(IMSI, NEW_PASSCODE));
    }

    @Test
    public void changingThePasscodeChecksTheOldOneFirst() throws Exception {
        // The passcode is turned on so the manage screen's change button leads to the check of the
        // old passcode.
        new WalletPrefs(phone(IMSI)).setPasscodeOn(true, IMSI);
        Activity manage = start(PasscodeManageActivity.class, new Intent());
        manage.findViewById(R.id.btn_change_passcode).performClick();
        Activity verify = start(PasscodeChangeVerifyActivity.class, next());
        // Typing the current passcode on the keypad passes the check and starts the change screen.
        type(verify, PASSCODE);
        Activity change = start(PasscodeChangeActivity.class, next());
        submit(change, NEW_PASSCODE, NEW_PASSCODE);
        ok();
        // After a normal change, unlike after a reset, the test checks only that the change screen
        // finishes on OK.
        assertTrue(change.isFinishing());
        assertTrue(serverTakes(IMSI, NEW_PASSCODE));
    }

    @Test
    public void leavingTheOldPasscodeCheckWhileItAsksShowsNothing() throws Exception {
        phone(IMSI);
        ActivityController<PasscodeChangeVerifyActivity> verify = Robolectric.buildActivity(PasscodeChangeVerifyActivity.class).setup();
        // Only the digits are typed, without enter, so that the enter press inside
        // leaveWhileAsking is what sends the request.
        keys(verify.get(), PASSCODE);
        leaveWhileAsking(verify, R.id.key_enter);
    }
}
