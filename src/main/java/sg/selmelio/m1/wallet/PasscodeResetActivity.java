/*
 * Starts a passcode reset by sending the value typed into nricField, together with the device
 * IMSI, to the verifyCustInfo REST call, with this activity as the Retrofit callback. Input is
 * limited to letters and digits and uppercased, and the text-selection menu is turned off. A
 * successful response shows an info dialog leading to PasscodeChangeActivity in RESET mode. A 403
 * stores a one-hour block for the IMSI in WalletPrefs and closes the screen, while other errors
 * show the server message and clear the field. onDestroy cancels a pending call, and onFailure
 * ignores cancelled calls.
 */
package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Calendar;
import java.util.Date;

import sg.selmelio.m1.wallet.rest.ApiPayload;
import sg.selmelio.m1.wallet.rest.M1WalletRequest;
import sg.selmelio.m1.wallet.rest.response.BaseApiResponse;
import sg.selmelio.m1.wallet.util.DialogHelper;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.R;

@SuppressLint("HandlerLeak")
public final class PasscodeResetActivity
    extends Activity
    implements Callback<BaseApiResponse>
{
    /**
     * Used only by the input filter's log lines.
     */
    private String logTag = "PasswordResetActivity";
	/**
	 * The latest request, kept so onDestroy can cancel it; each submit overwrites it.
	 */
	private Call<BaseApiResponse> verifyCall;
	private View titleBar;
	private View loader;
	private Button backButton;
	private Button submitButton;
	private EditText nricField;
	private ProgressBar loaderIcon;
	private TextView loaderText;

	private WalletPrefs attemptTracker;
    /**
     * Read once in onCreate and used as the key under which a 403 block time is stored.
     */
    private String deviceImsi;

	@Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // block screenshots of this screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.reset_passcode);

        attemptTracker = new WalletPrefs(getApplicationContext());
        deviceImsi = WalletUtils.getDeviceImsi(this);

		loader = findViewById(R.id.loader);
		loaderIcon = (ProgressBar)findViewById(R.id.loader_ico);
		loaderText = (TextView)findViewById(R.id.loader_txt);

		titleBar = findViewById(R.id.titlebar);
		titleBar.setBackgroundResource(R.drawable.titlebar_reset);

		nricField =  (EditText)findViewById(R.id.txt_enter_nric);
		// Returning false from onCreateActionMode stops the selection action mode from starting,
		// so no cut, copy or paste menu appears for this field.
		nricField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			
			@Override
			public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}
			
			@Override
			public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}
			
			@Override
			public final void onDestroyActionMode(ActionMode mode) {
			}
			
			@Override
			public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
		});
		// Returning "" drops the whole inserted chunk if any of its characters is not a letter or
		// digit; returning source keeps the chunk as it is. For example, a chunk "S12 3" is
		// dropped entirely because of the space, not just the space.
		InputFilter filter = new InputFilter() {
			@Override
			public final CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
				Log.w(logTag, "FIltering....");
				for(int i = start; i < end; i++){
		            if(!Character.isLetterOrDigit(source.charAt(i))){
		                return "";
		            }
		        }
				Log.w(logTag, "RETURNING...");
		        return source;
			}
		};

		// Filters run in array order: this one rejects bad chunks first, then AllCaps uppercases
		// what is kept.
		nricField.setFilters(new InputFilter[] { filter, new InputFilter.AllCaps() });
		submitButton = (Button) findViewById(R.id.btn_submit);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setBackgroundResource(R.drawable.btn_cancel);
        backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				onBackPressed();
			}
		});

		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public final void onClick(View v) {

				// A blank entry shows an error and returns before the loader or any request.
				final String nric = nricField.getText().toString().trim();
				
				if(nric == null || nric.isEmpty()) {
					WalletUtils.showErrorDialog(getLayoutInflater(), getApplicationContext(), R.string.passcode_reset_nric_blank);

					nricField.requestFocus();
					return;
				}

				// initiate the call
				loader.setVisibility(View.VISIBLE);

				// The IMSI is read again at submit time rather than taken from deviceImsi.
				ApiPayload.VerifyCustInfoPayload  payload = new ApiPayload.VerifyCustInfoPayload();
				payload.imsi = WalletUtils.getDeviceImsi(PasscodeResetActivity.this);
				payload.nric = nric;
				// enqueue is asynchronous; on Android, Retrofit delivers onResponse or onFailure
				// on the main thread, and those callbacks hide the loader.
				verifyCall = M1WalletRequest.getInstance().getService().verifyCustInfo(payload);
				verifyCall.enqueue(PasscodeResetActivity.this);
			}
		});
		
	}

	@Override
    public final void onDestroy() {
        super.onDestroy();

		// A cancelled call reports through onFailure, which returns early once the call is
		// cancelled.
		if(verifyCall != null)
			verifyCall.cancel();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

	/**
	 * isSuccessful is true only for HTTP status codes from 200 to 299; any other code goes to the
	 * error branch.
	 */
	@Override
	public void onResponse(Call<BaseApiResponse> call, Response<BaseApiResponse> response) {

		// process the response

		if(response.isSuccessful()) {

			DialogHelper.getInstance().showDialog(DialogHelper.DialogType.TYPE_INFO,
					PasscodeResetActivity.this,
					getString(R.string.passcode_reset_verification_success),
					getString(R.string.lbl_ok_got_it),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//everything is okay
							Intent intent = new Intent(getApplicationContext(), PasscodeChangeActivity.class);
							intent.putExtra("CHG_TYPE", "RESET");
							startActivity(intent);
							// Finishing after the start means Back from the change screen does not
							// return here.
							finish();
						}
					});

		} else {

			int code = response.code();
			String errorMsg = M1WalletRequest.getInstance().getBaseApiResponseErrorMessage(response);

			// 403: too many verification attempts
			if(code == 403) {

				// The block ends now plus 60 minutes, stored as epoch milliseconds. For example, a
				// 403 at 10:15 stores a time for 11:15.
				int waitTimeInMin = 60 ; // 1hr
				Calendar curCal = Calendar.getInstance();
				curCal.setTime(new Date());
				curCal.add(Calendar.MINUTE, waitTimeInMin);

				// tracked using device IMSI
				attemptTracker.setLastVerificationBlock(deviceImsi, curCal.getTimeInMillis());
				// format text
				String waitTime = String.format("%d %s", waitTimeInMin, getResources().getQuantityString(R.plurals.minutes, waitTimeInMin));
				String msg = String.format(getString(R.string.verification_maxattempt), waitTime);

				DialogHelper.getInstance().showDialog(DialogHelper.DialogType.TYPE_ERROR,
						PasscodeResetActivity.this,
						msg,
						getString(R.string.lbl_ok_got_it),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						});

			} else {

				DialogHelper.getInstance().showDialog(DialogHelper.DialogType.TYPE_ERROR,
						PasscodeResetActivity.this,
						errorMsg,
						getString(R.string.lbl_ok_got_it),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

				// clear entry
				nricField.setText("");
				nricField.requestFocus();
			}
		}
		// Hidden for every HTTP outcome, including while the success or block dialog is on screen.
		loader.setVisibility(View.GONE);
	}


	/**
	 * Called for network or conversion errors and for cancelled calls; the loader is hidden before
	 * the cancel check, so it goes away in every case.
	 */
	@Override
	public void onFailure(Call<BaseApiResponse> call, Throwable t) {

		// show error dialog
		loader.setVisibility(View.GONE);
		// a call cancelled by onDestroy has no screen left to tell
		if(call.isCanceled())
			return;
		DialogHelper.getInstance().showDialog(DialogHelper.DialogType.TYPE_ERROR,
				PasscodeResetActivity.this,
				M1WalletRequest.getInstance().getThrowableMessage(t),
				getString(R.string.lbl_ok_got_it),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}


}
