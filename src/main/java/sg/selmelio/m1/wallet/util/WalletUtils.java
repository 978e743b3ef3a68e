/*
 * Provides static helpers that the screens call directly: the subscriber's identity, network,
 * airplane-mode and NFC checks, a user-id check, amount formatting, an update check against a
 * version file, and toast messages. Every identity helper returns the same TelephonyManager value.
 * Every message helper ends in showInfoDialog, with either the error or the info icon and a long
 * duration. The class holds no state, so each call reads the device or the network afresh.
 * checkForUpdate does blocking network I/O, which Android rejects on the main thread.
 */
package sg.selmelio.m1.wallet.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import sg.com.m1.nfcwallet.R;

/**
 * Device checks, the subscriber's identity, amounts and the message helpers. The message helpers
 * receive the application Context, so they show custom-view Toasts (an icon and a text), not
 * Dialogs.
 */
public final class WalletUtils {

    private WalletUtils() {
    }

    // The subscriber's identity. The screens name one value several ways: all of them are the
    // SIM's subscriber id.

    /**
     * The SIM's subscriber id (IMSI), null without a SIM.
     */
    public static String getSubscriberId(Context context) {
        // The platform returns null without a SIM and throws SecurityException when the app lacks
        // permission to read the phone state.
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony.getSubscriberId();
    }

    /**
     * Each alias returns exactly the subscriber id, so values stored under any of these names
     * match each other.
     */
    public static String getImsi(Context context) {
        return getSubscriberId(context);
    }

    public static String getDeviceImsi(Context context) {
        return getSubscriberId(context);
    }

    public static String getUserKey(Context context) {
        return getSubscriberId(context);
    }

    public static String getUserId(Context context) {
        return getSubscriberId(context);
    }

    public static String getDeviceId(Context context) {
        return getSubscriberId(context);
    }

    public static String getPasskey(Context context) {
        return getSubscriberId(context);
    }

    public static String getPmcId(Context context) {
        return getSubscriberId(context);
    }

    // Device state.

    public static boolean isAirplaneModeOn(Context context) {
        // The setting is nonzero while airplane mode is on. A missing setting reads as 0, meaning
        // off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, which counts as unavailable. A
        // network that is still connecting also counts as unavailable.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Whether the phone has an NFC adapter and it is switched on. */
    public static boolean isNfcEnabled(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        // getDefaultAdapter is null on phones without NFC hardware, which returns false without
        // calling isEnabled.
        return adapter != null && adapter.isEnabled();
    }

    /** A user id of the Imagine card: 6 to 20 letters and digits. */
    public static boolean isValidUserId(String userId) {
        // matches tests the whole string. For example, "abc123" passes, while "abc12" (5
        // characters) and "abc_123" fail. A null userId throws NullPointerException.
        return userId.matches("[A-Za-z0-9]{6,20}");
    }

    /** A dollar amount with two decimals, e.g. "1234.5" gives "$1,234.50". */
    public static String formatAmount(String amount) {
        // Negative amounts get a leading minus, so "-5" gives "-$5.00". A placeholder such as "--"
        // makes parseDouble throw NumberFormatException, so it has to be checked before
        // formatting.
        return new DecimalFormat("$#,##0.00").format(Double.parseDouble(amount));
    }

    /**
     * Compares the app's versionCode with the JSON at the update.url setting,
     * {"versionCode": latest, "minVersionCode": oldest still allowed}.
     *
     * @return 1 when an update is forced, 0 when one is optional, -1 when the app is up to date.
     */
    public static int checkForUpdate(Context context) throws PackageManager.NameNotFoundException, IOException, JSONException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

        // getInputStream throws IOException for HTTP error statuses. No timeout is set here, so
        // the platform defaults apply.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("update.url", "https://walletapi.example/app/version.json")).openConnection();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = connection.getInputStream();
            StreamUtils.copyStream(in, body);
        } finally {
            StreamUtils.closeInputStream(in);
            connection.disconnect();
        }

        JSONObject version = new JSONObject(body.toString("UTF-8"));
        // The forced check comes first. With minVersionCode 6 and versionCode 8, an installed 5
        // gives 1, an installed 7 gives 0, and an installed 8 or higher gives -1. A missing key
        // throws JSONException.
        if (versionCode < version.getInt("minVersionCode")) {
            return 1;
        }
        return (versionCode < version.getInt("versionCode")) ? 0 : -1;
    }

    /** The shake that the passcode screens run on a wrong or incomplete passcode. */
    public static Animation shakeAnimation(Context context) {
        return AnimationUtils.loadAnimation(context, R.anim.shake);
    }

    // Messages. Errors and warnings carry the error icon, the rest the info icon.

    /**
     * Shows a Toast with the given icon and text for the given Toast duration.
     */
    public static void showInfoDialog(LayoutInflater inflater, Context context, Drawable icon, String text, int duration) {
        // Inflated with a null parent, so the root's layout parameters are ignored.
        View layout = inflater.inflate(R.layout.wallet_toast, null);
        ((ImageView) layout.findViewById(R.id.toast_icon)).setImageDrawable(icon);
        TextView textView = (TextView) layout.findViewById(R.id.toast_text);
        textView.setText(text);
        // An empty text hides the text view, so the toast shows only the icon. A null text throws
        // NullPointerException at isEmpty.
        textView.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);

        // Creating a Toast needs a thread with a Looper, normally the main thread.
        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(duration);
        toast.show();
    }

    public static void showErrorMessage(LayoutInflater inflater, Context context, String text) {
        // Every error-style helper ends here, with the error drawable and LENGTH_LONG.
        showInfoDialog(inflater, context, context.getResources().getDrawable(R.drawable.dialog_error), text, Toast.LENGTH_LONG);
    }

    public static void showErrorDialog(LayoutInflater inflater, Context context, int resId) {
        showErrorMessage(inflater, context, context.getString(resId));
    }

    public static void showErrorToast(LayoutInflater inflater, Context context, int resId) {
        showErrorDialog(inflater, context, resId);
    }

    public static void showNoNetworkAlert(LayoutInflater inflater, Context context, int resId) {
        showErrorDialog(inflater, context, resId);
    }

    public static void showWarningDialog(LayoutInflater inflater, Context context, int resId) {
        showErrorDialog(inflater, context, resId);
    }

    public static void showTextToast(LayoutInflater inflater, Context context, String text) {
        // Every info-style helper ends here; it differs from showErrorMessage only in the icon.
        showInfoDialog(inflater, context, context.getResources().getDrawable(R.drawable.dialog_info), text, Toast.LENGTH_LONG);
    }

    public static void showMessage(LayoutInflater inflater, Context context, String text) {
        showTextToast(inflater, context, text);
    }

    public static void showToast(LayoutInflater inflater, Context context, int resId) {
        showTextToast(inflater, context, context.getString(resId));
    }

    public static void showMessage(LayoutInflater inflater, Context context, int resId) {
        showToast(inflater, context, resId);
    }

    public static void showInfoToast(LayoutInflater inflater, Context context, int resId) {
        showToast(inflater, context, resId);
    }

    public static void showTooltip(LayoutInflater inflater, Context context, int resId) {
        showToast(inflater, context, resId);
    }

    public static void showCustomToast(LayoutInflater inflater, Context context, int resId) {
        showToast(inflater, context, resId);
    }

    public static void showNotice(LayoutInflater inflater, Context context, int resId) {
        showToast(inflater, context, resId);
    }

    public static void showSuccessDialog(LayoutInflater inflater, Context context, int resId) {
        showToast(inflater, context, resId);
    }
}
