/*
 * Collects a six-digit passcode from an on-screen keypad and checks it one of two ways, picked by
 * the LOGIN_TYPE extra: with "PHONE" it goes to CardWallet.verifyWalletPin on a background thread,
 * and any other value sends it to the server through Retrofit with this activity as the callback.
 * The real digits live in passcodeBuffer while passcodeField only shows one mask string per digit,
 * so every key handler must keep the two in step. Card results come back to the main thread
 * through the handler as a three-byte reply, and server results arrive in onResponse or onFailure.
 * Each path shows the loader on submit and hides it again when it ends.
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import sg.selmelio.m1.wallet.rest.M1WalletRequest;
import sg.selmelio.m1.wallet.rest.response.BaseApiResponse;
import sg.selmelio.m1.wallet.util.DialogHelper;
import sg.selmelio.m1.wallet.util.DialogHelper.DialogType;
import sg.selmelio.m1.wallet.util.ErrorUtils;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.R;

@SuppressLint("HandlerLeak")
public final class PasscodeLoginActivity extends Activity implements Callback<BaseApiResponse> {	
	
	private static final String TAG = PasscodeLoginActivity.class.getSimpleName();

	/**
	 * Holds the typed digits in order; it is emptied on every Enter press, so a digit never
	 * carries over into the next attempt.
	 */
	private final StringBuffer passcodeBuffer = new StringBuffer();
	
	private View titleBar;	
	private View loaderView;
	private ProgressBar loaderIcon;
	private TextView loaderText;
	private View contentView;
	private TextView instructionLabel;
	private Button keyButton0;
	private Button keyButton1;
	private Button keyButton2;
	private Button keyButton3;
	private Button keyButton4;
	private Button keyButton5;
	private Button keyButton6;
	private Button keyButton7;
	private Button keyButton8;
	private Button keyButton9;
	private Button enterButton;
	private ImageButton deleteButton;
	private Button infoButton;
	private EditText passcodeField;
	/**
	 * Only "PHONE" picks the card path, and in onResponse only "MW" leads to MyCardsActivity, so
	 * any other non-empty value uses the server path and ends on PasscodeResetActivity.
	 */
	private String loginType;
	private WalletPrefs walletPrefs;
	/**
	 * Kept so onDestroy can cancel the server login; it is assigned on each server submit and not
	 * cleared afterwards.
	 */
	private Call<BaseApiResponse> pendingCall;
	
	/**
	 * Built while the activity is constructed on the main thread, so with no Looper given it
	 * delivers messages on that thread, which lets handleMessage update views with results sent
	 * from the worker thread.
	 */
	private final Handler handler = new Handler() {		

		@Override
		public final void handleMessage(final Message msg) {
			Bundle bundle = msg.getData();
			byte[] pinVerificationResponse = bundle.getByteArray(WalletConstants.verifyPinKey);
			
            // A missing or short reply can't be split into its three bytes, so only a toast is
            // shown; the loader is still hidden below.
            if (pinVerificationResponse == null || pinVerificationResponse.length < 3) {
                // Something went wrong
            	WalletUtils.showErrorToast(getLayoutInflater(), getApplicationContext(), R.string.err_generic);
            } else {
                // The first byte is used below as the count of tries left, and the next two are
                // checked as a status pair.
                byte retry = pinVerificationResponse[0];
                byte sw1 = pinVerificationResponse[1];
                byte sw2 = pinVerificationResponse[2];
                
                // Checked before the status bytes, so a first byte of 16 leads to
                // SetupPasscodeActivity whatever the status bytes hold.
                if (retry == 16) {
                	Intent intent = new Intent(getApplicationContext(), SetupPasscodeActivity.class);			
    				startActivity(intent);
    				overridePendingTransition(0, 0);
    				
    				finish();
                } else if (sw1 != -112 || sw2 != 0) {
                	DialogHelper.getInstance().showDialog(
    						DialogType.TYPE_ERROR, 
    						PasscodeLoginActivity.this, 
    						getString(R.string.err_generic), 
    						getString(R.string.lbl_ok_got_it),
    						new DialogInterface.OnClickListener() {
    							@Override
    							public final void onClick(final DialogInterface dialog, final int which) {
    								dialog.dismiss();
    							}
    						});
                }  else if (retry > 0) {
                	// Worked example: a reply of {2, -112, 0} reaches here and builds the plural
                	// message with the count 2, then the field shakes.
                	String errMsg = getApplicationContext().getResources().getQuantityString(R.plurals.passcode_err_incorrect, retry, Integer.valueOf(retry));
                	Log.v(TAG, "errMsg="+errMsg);
                	DialogHelper.getInstance().showDialog(
    						DialogType.TYPE_ERROR, 
    						PasscodeLoginActivity.this, 
    						errMsg, 
    						getString(R.string.lbl_ok_got_it),
    						new DialogInterface.OnClickListener() {
    							@Override
    							public final void onClick(final DialogInterface dialog, final int which) {
    								dialog.dismiss();
    							}
    						});
                	passcodeField.startAnimation(WalletUtils.shakeAnimation(getApplicationContext()));
                } else {
                	// Reached with a matching status pair and a first byte of zero or below, so
                	// the locked message is shown instead of a count.
                	Log.v(TAG, "Passcode locked!");
                	DialogHelper.getInstance().showDialog(
    						DialogType.TYPE_ERROR, 
    						PasscodeLoginActivity.this, 
    						getString(R.string.passcode_change_err_locked), 
    						getString(R.string.lbl_ok_got_it),
    						new DialogInterface.OnClickListener() {
    							@Override
    							public final void onClick(final DialogInterface dialog, final int which) {
    								dialog.dismiss();
    							}
    						});
                }
            }
            // Runs after every branch, including the one that finishes the activity, so the keypad
            // comes back from the loading state set on Enter.
            loaderView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
		}
		
	};

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A null or empty extra falls back to "MW" below, so loginType is never null after this
		// block and the equals calls later can't throw.
		loginType = getIntent().getStringExtra("LOGIN_TYPE");
		walletPrefs = new WalletPrefs(getApplicationContext());
		if (loginType==null || loginType.equals("")) {
			Log.e(TAG, "Missing AuthType parameter. MW or Phone...default to MW");
			loginType = "MW";
		}
		Log.w(TAG, "Auth Type:"+loginType);
		setContentView(R.layout.passcode);
		
		// Title bar
		titleBar = findViewById(R.id.titlebar);
		titleBar.setBackgroundResource(R.drawable.hdr_passcode);
		
		// UI handles
		loaderView = findViewById(R.id.loader);
		loaderIcon = (ProgressBar) findViewById(R.id.loader_ico);
		loaderText = (TextView) findViewById(R.id.loader_txt);
		contentView = findViewById(R.id.scr);		
		
		instructionLabel = (TextView) findViewById(R.id.lbl_instr);
		keyButton0 = (Button) findViewById(R.id.key_0);
		keyButton1 = (Button) findViewById(R.id.key_1);
		keyButton2 = (Button) findViewById(R.id.key_2);
		keyButton3 = (Button) findViewById(R.id.key_3);
		keyButton4 = (Button) findViewById(R.id.key_4);
		keyButton5 = (Button) findViewById(R.id.key_5);
		keyButton6 = (Button) findViewById(R.id.key_6);
		keyButton7 = (Button) findViewById(R.id.key_7);
		keyButton8 = (Button) findViewById(R.id.key_8);
		keyButton9 = (Button) findViewById(R.id.key_9);
		deleteButton = (ImageButton) findViewById(R.id.key_del);
		enterButton = (Button) findViewById(R.id.key_enter);
		infoButton = (Button) findViewById(R.id.btn_info);
		
		passcodeField = (EditText) findViewById(R.id.passcode_txt);
		
		// Labels
		instructionLabel.setText(R.string.passcode_login);
		infoButton.setBackgroundResource(R.drawable.drawable_reset_btn);
		infoButton.setVisibility(View.VISIBLE);
		
		// Buttons
		infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stored block time is in milliseconds since the epoch and is compared with
				// now; once it has passed, or was set to 0 by a successful MW login, the reset
				// screen opens.
				if(walletPrefs.getLastVerificationBlock(WalletUtils.getUserKey(PasscodeLoginActivity.this)) <= new Date().getTime()) {
					
					// Launch passcode reset screen
					Intent intent = new Intent(PasscodeLoginActivity.this, PasscodeResetActivity.class);
					
					PasscodeLoginActivity.this.startActivity(intent);
					PasscodeLoginActivity.this.overridePendingTransition(0, 0);
				} else {
					long delta = walletPrefs.getLastVerificationBlock(WalletUtils.getUserKey(PasscodeLoginActivity.this)) - new Date().getTime();
					
					String timeString, typeString;
					long remainingUnits = delta;
					
					// Whole minutes are tried first and truncated, so 150000 ms left reads as 2
					// minutes; under one minute, such as 45000 ms, toMinutes gives 0 and the count
					// falls back to 45 seconds. The same count picks the plural form and fills the
					// %d.
					if((remainingUnits = TimeUnit.MILLISECONDS.toMinutes(delta)) > 0) {
						typeString = PasscodeLoginActivity.this.getResources().getQuantityString(R.plurals.minutes, (int) remainingUnits);
					} else {
						remainingUnits = TimeUnit.MILLISECONDS.toSeconds(delta);
						typeString = PasscodeLoginActivity.this.getResources().getQuantityString(R.plurals.seconds, (int) remainingUnits);
					}
					
					timeString = String.format("%d %s", (int) remainingUnits, typeString);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(PasscodeLoginActivity.this);
					builder.setMessage(String.format(PasscodeLoginActivity.this.getString(R.string.verification_maxattempt), timeString))
					       .setTitle(R.string.dialog_title_error)
					       .setIcon(R.drawable.dialog_locked)
					       .setCancelable(false)
					       .setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
					           public final void onClick(DialogInterface dialog, int id) {
					                dialog.dismiss();
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
				
		// TYPE_NULL stops the soft keyboard from editing the field, so its text only changes
		// through the keypad handlers below, which keep it matched to passcodeBuffer.
		passcodeField.setInputType(InputType.TYPE_NULL);
		
		keyButton0.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				// The cap counts the field's characters, so it limits entry to six digits only
				// while each mask append adds a single character; every digit key below repeats
				// the same check.
				if (passcodeField.length() < 6) {
					passcodeBuffer.append("0");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				}
			}
		});
		
		keyButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				if (passcodeField.length() < 6) {
					passcodeBuffer.append("1");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				}
			}
		});
		
		keyButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				if (passcodeField.length() < 6) {
					passcodeBuffer.append("2");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				}
			}
		});
		
		keyButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				if (passcodeField.length() < 6) {
					passcodeBuffer.append("3");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				}
			}
		});
		
		keyButton4.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				if (passcodeField.length() < 6) {
					passcodeBuffer.append("4");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				}
			}
		});
		
		keyButton5.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				if (passcodeField.length() < 6) {
					passcodeBuffer.append("5");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				}
			}
		});
		
		keyButton6.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				if (passcodeField.length() < 6) {
					passcodeBuffer.append("6");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				}
			}
		});
		
		keyButton7.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				if (passcodeField.length() < 6) {
					passcodeBuffer.append("7");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				}
			}
		});
		
		keyButton8.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				if (passcodeField.length() < 6) {
					passcodeBuffer.append("8");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				}
			}
		});
		
		keyButton9.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				if (passcodeField.length() < 6) {
					passcodeBuffer.append("9");
					passcodeField.append(getString(R.string.lbl_passcode_mask));
				}
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				// Deleting from an empty buffer does nothing, and the mask is rebuilt from the
				// buffer's length rather than trimmed, so the field shows one mask per remaining
				// digit.
				if (passcodeBuffer.length() > 0) {
					passcodeBuffer.deleteCharAt(passcodeBuffer.length() - 1);					
				}
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < passcodeBuffer.length(); i++) {
					sb.append(getString(R.string.lbl_passcode_mask));
				}
				passcodeField.setText(sb);
			}
		});
		
		enterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				// The passcode is copied out before the buffer and field are cleared, so even a
				// rejected entry leaves the user starting over from nothing.
				final String passcode = passcodeBuffer.toString();
				
				passcodeBuffer.setLength(0);
				passcodeField.setText("");
				
				if (passcode.length() == 0) {
					WalletUtils.showErrorToast(getLayoutInflater(), getApplicationContext(), R.string.passcode_login_err_blank);
					passcodeField.startAnimation(WalletUtils.shakeAnimation(getApplicationContext()));
				} else if (passcode.length() != 6) {
					// Since the digit keys stop at six, this branch is hit for one to five digits.
					WalletUtils.showErrorToast(getLayoutInflater(), getApplicationContext(), R.string.passcode_login_err_length);
					passcodeField.startAnimation(WalletUtils.shakeAnimation(getApplicationContext()));
				} else {
					// Loading state
					loaderView.setVisibility(View.VISIBLE);
					contentView.setVisibility(View.GONE);
					// Only the exact string "PHONE" takes the card path; the server path below
					// covers every other login type.
					if (loginType.equals("PHONE")) {
						final Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								// A first byte of -16 with at least two bytes goes straight to
								// PasscodeChangeActivity with CHG_TYPE RESET; every other reply,
								// null included, is posted to the handler for the checks above.
								byte[] pinVerificationResponse = CardWallet.getInstance().verifyWalletPin(passcode);
								if (pinVerificationResponse != null && 
									    pinVerificationResponse.length > 1 && 
									    pinVerificationResponse[0] == -16) {
										
									Intent intent = new Intent(getApplicationContext(), PasscodeChangeActivity.class);
									intent.putExtra("CHG_TYPE", "RESET");
									PasscodeLoginActivity.this.startActivity(intent);
									PasscodeLoginActivity.this.overridePendingTransition(0, 0);
									PasscodeLoginActivity.this.finish();
						        } else {
						        	Message msg = new Message();
						    		Bundle bundle = new Bundle();
						    		bundle.putByteArray(WalletConstants.verifyPinKey, pinVerificationResponse );
						    		msg.setData(bundle);
						    		PasscodeLoginActivity.this.handler.sendMessage(msg);
						        }
							}
						});
						// A daemon thread does not keep the JVM alive on its own if the card call
						// is still running when other threads end.
						t.setDaemon(true);
						t.start();	
					} else {
						// The server is only contacted once the stored login block time is at or
						// before now; otherwise the loader is undone and the lockout message is
						// shown without a request.
						if (walletPrefs.getLastLoginBlock(WalletUtils.getUserKey(PasscodeLoginActivity.this)) <= new Date().getTime()) {
							
							pendingCall = M1WalletRequest.getInstance().getService().loginPasscode(WalletUtils.getUserKey(PasscodeLoginActivity.this), passcode);
							// This activity is passed in as the listener, and its onResponse and
							// onFailure below receive the result.
							pendingCall.enqueue(PasscodeLoginActivity.this);
						} else {
							loaderView.setVisibility(View.GONE);
							contentView.setVisibility(View.VISIBLE);
							ErrorUtils.getInstance().showLoginLockout(PasscodeLoginActivity.this, false);
						}
					}
				}
			}
		});
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		
		// Cancels the server login if one was started; a card check on the worker thread is not
		// stopped here.
		if(pendingCall != null) {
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
		
		WalletSession session = WalletSession.getInstance();
		// When the session has timed out this screen closes; only the task's root activity clears
		// the flag, so other screens that check it in onResume close as well.
		if(session.isTimedOut()) {
			if(isTaskRoot()) {
				session.clearTimedOut();
			}
			
			finish();
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public void onResponse(Call<BaseApiResponse> call, Response<BaseApiResponse> response) {
		// When response.isSuccessful() is true the wallet PIN is disabled, and then the next screen depends on
		// loginType.
		if(response.isSuccessful()) {
			CardWallet.getInstance().disableWalletPin();
			Intent intent;
			if(loginType.equals("MW")) {
				// Writing 0 as the verification block makes the info button's check against now
				// pass, so the reset screen opens right away on a later visit.
				walletPrefs.setLastVerificationBlock(WalletUtils.getUserKey(this), 0L);
				intent = new Intent(getApplicationContext(), MyCardsActivity.class);
			} else {
				intent = new Intent(getApplicationContext(), PasscodeResetActivity.class);
			}
			
            startActivity(intent);
            overridePendingTransition(0, 0);
            
            finish();
		} else {
			// The loader is still hidden after this branch, since the two lines below run for both
			// outcomes.
			ErrorUtils.getInstance().showApiError(this, response, false);
		}
		
		loaderView.setVisibility(View.GONE);
		contentView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFailure(Call<BaseApiResponse> call, Throwable thr) {
		// The keypad is restored first, then the message M1WalletRequest derives from the
		// throwable is shown.
		loaderView.setVisibility(View.GONE);
		contentView.setVisibility(View.VISIBLE);
		
		WalletUtils.showMessage(getLayoutInflater(), this, M1WalletRequest.getInstance().getThrowableMessage(thr));
	}

}
