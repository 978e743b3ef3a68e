/*
 * Tests the guards around the app's screens. Turning the passcode off goes through
 * PasscodeManageActivity and PasscodeToggleActivity. The SIM PIN challenge protects set-as-default
 * and turning NFC on, and an idle limit is checked when a screen resumes. The tests use the same
 * phone, SIM and keypad helpers, and settle() afterwards leaves the SIM as it was at the start.
 */
package sg.selmelio.m1.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.selmelio.m1.wallet.PasscodeTestSupport.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sg.com.m1.nfcwallet.R;

@RunWith(RobolectricTestRunner.class)
public class PasscodeGuardTest {

    @AfterClass
    public static void settleSim() throws Exception {
        settle();
    }

    @Test
    public void turningThePasscodeOffClosesTheAppsScreens() throws Exception {
        WalletPrefs prefs = new WalletPrefs(phone(IMSI));
        prefs.setPasscodeOn(true, IMSI);
        // Built through a controller so it can be stopped while the toggle screen runs and resumed
        // afterwards.
        ActivityController<PasscodeManageActivity> manage = Robolectric.buildActivity(PasscodeManageActivity.class).setup();
        manage.get().findViewById(R.id.passcode_btn).performClick();
        // Idling the main looper lets the click's queued work start the toggle screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent toggle = next();
        // The extra defaults to true here, so a missing extra fails as well as a turn-on request.
        assertFalse(toggle.getBooleanExtra(WalletConstants.turnOnPasscodeExtra, true));
        // Paused and stopped as it would be beneath the toggle screen.
        manage.pause().stop();

        Activity screen = start(PasscodeToggleActivity.class, toggle);
        // The correct passcode finishes the toggle screen, turns the passcode off in WalletPrefs
        // and shows the turn-off toast.
        type(screen, PASSCODE);
        assertTrue(screen.isFinishing());
        assertFalse(prefs.isPasscodeOn(IMSI));
        assertEquals(text(R.string.passcode_toggle_turnoff_passcode_message), toastText());
        // Back on the manage screen after the passcode is off: resuming makes it finish itself.
        manage.restart().start().resume();
        assertTrue(manage.get().isFinishing());
    }

    @Test
    public void theSimPinGuardsSetAsDefaultAndNfcOn() throws Exception {
        Application app = phone(IMSI);
        // PIN_LINES add the SIM's answers for 000000 and 999999 beside the start's table.
        sim(PIN_LINES);
        Activity challenge = start(SetAsDefaultPINChallengeActivity.class, new Intent());
        type(challenge, "111111");
        // A wrong PIN shows the plural message for 2 tries left, filled with the number 2.
        assertEquals(app.getResources().getQuantityString(R.plurals.passcode_err_incorrect, 2, 2), toastText());
        type(challenge, "999999");
        assertEquals(text(R.string.err_generic), toastText());
        type(challenge, "123456");
        assertTrue(challenge.isFinishing());
        // Success finishes the challenge with this result code; the NFC-on screen below ends with
        // the same one.
        assertEquals(3001, shadowOf(challenge).getResultCode());

        Activity nfcOn = start(PasscodeNfcOnActivity.class, new Intent());
        type(nfcOn, "999999");
        assertEquals(text(R.string.err_generic), toastText());
        type(nfcOn, "123456");
        assertTrue(nfcOn.isFinishing());
        assertEquals(3001, shadowOf(nfcOn).getResultCode());
    }

    @Test
    public void aScreenResumedAfterTenIdleMinutesGoesBackToTheStart() throws Exception {
        WalletPrefs prefs = new WalletPrefs(phone(IMSI));
        ActivityController<SetAsDefaultPINChallengeActivity> challenge = Robolectric.buildActivity(SetAsDefaultPINChallengeActivity.class).setup();
        challenge.pause().stop();
        // Nine idle minutes: resuming starts nothing.
        prefs.setActiveTimestamp(System.currentTimeMillis() - 9 * 60000L);
        challenge.restart().start().resume();
        assertNull(shadowOf(challenge.get()).getNextStartedActivity());

        challenge.pause().stop();
        // Eleven idle minutes: resuming starts MainActivity and finishes the screen, so the limit
        // lies between these two values.
        prefs.setActiveTimestamp(System.currentTimeMillis() - 11 * 60000L);
        challenge.restart().start().resume();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(challenge.get().isFinishing());
    }
}
