package sg.selmelio.m1.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sg.selmelio.m1.wallet.util.WalletUtils;

@RunWith(RobolectricTestRunner.class)
public class WalletStateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void passcodeStateAndBlocksAreKeptPerSubscriber() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("525031111111111");
        WalletPrefs prefs = new WalletPrefs(app);

        // written under one identity name, read under another: the same subscriber
        prefs.setLastLoginBlock(WalletUtils.getImsi(app), 42L);
        assertEquals(42L, prefs.getLastLoginBlock(WalletUtils.getUserKey(app)));
        assertEquals(0L, prefs.getLastLoginBlock("525032222222222"));

        prefs.enablePasscode();
        assertTrue(prefs.isPasscodeOn(WalletUtils.getDeviceImsi(app)));
        assertFalse(prefs.isPasscodeOn("525032222222222"));
        prefs.setPasscodeOn(true, "525032222222222");
        prefs.disablePasscode();
        assertFalse(prefs.isPasscodeOn("525031111111111"));
        assertTrue(prefs.isPasscodeOn("525032222222222"));

        assertTrue(prefs.getPmcValue("525031111111111").contains("--"));
        prefs.setPmcValue("525031111111111", "12.50");
        assertEquals("12.50", prefs.getPmcValue(WalletUtils.getDeviceId(app)));
        prefs.removePmcValue("525031111111111");
        assertTrue(prefs.getPmcValue("525031111111111").contains("--"));
    }

    @Test
    public void sessionIsInvalidAfterTenIdleMinutes() {
        WalletSession session = WalletSession.getInstance();
        assertTrue(session.isSessionValid(app));

        session.refreshActivityState(app);
        assertTrue(session.isSessionValid(app));
        assertEquals(session.getLastActive(), new WalletPrefs(app).getActiveTimestamp());

        new WalletPrefs(app).setActiveTimestamp(System.currentTimeMillis() - 599000L);
        assertTrue(session.isSessionValid(app));
        new WalletPrefs(app).setActiveTimestamp(System.currentTimeMillis() - 601000L);
        assertFalse(session.isSessionValid(app));
    }
}
