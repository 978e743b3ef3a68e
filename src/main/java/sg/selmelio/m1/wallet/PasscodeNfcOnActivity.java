/*
 * Collects a six-digit passcode from an on-screen keypad and checks it against the card wallet on
 * a background thread. Each digit key adds the real digit to passcodeBuffer and a mask character
 * to passcodeField, so the field shows only how many digits were typed. Enter clears both, checks
 * the length, shows the loader and calls CardWallet.verifyWalletPin off the UI thread. The card
 * response comes back to the UI thread through one of two Handlers: finishHandler closes the
 * activity when the first byte is -16, and nfcResultHandler handles every other response and
 * restores the keypad. onResume closes the screen when the WalletSession reports a timeout.
 */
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.R;

@SuppressLint("HandlerLeak")
public final class PasscodeNfcOnActivity
    extends Activity
{
    private final static String tag = PasscodeNfcOnActivity.class.getSimpleName();

    private View titleBar;
    private View loader;
    private ProgressBar loaderIcon;
    private TextView loaderText;
    private View screen;

    private TextView instructionLabel;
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
    private Button enterButton;
    private ImageButton deleteButton;
    private EditText passcodeField;

    /**
     * Holds the real digits, since passcodeField only shows mask characters; this buffer is what
     * gets verified, and it is emptied on every Enter.
     */
    private final StringBuffer passcodeBuffer = new StringBuffer();

    /**
     * Created on the main thread when the activity is constructed, so handleMessage runs on the UI
     * thread even though the verify thread sends the message; any message ends the activity with
     * result code 3001.
     */
    private final Handler finishHandler = new Handler(){
        @Override
        public final void handleMessage(Message msg){
            setResult(3001);
            finish();

            // Zero animation resources suppress the closing transition, so the screen vanishes
            // without animating.
            overridePendingTransition(0, 0);
        }
    };

    /**
     * Receives the raw card response under WalletConstants.verifyPinKey, which may be null, and
     * picks one of five outcomes: unusable response, PIN not set up, bad status word, wrong
     * passcode with attempts left, or locked.
     */
    private final Handler nfcResultHandler = new Handler(){
        @Override
        public final void handleMessage(Message msg){
            Bundle data = msg.getData();
            byte [] result = data.getByteArray(WalletConstants.verifyPinKey);
            // A null result, or one with fewer than three bytes, cannot hold a status byte plus
            // both status-word bytes, so it gets the generic error.
            if (result==null || result.length<3){
                WalletUtils.showErrorDialog(getLayoutInflater(), getApplicationContext(), R.string.err_generic);
            }else {
                // first byte carries a status code or the number of attempts left, followed by the status word
                byte status = result[0];
                byte sw1 = result[1];
                byte sw2 = result[2];

                // Status 16 is checked before the status word, so it opens SetupPasscodeActivity
                // whatever sw1 and sw2 hold.
                if (status==16){
                    //PIN has not been set up yet
                    Intent nextIntent = new Intent(getApplicationContext(),SetupPasscodeActivity.class);
                    startActivity(nextIntent);
                    overridePendingTransition(0, 0);
                    finish();
                }else if (sw1!=-112 || sw2!=0){
                    //System error
                    WalletUtils.showErrorDialog(getLayoutInflater(), getApplicationContext(), R.string.err_generic);
                }else {
                    // With the status word -112, 0 the status byte is read as attempts left. For
                    // example, status 2 picks the plural form for 2 and puts 2 into the message.
                    // Status 0 shows the locked dialog, and so does any byte value above 127,
                    // because Java bytes are signed and those values read as negative.
                    if (status>0) {
                        Resources res = getApplicationContext().getResources();
                        String errMsg = res.getQuantityString(R.plurals.passcode_err_incorrect, status, (int) status);
                        Log.v(tag, "errMsg=" + errMsg);

                        WalletUtils.showErrorMessage(getLayoutInflater(), getApplicationContext(), errMsg);
                    }else{
                        //no attempts left
                        Log.v(tag, "Passcode locked!");
                        WalletUtils.showErrorDialog(getLayoutInflater(), getApplicationContext(),R.string.passcode_login_err_locked);
                    }
                }
            }

            // Undoes the loader that Enter showed, so the keypad comes back after every outcome
            // handled here.
            loader.setVisibility(View.GONE);
            screen.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcode);

        titleBar = findViewById(R.id.titlebar);
        titleBar.setBackgroundResource(R.drawable.hdr_passcode);

        loader = findViewById(R.id.loader);
        loaderIcon = findViewById(R.id.loader_ico);
        loaderText = findViewById(R.id.loader_txt);
        screen = findViewById(R.id.scr);

        instructionLabel = findViewById(R.id.lbl_instr);
        key0Button = findViewById(R.id.key_0);
        key1Button = findViewById(R.id.key_1);
        key2Button = findViewById(R.id.key_2);
        key3Button = findViewById(R.id.key_3);
        key4Button = findViewById(R.id.key_4);
        key5Button = findViewById(R.id.key_5);
        key6Button = findViewById(R.id.key_6);
        key7Button = findViewById(R.id.key_7);
        key8Button = findViewById(R.id.key_8);
        key9Button = findViewById(R.id.key_9);
        deleteButton = findViewById(R.id.key_del);
        enterButton = findViewById(R.id.key_enter);
        passcodeField = findViewById(R.id.passcode_txt);

        instructionLabel.setText(R.string.passcode_login);
        // TYPE_NULL keeps the soft keyboard away, so digits can only come from the on-screen keys.
        passcodeField.setInputType(InputType.TYPE_NULL);

        // The six-digit cap is checked on the field's length, not the buffer's. The field and
        // passcodeBuffer must therefore grow together for the cap to hold on the buffer. For
        // example, after six presses the field has length 6 and further presses are ignored; the
        // other digit keys follow the same pattern.
        key0Button.setOnClickListener(new OnClickListener(){
            @Override
            public final void onClick(View v){
                if (passcodeField.length()<6){
                    passcodeBuffer.append("0");
                    passcodeField.append(getString(R.string.lbl_passcode_mask));
                }
            }
        });

        key1Button.setOnClickListener(new OnClickListener(){
            @Override
            public final void onClick(View v){
                if (passcodeField.length()<6){
                    passcodeBuffer.append("1");
                    passcodeField.append(getString(R.string.lbl_passcode_mask));
                }
            }
        });

        key2Button.setOnClickListener(new OnClickListener(){
            @Override
            public final void onClick(View v){
                if (passcodeField.length()<6){
                    passcodeBuffer.append("2");
                    passcodeField.append(getString(R.string.lbl_passcode_mask));
                }
            }
        });

        key3Button.setOnClickListener(new OnClickListener(){
            @Override
            public final void onClick(View v){
                if (passcodeField.length()<6){
                    passcodeBuffer.append("3");
                    passcodeField.append(getString(R.string.lbl_passcode_mask));
                }
            }
        });

        key4Button.setOnClickListener(new OnClickListener(){
            @Override
            public final void onClick(View v){
                if (passcodeField.length()<6){
                    passcodeBuffer.append("4");
                    passcodeField.append(getString(R.string.lbl_passcode_mask));
                }
            }
        });

        key5Button.setOnClickListener(new OnClickListener(){
            @Override
            public final void onClick(View v){
                if (passcodeField.length()<6){
                    passcodeBuffer.append("5");
                    passcodeField.append(getString(R.string.lbl_passcode_mask));
                }
            }
        });

        key6Button.setOnClickListener(new OnClickListener(){
            @Override
            public final void onClick(View v){
                if (passcodeField.length()<6){
                    passcodeBuffer.append("6");
                    passcodeField.append(getString(R.string.lbl_passcode_mask));
                }
            }
        });

        key7Button.setOnClickListener(new OnClickListener(){
            @Override
            public final void onClick(View v){
                if (passcodeField.length()<6){
                    passcodeBuffer.append("7");
                    passcodeField.append(getString(R.string.lbl_passcode_mask));
                }
            }
        });

        key8Button.setOnClickListener(new OnClickListener(){
            @Override
            public final void onClick(View v){
                if (passcodeField.length()<6){
                    passcodeBuffer.append("8");
                    passcodeField.append(getString(R.string.lbl_passcode_mask));
                }
            }
        });

        key9Button.setOnClickListener(new OnClickListener(){
            @Override
            public final void onClick(View v){
                if (passcodeField.length()<6){
                    passcodeBuffer.append("9");
                    passcodeField.append(getString(R.string.lbl_passcode_mask));
                }
            }
        });


        // Drops the last digit if there is one, then rebuilds the mask from scratch with one mask
        // string per remaining digit, so the field matches the buffer again. On an empty buffer
        // the field simply ends up empty.
        deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public final void onClick(View v) {

                // remove last char
                if(passcodeBuffer.length() > 0)
                    passcodeBuffer.deleteCharAt(passcodeBuffer.length() - 1);

                StringBuilder sb = new StringBuilder();
                for(int i = 0; i < passcodeBuffer.length(); i++)
                    sb.append(getString(R.string.lbl_passcode_mask));

                passcodeField.setText(sb);
            }
        });

        enterButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Buffer and field are cleared before validation, so even a rejected entry has to
                // be typed again from the start.
                final String passcode = passcodeBuffer.toString();
                passcodeBuffer.setLength(0);
                passcodeField.setText("");

                // An empty entry gets the blank error and any other length except 6 gets the
                // length error, so only exactly six digits reach the card.
                if(passcode.length() == 0)
                    WalletUtils.showErrorDialog(getLayoutInflater(), getApplicationContext(), R.string.passcode_login_err_blank);

                else if (passcode.length() != 6)
                    WalletUtils.showErrorDialog(getLayoutInflater(), getApplicationContext(),R.string.passcode_login_err_length);

                else {
                    // Hides the keypad while the card call runs. nfcResultHandler shows it again,
                    // while finishHandler simply closes the screen.
                    loader.setVisibility(View.VISIBLE);
                    screen.setVisibility(View.GONE);

                    Thread t = new Thread(new Runnable(){
                        @Override
                        public void run() {
                            // Runs off the UI thread, so the result is passed back only through
                            // the Handlers; views must not be touched from this thread.
                            byte [] result = CardWallet.getInstance().verifyWalletPin(passcode);
                            // Success needs at least two bytes with -16 first. Anything else,
                            // including null, is posted to nfcResultHandler, which handles the
                            // null case itself.
                            if (result!=null && result.length>1 && result[0]==-16){
                                //success. finish
                                finishHandler.sendEmptyMessage(0);
                            }else{
                                //report the card response
                                Message message = new Message();
                                Bundle data = new Bundle();
                                data.putByteArray(WalletConstants.verifyPinKey, result);
                                message.setData(data);
                                nfcResultHandler.sendMessage(message);
                            }

                        }
                    });
                    // As a daemon, this thread does not keep the VM from exiting.
                    t.setDaemon(true);
                    t.start();
                }
            }
        });

    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // When the session has timed out the screen closes on resume. The timeout flag is cleared
        // only when this activity is the task root; otherwise the flag stays set after this screen
        // closes.
        WalletSession ws = WalletSession.getInstance();
        boolean isTimedOut = ws.isTimedOut();
        if(isTimedOut) {
            if (isTaskRoot()) {
                // clear session timeout here
                ws.clearTimedOut();
            }
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
