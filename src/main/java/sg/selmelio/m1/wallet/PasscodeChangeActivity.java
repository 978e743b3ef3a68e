/*
 * Lets the user set a new passcode, either as a normal change or as a reset when the launching
 * Intent carries CHG_TYPE "RESET". The submit handler validates the two inputs locally. Only then
 * does it enqueue an asynchronous changePasscode call, with this activity as the Retrofit
 * callback. onResponse and onFailure hide the loader and show the outcome. A successful reset also
 * clears the stored block times and restarts the cards list as a new task, while a normal change
 * only closes the screen. onDestroy cancels a call that is still outstanding.
 */
package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import retrofit2.Response;

import sg.selmelio.m1.wallet.rest.ApiPayload;
import sg.selmelio.m1.wallet.rest.M1WalletRequest;
import sg.selmelio.m1.wallet.rest.response.BaseApiResponse;
import sg.selmelio.m1.wallet.util.DialogHelper;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.R;

@SuppressLint({ "HandlerLeak" })
public final class PasscodeChangeActivity extends Activity implements retrofit2.Callback<BaseApiResponse> {
    private String logTag = PasscodeChangeActivity.class.getSimpleName();

    private View titleBar;
    private Button backButton;

    private EditText newPasscodeInput;
    private EditText confirmPasscodeInput;
    private Button submitButton;

    private View loaderView;
    private ProgressBar loaderIcon;
    private TextView loaderText;

    // Holds the most recently enqueued call so that onDestroy can cancel it. It is null until the
    // first valid submit.
    private retrofit2.Call<BaseApiResponse> pendingCall;
    // Built once from the application context and used in onResponse. The submit handler creates
    // its own WalletPrefs instance for the flag lookup.
    private WalletPrefs preferences;
    // Read once in onCreate. It keys the migration flag and block-time writes after a successful
    // reset.
    private String deviceImsi;

    private boolean isReset;

    public final void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_passcode);
        // The null check comes before equals, so a missing extra means a normal change. The match
        // is case-sensitive, so "reset" does not count.
        if(getIntent().getStringExtra("CHG_TYPE") != null && getIntent().getStringExtra("CHG_TYPE").equals("RESET")) {
            isReset = true;
        } else {
            isReset = false;
        }

        preferences = new WalletPrefs(getApplicationContext());
        deviceImsi = WalletUtils.getDeviceImsi(this);

        loaderView = findViewById(R.id.loader);
        loaderIcon = (ProgressBar) findViewById(R.id.loader_ico);
        loaderText = (TextView) findViewById(R.id.loader_txt);

        titleBar = findViewById(R.id.titlebar);
        titleBar.setBackgroundResource(R.drawable.hdr_change_passcode);

        newPasscodeInput = (EditText) findViewById(R.id.txt_enter_new_passcode);
        confirmPasscodeInput = (EditText) findViewById(R.id.txt_reenter_new_passcode);
        submitButton = (Button)findViewById(R.id.btn_submit);

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setBackgroundResource(R.drawable.btn_cancel);
        backButton.setVisibility(View.VISIBLE);

        //Cancel button behaves like back
        backButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                onBackPressed();
            }
        });


        //set listener for the submit button
        submitButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {

                String currPasscode = getIntent().getStringExtra(WalletConstants.passcodeExtra);
                // Trimming makes surrounding spaces not count. For example, " 123456 " becomes
                // "123456", 6 characters, and passes the length check.
                String newPasscode = newPasscodeInput.getText().toString().trim();
                String confirmPasscode = confirmPasscodeInput.getText().toString().trim();

                // The checks run in order and the first failure wins. Each failure shows a toast
                // and moves focus without sending anything.
                if(newPasscode == null || newPasscode.isEmpty()) {
                    WalletUtils.showErrorToast(getLayoutInflater(), getApplicationContext(),
                            R.string.passcode_change_err_blank);
                    newPasscodeInput.requestFocus();
                } else if (newPasscode.length() < 6) {

                    // Example: "12345" has 5 characters and is rejected. Only the new-passcode
                    // field is cleared; the confirmation is kept.
                    WalletUtils.showErrorToast(getLayoutInflater(), getApplicationContext(),
                            R.string.passcode_change_err_length);
                    newPasscodeInput.setText("");
                    newPasscodeInput.requestFocus();
                } else if(confirmPasscode == null || confirmPasscode.isEmpty()) {

                    // Reached only when the new passcode already has at least 6 characters.
                    WalletUtils.showErrorToast(getLayoutInflater(), getApplicationContext(),
                            R.string.passcode_change_cfm_err_blank);
                    confirmPasscodeInput.requestFocus();
                } else if(!newPasscode.equals(confirmPasscode)) {

                    // Example: "123456" against "123457" differ, so both fields are cleared and
                    // the user starts over from the first field.
                    WalletUtils.showErrorToast(getLayoutInflater(), getApplicationContext(),
                            R.string.passcode_change_cfm_err_mismatch);
                    newPasscodeInput.setText("");
                    confirmPasscodeInput.setText("");
                    newPasscodeInput.requestFocus();
                } else {
                    //make rest call to actually change the passcode
                    loaderView.setVisibility(View.VISIBLE);
                    // The loader stays visible until onResponse or onFailure hides it.
                    WalletPrefs walletPrefs = new WalletPrefs(PasscodeChangeActivity.this.getApplicationContext());
                    final ApiPayload.ChangePasscodePayload payload = new ApiPayload.ChangePasscodePayload();
                    payload.imsi = WalletUtils.getDeviceImsi(PasscodeChangeActivity.this);
                    payload.passcode = newPasscode;
                    // The payload carries the device IMSI, the new passcode, and whether the
                    // passcode is currently on for this IMSI.
                    payload.flag = walletPrefs.isPasscodeOn(deviceImsi);

                    // enqueue runs the request asynchronously. Retrofit on Android delivers the
                    // callback methods of this activity on the main thread.
                    pendingCall = M1WalletRequest.getInstance().getService().changePasscode(payload);
                    pendingCall.enqueue(PasscodeChangeActivity.this);
                }
            }
        });
    }

    @Override
    public final void onDestroy(){
        super.onDestroy();
        if(pendingCall != null){
            pendingCall.cancel();
        }
    }


    // Unlike the top-up screens, this one does not record a paused screen or check the session
    // timeout.
    public final void onPause() {
        super.onPause();
    }

    public final void onResume(){
        super.onResume();
    }

    @Override
    public void onFailure(retrofit2.Call<BaseApiResponse> call, Throwable throwable) {
        loaderView.setVisibility(View.GONE);

        DialogHelper.getInstance().showDialog(DialogHelper.DialogType.TYPE_ERROR, this,
                M1WalletRequest.getInstance().getThrowableMessage(throwable),
                getString(R.string.lbl_ok_got_it), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    @Override
    public void onResponse(retrofit2.Call<BaseApiResponse> call, Response<BaseApiResponse> response) {
        // isSuccessful is true for HTTP 2xx. Any other code goes to the error branch below.
        if (response.isSuccessful()) {
            if(isReset) {
                // The migration mark is written as soon as the server accepts the reset, before
                // the user acknowledges the dialog.
                preferences.markPasscodeMigrated(deviceImsi);

                AlertDialog.Builder builder = new AlertDialog.Builder(PasscodeChangeActivity.this);
                // The dialog cannot be cancelled, so leaving it requires OK, which performs the
                // reset follow-up.
                builder.setMessage(getString(R.string.passcode_change_success)).setTitle(R.string.dialog_title_notification).
                        setIcon(R.drawable.dialog_info).setCancelable(false).setPositiveButton(R.string.lbl_ok_got_it,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //reset the lockout info before returning to the cards list
                                preferences.setLastLoginBlock(deviceImsi, 0L);
                                preferences.setLastVerificationBlock(deviceImsi, 0L);
                                Intent cardsIntent = new Intent(getApplicationContext(),
                                        MyCardsActivity.class);
                                // CLEAR_TASK together with NEW_TASK discards the whole back stack,
                                // so the cards list becomes the only screen and back cannot return
                                // here.
                                cardsIntent.addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                                );
                                startActivity(cardsIntent);
                                PasscodeChangeActivity.this.finish();
                            }
                        }
                );
                AlertDialog alert = builder.create();
                alert.show();
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(PasscodeChangeActivity.this);
                builder.setMessage(getString(R.string.passcode_change_success)).setTitle(R.string.dialog_title_notification).
                        setIcon(R.drawable.dialog_info).setCancelable(false).setPositiveButton(R.string.lbl_ok_got_it,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A normal change just closes this screen, returning to whatever
                                // launched it.
                                dialog.dismiss();
                                PasscodeChangeActivity.this.finish();
                            }
                        }
                );
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else {
            // The server's error text is extracted from the non-2xx response and shown in the
            // dialog.
            String responseMessage = M1WalletRequest.getInstance().getBaseApiResponseErrorMessage(response);

            DialogHelper.getInstance().showDialog(DialogHelper.DialogType.TYPE_ERROR,
                    PasscodeChangeActivity.this, responseMessage, getString(R.string.lbl_ok_got_it),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            // Both inputs are cleared after a rejection, so the next submit needs fresh entries in
            // both fields.
            newPasscodeInput.setText("");
            confirmPasscodeInput.setText("");
            newPasscodeInput.requestFocus();
        }
        // This runs after every branch. On success the loader is hidden while the confirmation
        // dialog is already showing.
        loaderView.setVisibility(View.GONE);
    }
}
