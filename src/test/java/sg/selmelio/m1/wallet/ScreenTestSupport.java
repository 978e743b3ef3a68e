package sg.selmelio.m1.wallet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** The phone's part for the screen tests: a subscriber, an NFC adapter, waits and drawn switches. */
final class ScreenTestSupport {

    static final String IMSI = "525031234567890";

    private ScreenTestSupport() {
    }

    /** Gives the phone the subscriber id and an NFC adapter, switched on or off. */
    static NfcAdapter phone(boolean nfcOn) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(IMSI);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(nfcOn);
        return adapter;
    }

    /** Runs the main looper until the condition holds (worker threads post their results there). */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** The drawable resource a view's background was loaded from. */
    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
