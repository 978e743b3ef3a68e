/*
 * Lets the user switch the app passcode on or off after re-entering the current six-digit passcode
 * on an on-screen keypad. Digit keys fill a hidden buffer and show a masked field, and Enter
 * checks the length and the login lockout before sending a passcode login call. A successful login
 * clears the verification block and posts to the handler, which sends the flag-update call. Both
 * calls report back to this activity, which stores the new flag locally and finishes on success or
 * shows an error and restores the keypad. The loader and keypad views are swapped while a call is
 * in flight.
 */
package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import retrofit2.Response;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import sg.selmelio.m1.wallet.rest.ApiPayload;
import sg.selmelio.m1.wallet.rest.M1WalletRequest;
import sg.selmelio.m1.wallet.rest.response.BaseApiResponse;
import sg.selmelio.m1.wallet.util.DialogHelper;
import sg.selmelio.m1.wallet.util.ErrorUtils;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.R;

/**
 * Acts as the Retrofit callback for both the login call and the flag-update call; onResponse tells
 * them apart by comparing the call with loginCall.
 */
@SuppressLint("HandlerLeak")
public final class PasscodeToggleActivity extends Activity implements
		retrofit2.Callback<BaseApiResponse> {
	private static final String logTag = PasscodeToggleActivity.class
			.getSimpleName();

	/**
	 * Used after a successful login to reset the verification block for this IMSI.
	 */
	private WalletPrefs passcodeStore;

	private View titleBar;
	private Button backButton;
	private View loader;
	private ProgressBar loaderIcon;
	private TextView loaderText;
	private View screen;
	private TextView instructionText;
	private Button key0;
	private Button key1;
	private Button key2;
	private Button key3;
	private Button key4;
	private Button key5;
	private Button key6;
	private Button key7;
	private Button key8;
	private Button key9;
	private Button enterKey;
	private ImageButton deleteKey;
	private EditText passcodeField;

	/**
	 * Kept in fields so onResponse can identify which request answered and onDestroy can cancel
	 * whichever is still pending.
	 */
	private retrofit2.Call<BaseApiResponse> loginCall;
	private retrofit2.Call<BaseApiResponse> updateCall;

	/**
	 * Read once from the launching intent; it picks the header image and is both the flag sent to
	 * the server and the value stored locally.
	 */
	private boolean turnOnPasscode;
	/**
	 * Holds the real digits while passcodeField shows only mask characters; each key press or
	 * delete updates both so they stay in step.
	 */
	private final StringBuffer enteredPasscode = new StringBuffer();
	/**
	 * Snapshot of the buffer taken on Enter; the same value is sent in the login call and then in
	 * the flag-update payload.
	 */
	private String passcode;

	/**
	 * Bound to the thread that creates the activity, the main thread, so the update call starts
	 * only after the login response has been handled; the message contents are ignored.
	 */
	private final Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			final WalletPrefs prefs = new WalletPrefs(
					getApplicationContext());

			Log.i(logTag, "turnOnPasscode=" + turnOnPasscode);

			final ApiPayload.ChangePasscodePayload payload = new ApiPayload.ChangePasscodePayload();
			payload.flag = turnOnPasscode;
			payload.imsi = WalletUtils.getImsi(PasscodeToggleActivity.this);
			payload.passcode = passcode;

			Log.w(logTag, "Update Passcode Flag...");
			updateCall = M1WalletRequest.getInstance().getService()
					.updatePasscodeFlag(payload);
			updateCall.enqueue(PasscodeToggleActivity.this);
		};
	};

	/**
	 * On Android, Retrofit delivers this on the main thread, so views are changed directly here.
	 */
	@Override
	public void onResponse(retrofit2.Call<BaseApiResponse> call, Response<BaseApiResponse> apiResponse) {
		if (call.equals(loginCall)) {
			if (apiResponse.isSuccessful()) { // Login successful
				// Writing 0 makes the info button's check (block <= current time) pass at once, so
				// the reset screen opens without the wait dialog.
				passcodeStore.setLastVerificationBlock(WalletUtils.getImsi(PasscodeToggleActivity.this), 0L);
				// The loader stays visible, because the second request follows straight on from
				// this one.
				handler.sendEmptyMessage(0);
			} else { // Login unsuccessful
				ErrorUtils.getInstance().showApiError(
						PasscodeToggleActivity.this, apiResponse, true);
				loader.setVisibility(View.GONE);
				screen.setVisibility(View.VISIBLE);
			}
		} else {
			if (apiResponse.isSuccessful()) { // Update passcode flag successful
				final WalletPrefs prefs = new WalletPrefs(
						getApplicationContext());
				// The local flag changes only after the server has accepted the change, so a
				// failed update leaves the stored setting as it was.
				prefs.setPasscodeOn(turnOnPasscode, WalletUtils.getImsi(PasscodeToggleActivity.this));

				if (!turnOnPasscode) { // Turning off passcode: show message
										// and end the session
					WalletUtils
							.showInfoToast(
									getLayoutInflater(),
									getApplicationContext(),
									R.string.passcode_toggle_turnoff_passcode_message);
					// Marks the session timed out so that other screens finish themselves in their
					// own onResume, as this class does.
					WalletSession.getInstance().setTimedOut();
					finish();
					overridePendingTransition(0, 0);
				} else { // Turning on passcode
					finish();
					overridePendingTransition(0, 0);
				}
			} else { // Update passcode flag unsuccessful
				final String errorMsg = M1WalletRequest.getInstance()
						.getBaseApiResponseErrorMessage(apiResponse);
				DialogHelper
						.getInstance()
						.showDialog(
								DialogHelper.DialogType.TYPE_ERROR,
								PasscodeToggleActivity.this,
								errorMsg,
								getString(R.string.lbl_ok_got_it),
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
			}

			// Restores the keypad for the error path; on success the activity is already
			// finishing.
			loader.setVisibility(View.GONE);
			screen.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called for network errors on either request, so it always returns to the keypad whichever
	 * call failed.
	 */
	@Override
	public void onFailure(retrofit2.Call<BaseApiResponse> call, Throwable t) {
		loader.setVisibility(View.GONE);
		screen.setVisibility(View.VISIBLE);

		DialogHelper
				.getInstance()
				.showDialog(
						DialogHelper.DialogType.TYPE_ERROR,
						PasscodeToggleActivity.this,
						M1WalletRequest.getInstance().getThrowableMessage(t),
						getString(R.string.lbl_ok_got_it),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passcode);

		// With no extra, the screen defaults to turning the passcode off.
		turnOnPasscode = getIntent().getBooleanExtra(
				WalletConstants.turnOnPasscodeExtra, false);
		passcodeStore = new WalletPrefs(getApplicationContext());

		titleBar = findViewById(R.id.titlebar);
		if (turnOnPasscode) {
			titleBar.setBackgroundResource(R.drawable.hdr_turnon_passcode);
		} else {
			titleBar.setBackgroundResource(R.drawable.hdr_turnoff_passcode);
		}

		loader = findViewById(R.id.loader);
		loaderIcon = (ProgressBar) findViewById(R.id.loader_ico);
		loaderText = (TextView) findViewById(R.id.loader_txt);

		screen = findViewById(R.id.scr);

		instructionText = (TextView) findViewById(R.id.lbl_instr);
		key0 = (Button) findViewById(R.id.key_0);
		key1 = (Button) findViewById(R.id.key_1);
		key2 = (Button) findViewById(R.id.key_2);
		key3 = (Button) findViewById(R.id.key_3);
		key4 = (Button) findViewById(R.id.key_4);
		key5 = (Button) findViewById(R.id.key_5);
		key6 = (Button) findViewById(R.id.key_6);
		key7 = (Button) findViewById(R.id.key_7);
		key8 = (Button) findViewById(R.id.key_8);
		key9 = (Button) findViewById(R.id.key_9);
		deleteKey = (ImageButton) findViewById(R.id.key_del);
		enterKey = (Button) findViewById(R.id.key_enter);
		passcodeField = (EditText) findViewById(R.id.passcode_txt);

		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setBackgroundResource(R.drawable.btn_cancel);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				finish();
			}
		});

		// Captured by the info-button and Enter listeners below for their block checks.
		final WalletPrefs prefs = new WalletPrefs(getApplicationContext());
		final Button infoButton = (Button) findViewById(R.id.btn_info);
		infoButton.setBackgroundResource(R.drawable.drawable_reset_btn);
		infoButton.setVisibility(View.VISIBLE);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The block is a time in milliseconds; a value at or before now means no wait.
				// Example: 125000 ms remaining gives toMinutes = 2, so the dialog shows 2 with the
				// minutes plural; 45000 ms gives 0 minutes and falls back to 45 seconds.
				if (prefs.getLastVerificationBlock(WalletUtils.getImsi(PasscodeToggleActivity.this)) <= new Date()
						.getTime()) {
					final Intent toPasscodeRecoveryActivity = new Intent(
							getApplicationContext(),
							PasscodeResetActivity.class);

					startActivity(toPasscodeRecoveryActivity);
					overridePendingTransition(0, 0);
				} else {
					final long timeRemaining = prefs
							.getLastVerificationBlock(WalletUtils.getImsi(PasscodeToggleActivity.this)) - 
							new Date().getTime(); // in ms
					long remainingUnits = TimeUnit.MILLISECONDS
							.toMinutes(timeRemaining);
					final String unit;

					if (remainingUnits > 0) { // Minute window
						unit = getResources().getQuantityString(
								R.plurals.minutes, (int) remainingUnits);
					} else { // Second window
						remainingUnits = TimeUnit.MILLISECONDS
								.toSeconds(timeRemaining);
						unit = getResources().getQuantityString(
								R.plurals.seconds, (int) remainingUnits);
					}

					final String window = String.format("%d %s",
							(int) remainingUnits, unit);

					final AlertDialog.Builder alert = new AlertDialog.Builder(
							PasscodeToggleActivity.this);
					alert.setMessage(
							String.format(
									getString(R.string.verification_maxattempt),
									window)).setTitle(R.string.dialog_title_error)
							.setIcon(R.drawable.dialog_locked).setCancelable(false)
							.setPositiveButton(R.string.lbl_ok,
									new DialogInterface.OnClickListener() {
										public final void onClick(
												final DialogInterface dialog,
												final int id) {
											dialog.dismiss();
										}
									});

					alert.create().show();
				}
			}
		});

		instructionText.setText(R.string.passcode_toggle);
		// TYPE_NULL keeps the soft keyboard away, so only the keypad buttons below change the
		// field.
		passcodeField.setInputType(InputType.TYPE_NULL);
		key0.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				// The cap is checked against the masked field before each append, which stops
				// input at the six characters Enter requires; keys 1 to 9 repeat this rule with
				// their own digit.
				if (passcodeField.length() < 6) {
					enteredPasscode.append("0");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				}
			}
		});

		key1.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (passcodeField.length() < 6) {
					enteredPasscode.append("1");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				}
			}
		});

		key2.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (passcodeField.length() < 6) {
					enteredPasscode.append("2");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				}
			}
		});

		key3.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (passcodeField.length() < 6) {
					enteredPasscode.append("3");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				}
			}
		});

		key4.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (passcodeField.length() < 6) {
					enteredPasscode.append("4");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				}
			}
		});

		key5.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (passcodeField.length() < 6) {
					enteredPasscode.append("5");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				}
			}
		});

		key6.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (passcodeField.length() < 6) {
					enteredPasscode.append("6");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				}
			}
		});

		key7.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (passcodeField.length() < 6) {
					enteredPasscode.append("7");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				}
			}
		});

		key8.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (passcodeField.length() < 6) {
					enteredPasscode.append("8");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				}
			}
		});

		key9.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (passcodeField.length() < 6) {
					enteredPasscode.append("9");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				}
			}
		});

		deleteKey.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				// Delete on an empty buffer does nothing to it, and the field is then rebuilt from
				// the buffer length rather than trimmed.
				if (enteredPasscode.length() > 0) {
					enteredPasscode.deleteCharAt(enteredPasscode.length() - 1);
				}
				final StringBuilder newText = new StringBuilder();
				for (int i = 0; i < enteredPasscode.length(); i++) {
					newText.append(getString(R.string.lbl_passcode_mask));
				}
				passcodeField.setText(newText);
			}
		});

		enterKey.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				// Taken before clearing, so every outcome, error or request, leaves the keypad
				// blank for the next try.
				passcode = enteredPasscode.toString();

				enteredPasscode.setLength(0);
				passcodeField.setText("");

				if (passcode.length() == 0) {
					WalletUtils
							.showErrorToast(getLayoutInflater(),
									getApplicationContext(),
									R.string.passcode_toggle_err_blank);
				} else if (passcode.length() != 6) {
					WalletUtils
							.showErrorToast(getLayoutInflater(),
									getApplicationContext(),
									R.string.passcode_toggle_err_length);
				} else if (prefs.getLastLoginBlock(WalletUtils.getImsi(PasscodeToggleActivity.this)) <= 
						new Date().getTime()) {
					// Reached only when the passcode has six characters and the login block time
					// is at or before now; otherwise the lockout message is shown and no request
					// is made.
					loader.setVisibility(View.VISIBLE);
					screen.setVisibility(View.GONE);

					// The passcode is first checked by logging in with it; the flag change is sent
					// only from the successful login response.
					loginCall = M1WalletRequest
							.getInstance()
							.getService()
							.loginPasscode(WalletUtils.getImsi(PasscodeToggleActivity.this),
									passcode);
					loginCall.enqueue(PasscodeToggleActivity.this);
				} else {
					ErrorUtils.getInstance().showLoginLockout(PasscodeToggleActivity.this, false);
				}
			}
		});
	}

	@Override
	public final void onDestroy() {
		// Cancelling the pending calls stops a request from outliving the activity.
		super.onDestroy();

		if (loginCall != null)
			loginCall.cancel();
		if (updateCall != null)
			updateCall.cancel();
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onResume() {
		// A timed-out session closes this screen; the activity at the task root also clears the
		// flag, so it is reset once the stack has unwound.
		super.onResume();

		final WalletSession session = WalletSession.getInstance();
		if (session.isTimedOut()) {
			if (isTaskRoot()) {
				session.clearTimedOut();
			}
			finish();
			overridePendingTransition(0, 0);
		}
	}
}
