/*
 * Collects the details for activating a financial card and sends them in the background, then
 * reacts to the server's status. onCreate wires the views and finds the card account in the wallet
 * session. The submit button runs submitActivation, which checks the fields in a fixed order and
 * stops at the first failure with an error dialog. When every check passes, it starts
 * ActivateTask: activate calls PpmcApi off the main thread, and handleResponse turns the status
 * into a dialog, a saved preference and navigation. The optional "classname" extra decides whether
 * leaving returns a result to the caller or starts another screen explicitly.
 */
package sg.selmelio.m1.wallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import sg.selmelio.m1.wallet.card.CardApplication;
import sg.selmelio.m1.wallet.card.ContactlessService;
import sg.selmelio.m1.wallet.card.LoginLockout;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.R;

public final class ImagineAMEXActivationActivity extends Activity{
	private final static String	logTag = ImagineAMEXActivationActivity.class.getSimpleName();
	private	View	titleBar;
	private TextView	actvnCodeLabel;
	private TextView	newUserIdLabel;
	private TextView	newPwdLabel;
	private EditText	actvnCodeField;
	private EditText	newUserIdField;
	private EditText	newPwdField;
	private EditText	reenterPwdField;
	private Spinner		securityQnsSpinner;
	private EditText	securityAnsField;
	private Button		submitButton;
	private Button		backButton;
	/**
	 * Null when the intent carried no "classname" extra; the back and success paths then launch a
	 * screen themselves instead of relying on a caller.
	 */
	private String		className;
	/**
	 * Static, so the account number found in onCreate is shared by every instance and survives
	 * into later instances; ActivateTask reads it when it sends the request.
	 */
	private static String cardId;
	/**
	 * Created in submitActivation just before the task starts, and dismissed in handleResponse
	 * once the task returns.
	 */
	ProgressDialog		progressDialog;
	
	
    /**
     * Builds one of two dialogs by id and shows it; an unrecognised id is logged and no dialog
     * appears.
     */
    private final void showResultDialog(int id) {
        AlertDialog.Builder	builder;
        AlertDialog			alertDialog;

        builder = null;
        switch (id) {
            case 1028:
                builder = new AlertDialog.Builder(this);
                // The success dialog cannot be dismissed with back, so the user must choose: the
                // positive button chains into dialog 1031, and the neutral button leaves this
                // screen.
                builder.setMessage(R.string.lbl_imagine_amex_actvn_success).setTitle(R.string.dialog_title_status).setIcon(R.drawable.dialog_info).setCancelable(false).setPositiveButton(R.string.lbl_talritix_imagine_app, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            ImagineAMEXActivationActivity.this.showResultDialog(1031);
                        }
                    }).setNeutralButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int whichButton) {
                        	Intent	intent;
                        	// With no caller recorded, this opens MyCardsActivity; otherwise it
                        	// hands result code 3008 back to the activity that started this one.
                        	// Both paths then finish.
                        	if(ImagineAMEXActivationActivity.this.className == null){
		                        intent = new Intent(ImagineAMEXActivationActivity.this.getApplicationContext(), MyCardsActivity.class);
		                        ImagineAMEXActivationActivity.this.startActivity(intent);
		                        ImagineAMEXActivationActivity.this.overridePendingTransition(0,0);
		                    }
		                    else{
		                    	ImagineAMEXActivationActivity.this.setResult(3008);
		                    }
                        	ImagineAMEXActivationActivity.this.finish();
                        }
                    });
                break;

            // Offers to leave the wallet for the companion app; unlike 1028, this dialog can be
            // cancelled.
            case 1031:
                String message = getString(R.string.dialog_title_leave_app_to_imagine_app);
                builder = new AlertDialog.Builder(this);
                builder.setMessage(message).setIcon(R.drawable.dialog_info).setCancelable(true).setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            // Asks the package manager for the package's launch intent. If the app
                            // is installed, it is started and this screen stays open.
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.mggsoftware.imagineamex");
                            if (launchIntent != null) {
                            	startActivity(launchIntent);//null pointer check in case package name was not found
                            }
                            else{
                            	// Falls back to the store page for the same package and closes
                            	// this screen.
                            	Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                		        marketIntent.setData(Uri.parse("market://details?id=" + "com.mggsoftware.imagineamex"));
                		        ImagineAMEXActivationActivity.this.startActivity(marketIntent);
                		        ImagineAMEXActivationActivity.this.finish();
                            }
                        }
                    }).setNeutralButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            // Cancel still moves on to MyCardsActivity and finishes, so the user
                            // does not land back on the completed form.
                            dialog.cancel();
                            Intent intent = new Intent(ImagineAMEXActivationActivity.this.getApplicationContext(), MyCardsActivity.class);
                            ImagineAMEXActivationActivity.this.startActivity(intent);
                            ImagineAMEXActivationActivity.this.overridePendingTransition(0,0);
                            ImagineAMEXActivationActivity.this.finish();
                        }
                    });
                break;

            default:
                // Reached only if a caller passes an id other than 1028 or 1031.
                Log.w(logTag, "Unknown dialog ID. id=".concat(String.valueOf(id)));
                break;
        }

        if (builder != null) {
            alertDialog = builder.create();
            alertDialog.show();
        }
    }
    
    /**
     * Makes part of each of the three labels tappable, each opening a tooltip through
     * WalletUtils.showTooltip. The three blocks differ only in the text resource, the fixed start
     * offset and the tooltip text.
     */
    private void setupClickableLinks(){
    	//setup Actvn Code tooltip
		StringBuilder	actvnCodeBuilder = new StringBuilder();
		actvnCodeBuilder.append(getString(R.string.imagine_actvn_code));
		// Despite its name, this holds the full length of the label text, so the span runs from
		// the fixed offset up to one character before the end.
		int				keyWordStartIdx = actvnCodeBuilder.length();
		SpannableString	actvnCodeSpannable = new SpannableString(actvnCodeBuilder);
		// The span starts at offset 16 of the activation code label's text, so that text must be
		// at least that long for setSpan to accept the range.
		actvnCodeSpannable.setSpan(new ClickableSpan(){
			public void onClick(View widget){
				WalletUtils.showTooltip(getLayoutInflater(), ImagineAMEXActivationActivity.this.getApplicationContext(), R.string.imagine_actvn_code_tooltip);
			}
		}, 16, (keyWordStartIdx-1), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		actvnCodeLabel.setText(actvnCodeSpannable);
		MovementMethod	movementMethod = actvnCodeLabel.getMovementMethod();
		// A ClickableSpan only reacts to taps when the TextView uses LinkMovementMethod, so it is
		// installed unless it is already there.
		if ( !(movementMethod instanceof LinkMovementMethod)) {
			actvnCodeLabel.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		//setup New User ID tooltip
		StringBuilder	newUserIdBuilder = new StringBuilder();
		newUserIdBuilder.append(getString(R.string.imagine_actvn_new_user_id));
		keyWordStartIdx = newUserIdBuilder.length();
		SpannableString	newUserIdSpannable = new SpannableString(newUserIdBuilder);
		newUserIdSpannable.setSpan(new ClickableSpan(){
			public void onClick(View widget){
				WalletUtils.showTooltip(getLayoutInflater(), ImagineAMEXActivationActivity.this.getApplicationContext(), R.string.imagine_actvn_userid_pwd_tooltip);
			}
		}, 15, (keyWordStartIdx-1), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		newUserIdLabel.setText(newUserIdSpannable);
		movementMethod = newUserIdLabel.getMovementMethod();
		if ( !(movementMethod instanceof LinkMovementMethod)) {
			newUserIdLabel.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		//setup New Login Pwd tooltip
		StringBuilder	newPwdBuilder = new StringBuilder();
		newPwdBuilder.append(getString(R.string.imagine_actvn_new_pwd));
		keyWordStartIdx = newPwdBuilder.length();
		SpannableString	newPwdSpannable = new SpannableString(newPwdBuilder);
		newPwdSpannable.setSpan(new ClickableSpan(){
			public void onClick(View widget){
				WalletUtils.showTooltip(getLayoutInflater(), ImagineAMEXActivationActivity.this.getApplicationContext(), R.string.imagine_actvn_userid_pwd_tooltip);
			}
		}, 13, (keyWordStartIdx-1), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		newPwdLabel.setText(newPwdSpannable);
		movementMethod = newPwdLabel.getMovementMethod();
		if ( !(movementMethod instanceof LinkMovementMethod)) {
			newPwdLabel.setMovementMethod(LinkMovementMethod.getInstance());
		}
    }
    
    private void submitActivation(){
		// Text fields are trimmed, so input made only of spaces counts as blank in the checks
		// below.
		String	actvnCode = this.actvnCodeField.getText().toString().trim();
		String	newUserId = this.newUserIdField.getText().toString().trim();
		String	newPwd = this.newPwdField.getText().toString().trim();
		String	reenterPwd = this.reenterPwdField.getText().toString().trim();
		String	securityQn = this.securityQnsSpinner.getSelectedItem().toString();
		String	securityAns = this.securityAnsField.getText().toString().trim();
		
		// Checks run in this order and only the first failure is reported: activation code, user
		// ID, password, password pattern, re-entry, match, reuse of the code, user ID format,
		// security answer.
		if( (actvnCode == null) || actvnCode.isEmpty()){
			WalletUtils.showErrorDialog(this.getLayoutInflater(), this.getApplicationContext(), R.string.imagine_actvn_err_blank_actvn);
			this.actvnCodeField.requestFocus();
		}
		else if(actvnCode.length() < 6){
			WalletUtils.showErrorDialog(this.getLayoutInflater(), this.getApplicationContext(), R.string.imagine_actvn_err_length_actvn);
			this.actvnCodeField.setText("");
			this.actvnCodeField.requestFocus();
		}
		else if( (newUserId == null) || newUserId.isEmpty()){
			WalletUtils.showErrorDialog(this.getLayoutInflater(), this.getApplicationContext(), R.string.imagine_actvn_err_blank_userid);
			this.newUserIdField.requestFocus();
		}
		else if( (newPwd == null) || newPwd.isEmpty()){
			WalletUtils.showErrorDialog(this.getLayoutInflater(), this.getApplicationContext(), R.string.imagine_actvn_err_blank_setup);
			this.newPwdField.requestFocus();
		}
		else if(newPwd.length() < 6){
			WalletUtils.showErrorDialog(this.getLayoutInflater(), this.getApplicationContext(), R.string.imagine_actvn_err_length_setup);
			this.newPwdField.setText("");
			this.reenterPwdField.setText("");
			this.newPwdField.requestFocus();
		}
		else{
			// Both flags start true and the loop clears them, so a password passes only if neither
			// flag survives.
			boolean	isRepetitive = true;
			boolean	isConsecutive = true;
			
			// Each character is read as one decimal digit. For "123456", digit i equals 1+i at
			// every step, so isConsecutive stays true; for "111111", isRepetitive stays true; for
			// "135790", both become false.
			int	firstDigit = Integer.parseInt(""+newPwd.charAt(0));
			
			int	currentDigit;
			for(int i=1; i<newPwd.length();i++){
				currentDigit = Integer.parseInt(""+newPwd.charAt(i));
				if(firstDigit != currentDigit) isRepetitive = false;
				if((firstDigit+i) != currentDigit) isConsecutive = false;
			}
			
			// Repetition is tested first, so an error shows only one message even if both tests
			// match.
			if(isRepetitive){
				WalletUtils.showErrorDialog(this.getLayoutInflater(), this.getApplicationContext(), R.string.imagine_actvn_err_repetitive);
				this.newPwdField.setText("");
				this.reenterPwdField.setText("");
				this.newPwdField.requestFocus();
			}
			else if(isConsecutive){
				WalletUtils.showErrorDialog(this.getLayoutInflater(), this.getApplicationContext(), R.string.imagine_actvn_err_consecutive);
				this.newPwdField.setText("");
				this.reenterPwdField.setText("");
				this.newPwdField.requestFocus();
			}
			else if( (reenterPwd == null) || reenterPwd.isEmpty()){
				WalletUtils.showErrorDialog(this.getLayoutInflater(), this.getApplicationContext(), R.string.imagine_actvn_err_blank_reenter);
				this.reenterPwdField.requestFocus();
			}
			else if(!newPwd.equals(reenterPwd)){
				WalletUtils.showErrorDialog(this.getLayoutInflater(), this.getApplicationContext(), R.string.imagine_actvn_err_mismatch);
				this.newPwdField.setText("");
				this.reenterPwdField.setText("");
				this.newPwdField.requestFocus();
			}
			else if(actvnCode.equals(newPwd)){
				WalletUtils.showErrorDialog(this.getLayoutInflater(), this.getApplicationContext(), R.string.imagine_actvn_err_usedbefore);
				this.newPwdField.setText("");
				this.reenterPwdField.setText("");
				this.newPwdField.requestFocus();
			}
			else if(!WalletUtils.isValidUserId(newUserId)){
				WalletUtils.showErrorDialog(this.getLayoutInflater(), this.getApplicationContext(), R.string.imagine_actvn_err_invalid_userid);
				this.newUserIdField.setText("");
				this.newUserIdField.requestFocus();
			}
			else if( (securityAns == null) || securityAns.isEmpty()){
				WalletUtils.showErrorDialog(this.getLayoutInflater(), this.getApplicationContext(), R.string.imagine_actvn_err_blank_security_ans);
				this.securityAnsField.requestFocus();
			}
			else{
			    // The dialog is shown before the task starts and is made non-cancellable, so back
			    // cannot dismiss it while the request runs.
			    progressDialog  = new ProgressDialog(this);
			    progressDialog.setTitle("Activation In Progress...");
			    progressDialog.setMessage("Please wait while your Imagine AMEX Card is being activated...");
			    progressDialog.show(); 
			    progressDialog.setCancelable(false);
				ActivateTask task = new ActivateTask();
				// The order here must match the indexes activate reads: code, password, user ID,
				// question, answer. The password slot takes reenterPwd, which equals newPwd once
				// the match check has passed.
				String[]	params = {actvnCode, reenterPwd, newUserId, securityQn, securityAns};
				task.execute(params);
			}
		}
	}
	
	@Override
	public void onBackPressed(){
		// Finish runs in every case; a screen is launched only when there is no caller to return
		// to.
		super.onBackPressed();
		if(this.className == null){
			this.startActivity(new Intent(this.getApplicationContext(), ImagineAMEXDledActivity.class));
        	this.overridePendingTransition(0, 0);
        }
        this.finish();
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagine_activation);
		// Keeps the display on while this screen is visible, so it does not sleep during typing or
		// while waiting for the server.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		this.titleBar = findViewById(R.id.titlebar);
		titleBar.setBackgroundResource(R.drawable.hdr_activate_imagine);
		this.actvnCodeLabel = (TextView)findViewById(R.id.lbl_actvn_code);
		this.newUserIdLabel = (TextView)findViewById(R.id.lbl_new_user_id);
		this.newPwdLabel = (TextView)findViewById(R.id.lbl_new_pwd);
		this.actvnCodeField = (EditText)findViewById(R.id.txt_actvn_code);
		this.newUserIdField = (EditText)findViewById(R.id.txt_new_user_id);
		this.newPwdField = (EditText)findViewById(R.id.txt_new_pwd);
		this.reenterPwdField = (EditText)findViewById(R.id.txt_reenter_new_pwd);
		this.securityQnsSpinner = (Spinner)findViewById(R.id.spinner_security_qns);
		this.securityAnsField = (EditText)findViewById(R.id.txt_security_ans);
		this.submitButton = (Button)findViewById(R.id.btn_submit);
		
    	//class name of the calling screen, if any
    	this.className = getIntent().getStringExtra("classname");
		
		//BACK button
        this.backButton = (Button)findViewById(R.id.btn_back);
        this.backButton.setBackgroundResource(R.drawable.btn_cancel);
        this.backButton.setVisibility(View.VISIBLE);
        this.backButton.setOnClickListener(new View.OnClickListener(){
        	public final void onClick(View view){
        		ImagineAMEXActivationActivity.this.onBackPressed();
        	}
        });

        // Takes the account of the financial card whose AID passes isImagineAmexAid. If several
        // match, the last one wins. If none match, cardId keeps its earlier value.
        WalletSession   walletSession = WalletSession.getInstance();
    	// Reads the wallet session's card list, which must already be filled for cardId to be set
    	// here.
    	List<CardApplication>   walletCardApps = walletSession.getItems();
        for(CardApplication walletCardApp : walletCardApps){
            if(walletCardApp.isFinancial()){
                //check if Imagine AMEX
                if(ContactlessService.isImagineAmexAid(walletCardApp.getAid())){
                    ImagineAMEXActivationActivity.cardId = walletCardApp.getCcAccountInfo().getPan();
                }
            }
        }

        // Must run after the label views are bound above, since it writes into them.
        this.setupClickableLinks();
                
        //setup Security Question spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.security_qns, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The question shown in the spinner is sent with the request, using its text exactly as
		// displayed.
		this.securityQnsSpinner.setAdapter(adapter);
        
        this.submitButton.setOnClickListener(new View.OnClickListener(){
        	public final void onClick(View view){
        		ImagineAMEXActivationActivity.this.submitActivation();
        	}
        });
	}
    
	@Override
	public final void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public final void onPause(){
		super.onPause();
	}
	
	@Override
	public final void onResume(){
		super.onResume();
		
		// Runs on every resume, including the first. It warns only and does not disable
		// submitting.
		if(!WalletUtils.isNetworkAvailable(this.getApplicationContext())){
			WalletUtils.showErrorDialog(this.getLayoutInflater(), this.getApplicationContext(), R.string.err_no_network);
		}
	}
    
    /**
     * A raw AsyncTask: doInBackground and onPostExecute only cast and delegate, so the real work
     * is in activate (background thread) and handleResponse (main thread).
     */
    private final class ActivateTask extends AsyncTask{
        
        protected final JSONObject  activate(String... params){
            JSONObject  resultObj = null;
            
            try{
	            // The device ID is read here and read again in handleResponse, where it keys the
	            // activation flag in WalletPrefs.
	            String  deviceId = WalletUtils.getDeviceId(ImagineAMEXActivationActivity.this.getApplicationContext());
	
	            String  actvnCode = params[0];
	            String  newPwd = params[1];
	            String  newUserId = params[2];
	            // Spaces become %20 and question marks are removed, so the question "What is your
	            // pet's name?" is sent as "What%20is%20your%20pet's%20name". The answer only has
	            // its spaces replaced.
	            String	securityQn = params[3].replaceAll(" ", "%20").replaceAll("\\?", "");
	        	String	securityAns = params[4].replaceAll(" ", "%20");
	        	
	            PpmcApi ppmcApi = PpmcApi.getInstance();
	            // Sends the shared cardId together with the form values, the current time in
	            // milliseconds and the constant 2.
	            resultObj = ppmcApi.activateAndChangePassword2(cardId, deviceId, actvnCode, newPwd, true, newUserId, securityQn, securityAns,
	            		System.currentTimeMillis(), 2);
            }
            catch(Exception e){
                // Any failure, including a missing cardId or a network error, leaves resultObj
                // null, which handleResponse reports as the generic error.
                Log.e(ImagineAMEXActivationActivity.logTag, "Exception at ActivateImagineTask.doInBackground(). "+e);
            }
            
            return resultObj;
        }

        protected final void  handleResponse(JSONObject response){
        	// The dialog is dismissed before any branch, so it closes for success, error and
        	// exception alike.
        	if(ImagineAMEXActivationActivity.this.progressDialog != null && ImagineAMEXActivationActivity.this.progressDialog.isShowing()){
        		ImagineAMEXActivationActivity.this.progressDialog.dismiss();
        	}
        	
            WalletSession	walletSession = WalletSession.getInstance();
            // The credit card info comes from the shared wallet session, not from the response;
            // its AID must be present for the status to be read at all.
            LoginLockout    creditCardInfo = walletSession.getCreditCardInfo();
            
        	try{
                // Needs a response, the card info and its AID. Otherwise only the
                // generic error is shown.
                if( (response != null)  &&  (creditCardInfo != null) && (creditCardInfo.getAid() != null) ){
                    WalletPrefs   walletPrefs = new WalletPrefs(ImagineAMEXActivationActivity.this.getApplicationContext()); 
                    
                    String  deviceId = WalletUtils.getDeviceId(ImagineAMEXActivationActivity.this.getApplicationContext());
                    // getString throws a JSONException when "status" is absent; the catch below
                    // logs it and no dialog is shown.
                    String  status = response.getString("status");
                    
                    if("1".equals(status)){
                    	// Saves the activation for this device before showing the success dialog,
                    	// so the flag is kept even if the user never taps a button there.
                    	walletPrefs.markImagineActivationDone(deviceId);
                    	ImagineAMEXActivationActivity.this.showResultDialog(1028);
                    }
                    else if("-24003".equals(status)){
                    	//Card has already been activated
                    	if(!walletPrefs.isImagineActivationDone(deviceId)){
                    		// An already activated card is treated as done on this device too,
                    		// then the user is sent to MyCardsActivity.
                    		walletPrefs.markImagineActivationDone(deviceId);
                    	}
                		WalletUtils.showTooltip(ImagineAMEXActivationActivity.this.getLayoutInflater(), ImagineAMEXActivationActivity.this.getApplicationContext(), R.string.imagine_actvn_err_already_actvn);
                		Intent intent = new Intent(ImagineAMEXActivationActivity.this.getApplicationContext(), MyCardsActivity.class);
	        		    ImagineAMEXActivationActivity.this.startActivity(intent);
	        		    ImagineAMEXActivationActivity.this.overridePendingTransition(0,0);
	        		    ImagineAMEXActivationActivity.this.finish();
                	}
                	else if("-1003".equals(status)){
                		//Incorrect Activation Code
                		ImagineAMEXActivationActivity.this.actvnCodeField.setText("");
                		// The code and both password fields are cleared; the user ID, question and
                		// answer are kept.
                		ImagineAMEXActivationActivity.this.newPwdField.setText("");
                		ImagineAMEXActivationActivity.this.reenterPwdField.setText("");
                		ImagineAMEXActivationActivity.this.reenterPwdField.requestFocus();
                		WalletUtils.showErrorDialog(ImagineAMEXActivationActivity.this.getLayoutInflater(), ImagineAMEXActivationActivity.this.getApplicationContext(), R.string.imagine_actvn_err_invalid_actvn);
                	}
                	else{
                		// Any other status string, including an empty one, ends here with the
                		// card-specific generic message.
                		WalletUtils.showErrorDialog(ImagineAMEXActivationActivity.this.getLayoutInflater(), ImagineAMEXActivationActivity.this.getApplicationContext(), R.string.imagine_actvn_err_generic);
                	}
                }
                else{
                	// Reached when activate returned null or the session holds no card info or
                	// AID; a different, app-wide message is shown.
                	WalletUtils.showErrorDialog(ImagineAMEXActivationActivity.this.getLayoutInflater(), ImagineAMEXActivationActivity.this.getApplicationContext(), R.string.err_generic);
                }
            }
        	catch(Exception e){
        		// Exceptions from a branch above are logged only, so the user may see no message
        		// at all.
        		Log.e(ImagineAMEXActivationActivity.logTag, "Exception at ActivateImagineTask.onPostExecute(). "+e);
        	}
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute received the String[] itself as its varargs array, so this cast back to
            // String[] succeeds.
            return activate((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread, which lets handleResponse touch views and show dialogs.
            handleResponse((JSONObject)result);
        }
    }
}
