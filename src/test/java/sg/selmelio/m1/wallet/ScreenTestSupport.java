/*
 * Sets up the phone state shared by the screen tests and gives them small helpers. phone gives the
 * app a subscriber id and an NFC adapter. myCardsSession fills WalletSession with the SIM's cards
 * and the prepaid card's details. open sets the session's card index and builds a screen. await,
 * text and background let tests wait on the main looper and read views. The session is a
 * singleton, so myCardsSession must run before open and before any screen that reads the session.
 */
package sg.selmelio.m1.wallet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.calnelio.tsm.SimTestSupport;
import com.calnelio.tsm.agentlibrary.proxy.Agent;
import com.calnelio.tsm.agentlibrary.proxy.Configuration;

import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sg.selmelio.m1.wallet.card.CardApplication;

/**
 * The phone's part for the screen tests: a subscriber, an NFC adapter, the session My Cards
 * leaves, waits, texts and drawn switches.
 */
final class ScreenTestSupport {

    /**
     * The subscriber id that phone and myCardsSession give the phone; tests use it as the key for
     * WalletPrefs values.
     */
    static final String IMSI = "525031234567890";

    private ScreenTestSupport() {
    }

    /** Gives the phone the subscriber id and an NFC adapter, switched on or off. */
    static NfcAdapter phone(boolean nfcOn) {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the subscriber id is set, so code that checks it can
        // read the id.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(IMSI);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // NFC is declared as a system feature before the adapter is requested.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(nfcOn);
        return adapter;
    }

    /**
     * The subscriber on the start's SIM table and the session as My Cards leaves it for a card's
     * screens: the SIM's cards, the prepaid card's details as the session's LoginLockout, active
     * now. The screens' tasks run at once, their results on the main looper.
     */
    static void myCardsSession(Application app, String ppmcAid) throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(IMSI);
        SimTestSupport.connectSim();
        // Called for its side effect only; the returned instance is discarded.
        Agent.getInstance(new Configuration(), null, null);
        // Background work now runs on the calling thread, so tests only need to idle the main
        // looper to see results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        WalletSession ws = WalletSession.getInstance();
        // The card list comes from the SIM connected just above.
        ws.setItems(CardWallet.getInstance().findMyCards2());
        ws.setCreditCardInfo(CardWallet.getInstance().fetchCreditCardInfo(ppmcAid));
        ws.clearTimedOut();
        ws.refreshActivityState(app);
    }

    /** Opens a card's screen as the gallery does, on the session's card with this AID. */
    static <T extends Activity> T open(Class<T> screen, String aid) {
        // There is no break, so if an AID appears twice the last match wins; if none matches, the
        // card index stays as it was.
        List<CardApplication> items = WalletSession.getInstance().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getAid().equals(aid)) {
                WalletSession.getInstance().setCardIndex(i);
            }
        }
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Idling after setup lets results the screen posted while starting, such as a fetched
        // balance, reach its views before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until the condition holds (worker threads post their results there). */
    static void await(Callable<Boolean> done) throws Exception {
        // Gives up after 5 seconds with a "timed out" failure; a condition already true returns at
        // once, without idling.
        long end = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Overload for views inside a layout rather than an activity.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The drawable resource a view's background was loaded from. */
    static int background(View view) {
        // Assumes the view has a background; returns the drawable resource id it was created from,
        // for comparison with R.drawable values.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
