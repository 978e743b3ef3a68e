/*
 * Boots the app under Robolectric against a local wallet API stub and prints the screen it settles
 * on. start() first sets the properties and phone state the app reads at launch, then builds
 * MainActivity. It follows each activity started in turn until none starts for 3 s, a dialog shows
 * over a screen that is not finishing, or 10 s pass. print() then dumps the visible text of that
 * screen and of any dialog that is showing.
 */
package sg.com.m1.nfcwallet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.sim.SimCard;
import stubs.walletapi.WalletApiServer;

/**
 * The app's start, as a phone runs it: {@code mvn test -Dtest=StartApp}. Starts the wallet API
 * stand-in on loopback, gives the phone the SIM table's subscriber id (sim.applets, by default
 * stubs/data/sim-applets.txt), launches the app and prints the screen it lands on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        WalletApiServer api = WalletApiServer.start(0, WalletApiServer.DEFAULT_DATA);
        System.setProperty("wallet.api.url", api.getUrl());
        // Keeps a sim.applets value given on the command line and otherwise falls back to
        // SimCard.DEFAULT_TABLE, so SimCard.load() and the app read the same table.
        System.setProperty("sim.applets", System.getProperty("sim.applets", SimCard.DEFAULT_TABLE));
        Application app = RuntimeEnvironment.getApplication();
        // Reading the subscriber id on a phone needs READ_PHONE_STATE.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(SimCard.load().getImsi());

        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the SIM service connects and the wallet API answers on the main looper; follow the
        // screens the app starts until one stays
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Idling runs the work posted to the main looper, and the 10 ms sleep in the loop step
            // gives background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                // Each new screen moves the deadline to 3 s ahead, so the loop ends once 3 s pass
                // without another start.
                end = System.currentTimeMillis() + 3000;
            } else if (ShadowAlertDialog.getLatestAlertDialog() != null && !screen.isFinishing()) {
                break;
            }
        }
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
        api.stop();
    }

    /**
     * Skips hidden views together with their children, and prints each TextView that has text,
     * tagged with its class's simple name, depth-first in child order.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
