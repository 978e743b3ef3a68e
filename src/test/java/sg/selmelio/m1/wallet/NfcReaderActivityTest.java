/*
 * Robolectric tests of the NFC reader settings screen and the reader-mode screen.
 * ScreenTestSupport.phone gives a shadowed NfcAdapter that is on or off as asked. The settings
 * screen mirrors that state in its switch image, in the saved reader-mode preference and in
 * whether the reader-mode button responds, and it reads the state again on each resume. The
 * reader-mode screen enables the adapter for itself while resumed and disables it when paused.
 */
package sg.selmelio.m1.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.selmelio.m1.wallet.ScreenTestSupport.background;

import android.nfc.NfcAdapter;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sg.com.m1.nfcwallet.R;

@RunWith(RobolectricTestRunner.class)
public class NfcReaderActivityTest {

    @Test
    public void statusFollowsThePhonesNfcAndOpensReaderModeWhenOn() {
        // With NFC off, the screen turns off the preference that is set just below, and the
        // reader-mode button cannot be clicked.
        NfcAdapter adapter = ScreenTestSupport.phone(false);
        WalletPrefs prefs = new WalletPrefs(RuntimeEnvironment.getApplication());
        prefs.enableNfcReaderMode();
        ActivityController<NfcReaderActivity> controller = Robolectric.buildActivity(NfcReaderActivity.class).setup();
        NfcReaderActivity activity = controller.get();
        Button status = activity.findViewById(R.id.nfc_reader_btn), mode = activity.findViewById(R.id.nfc_reader_mode);
        assertEquals(R.drawable.switch_off_2, background(status));
        assertFalse(prefs.isNfcReaderModeOn());
        assertFalse(mode.isClickable());
        assertEquals(R.drawable.nfc_reader_mode_2, background(mode));

        // turned on in the phone's settings: shown when the screen comes back
        shadowOf(adapter).setEnabled(true);
        // Pausing and resuming is enough for the screen to pick up the adapter's new state.
        controller.pause().resume();
        assertEquals(R.drawable.switch_on_2, background(status));
        assertTrue(prefs.isNfcReaderModeOn());
        assertTrue(mode.isClickable());
        mode.performClick();
        assertEquals(NfcReaderModeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The settings screen finishes after starting reader mode.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readerModeTakesTheTagsWhileResumed() {
        NfcAdapter adapter = ScreenTestSupport.phone(true);
        ActivityController<NfcReaderModeActivity> controller = Robolectric.buildActivity(NfcReaderModeActivity.class).setup();
        // Resuming registers this very activity with the adapter, and nothing has been disabled
        // yet.
        assertSame(controller.get(), shadowOf(adapter).getEnabledActivity());
        assertNull(shadowOf(adapter).getDisabledActivity());
        controller.pause();
        assertSame(controller.get(), shadowOf(adapter).getDisabledActivity());
    }
}
