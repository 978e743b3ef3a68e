/*
 * Shared setup for the start-up and passcode screen tests. phone() gives Robolectric's application
 * a subscriber id and starts the wallet API. sim() and launch() connect the SIM service, which
 * answers from a table file named by the system property sim.applets. requestedAt and stale record
 * the last SIM request, so awaitQuiet waits out its timeout and settle() can restore the start's
 * table. The other helpers press keys and buttons, run the main looper until the screen answers,
 * and read back the latest dialog, toast and started intent.
 */
package sg.selmelio.m1.wallet;

import static org.junit.Assert.assertNotNull;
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
import android.widget.TextView;
import android.widget.Toast;

import com.calnelio.tsm.SimTestSupport;
import com.calnelio.tsm.agentlibrary.proxy.Agent;
import com.calnelio.tsm.agentlibrary.proxy.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sg.com.m1.nfcwallet.R;
import sg.selmelio.m1.wallet.rest.WalletApiTestSupport;
import stubs.sim.SimCard;

/** The phone, the SIM and the wallet API for the start-up and passcode screen tests. */
public final class PasscodeTestSupport {

    /**
     * IMSI and PASSCODE are the pair the served wallet API accepts, and NRIC the one its reset
     * check matches, as the login and reset tests show.
     */
    public static final String IMSI = "525031234567890", PASSCODE = "246810", NRIC = "S1234567D";
    /** PIN verify answers beside the start's table (123456 verifies, others leave 2 tries): 000000 finds no PIN set up, 999999 gets 6D00. */
    public static final String[] PIN_LINES = {
        "A00000003080000000064901 90440000170FA00000003080000000063D0053544B0630303030303000 109000",
        "A00000003080000000064901 90440000170FA00000003080000000063D0053544B0639393939393900 026D00",
    };

    /** When a SIM service was last requested here: its 3 s timeout must pass before the next. */
    private static long requestedAt;
    /** Whether the SIM service answers from a table other than the start's. */
    private static boolean stale;

    private PasscodeTestSupport() {
    }

    /** The phone with the subscriber id (null: no SIM), the wallet API with its own subscribers. */
    public static Application phone(String imsi) throws Exception {
        // The API is started on every call, and the session's timed-out state is cleared so an
        // earlier test's state does not carry over.
        WalletApiTestSupport.serve();
        WalletSession.getInstance().clearTimedOut();
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted first so the app is allowed to read the subscriber id set
        // next.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
        return app;
    }

    /** The SIM connected and ready, answering from the start's table and these lines. */
    public static void sim(String... lines) throws Exception {
        // The table is written before the wait so the new connection reads it, and awaitQuiet
        // ensures the last request's timeout has passed.
        table(lines);
        awaitQuiet();
        // The flag is true whenever the table differs now or differed at the last request, so a
        // change in either direction is passed on.
        SimTestSupport.connectSim(stale || lines.length > 0);
        // The connection counts as a request, so the next one must wait 3 s after this moment.
        requestedAt = System.currentTimeMillis();
        stale = lines.length > 0;
        Thread.sleep(50);
        Agent.getInstance(new Configuration(), null, null);
    }

    /** Starts MainActivity and runs until it leaves or asks; its SIM has these lines. */
    public static Activity launch(String... lines) throws Exception {
        table(lines);
        awaitQuiet();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        long start = System.currentTimeMillis();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // If no dialog appeared during setup, MainActivity went on to ask the SIM service; its
        // timeout then counts from the launch's start.
        if (ShadowAlertDialog.getLatestAlertDialog() == before) { // it requested the SIM service
            requestedAt = start;
            stale = lines.length > 0;
        }
        // Stops at the first sign of an answer: MainActivity leaving or a new dialog.
        until(() -> main.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != before);
        return main;
    }

    /** After a test class: the start's table for the tests that follow, no SIM request pending. */
    public static void settle() throws Exception {
        // The SIM is reconnected only if a test changed its table; otherwise only the pending
        // timeout is waited out.
        if (stale) {
            sim();
        }
        awaitQuiet();
    }

    /** The table that the next SIM service reads: the start's, then these lines (which win a tie). */
    private static void table(String... lines) throws Exception {
        // Cleared first, so with no lines the SIM service falls back to its default table.
        System.clearProperty("sim.applets");
        if (lines.length > 0) {
            // The default table is copied, and each extra line is appended after it on its own
            // line.
            StringBuilder text = new StringBuilder(new String(Files.readAllBytes(Paths.get(SimCard.DEFAULT_TABLE)), StandardCharsets.UTF_8));
            for (String line : lines) {
                text.append('\n').append(line);
            }
            // A new temporary file per call, removed when the JVM exits.
            File file = File.createTempFile("sim", ".txt");
            file.deleteOnExit();
            Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            System.setProperty("sim.applets", file.getPath());
        }
    }

    private static void awaitQuiet() throws InterruptedException {
        // 3 s timeout plus 100 ms margin: a request at t followed by a call at t+1000 sleeps 2100
        // ms, and one at t+4000 does not sleep.
        long wait = requestedAt + 3100 - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
    }

    /** Runs the main looper until the condition holds (5 s at most). */
    public static void until(Callable<Boolean> condition) throws Exception {
        // After 5 s it returns without failing, so the caller's own asserts report what went
        // wrong.
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The short sleep lets background SIM and network threads post their replies to the
            // main looper.
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    /** Types the digits on the keypad. */
    public static void keys(Activity screen, String digits) {
        // Indexed by digit value, so c - '0' turns '7' into 7; the string must hold only the
        // digits 0 to 9.
        int[] keys = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5,
            R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};
        for (char c : digits.toCharArray()) {
            screen.findViewById(keys[c - '0']).performClick();
        }
    }

    /** Types the digits on the keypad and presses enter, then runs until the screen answers. */
    public static void type(Activity screen, String digits) throws Exception {
        keys(screen, digits);
        // The dialog and toast before enter are kept so that only an answer to this press counts
        // as new.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Toast toast = ShadowToast.getLatestToast();
        screen.findViewById(R.id.key_enter).performClick();
        // && binds tighter than ||: done when the screen finishes, or when the loader is hidden
        // and a new dialog or toast has appeared.
        until(() -> screen.isFinishing() || screen.findViewById(R.id.loader).getVisibility() != View.VISIBLE
                && (ShadowAlertDialog.getLatestAlertDialog() != before || ShadowToast.getLatestToast() != toast));
    }

    /** Runs until a form screen has its answer (the loader gone again). */
    public static void submit(Activity screen) throws Exception {
        screen.findViewById(R.id.btn_submit).performClick();
        // If the screen asks nothing, the loader never shows, so the first idle already meets the
        // condition.
        until(() -> screen.findViewById(R.id.loader).getVisibility() != View.VISIBLE);
    }

    /** Fills the two passcode fields of a form screen and submits it. */
    public static void submit(Activity screen, String passcode, String again) throws Exception {
        ((TextView) screen.findViewById(R.id.txt_enter_new_passcode)).setText(passcode);
        ((TextView) screen.findViewById(R.id.txt_reenter_new_passcode)).setText(again);
        submit(screen);
    }

    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null when no dialog has been shown yet.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Presses the dialog's OK button. */
    public static void ok() throws Exception {
        // Expects a dialog to be showing, then idles so the work OK queues runs before the
        // caller's checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // The app's toasts use a custom view; the text is read from its toast_text view.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** The screen that the app started last. */
    public static Intent next() {
        // Robolectric removes the intent it returns, so each call yields a different one, and the
        // test fails when none is left.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        return intent;
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs the screen through create, start and resume, so it is visible and ready for
        // clicks.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static String text(int resId, Object... args) {
        // Formats like the app does, for example text(R.string.passcode_login_maxattempt, "60
        // minutes") for the block message.
        return RuntimeEnvironment.getApplication().getString(resId, args);
    }
}
