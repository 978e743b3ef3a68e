/*
 * Collects the old passcode from an on-screen keypad and checks it with the backend before the
 * user may choose a new one. Digit keys add real digits to a buffer while the field shows only
 * mask characters. Enter validates the length and checks a stored login block time, then enqueues
 * a Retrofit call whose onResponse and onFailure callbacks are this activity. On success the flow
 * moves to PasscodeChangeActivity, and on failure an error dialog is shown. A reset button
 * compares a stored verification block time with now to open the reset screen or report the
 * remaining wait, and two Handlers offer another route that takes a byte-array reply.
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

import sg.selmelio.m1.wallet.rest.M1WalletRequest;
import sg.selmelio.m1.wallet.rest.response.BaseApiResponse;
import sg.selmelio.m1.wallet.util.DialogHelper;
import sg.selmelio.m1.wallet.util.DialogHelper.DialogType;
import sg.selmelio.m1.wallet.util.ErrorUtils;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.R;

/**
 * A screen which asks the user to type the old passcode.
 */
@SuppressLint("HandlerLeak")
public final class PasscodeChangeVerifyActivity extends Activity implements retrofit2.Callback<BaseApiResponse> {
  
  /**
   * Tag for the verbose log lines written by responseHandler.
   */
  private static final String LOG_TAG = PasscodeChangeVerifyActivity.class.getSimpleName();
  
  private View titleBar;
  private Button backButton;
  
  private View loaderView;
  private ProgressBar loaderIcon;
  private TextView loaderText;
  private View screenView;
  
  private TextView instructionText;
  
  private Button key0Button;
  private Button key1Button;
  private Button key2Button;
  private Button key3Button;
  private Button key4Button;
  private Button key5Button;
  private Button key6Button;
  private Button key7Button;
  private Button key8Button;
  private Button key9Button;
  private ImageButton deleteButton;
  private Button enterButton;
  private EditText passcodeField;
  
  /**
   * Set only when Enter passes the length and login-block checks, so it stays null until then;
   * each new Enter replaces the previous reference.
   */
  private retrofit2.Call<BaseApiResponse> pendingCall; 
  
  /**
   * Holds the actual digits typed; passcodeField only mirrors its length with mask characters, and
   * both are cleared together.
   */
  private final StringBuffer passcodeBuffer = new StringBuffer();
  /**
   * Ignores the message contents and on any message replaces this screen with
   * PasscodeChangeActivity, with no transition animation.
   */
  private final Handler finishHandler = new Handler() {
    
    @Override
    public final void handleMessage(final Message msg) {
      final Intent newPasscodeIntent = new Intent(getApplicationContext(), PasscodeChangeActivity.class);
      startActivity(newPasscodeIntent);
      overridePendingTransition(0, 0);
      finish();
    }
  };
  
  /**
   * This handles a byte-array reply stored under WalletConstants.verifyPinKey. Every error branch
   * closes the screen once its dialog is dismissed.
   */
  private final Handler responseHandler = new Handler() {
    
    @Override
    public final void handleMessage(final Message msg) {
      final byte[] dataBytes = msg.getData().getByteArray(WalletConstants.verifyPinKey);
      // A missing key or a reply shorter than three bytes cannot be split into a status byte and
      // two status words, so it gets the generic error.
      if (dataBytes == null || dataBytes.length < 3) {
        DialogHelper.getInstance().showDialog(DialogType.TYPE_ERROR,
                                               PasscodeChangeVerifyActivity.this,
                                               getString(R.string.err_generic),
                                               getString(R.string.lbl_ok_got_it),
                                               new DialogInterface.OnClickListener() {
                                               
                                                 @Override
                                                 public void onClick(final DialogInterface dialog, final int which) {
                                                   dialog.dismiss();
                                                   //always exit on error
                                                   finish();
                                                 }
                                               });
      } else {
        final byte statusByte = dataBytes[0];
        final byte sw1 = dataBytes[1];
        final byte sw2 = dataBytes[2];
        // Checked before the status words, so a status of 16 opens SetupPasscodeActivity whatever
        // the other two bytes hold.
        if (statusByte == 16) {
          final Intent setupWalletIntent = new Intent(getApplicationContext(), SetupPasscodeActivity.class);
          startActivity(setupWalletIntent);
          overridePendingTransition(0, 0);
          finish();
        } else if (sw1 != -112 || sw2 != 0) {
          DialogHelper.getInstance().showDialog(DialogType.TYPE_ERROR,
                              PasscodeChangeVerifyActivity.this,
                              getString(R.string.err_generic),
                              getString(R.string.lbl_ok_got_it),
                              new DialogInterface.OnClickListener() {
                              
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                  dialog.dismiss();
                                  //always exit on error
                                  finish();
                                }
                              });
        } else if (statusByte > 0) {
          // A positive status is passed both as the plural count and as the format argument, so a
          // status of 2 selects the plural form and inserts the number 2.
          final String errMsg =
               getApplicationContext().getResources().
               getQuantityString(R.plurals.passcode_err_incorrect, statusByte, (int) statusByte);
          Log.v(LOG_TAG, "errMsg=" + errMsg);
          // Input is cleared before the dialog opens, so a retry starts from an empty field.
          passcodeBuffer.setLength(0);
          passcodeField.setText("");
          DialogHelper.getInstance().showDialog(DialogType.TYPE_ERROR,
                              PasscodeChangeVerifyActivity.this,
                              errMsg,
                              getString(R.string.lbl_ok_got_it),
                              new DialogInterface.OnClickListener() {
                              
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                  dialog.dismiss();
                                  //always exit on error
                                  finish();
                                }
                              });
          // The shake starts right after the dialog is requested, so it plays while the dialog is
          // up.
          passcodeField.startAnimation(WalletUtils.shakeAnimation(getApplicationContext()));
        } else {
          // Reached when the status words are (-112, 0) and the status byte is zero or negative.
          Log.v(LOG_TAG, "Passcode locked!");
          DialogHelper.getInstance().showDialog(DialogType.TYPE_ERROR,
                              PasscodeChangeVerifyActivity.this,
                              getString(R.string.passcode_change_err_locked),
                              getString(R.string.lbl_ok_got_it),
                              new DialogInterface.OnClickListener() {
                              
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                  dialog.dismiss();
                                  //always exit on error
                                  finish();
                                }
                              });
        }
      }
      // Runs after every branch, so the loader is hidden and the keypad screen restored whichever
      // dialog or navigation was chosen.
      loaderView.setVisibility(View.GONE);
      screenView.setVisibility(View.VISIBLE);
    }
  };
  
  
  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.passcode);
    
    // wire up the reference to the title bar
    titleBar = findViewById(R.id.titlebar);
    // setup title image
    titleBar.setBackgroundResource(R.drawable.hdr_change_passcode);
    
    // The layout's info button is reused here as the reset button, with the reset drawable and
    // made visible.
    final Button btnReset = (Button)findViewById(R.id.btn_info);
    // Shared by the reset listener and the Enter listener, both of which read block times keyed by
    // the device IMSI.
    final WalletPrefs prefs = new WalletPrefs(getApplicationContext());
    btnReset.setBackgroundResource(R.drawable.drawable_reset_btn); 
    btnReset.setVisibility(View.VISIBLE);
    btnReset.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          // The stored block is an epoch time in milliseconds; reset is allowed once it is not
          // later than now, and a value of 0, as written by onResponse on success, always passes.
          if (prefs.getLastVerificationBlock(WalletUtils.getDeviceImsi(PasscodeChangeVerifyActivity.this)) <= new Date().getTime()) { 
            final Intent resetIntent = new Intent(getApplicationContext(), PasscodeResetActivity.class);
            startActivity(resetIntent);
            overridePendingTransition(0, 0);
          } else {
            // Remaining wait is shown in whole minutes, or in seconds when under one minute;
            // toMinutes truncates, so 150000 ms gives 2 minutes, 119999 ms gives 1 minute and
            // 45000 ms falls to 45 seconds.
            long millis, minutes = 0, seconds = 0;
            String strTime = null;
            final long currentTimeMillis = new Date().getTime();
            millis = (
                prefs.getLastVerificationBlock(WalletUtils.getDeviceImsi(PasscodeChangeVerifyActivity.this)) - currentTimeMillis
            );
            minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
            if (minutes > 0) {
              strTime = getResources().getQuantityString(R.plurals.minutes, (int)minutes);
              // From here millis holds the count of minutes or seconds, not milliseconds, which is
              // what the format below prints.
              millis = minutes;
            } else {
              seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
              strTime = getResources().getQuantityString(R.plurals.seconds, (int)seconds);
              millis = seconds;
            }
            String timeMsg = String.format("%d %s", (int)millis, strTime);
            AlertDialog.Builder builder = new AlertDialog.Builder(PasscodeChangeVerifyActivity.this);
            // The "N unit" text is inserted into the max-attempt message, and the dialog can only
            // be closed with its OK button.
            builder.setMessage(String.format(getString(R.string.verification_maxattempt), timeMsg))
                   .setTitle(R.string.dialog_title_error)
                   .setIcon(R.drawable.dialog_locked)
                   .setCancelable(false)
                   .setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) { dialog.dismiss(); }
                   });
            builder.create().show();
          }
        }
      }
    );
    
    
    // wire up the reference to the loader view 
    loaderView = findViewById(R.id.loader);
    // wire up the reference to the loader icon  
    loaderIcon = (ProgressBar)findViewById(R.id.loader_ico);
    // wire up the reference to the loader text  
    loaderText = (TextView)findViewById(R.id.loader_txt);
    // wire up the reference to the screen view
    screenView = findViewById(R.id.scr);
    
    // wire up the instruction text
    instructionText = (TextView)findViewById(R.id.lbl_instr);
    
    // wire up the keypad keys
    key0Button = (Button)findViewById(R.id.key_0);
    key1Button = (Button)findViewById(R.id.key_1);
    key2Button = (Button)findViewById(R.id.key_2);
    key3Button = (Button)findViewById(R.id.key_3);
    key4Button = (Button)findViewById(R.id.key_4);
    key5Button = (Button)findViewById(R.id.key_5);
    key6Button = (Button)findViewById(R.id.key_6);
    key7Button = (Button)findViewById(R.id.key_7);
    key8Button = (Button)findViewById(R.id.key_8);
    key9Button = (Button)findViewById(R.id.key_9);
    deleteButton = (ImageButton)findViewById(R.id.key_del);
    enterButton = (Button)findViewById(R.id.key_enter);
    
    // wire up the reference to the passcode field
    passcodeField = (EditText)findViewById(R.id.passcode_txt);
    
    // wire up the references to the back button
    backButton = (Button)findViewById(R.id.btn_back);
    // Back simply finishes this screen with no result.
    backButton.setVisibility(View.VISIBLE);
    backButton.setOnClickListener(new View.OnClickListener() {
    
      @Override
      public final void onClick(final View v) {
        PasscodeChangeVerifyActivity.this.finish();
      }
    });
    instructionText.setText(R.string.passcode_change_old);
    // setup keypad keys' listeners
    passcodeField.setInputType(InputType.TYPE_NULL);
    key0Button.setOnClickListener(new View.OnClickListener() {
    
      @Override
      public final void onClick(final View v) {
        // The cap of six counts the characters in the visible field, not the buffer; extra presses
        // once it is full are ignored.
        if (passcodeField.length() < 6) {
          passcodeBuffer.append("0");
          passcodeField.append(getString(R.string.lbl_passcode_mask));
        }
      }
    });
    key1Button.setOnClickListener(new View.OnClickListener() {
    
      @Override
      public final void onClick(final View v) {
        if (passcodeField.length() < 6) {
          passcodeBuffer.append("1");
          passcodeField.append(getString(R.string.lbl_passcode_mask));
        }
      }
    });
    key2Button.setOnClickListener(new View.OnClickListener() {
    
      @Override
      public final void onClick(final View v) {
        if (passcodeField.length() < 6) {
          passcodeBuffer.append("2");
          passcodeField.append(getString(R.string.lbl_passcode_mask));
        }
      }
    });
    key3Button.setOnClickListener(new View.OnClickListener() {
    
      @Override
      public final void onClick(final View v) {
        if (passcodeField.length() < 6) {
          passcodeBuffer.append("3");
          passcodeField.append(getString(R.string.lbl_passcode_mask));
        }
      }
    });
    key4Button.setOnClickListener(new View.OnClickListener() {
    
      @Override
      public final void onClick(final View v) {
        if (passcodeField.length() < 6) {
          passcodeBuffer.append("4");
          passcodeField.append(getString(R.string.lbl_passcode_mask));
        }
      }
    });
    key5Button.setOnClickListener(new View.OnClickListener() {
    
      @Override
      public final void onClick(final View v) {
        if (passcodeField.length() < 6) {
          passcodeBuffer.append("5");
          passcodeField.append(getString(R.string.lbl_passcode_mask));
        }
      }
    });
    key6Button.setOnClickListener(new View.OnClickListener() {
    
      @Override
      public final void onClick(final View v) {
        if (passcodeField.length() < 6) {
          passcodeBuffer.append("6");
          passcodeField.append(getString(R.string.lbl_passcode_mask));
        }
      }
    });
    key7Button.setOnClickListener(new View.OnClickListener() {
    
      @Override
      public final void onClick(final View v) {
        if (passcodeField.length() < 6) {
          passcodeBuffer.append("7");
          passcodeField.append(getString(R.string.lbl_passcode_mask));
        }
      }
    });
    key8Button.setOnClickListener(new View.OnClickListener() {
    
      @Override
      public final void onClick(final View v) {
        if (passcodeField.length() < 6) {
          passcodeBuffer.append("8");
          passcodeField.append(getString(R.string.lbl_passcode_mask));
        }
      }
    });
    key9Button.setOnClickListener(new View.OnClickListener() {
    
      @Override
      public final void onClick(final View v) {
        if (passcodeField.length() < 6) {
          passcodeBuffer.append("9");
          passcodeField.append(getString(R.string.lbl_passcode_mask));
        }
      }
    });
    // Removes the last digit, when there is one, and then rebuilds the mask from the buffer
    // length, so the field always matches the buffer even when it is already empty.
    deleteButton.setOnClickListener(new View.OnClickListener() {
    
      @Override
      public final void onClick(final View v) {
        if (passcodeBuffer.length() > 0) {
          passcodeBuffer.deleteCharAt(passcodeBuffer.length() - 1);
        }
        final StringBuilder displayValue = new StringBuilder();
        for (int i = 0; i < passcodeBuffer.length(); i++) {
          displayValue.append(getString(R.string.lbl_passcode_mask));
        }
        passcodeField.setText(displayValue);
      }
    });
    // setup click listener for the enter button
    enterButton.setOnClickListener(new View.OnClickListener() {
    
      // The buffer and field are cleared before validation, so any rejected entry must be typed
      // again from the start; for example, "12345" is cleared and then rejected by the length
      // check.
      @Override
      public final void onClick(final View v) {
        // retrieve the entered passcode
        final String value = passcodeBuffer.toString();
        // clear the input buffer
        passcodeBuffer.setLength(0);
        // clear the input field
        passcodeField.setText("");
        
        //now check for validity of entered passcode
        if (value.length() == 0) {
          // empty passcode not allowed; display an error message
          WalletUtils.showErrorToast(getLayoutInflater(),
              getApplicationContext(), R.string.passcode_change_err_blank_old);
          // shake the passcode field
          passcodeField.startAnimation(WalletUtils.shakeAnimation(
              getApplicationContext()));
        } else if (value.length() != 6) {
          // invalid passcode length not allowed; display an error message
          WalletUtils.showErrorToast(getLayoutInflater(),
              getApplicationContext(), R.string.passcode_change_err_length_old);
          // shake the passcode field
          passcodeField.startAnimation(WalletUtils.shakeAnimation(
              getApplicationContext()));
        } else {
          
          //validate the OLD passcode with backend
          // display the loader screen
          PasscodeChangeVerifyActivity.this.loaderView.setVisibility(View.VISIBLE);
          // hide the screen view
          PasscodeChangeVerifyActivity.this.screenView.setVisibility(View.GONE);
          
          // The call is sent only when the stored login block time has passed; otherwise the
          // loader shown just above is hidden again and the lockout error is shown instead.
          if (prefs.getLastLoginBlock(WalletUtils.getDeviceImsi(PasscodeChangeVerifyActivity.this)) <= new Date().getTime()) {
            // The call is kept in pendingCall, and its result comes back to this activity through
            // its onResponse and onFailure callbacks.
            pendingCall = M1WalletRequest.getInstance().getService().loginPasscode(WalletUtils.getDeviceImsi(PasscodeChangeVerifyActivity.this), value);
            // enqueue runs the request asynchronously; on Android, Retrofit delivers onResponse
            // and onFailure on the main thread, so they can update views directly.
            pendingCall.enqueue(PasscodeChangeVerifyActivity.this);         
          } else {
            //show error saying it has exceeded max attempt
            PasscodeChangeVerifyActivity.this.loaderView.setVisibility(View.GONE);
            // display the screen view
            PasscodeChangeVerifyActivity.this.screenView.setVisibility(View.VISIBLE);
            ErrorUtils.getInstance().showLoginLockout(PasscodeChangeVerifyActivity.this, false);
          }
        }
      }
    });
    
  }
  
  
  /**
   * Activity lifecycle method - cancels the passcode check still in flight.
   */
  @Override
  public final void onDestroy() {
    // Cancelling makes Retrofit report the call through onFailure with isCanceled() true, which
    // that callback checks for and returns early.
    super.onDestroy();
    if (pendingCall != null) {
      pendingCall.cancel();
    }
  }
  
  /**
   * Activity lifecycle method - no special behaviour.
   */
  @Override
  public final void onPause() {
    // Calls only the superclass; input and any pending call are kept while paused.
    super.onPause();
  }
  
  /**
   * Activity lifecycle method - performs the wallet session check.
   */
  @Override
  public final void onResume() {
    super.onResume();
    final WalletSession wallet = WalletSession.getInstance();
    // On session timeout the screen closes without animation; the timed-out flag is cleared only
    // when this activity is the root of its task, and otherwise stays set.
    if (wallet.isTimedOut()) {
      // check whether this Activity is the root of the Task
      if (isTaskRoot()) {
        wallet.clearTimedOut();
      }
      finish();
      overridePendingTransition(0, 0);
    }
  }


	/**
	 * Receives the result of the loginPasscode call enqueued by the Enter listener.
	 */
	@Override
	public void onResponse(retrofit2.Call<BaseApiResponse> call,
			Response<BaseApiResponse> response) {
		
	    // When response.isSuccessful() holds, the verification block for this IMSI is reset to 0. After that,
	    // the flow moves on to choosing the new passcode.
	    if (response.isSuccessful()) {
	        final WalletPrefs prefs = new WalletPrefs(getApplicationContext());
	        // Resetting the verification block to 0 lets the reset-button check in onCreate pass
	        // at once on later visits.
	        prefs.setLastVerificationBlock(WalletUtils.getDeviceImsi(PasscodeChangeVerifyActivity.this), 0L);
	        startActivity(new Intent(PasscodeChangeVerifyActivity.this, PasscodeChangeActivity.class));
	        PasscodeChangeVerifyActivity.this.overridePendingTransition(0, 0);
	        PasscodeChangeVerifyActivity.this.finish();
	    } else {
	        // A non-successful HTTP reply leaves this screen open and hands the response to
	        // ErrorUtils to show.
	        ErrorUtils.getInstance().showApiError(PasscodeChangeVerifyActivity.this, response, true);
	    }
		
	    //hide the loader screen
	    loaderView.setVisibility(View.GONE);
	    //display the main screen
	    screenView.setVisibility(View.VISIBLE);
	}


	/**
	 * Receives network or conversion failures of the enqueued call, as well as calls cancelled in
	 * onDestroy.
	 */
	@Override
	public void onFailure(retrofit2.Call<BaseApiResponse> call, final Throwable throwable) {
		
	    //hide the loader screen
	    loaderView.setVisibility(View.GONE);
	    //display the main screen
	    screenView.setVisibility(View.VISIBLE);
	    // a call cancelled by onDestroy has no screen left to tell
	    if (call.isCanceled()) {
	        return;
	    }
		
        // The message comes from M1WalletRequest's mapping of the throwable, and the button
        // finishes this screen.
        DialogHelper.getInstance().showDialog(DialogType.TYPE_ERROR,
        		PasscodeChangeVerifyActivity.this,
        		M1WalletRequest.getInstance().getThrowableMessage(throwable),
                                              getString(R.string.lbl_ok_got_it),
                                              new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                  finish();
                                                }
                                              });
	}
}
