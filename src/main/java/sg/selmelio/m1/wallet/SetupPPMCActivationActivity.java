/*
 * Collects an activation password and a new password for the prepaid card, checks them on the UI
 * thread, then runs the activation request on a background task. onCreate wires the inputs, a
 * clickable span on the activation-password label that opens an info dialog, and the submit
 * listener. That listener checks, in order, for a blank or short entry, repeated or ascending
 * digits, a confirmation mismatch and reuse of the activation password, and stops at the first
 * failure. When every check passes, it shows a non-cancelable progress dialog and starts
 * ActivationTask, whose activate runs off the UI thread and whose handleResponse dismisses that
 * dialog and branches on the returned status string. The task reads and fills the shared
 * WalletSession singleton.
 */
package sg.selmelio.m1.wallet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import sg.selmelio.m1.wallet.card.LoginLockout;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.R;

/**
 * You can enter your activation password, set your new password and then activate the M1 NFC Prepaid MasterCard
 * via this screen.
 */
public final class SetupPPMCActivationActivity extends Activity {
	/**
	 * Tag for the Log.e calls in ActivationTask's two catch blocks.
	 */
	private static final String logTag = SetupPPMCActivationActivity.class.getSimpleName();

	/**
	 * General Titlebar displayed at top of screen.
	 */
	private View titleBar;

	private TextView activationPasswordLabel;
	private EditText activationPasswordInput;
	private EditText newPasswordInput;
	private EditText reenterPasswordInput;

	private Button submitButton;
	
	private Button backButton;

	/**
	 * Left package-private and null until the first valid submit creates it; handleResponse checks
	 * for null before dismissing it.
	 */
	ProgressDialog progressDialog;

	/* Android Activity Lifecycle Methods begin */
	@Override
	public void onBackPressed() {
		// finish followed by overridePendingTransition(0, 0) closes the screen with no exit
		// animation; the cancel button's listener routes here as well, so both ways out behave the
		// same.
		super.onBackPressed();
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setup_ppmc_activation);

		/**
		 * This activity will stay on while running. This will ensure that the
		 * screen is not turned off and locked automatically.
		 */
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		this.titleBar = this.findViewById(R.id.titlebar);
		titleBar.setBackgroundResource(R.drawable.hdr_activate_m1pmc);
		
		this.activationPasswordLabel = (TextView) this.findViewById(R.id.lbl_enter_actvn_pwd);
		this.activationPasswordInput = (EditText) this.findViewById(R.id.txt_enter_actvn_pwd);
		this.newPasswordInput = (EditText) this.findViewById(R.id.txt_create_new_pwd);
		this.reenterPasswordInput = (EditText) this.findViewById(R.id.txt_reenter_new_pwd);
		
		this.submitButton = (Button) this.findViewById(R.id.btn_submit);
		
		this.backButton = (Button) this.findViewById(R.id.btn_back);
		this.backButton.setBackgroundResource(R.drawable.btn_cancel);
		this.backButton.setVisibility(View.VISIBLE);
		
		this.backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SetupPPMCActivationActivity.this.onBackPressed();
			}
		});

		int start;
		int end;
		StringBuilder sb = new StringBuilder();
		sb.append(this.getString(R.string.m1ppmc_actvn_actvn));
		// The clickable range starts at a fixed offset of 26 into the string resource, so
		// rewording that text shifts which characters respond to taps.
		start = 26;
		end = sb.length();

		SpannableString span = new SpannableString(sb);
		// Tapping the linked part opens an info dialog that shows only an image and an empty
		// message, using the long toast duration.
		span.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				WalletUtils.showInfoDialog(SetupPPMCActivationActivity.this.getLayoutInflater(),
						SetupPPMCActivationActivity.this.getApplicationContext(),
						SetupPPMCActivationActivity.this.getResources().getDrawable(R.drawable.sim_actv_loc), "", Toast.LENGTH_LONG);
			}
		}, start, end - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		
		this.activationPasswordLabel.setText(span);
		// A ClickableSpan only receives taps when the TextView's movement method is a
		// LinkMovementMethod; the check keeps one that is already installed.
		MovementMethod m = this.activationPasswordLabel.getMovementMethod();
		if ((m == null) || !(m instanceof LinkMovementMethod)) {
			this.activationPasswordLabel.setMovementMethod(LinkMovementMethod.getInstance());
		}

		this.submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each value is trimmed, so leading and trailing spaces never count toward the
				// six-character minimum or the comparisons below.
				String activationPassword = SetupPPMCActivationActivity.this.activationPasswordInput.getText().toString().trim();
				String newPassword = SetupPPMCActivationActivity.this.newPasswordInput.getText().toString().trim();
				String reenterPassword = SetupPPMCActivationActivity.this.reenterPasswordInput.getText().toString().trim();

				/* 1st Password - Activation Password */
				if (activationPassword == null || activationPassword.isEmpty()) {
					WalletUtils.showErrorDialog(SetupPPMCActivationActivity.this.getLayoutInflater(), 
							SetupPPMCActivationActivity.this.getApplicationContext(), R.string.m1ppmc_actvn_err_blank_actvn);
					SetupPPMCActivationActivity.this.activationPasswordInput.requestFocus();
					return;
				} else if (activationPassword.length() < 6) {
					WalletUtils.showErrorDialog(SetupPPMCActivationActivity.this.getLayoutInflater(), 
							SetupPPMCActivationActivity.this.getApplicationContext(), R.string.m1ppmc_actvn_err_blank_actvn);
					SetupPPMCActivationActivity.this.activationPasswordInput.setText("");
					SetupPPMCActivationActivity.this.activationPasswordInput.requestFocus();
					return;
				} 

				/* 2nd Password - (Changed) New password */
				if (newPassword == null || newPassword.isEmpty()) {
					WalletUtils.showErrorDialog(SetupPPMCActivationActivity.this.getLayoutInflater(), 
							SetupPPMCActivationActivity.this.getApplicationContext(), R.string.m1ppmc_actvn_err_blank_setup);
					SetupPPMCActivationActivity.this.newPasswordInput.requestFocus();
					return;
				} else if (newPassword.length() < 6) {
					WalletUtils.showErrorDialog(SetupPPMCActivationActivity.this.getLayoutInflater(), 
							SetupPPMCActivationActivity.this.getApplicationContext(), R.string.m1ppmc_actvn_err_blank_setup);
					SetupPPMCActivationActivity.this.newPasswordInput.setText("");
					SetupPPMCActivationActivity.this.reenterPasswordInput.setText("");
					SetupPPMCActivationActivity.this.newPasswordInput.requestFocus();
					return;
				} 

				/* Formatting checks to ensure that password that can be easily guessed would not be accepted. */
				boolean allSameDigits = true;
				boolean allConsecutiveDigits = true;
				// allSameDigits stays true only if every character equals the first, e.g. "777777". allConsecutiveDigits
				// stays true only if each character equals the first plus its index, e.g. "345678"
				// (3+1=4, 3+2=5 … 3+5=8). Descending runs such as "654321" pass both checks.
				int startingValue = Integer.parseInt("" + newPassword.charAt(0));
				for (int i = 1; i < newPassword.length(); i++) {
					// Check for repeating digits such as 1111 or 2222.
					int nextValue = Integer.parseInt("" + newPassword.charAt(i));
					if (startingValue != nextValue) {
						allSameDigits = false;
					}

					// Check for consecutive digits such as 1234 or 2345.
					if (startingValue + i != nextValue) {
						allConsecutiveDigits = false;
					}
				}

				// For inputs of six or more characters the two flags can't both stay true, because
				// startingValue + i never equals startingValue when i ≥ 1, so only one of these
				// messages can apply.
				if (allSameDigits) {
					WalletUtils.showErrorDialog(SetupPPMCActivationActivity.this.getLayoutInflater(),
							SetupPPMCActivationActivity.this.getApplicationContext(), R.string.m1ppmc_actvn_err_repetitive);

					SetupPPMCActivationActivity.this.newPasswordInput.setText("");
					SetupPPMCActivationActivity.this.reenterPasswordInput.setText("");
					SetupPPMCActivationActivity.this.newPasswordInput.requestFocus();
					return;
				} else if (allConsecutiveDigits) {
					WalletUtils.showErrorDialog(SetupPPMCActivationActivity.this.getLayoutInflater(),
							SetupPPMCActivationActivity.this.getApplicationContext(), R.string.m1ppmc_actvn_err_consecutive);
					SetupPPMCActivationActivity.this.newPasswordInput.setText("");
					SetupPPMCActivationActivity.this.reenterPasswordInput.setText("");
					SetupPPMCActivationActivity.this.newPasswordInput.requestFocus();
					return;
				}

				/* 3rd Password - Reentered in the 2nd Password input */
				if (reenterPassword == null || reenterPassword.isEmpty()) {
					WalletUtils.showErrorDialog(SetupPPMCActivationActivity.this.getLayoutInflater(), 
							SetupPPMCActivationActivity.this.getApplicationContext(), R.string.m1ppmc_actvn_err_blank_reenter);
					SetupPPMCActivationActivity.this.reenterPasswordInput.requestFocus();
					return;
				}

				if (!newPassword.equals(reenterPassword)) {
					WalletUtils.showErrorDialog(SetupPPMCActivationActivity.this.getLayoutInflater(), 
							SetupPPMCActivationActivity.this.getApplicationContext(), R.string.m1ppmc_actvn_err_mismatch);
					SetupPPMCActivationActivity.this.newPasswordInput.setText("");
					SetupPPMCActivationActivity.this.reenterPasswordInput.setText("");
					SetupPPMCActivationActivity.this.newPasswordInput.requestFocus();
					return;
				}
				
				// Trimmed, case-sensitive comparison: a new password equal to the activation
				// password is rejected, and both new-password fields are cleared.
				if (activationPassword.equals(newPassword)) {
					WalletUtils.showErrorDialog(SetupPPMCActivationActivity.this.getLayoutInflater(), 
							SetupPPMCActivationActivity.this.getApplicationContext(), R.string.m1ppmc_actvn_err_usedbefore);
					SetupPPMCActivationActivity.this.newPasswordInput.setText("");
					SetupPPMCActivationActivity.this.reenterPasswordInput.setText("");
					SetupPPMCActivationActivity.this.newPasswordInput.requestFocus();
					return;
				}

				SetupPPMCActivationActivity.this.progressDialog = new ProgressDialog(SetupPPMCActivationActivity.this);
				SetupPPMCActivationActivity.this.progressDialog.setTitle("Activation In Progress...");
				SetupPPMCActivationActivity.this.progressDialog.setMessage("Please wait while your M1 NFC Prepaid MasterCard is being activated...");
				SetupPPMCActivationActivity.this.progressDialog.show();
				// Cancelability is turned off after show; the dialog then stays up until
				// handleResponse dismisses it.
				SetupPPMCActivationActivity.this.progressDialog.setCancelable(false);

				/* Start a background thread to activate PMC */
				new ActivationTask().execute(new String[]{activationPassword, reenterPassword});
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
		// Runs on every resume, including a return from another app, and only warns; it does not
		// block a later submit.
		if (!WalletUtils.isNetworkAvailable(this.getApplicationContext())) {
			WalletUtils.showErrorDialog(this.getLayoutInflater(), this.getApplicationContext(), R.string.err_no_network);
		}
	}
	/* Android Activity Lifecycle Methods end */

	private final class ActivationTask extends AsyncTask {
		/**
		 * Activate your M1 NFC Prepaid MasterCard.
		 */
		protected final JSONObject activate(String... params) {
		    // Any exception is logged and turns into a null result, which handleResponse reports
		    // as a generic error.
		    JSONObject result = null;
	        try {
	            // The IMSI is read here, on the worker thread, and is passed with the passwords in
	            // the request.
	            String imsi = WalletUtils.getImsi(SetupPPMCActivationActivity.this.getApplicationContext());
	            String activationPassword, newPassword;
	            activationPassword = params[0];
	            // params[1] is the re-entered password, which the listener has already required to
	            // equal the new password.
	            newPassword = params[1];

	            // Card info is cached on the session singleton, so the fetch by the fixed
	            // identifier below happens only when nothing is cached yet.
	            WalletSession session = WalletSession.getInstance();
	            if (session.getCreditCardInfo() == null) {
	                // Load the card info when no login lockout is set yet.
	                session.setCreditCardInfo(CardWallet.getInstance().fetchCreditCardInfo("A00000000410101201"));
	            }
	            LoginLockout loginLockout = session.getCreditCardInfo();
	            // markActive is called before getLastActive is read for the request argument.
	            session.markActive();

	            PpmcApi pmcApi = PpmcApi.getInstance();
	            // The call returns its JSONObject directly on this worker thread; doInBackground
	            // passes it on to onPostExecute.
	            result = pmcApi.activateAndChangePassword2(
	                    loginLockout.getAccountId(),
	                    imsi,
	                    activationPassword,
	                    newPassword,
	                    true,
	                    null,
	                    null,
	                    null,
	                    session.getLastActive(),
	                    1
	            );
	        } catch (Exception e) {
	            // This also catches the failure when no card info could be loaded, because
	            // getAccountId is then called on null; result stays null in that case.
	            Log.e(logTag, "Exception at ActivateM1PMCTask.doInBackground(). " + e);
	        }

	        return result;
		}

		protected final void handleResponse(JSONObject jo) {
			// The dialog is dismissed first, so every branch below, including the error paths,
			// removes the blocking progress dialog.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			WalletSession session = WalletSession.getInstance();
			LoginLockout loginLockout = session.getCreditCardInfo();
			try {
                // A generic error is shown when there is no response, no cached card info, or card
                // info without an AID.
                if (jo == null || loginLockout == null || loginLockout.getAid() == null) {
                    WalletUtils.showErrorDialog(SetupPPMCActivationActivity.this.getLayoutInflater(),
                        SetupPPMCActivationActivity.this.getApplicationContext(), R.string.err_generic);
                } else {
                    String imsi = WalletUtils.getImsi(SetupPPMCActivationActivity.this.getApplicationContext());
                    // A response without a "status" key makes getString throw; the catch below
                    // only logs it and shows no dialog.
                    String statusCode = jo.getString("status");
                    // On "1" activation is recorded for this IMSI, the caller receives result code
                    // 3004, the screen finishes, and the success dialog is built from the
                    // application context rather than this finishing activity.
                    if ("1".equals(statusCode)) {
                        new WalletPrefs(SetupPPMCActivationActivity.this.getApplicationContext()).markPmcActivationDone(imsi);
                        SetupPPMCActivationActivity.this.setResult(3004);
                        SetupPPMCActivationActivity.this.finish();
                        SetupPPMCActivationActivity.this.overridePendingTransition(0, 0);
                        WalletUtils.showSuccessDialog(SetupPPMCActivationActivity.this.getLayoutInflater(), 
                                SetupPPMCActivationActivity.this.getApplicationContext(), R.string.m1ppmc_actvn_success);
                    } else if ("-24003".equals(statusCode)) {
                        // CardStatus already activated.
                        new WalletPrefs(SetupPPMCActivationActivity.this.getApplicationContext()).markPmcActivationDone(imsi);
                        // This path records activation as done but calls no setResult, so the
                        // caller receives the default RESULT_CANCELED.
                        SetupPPMCActivationActivity.this.finish();
                        SetupPPMCActivationActivity.this.overridePendingTransition(0, 0);
                        WalletUtils.showSuccessDialog(SetupPPMCActivationActivity.this.getLayoutInflater(), 
                                SetupPPMCActivationActivity.this.getApplicationContext(), R.string.m1ppmc_actvn_err_already_actvn);
                    } else if ("-1003".equals(statusCode)) {
                        // -1003 is invalid activation password
                        activationPasswordInput.setText("");
                        // All three fields are cleared and the screen stays open so the user can
                        // try again from the activation field.
                        newPasswordInput.setText("");
                        reenterPasswordInput.setText("");
                        SetupPPMCActivationActivity.this.activationPasswordInput.requestFocus();
                        WalletUtils.showWarningDialog(SetupPPMCActivationActivity.this.getLayoutInflater(), 
                                SetupPPMCActivationActivity.this.getApplicationContext(), R.string.m1ppmc_actvn_err_invalid_actvn);
                    } else {
                        // Any other status leaves the entered values and the screen unchanged.
                        WalletUtils.showWarningDialog(SetupPPMCActivationActivity.this.getLayoutInflater(), 
                                SetupPPMCActivationActivity.this.getApplicationContext(), R.string.m1ppmc_actvn_err_generic);
                    }
                }
            } catch (Exception ex) {
                Log.e(logTag, "Exception at ActivateM1PMCTask.onPostExecute(). " + ex);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The cast works because execute was given a String[], which Java passes as the
			// varargs array itself, so params is that String[] at runtime.
			return activate((String[]) params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// onPostExecute runs on the UI thread, which is where handleResponse updates views and
			// dialogs.
			handleResponse((JSONObject) result);
		}
	}
}
