/*
 * Shows error dialogs for failed API calls and handles the login lockout. A 403 response replaces
 * the server message with a fixed 60-minute lockout, which is stored in WalletPrefs per IMSI.
 * showLoginLockout later reads that stored time back and shows how long remains. Both methods cast
 * the context to Activity when asked to finish, so they need an Activity context in that case.
 */
package sg.selmelio.m1.wallet.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import retrofit2.Response;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import sg.selmelio.m1.wallet.WalletPrefs;
import sg.selmelio.m1.wallet.rest.M1WalletRequest;
import sg.selmelio.m1.wallet.rest.response.BaseApiResponse;
import sg.com.m1.nfcwallet.R;

// parse the error message from API errors
public class ErrorUtils {

    private String TAG = "ErrorUtils";

    private static ErrorUtils instance = new ErrorUtils();

    public static ErrorUtils getInstance() {
        return instance;
    }

    public void showApiError(final Context context, Response<BaseApiResponse> response, final boolean finishActivity) {
        String message = M1WalletRequest.getInstance().getBaseApiResponseErrorMessage(response);
        final WalletPrefs prefs = new WalletPrefs(context.getApplicationContext());

        // HTTP 403 is treated as too many passcode attempts. Any other code just shows the parsed
        // server message.
        final boolean lockout = response.code() == 403;

        if (lockout) {
            int blockDurationInt = 60;
            // The plural form is picked from the count, so 60 gives the "other" form, such as "60
            // minutes".
            String blockDurationUnit = context.getResources().getQuantityString(R.plurals.minutes, blockDurationInt);
            String blockDurationText = String.format("%d %s", blockDurationInt, blockDurationUnit);

            // set the next valid login time
            Calendar cal = Calendar.getInstance();
            Date date = new Date();
            cal.setTime(date);
            cal.add(Calendar.MINUTE, 60);

            // This stores the time when login is allowed again (now plus 60 minutes) under the
            // current IMSI. showLoginLockout reads it back.
            prefs.setLastLoginBlock(WalletUtils.getImsi(context), cal.getTimeInMillis());

            message = context.getString(R.string.passcode_login_maxattempt);
            message = String.format(message, blockDurationText);
        }

        final String errorMessage = message;

        DialogHelper.getInstance().showDialog(DialogHelper.DialogType.TYPE_ERROR, context,
            errorMessage, context.getString(R.string.lbl_ok_got_it),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                    // Only a lockout closes the activity, and only when the caller asked for that.
                    if (lockout && finishActivity)
                        ((Activity) context).finish();
                }
            }
        );
    }

    public void showLoginLockout(final Context context, final boolean finishActivity) {
        WalletPrefs prefs = new WalletPrefs(context.getApplicationContext());
        long nextValidTime = prefs.getLastLoginBlock(WalletUtils.getImsi(context));
        long nowTime = new Date().getTime();

        long initialDiffMilli = nextValidTime - nowTime;
        // toMinutes truncates. For example, 150,000 ms left gives 2 minutes, while 45,000 ms gives
        // 0, so the else branch shows "45 seconds" instead.
        long remainingUnits = TimeUnit.MILLISECONDS.toMinutes(initialDiffMilli);
        String blockDurationUnit = "";

        if (remainingUnits > 0) {
            blockDurationUnit = context.getResources().getQuantityString(R.plurals.minutes, (int) remainingUnits);
        }
        else {
            remainingUnits = TimeUnit.MILLISECONDS.toSeconds(initialDiffMilli);
            blockDurationUnit = context.getResources().getQuantityString(R.plurals.seconds, (int) remainingUnits);
        }

        // The count is cast to int for %d and for the plural lookup, which matches the int used
        // for getQuantityString above.
        String blockDurationText = String.format("%d %s", (int) remainingUnits, blockDurationUnit);

        String errorMessage = context.getString(R.string.passcode_login_maxattempt);
        errorMessage = String.format(errorMessage, blockDurationText);

        DialogHelper.getInstance().showDialog(DialogHelper.DialogType.TYPE_ERROR, context,
            errorMessage, context.getString(R.string.lbl_ok_got_it),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                    // Unlike showApiError, this closes the activity whenever finishActivity is
                    // true.
                    if (finishActivity)
                        ((Activity) context).finish();
                }
            }
        );
    }
}
