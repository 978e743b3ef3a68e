/*
 * Lets the user choose a passcode, checks it locally, and sends it to the wallet server through a
 * Retrofit call whose callbacks are this activity. The submit listener rejects a blank passcode,
 * one shorter than six characters, or a confirmation that doesn't match. It then shows the loader,
 * builds a ChangePasscodePayload with the IMSI, the passcode and the currently stored passcode-on
 * flag, and enqueues the call held in pendingCall. onResponse and onFailure hide the loader and
 * show a dialog. A successful reply disables the wallet PIN, and tapping OK turns the stored
 * passcode flag on and restarts at MyCardsActivity in a cleared task. onDestroy cancels
 * pendingCall, and onFailure stays silent for that cancellation.
 */
package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sg.selmelio.m1.wallet.rest.ApiPayload;
import sg.selmelio.m1.wallet.rest.M1WalletRequest;
import sg.selmelio.m1.wallet.rest.response.BaseApiResponse;
import sg.selmelio.m1.wallet.util.DialogHelper;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.R;

/**
 * You can setup your passcode via this screen.
 */
@SuppressLint("HandlerLeak")
public final class SetupPasscodeActivity extends Activity implements Callback<BaseApiResponse> {
    /**
     * Each submit replaces this call, so onDestroy can cancel only the most recent one.
     */
    private Call<BaseApiResponse> pendingCall;
	private String logTag = "SetupPasscodeActivity";

	/**
	 * General Titlebar displayed at top of screen.
	 */
	private View titleBar;
	private Button backButton;

	private EditText passcodeInput;
	private EditText reenterPasscodeInput;

	private Button submitButton;
	private View loader;

	/**
	 * On a message, records passcode setup as done for this IMSI, returns result code 3002,
	 * finishes without animation and then shows a notice through the application context.
	 */
	private final Handler successHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			WalletPrefs walletPrefs = new WalletPrefs(
					SetupPasscodeActivity.this.getApplicationContext());

			// Mark the Passcode Setup as Done.
			walletPrefs.markPasscodeSetupDone(WalletUtils
					.getImsi(SetupPasscodeActivity.this
							.getApplicationContext()));

			SetupPasscodeActivity.this.setResult(3002);
			SetupPasscodeActivity.this.finish();
			SetupPasscodeActivity.this.overridePendingTransition(0, 0);

			WalletUtils.showNotice(
					SetupPasscodeActivity.this.getLayoutInflater(),
					SetupPasscodeActivity.this.getApplicationContext(),
					R.string.passcode_setup_success);
		}
	};

	/**
	 * On a message, shows the generic unsuccessful-setup error dialog.
	 */
	private final Handler errorHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			WalletUtils.showErrorDialog(
					SetupPasscodeActivity.this.getLayoutInflater(),
					SetupPasscodeActivity.this.getApplicationContext(),
					R.string.passcode_setup_err_unsuccessful);
		}
	};

	@Override
	public void onResponse(Call<BaseApiResponse> call, Response<BaseApiResponse> response ) {
		/* The passcode change is successful only when there is a success response */
		if (response.isSuccessful()) {
			CardWallet cardWallet = CardWallet.getInstance();
			// The wallet PIN is disabled as soon as the reply succeeds, before the user taps OK.
			cardWallet.disableWalletPin();

			DialogHelper.getInstance()
					.showDialog(DialogHelper.DialogType.TYPE_INFO,
							SetupPasscodeActivity.this, getString(R.string.passcode_change_success),
							getString(R.string.lbl_ok_got_it), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Uses the walletPrefs field set in onCreate; the passcode-on
									// flag becomes true only at this point.
									walletPrefs.setPasscodeOn( true, WalletUtils.getImsi(SetupPasscodeActivity.this ) );

									Intent cardsIntent = new Intent(SetupPasscodeActivity.this, MyCardsActivity.class);
									// These flags clear the existing task, so MyCardsActivity
									// becomes its root and Back cannot return to this setup
									// screen.
									cardsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK); // Clear existing task flag
									SetupPasscodeActivity.this.startActivity(cardsIntent);
									SetupPasscodeActivity.this.overridePendingTransition(0, 0);

									SetupPasscodeActivity.this.finish();
								}
							});
		} else {
			// For a non-2xx reply, the dialog text is taken from the error response, and the
			// screen stays open for another try.
			String baseApiResponseErrorMessage = M1WalletRequest
					.getInstance().getBaseApiResponseErrorMessage(response);
			DialogHelper.getInstance()
					.showDialog(DialogHelper.DialogType.TYPE_ERROR,
							SetupPasscodeActivity.this,
							baseApiResponseErrorMessage,
							getString(R.string.lbl_ok_got_it),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
		}
		loader.setVisibility(View.GONE);
	}

	@Override
	public void onFailure(Call<BaseApiResponse> call, Throwable t) {

		// The loader is hidden before the cancel check, so the view is reset even when the call
		// was cancelled.
		loader.setVisibility(View.GONE);
		// A call cancelled by onDestroy has no screen left to tell.
		if (call.isCanceled()) {
			return;
		}
		DialogHelper
				.getInstance()
				.showDialog(
						DialogHelper.DialogType.TYPE_ERROR,
						this,
						M1WalletRequest.getInstance().getThrowableMessage(t),
						getString(R.string.lbl_ok_got_it),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
	}

	/* Android Activity Lifecycle Methods begin */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		this.overridePendingTransition(0, 0);
	}

	/**
	 * Set in onCreate and read later by the success dialog's OK listener.
	 */
	private WalletPrefs walletPrefs;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setup_wallet_passcode);
		walletPrefs = new WalletPrefs( SetupPasscodeActivity.this.getApplicationContext() );
		this.titleBar = this.findViewById(R.id.titlebar);
		titleBar.setBackgroundResource(R.drawable.hdr_setup_passcode);
		
		this.passcodeInput = (EditText) this.findViewById(R.id.txt_enter_new_passcode);
		this.reenterPasscodeInput = (EditText) this.findViewById(R.id.txt_reenter_new_passcode);
		this.submitButton = (Button) this.findViewById(R.id.btn_submit);
		this.loader = this.findViewById(R.id.loader);
		
		this.backButton = (Button) this.findViewById(R.id.btn_back);
		this.backButton.setBackgroundResource(R.drawable.btn_cancel);
		this.backButton.setVisibility(View.VISIBLE);
		this.backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SetupPasscodeActivity.this.onBackPressed();
			}
		});

		this.submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both values are trimmed, so surrounding spaces never count toward the
				// six-character minimum or the match check.
				String passcode = SetupPasscodeActivity.this.passcodeInput.getText().toString().trim();
				String reenterPasscode = SetupPasscodeActivity.this.reenterPasscodeInput.getText().toString().trim();

				if (passcode == null || passcode.isEmpty()) {
					WalletUtils.showErrorDialog(
							SetupPasscodeActivity.this.getLayoutInflater(),
							SetupPasscodeActivity.this.getApplicationContext(),
							R.string.passcode_setup_err_blank);
					SetupPasscodeActivity.this.passcodeInput.requestFocus();
					return;
				} else if (passcode.length() < 6) {
					WalletUtils.showErrorDialog(
							SetupPasscodeActivity.this.getLayoutInflater(),
							SetupPasscodeActivity.this.getApplicationContext(),
							R.string.passcode_setup_err_length);
					SetupPasscodeActivity.this.passcodeInput.setText("");
					SetupPasscodeActivity.this.passcodeInput.requestFocus();
					return;
				}

				/* Confirm Password */
				if (reenterPasscode == null || reenterPasscode.isEmpty()) {
					WalletUtils
							.showErrorDialog(
									SetupPasscodeActivity.this
											.getLayoutInflater(),
									SetupPasscodeActivity.this
											.getApplicationContext(),
									R.string.passcode_setup_cfm_err_blank);
					SetupPasscodeActivity.this.reenterPasscodeInput
							.requestFocus();
					return;
				} else if (!passcode.equals(reenterPasscode)) {
					WalletUtils.showErrorDialog(
							SetupPasscodeActivity.this.getLayoutInflater(),
							SetupPasscodeActivity.this.getApplicationContext(),
							R.string.passcode_setup_cfm_err_mismatch);

					// On a mismatch both fields are cleared, so the passcode and its confirmation
					// are typed again together.
					SetupPasscodeActivity.this.passcodeInput.setText("");
					SetupPasscodeActivity.this.reenterPasscodeInput
							.setText("");
					SetupPasscodeActivity.this.passcodeInput.requestFocus();
					return;
				}

				// Send to M1 to save it
				SetupPasscodeActivity.this.loader.setVisibility(View.VISIBLE);

				WalletPrefs prefs = new WalletPrefs(
						SetupPasscodeActivity.this.getApplicationContext());
				ApiPayload.ChangePasscodePayload payload = new ApiPayload.ChangePasscodePayload();
				payload.imsi = WalletUtils
						.getImsi(SetupPasscodeActivity.this);
				payload.passcode = passcode ;
				// flag carries the stored passcode-on state for this IMSI as it is now, not a new
				// value.
				payload.flag = prefs.isPasscodeOn( WalletUtils.getImsi(SetupPasscodeActivity.this) );

				pendingCall = M1WalletRequest.getInstance().getService().changePasscode(payload);
				// enqueue returns at once; Retrofit on Android calls onResponse or onFailure on
				// the main thread, and each of them hides the loader.
				pendingCall.enqueue(SetupPasscodeActivity.this);
			}
		});
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// The null check covers a screen closed before any submit, when no call was ever created.
		if (pendingCall != null) {
			pendingCall.cancel();
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
	}
	/* Android Activity Lifecycle Methods end */
}
