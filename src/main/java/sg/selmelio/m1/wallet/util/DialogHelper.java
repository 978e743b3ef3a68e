/*
 * Shows modal alert dialogs with an error or info style, through one shared instance.
 */
package sg.selmelio.m1.wallet.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import sg.com.m1.nfcwallet.R;

public class DialogHelper {

    static DialogHelper instance = new DialogHelper();

    public static DialogHelper getInstance() {
        return instance;
    }

    public Dialog showDialog(DialogType dialogType, Context context, String message, String buttonText, DialogInterface.OnClickListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message);
        // Any type other than TYPE_ERROR, including TYPE_INFO, gets the info title and icon.
        if (dialogType.equals(DialogType.TYPE_ERROR)) {
            builder.setTitle(R.string.dialog_title_error);
            builder.setIcon(R.drawable.dialog_error);
        } else {
            builder.setTitle(R.string.dialog_title_info);
            builder.setIcon(R.drawable.dialog_info);
        }

        // Back presses and outside taps cannot cancel the dialog, so the single positive button is
        // the only way out. Its callback may be null.
        builder.setCancelable(false).setPositiveButton(buttonText, callback);

        final Dialog dialog = builder.create();
        // The dialog is already showing when it is returned, so the context must be able to host a
        // window.
        dialog.show();

        return dialog;
    }

    public enum DialogType {
        TYPE_INFO,
        TYPE_ERROR;
    }
}
