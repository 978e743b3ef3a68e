package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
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

import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.R;

/**
 * The Activity class represents the Set as Default PIN Screen and contains the
 * business logic for handling user input (PIN) and interface updates.
 * 
 * @see Activity
 */
@SuppressLint("HandlerLeak") 
public final class SetAsDefaultPINChallengeActivity extends Activity
{
	/**
	 * A {@link String} object for debugging purpose of this Activity.
	 */
	private static final String TAG = SetAsDefaultPINChallengeActivity.class
			.getSimpleName();

	/**
	 * A {@link View} object for displaying the title bar.
	 */
	private View titleBar;

	/**
	 * A {@link Button} object for displaying the "Go Back" button.
	 */
	private Button backButton;

	/**
	 * A {@link View} object for displaying the loading indicator.
	 */
	private View loader;

	/**
	 * A {@link ProgressBar} object for displaying the loading icon.
	 */
	private ProgressBar loaderIcon;

	/**
	 * A {@link TextView} object for displaying the loading message.
	 */
	private TextView loaderText;

	/**
	 * A {@link View} object which contains the UI components displayed on the
	 * screen.
	 */
	private View screen;

	/**
	 * A {@link TextView} object for displaying the instruction text.
	 */
	private TextView instructionLabel;

	/**
	 * A {@link Button} object for the '0' button.
	 */
	private Button key0Button;

	/**
	 * A {@link Button} object for the '1' button.
	 */
	private Button key1Button;

	/**
	 * A {@link Button} object for the '2' button.
	 */
	private Button key2Button;

	/**
	 * A {@link Button} object for the '3' button.
	 */
	private Button key3Button;

	/**
	 * A {@link Button} object for the '4' button.
	 */
	private Button key4Button;

	/**
	 * A {@link Button} object for the '5' button.
	 */
	private Button key5Button;

	/**
	 * A {@link Button} object for the '6' button.
	 */
	private Button key6Button;

	/**
	 * A {@link Button} object for the '7' button.
	 */
	private Button key7Button;

	/**
	 * A {@link Button} object for the '8' button.
	 */
	private Button key8Button;

	/**
	 * A {@link Button} object for the '9' button.
	 */
	private Button key9Button;

	/**
	 * A {@link Button} object for the enter button.
	 */
	private Button enterButton;

	/**
	 * A {@link ImageButton} object for the '<-' button.
	 */
	private ImageButton deleteButton;

	/**
	 * A {@link EditText} object for displaying the PIN mask.
	 */
	private EditText passcodeField;

	/**
	 * A {@link StringBuffer} object storing the characters entered by the user.
	 */
	private final StringBuffer passcodeBuffer = new StringBuffer();
	
	/**
	 * A {@link Handler} object to handle finish Activity on UI Thread.
	 */
	private final Handler finishHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			// The caller receives result 3001 only on this path; the back button finishes without
			// setting a result.
			setResult(3001);
			finish();
			// Passing 0 and 0 turns off the closing animation.
			overridePendingTransition(0, 0);
		}
	};

	/**
	 * A {@link Handler} object to handle result on UI Thread.
	 */
	private final Handler resultHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			// Retrieve the response
			Bundle data = msg.getData();
			byte[] response = data.getByteArray(WalletConstants.verifyPinKey);
			// A response shorter than three bytes, including null from the background thread,
			// falls to the generic error below; the first three bytes are read only after this
			// check.
			if (response != null && response.length >= 3) {
				byte status = response[0];
				byte sw1 = response[1];
				byte sw2 = response[2];
				// A first byte of 0x10 opens SetupPasscodeActivity and closes this one; the loader
				// is still hidden afterwards because that step runs after every branch.
				if (status == (byte) 0x10) {
					final Intent i = new Intent(getApplicationContext(),
							SetupPasscodeActivity.class);
					startActivity(i);
					overridePendingTransition(0, 0);
					finish();
				} else if (sw1 == (byte) 0x90 && sw2 == 0x00) {
					// Because byte is signed, a first byte of 0x80 or above is negative and takes
					// the locked branch, just like zero.
					if (status > 0x00) {
						final Resources res = getApplicationContext()
								.getResources();
						// The first byte is both the plural quantity and the format argument, so a
						// first byte of 2 picks the "2" plural form and prints 2.
						final String errMsg = res.getQuantityString(
								R.plurals.passcode_err_incorrect, status,
								Integer.valueOf(status));
						Log.v(TAG, "errMsg=" + errMsg);
						// Reset the input
						passcodeBuffer.setLength(0);
						passcodeField.setText("");
						// Display the toast
						WalletUtils.showTextToast(getLayoutInflater(),
								getApplicationContext(), errMsg);
					} else {
						Log.v(TAG, "Passcode locked!");
						WalletUtils.showToast(getLayoutInflater(),
								getApplicationContext(),
								R.string.passcode_toggle_err_locked);
					}
				} else {
					WalletUtils.showToast(getLayoutInflater(),
							getApplicationContext(), R.string.err_generic);
				}
			} else {
				WalletUtils.showToast(getLayoutInflater(),
						getApplicationContext(), R.string.err_generic);
			} // if...else
			// Hide the loader and show the screen again
			loader.setVisibility(View.GONE);
			// This runs after every branch, so the keypad is usable again after any failure.
			screen.setVisibility(View.VISIBLE);
		} // handleMessage(Message msg)
	}; // Handler

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflate the layout
		setContentView(R.layout.passcode);

		// Setup the title bar
		this.titleBar = findViewById(R.id.titlebar);
		this.titleBar.setBackgroundResource(R.drawable.hdr_set_as_default);
		// Retrieve the loader
		this.loader = findViewById(R.id.loader);
		this.loaderIcon = (ProgressBar) findViewById(R.id.loader_ico);
		this.loaderText = (TextView) findViewById(R.id.loader_txt);
		// Retrieve the screen
		this.screen = findViewById(R.id.scr);
		// Retrieve the instruction label
		this.instructionLabel = (TextView) findViewById(R.id.lbl_instr);
		// Retrieve the '0' button
		this.key0Button = (Button) findViewById(R.id.key_0);
		// Retrieve the '1' button
		this.key1Button = (Button) findViewById(R.id.key_1);
		// Retrieve the '2' button
		this.key2Button = (Button) findViewById(R.id.key_2);
		// Retrieve the '3' button
		this.key3Button = (Button) findViewById(R.id.key_3);
		// Retrieve the '4' button
		this.key4Button = (Button) findViewById(R.id.key_4);
		// Retrieve the '5' button
		this.key5Button = (Button) findViewById(R.id.key_5);
		// Retrieve the '6' button
		this.key6Button = (Button) findViewById(R.id.key_6);
		// Retrieve the '7' button
		this.key7Button = (Button) findViewById(R.id.key_7);
		// Retrieve the '8' button
		this.key8Button = (Button) findViewById(R.id.key_8);
		// Retrieve the '9' button
		this.key9Button = (Button) findViewById(R.id.key_9);
		// Retrieve the '<-' button
		this.deleteButton = (ImageButton) findViewById(R.id.key_del);
		// Retrieve the enter button
		this.enterButton = (Button) findViewById(R.id.key_enter);
		// Retrieve the PIN field
		this.passcodeField = (EditText) findViewById(R.id.passcode_txt);
		// Display the back button
		this.backButton = (Button) findViewById(R.id.btn_back);
		this.backButton.setBackgroundResource(R.drawable.btn_cancel);
		this.backButton.setVisibility(View.VISIBLE);
		this.backButton.setOnClickListener(new View.OnClickListener() {
			// Handle back button click
			@Override
			public final void onClick(View v) {
				// Finishing without setResult gives the caller RESULT_CANCELED.
				finish();
			} // onClick(View v)
		}); // new View.OnClickListener
		// Update the instruction label
		this.instructionLabel.setText(R.string.passcode_toggle);
		// Disable the soft keyboard for the passcode field
		this.passcodeField.setInputType(InputType.TYPE_NULL);

		// Set the '0' key click handler
		this.key0Button.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				// The limit counts the field's mask characters, not the buffer. It matches the
				// digit count only while the mask string is one character long.
				if (passcodeField.length() < 6) {
					passcodeBuffer.append("0");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				} // if
			} // onClick(View v)
		}); // new View.OnClickListener

		// Set the '1' key click handler
		this.key1Button.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (passcodeField.length() < 6) {
					passcodeBuffer.append("1");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				} // if
			} // onClick(View v)
		}); // new View.OnClickListener

		// Set the '2' key click handler
		this.key2Button.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (passcodeField.length() < 6) {
					passcodeBuffer.append("2");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				} // if
			} // onClick(View v)
		}); // new View.OnClickListener

		// Set the '3' key click handler
		this.key3Button.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (passcodeField.length() < 6) {
					passcodeBuffer.append("3");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				} // if
			} // onClick(View v)
		}); // new View.OnClickListener

		// Set the '4' key click handler
		this.key4Button.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (passcodeField.length() < 6) {
					passcodeBuffer.append("4");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				} // if
			} // onClick(View v)
		}); // new View.OnClickListener

		// Set the '5' key click handler
		this.key5Button.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (passcodeField.length() < 6) {
					passcodeBuffer.append("5");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				} // if
			} // onClick(View v)
		}); // new View.OnClickListener

		// Set the '6' key click handler
		this.key6Button.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (passcodeField.length() < 6) {
					passcodeBuffer.append("6");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				} // if
			} // onClick(View v)
		}); // new View.OnClickListener

		// Set the '7' key click handler
		this.key7Button.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (passcodeField.length() < 6) {
					passcodeBuffer.append("7");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				} // if
			} // onClick(View v)
		}); // new View.OnClickListener

		// Set the '8' key click handler
		this.key8Button.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (passcodeField.length() < 6) {
					passcodeBuffer.append("8");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				} // if
			} // onClick(View v)
		}); // new View.OnClickListener

		// Set the '9' key click handler
		this.key9Button.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (passcodeField.length() < 6) {
					passcodeBuffer.append("9");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				} // if
			} // onClick(View v)
		}); // new View.OnClickListener

		// Set the '<-' key click handler
		this.deleteButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				// Delete the latest character
				if (passcodeBuffer.length() > 0) {
					// The guard makes delete a no-op on an empty buffer rather than throwing.
					passcodeBuffer.deleteCharAt(passcodeBuffer.length() - 1);
				}
				// Rebuild the masked passcode
				final StringBuilder passcodeMask = new StringBuilder();
				// The mask is rebuilt from the buffer length instead of trimming the field, so the
				// two stay in step. For example, 4 digits minus one gives 3 masks.
				for (int i = 0; i < passcodeBuffer.length(); ++i) {
					passcodeMask.append(getString(R.string.lbl_passcode_mask));
				} // for
				passcodeField.setText(passcodeMask.toString());
			} // onClick(View v)
		}); // new View.OnClickListener

		// Set the enter key click handler
		this.enterButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				// The digits are copied before the buffer is cleared; the thread uses this copy.
				// Input is cleared even when it is rejected below.
				final String passcode = passcodeBuffer.toString();
				// Reset the input
				passcodeBuffer.setLength(0);
				passcodeField.setText("");
				if (passcode.length() == 0) {
					WalletUtils.showToast(getLayoutInflater(),
							getApplicationContext(),
							R.string.passcode_toggle_err_blank);
					return;
				}
				// Exactly six digits are required. The keypad cap means shorter input is the only
				// case that reaches this check.
				if (passcode.length() != 6) {
					WalletUtils.showToast(getLayoutInflater(),
							getApplicationContext(),
							R.string.passcode_toggle_err_length);
					return;

				} // if... else
					// Show the loader
				loader.setVisibility(View.VISIBLE);
				// Hiding the screen blocks further key presses while verification runs.
				screen.setVisibility(View.GONE);
				// Verify the passcode on a background thread
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// The card call runs off the UI thread, which is why results return
						// through the handlers.
						final byte[] response = CardWallet.getInstance()
								.verifyWalletPin(passcode);
						// Only a first byte of 0xf0 ends the screen here; every other response,
						// null included, goes to resultHandler for decoding.
						if (response != null && response.length > 1
								&& response[0] == (byte) 0xf0) {
							finishHandler.sendEmptyMessage(0);
						} else {
							// The response travels in the message bundle because the Views may
							// only be changed on the UI thread where the handlers run.
							final Message msg = new Message();
							Bundle data = new Bundle();
							data.putByteArray(WalletConstants.verifyPinKey,
									response);
							msg.setData(data);
							resultHandler.sendMessage(msg);
						} // if... else
					} // run()
				});
				// Set the thread as daemon
				t.setDaemon(true);
				// Run the thread
				t.start();
			} // onClick(View v)
		}); // new View.OnClickListener
	} // onCreate(Bundle savedInstanceState)

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
	} // onDestroy()

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public final void onPause() {
		super.onPause();
		// Activity state is refreshed on every pause so the timeout checks in onResume see current
		// data.
		WalletSession.getInstance().refreshActivityState(getApplicationContext());
	} // onPause()

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public final void onResume() {
		super.onResume();
		final WalletSession session = WalletSession.getInstance();
		// The timed-out flag is cleared only when this Activity is the task root; otherwise it
		// stays set and the screen just closes.
		if (session.isTimedOut()) {
			if (isTaskRoot()) {
				session.clearTimedOut();
			}
			finish();
			overridePendingTransition(0, 0);
		} else {
			final WalletPrefs prefs = new WalletPrefs(getApplicationContext());
			final long currentTime = System.currentTimeMillis();
			
			// A timestamp of zero or below skips the check. The limit of 600000 ms is 10 minutes
			// of inactivity, after which MainActivity is opened and this screen is closed.
			if (prefs.getActiveTimestamp() > 0
					&& currentTime - prefs.getActiveTimestamp() > 600000L) {
				final Intent i = new Intent(getApplicationContext(),
						MainActivity.class);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}
		} // if... else

	} // onResume()

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected final void onStop() {
		super.onStop();
	} // onStop()
} // SetAsDefaultPINChallengeActivity
