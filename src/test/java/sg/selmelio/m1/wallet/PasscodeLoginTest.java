/*
 * Tests PasscodeLoginActivity in the two modes chosen by its LOGIN_TYPE extra. With "MW", the
 * typed passcode is checked by the wallet server, and three wrong tries store a one-hour block in
 * WalletPrefs. With "PHONE", the digits are checked as the SIM PIN, and a correct PIN leads to a
 * new passcode or to setup.
 */
package sg.selmelio.m1.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sg.selmelio.m1.wallet.PasscodeTestSupport.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.com.m1.nfcwallet.R;

@RunWith(RobolectricTestRunner.class)
public class PasscodeLoginTest {

    @AfterClass
    public static void settleSim() throws Exception {
        settle();
    }

    private static Activity login(String type) {
        // Each call builds a new login screen with the given mode.
        return start(PasscodeLoginActivity.class, new Intent().putExtra("LOGIN_TYPE", type));
    }

    @Test
    public void theServerPasscodeOpensMyCards() throws Exception {
        phone(IMSI);
        // The SIM is connected because a correct passcode moves on to MyCardsActivity.
        sim();
        Activity login = login("MW");
        type(login, PASSCODE);
        assertEquals(MyCardsActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void threeWrongPasscodesBlockTheLoginForAnHour() throws Exception {
        Application app = phone(IMSI);
        Activity login = login("MW");
        type(login, "111111");
        // The first wrong passcode is answered with this exact text in a dialog rather than a
        // string resource.
        assertEquals("Incorrect passcode", dialogMessage());
        type(login, "111111");
        type(login, "111111");
        // The third wrong passcode reaches the limit and reports the full hour.
        assertEquals(text(R.string.passcode_login_maxattempt, "60 minutes"), dialogMessage());
        // The stored block end lies over 59 and at most 60 minutes ahead, so it was set to an hour
        // from the third failure.
        long left = new WalletPrefs(app).getLastLoginBlock(IMSI) - System.currentTimeMillis();
        assertTrue(left > 59 * 60000L && left <= 60 * 60000L);

        // while the block lasts, no request: the time left is shown
        type(login, PASSCODE);
        // Even the right passcode only gets the block message, now rounded to 59 minutes.
        assertEquals(text(R.string.passcode_login_maxattempt, "59 minutes"), dialogMessage());
    }

    @Test
    public void theSimPinLeadsToANewPasscodeOrToSetup() throws Exception {
        Application app = phone(IMSI);
        sim(PIN_LINES);
        Activity login = login("PHONE");
        type(login, "111111");
        // The SIM answers a wrong PIN with 2 tries left, shown with the plural resource.
        assertEquals(app.getResources().getQuantityString(R.plurals.passcode_err_incorrect, 2, 2), dialogMessage());
        type(login, "999999");
        assertEquals(text(R.string.err_generic), dialogMessage());
        // With this PIN the SIM reports that no PIN is set up, which sends the login to
        // SetupPasscodeActivity.
        type(login, "000000");
        assertEquals(SetupPasscodeActivity.class.getName(), next().getComponent().getClassName());

        // A new login screen, since the earlier one has moved on; the correct PIN starts a change
        // of the "RESET" kind.
        login = login("PHONE");
        type(login, "123456");
        Intent reset = next();
        assertEquals(PasscodeChangeActivity.class.getName(), reset.getComponent().getClassName());
        assertEquals("RESET", reset.getStringExtra("CHG_TYPE"));
    }
}
