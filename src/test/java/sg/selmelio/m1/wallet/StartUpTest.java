package sg.selmelio.m1.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sg.selmelio.m1.wallet.PasscodeTestSupport.*;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sg.com.m1.nfcwallet.R;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @AfterClass
    public static void settleSim() throws Exception {
        settle();
    }

    @Test
    public void unmigratedSubscriberAsksTheServerAndLogsInWithItsPasscode() throws Exception {
        Application app = phone(IMSI);
        launch();
        Intent login = next();
        assertEquals(PasscodeLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("MW", login.getStringExtra("LOGIN_TYPE"));
        assertTrue(new WalletPrefs(app).isPasscodeOn(IMSI));
    }

    @Test
    public void migratedSubscriberGoesByTheStoredFlag() throws Exception {
        Application app = phone(IMSI);
        new WalletPrefs(app).markPasscodeMigrated(IMSI);
        new WalletPrefs(app).setPasscodeOn(false, IMSI);
        launch();
        assertEquals(MyCardsActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aSubscriberTheServerDoesNotKnowLogsInWithTheSimPin() throws Exception {
        phone("525039876543210");
        launch();
        assertEquals("Subscriber has not migrated", dialogMessage());
        ok();
        Intent login = next();
        assertEquals(PasscodeLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("PHONE", login.getStringExtra("LOGIN_TYPE"));
    }

    @Test
    public void noWalletWithoutAnM1SimOrInFlightMode() throws Exception {
        Application app = phone(null);
        launch();
        assertEquals(text(R.string.err_no_sim_card), dialogMessage());

        phone("525011234567890");
        launch();
        assertEquals(text(R.string.err_non_m1_subscriber), dialogMessage());

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        launch();
        assertEquals(text(R.string.err_flight_mode_on), dialogMessage());
    }

    @Test
    public void theWalletPinStatusDecidesSetupOrIncompatible() throws Exception {
        phone(IMSI);
        launch("A00000003080000000064901 9041000010 10039000");
        assertEquals(SetupPasscodeActivity.class.getName(), next().getComponent().getClassName());

        // only one status byte right is no success
        launch("A00000003080000000064901 9041000010 01036D00");
        assertEquals(text(R.string.err_incompatible_device), dialogMessage());
    }
}
