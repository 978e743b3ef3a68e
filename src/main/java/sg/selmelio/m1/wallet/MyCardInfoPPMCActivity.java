/*
 * Shows one prepaid card picked from the session's card list, with three tabs: details (balance,
 * expiry, masked card number and CVC), transaction history, and top-up. onCreate binds the views
 * and resolves the session's LoginLockout. It then starts BalanceTask, which either enables the
 * reveal button or chains into ActivationCheckTask to decide between the activate and show
 * buttons. Each AsyncTask makes its network call on a background thread and updates views in
 * onPostExecute or by posting to uiHandler. State is shared through the WalletSession singleton
 * (card info, password, top-up token and result) and through per-device WalletPrefs entries for
 * the activation flag and cached balance. A one-minute Timer hides a revealed card number and CVC
 * again.
 */
package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.selmelio.m1.wallet.card.CardApplication;
import sg.selmelio.m1.wallet.card.LoginLockout;
import sg.selmelio.m1.wallet.card.TopUpResult;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.MainActivity;
import sg.com.m1.nfcwallet.R;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public final class MyCardInfoPPMCActivity extends Activity {
	// Tag for every log call in this class, including those made from background threads and inner
	// tasks.
	private static final String logTag = MyCardInfoPPMCActivity.class.getSimpleName();
	
	// Source of the random suffix in each top-up token built by TopUpTask.
	private SecureRandom random = new SecureRandom();
	// Static and replaced by each showAlert call, so it only ever holds the most recently built
	// dialog.
	private static AlertDialog.Builder alertBuilder;

	// Created in onCreate. Several methods still recreate it when null before reading the
	// per-device activation flag or cached balance.
	private WalletPrefs prefs;
	// Set to this activity in onCreate. Dialogs, alerts and the password prompt are built with it.
	private Context context;
	private View titleBar;
	private ImageButton myCardsMenuButton;
	private ImageButton newCardsMenuButton;
	private ImageButton promotionMenuButton;
	private ImageButton settingsMenuButton;
	private Button backButton;
	private View loaderView;
	private ProgressBar loaderIcon;
	private TextView loaderText;
	private View cardView;
	private TextView cardNameText;
	private TextView balanceText;
	private TextView accountNoText;
	private TextView cardNumberText;
	private TextView cvcText;
	private TextView expiryText;
	private TextView historyText;
	private ImageView cardImage;
	private ImageView defaultImage;
	private Button appButton;
	private ImageView tabBackground;
	private Button detailsTabButton;
	private Button historyTabButton;
	private Button defaultButton;
	private Button activateButton;
	private Button showButton;
	private Button topUpTabButton;
	private View topUpAmtLayout;
	private Button topUpButton;
	private TextView topUpInfoText;
	private TextView topUpAmtErrorText;
	private TextView topUpAmtDescText;
	private EditText topUpAmountEdit;
	private InputMethodManager inputMethodManager;
	// First card in the session list that is both financial and default. After a new default is
	// set, it is compared by AID so the old card can lose its flag.
	private CardApplication defaultCard;
	// Holds the session's top-up outcome as read by onTopUpResponse.
	private TopUpResult topUpResult;
	// Task that masks the revealed card number and CVC. A new one is created for each reveal.
	private TimerTask revealTimerTask;
	// Replaced by each scheduleRevealTimeout(1000) call, because a cancelled Timer cannot schedule
	// again.
	private Timer timer = new Timer();
	// Constructed with the activity, on the main thread, so Runnables posted from doInBackground
	// or the Timer run on the UI thread where views may be touched.
	private Handler uiHandler = new Handler();
	
	// Turns one statement value into display text. Text that is empty, or that trims to "0" or
	// "[]", becomes "-". Integer, Float and Double values go through WalletUtils.formatAmount, and
	// anything else is shown as its toString. Example: Integer 0 gives "-", Double 12.5 gives
	// formatAmount("12.5"), and the String "abc" stays "abc".
	private String formatValue(final Object object) {
		String toReturn = "-";
		
		// Only the "0" and "[]" checks trim, so whitespace-only text is not empty here and is
		// returned unchanged.
		if ((!object.toString().isEmpty()) && 
				(!object.toString().trim().equalsIgnoreCase("0")) && 
				(!object.toString().trim().equalsIgnoreCase("[]"))) {
			toReturn = object.toString();
			
			if ((object instanceof Integer) ||
					(object instanceof Float) ||
					(object instanceof Double))
				toReturn = WalletUtils.formatAmount(object.toString());
		}
		
		return toReturn;
	}

	// Builds and shows a fresh dialog with an OK button that only dismisses it. Every caller in
	// this class runs on the main thread, which dialogs require.
	public static void showAlert(String title, String message, Context context) {
		alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton("OK", null);
		alertBuilder.show();

	}

	// Switches to the details tab: balance, expiry, card number, CVC and the show, app and default
	// buttons appear, while history and top-up widgets are hidden. It leaves activateButton alone;
	// the details tab click calls updateActivationButtons right after to set it.
	private void showDetailsView(LoginLockout loginData) {
		// View.setBackground exists only from API 16, so older devices take the deprecated
		// setBackgroundDrawable branch with the same drawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			tabBackground.setBackground(getResources().getDrawable(
					R.drawable.bg_details));
		else
			tabBackground.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_details));

		balanceText.setVisibility(View.VISIBLE);
		appButton.setVisibility(View.VISIBLE);
		defaultButton.setVisibility(View.VISIBLE);
		expiryText.setVisibility(View.VISIBLE);
		historyText.setVisibility(View.GONE);
		cardNumberText.setVisibility(View.VISIBLE);
		cvcText.setVisibility(View.VISIBLE);
		showButton.setVisibility(View.VISIBLE);
		topUpAmtLayout.setVisibility(View.GONE);
		topUpInfoText.setVisibility(View.GONE);
		topUpAmtDescText.setVisibility(View.GONE);
		topUpButton.setVisibility(View.GONE);
		topUpAmountEdit.setVisibility(View.GONE);
		
	}
	
	// Switches to the top-up tab by hiding all details and history widgets, including
	// activateButton, and showing the amount input. The amount is submitted through topUpButton or
	// the editor action.
	private void showTopUpView() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			tabBackground.setBackground(getResources().getDrawable(
					R.drawable.bg_advisory));
		else
			tabBackground.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_advisory));
		
		balanceText.setVisibility(View.GONE);
		appButton.setVisibility(View.GONE);
		defaultButton.setVisibility(View.GONE);
		expiryText.setVisibility(View.GONE);
		historyText.setVisibility(View.GONE);
		cardNumberText.setVisibility(View.GONE);
		cvcText.setVisibility(View.GONE);
		showButton.setVisibility(View.GONE);
		activateButton.setVisibility(View.GONE);
		topUpAmtLayout.setVisibility(View.VISIBLE);
		topUpInfoText.setVisibility(View.VISIBLE);
		topUpAmtDescText.setVisibility(View.VISIBLE);
		topUpButton.setVisibility(View.VISIBLE);
		topUpAmountEdit.setVisibility(View.VISIBLE);
	}

	// Switches to the history tab and shows placeholder text. HistoryTask then replaces it once
	// its request finishes.
	private void showHistoryView(LoginLockout loginData) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			tabBackground.setBackground(getResources().getDrawable(
					R.drawable.bg_history));
		else
			tabBackground.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_history));

		appButton.setVisibility(View.GONE);
		balanceText.setVisibility(View.GONE);
		defaultButton.setVisibility(View.GONE);
		historyText.setText("Retrieving transaction history...");
		historyText.setVisibility(View.VISIBLE);
		expiryText.setVisibility(View.GONE);
		cardNumberText.setVisibility(View.GONE);
		cvcText.setVisibility(View.GONE);
		showButton.setVisibility(View.GONE);
		activateButton.setVisibility(View.GONE);
		topUpAmtLayout.setVisibility(View.GONE);
		topUpInfoText.setVisibility(View.GONE);
		topUpAmtDescText.setVisibility(View.GONE);
		topUpButton.setVisibility(View.GONE);
		topUpAmountEdit.setVisibility(View.GONE);
		
		(new HistoryTask()).execute(loginData.getAid());
	}

	// Fetches the account's statements in the background and renders them as plain text in
	// historyText when done.
	private final class HistoryTask extends AsyncTask<String, Integer, JSONObject> {
		protected final JSONObject doInBackground(String... params) {
			JSONObject result = null;
			
			try {
				String deviceUid = WalletUtils.getDeviceId(MyCardInfoPPMCActivity.this.getApplicationContext());
				WalletSession ws = WalletSession.getInstance();
				
				// Reuses the session's LoginLockout when present. Otherwise it fetches one for the
				// given AID and stores it, so later tasks skip the fetch.
				if (ws.getCreditCardInfo() == null)
					ws.setCreditCardInfo(CardWallet.getInstance().fetchCreditCardInfo(params[0]));

				LoginLockout loginData = ws.getCreditCardInfo();
				
				// When offline, no request is made and result stays null. The network error text
				// is posted to historyText from here.
				if (WalletUtils.isNetworkAvailable(MyCardInfoPPMCActivity.this.getApplicationContext())) {
					// Requests statements for the account id and device id along with the
					// session's last-active value.
					result = PpmcApi.getInstance().queryStatement2(
							loginData.getAccountId(), deviceUid, ws.getLastActive(), 1);
				} else {
					uiHandler.post(new Runnable() {
						public void run() {
							historyText.setText(MyCardInfoPPMCActivity.this.getResources().getString(R.string.err_no_network));
						}
					});
				}
			} catch (Exception exception) {
				// Any failure in the fetch or request posts the no-history label and returns null.
				uiHandler.post(new Runnable() {
					public void run() {
						historyText.setText(R.string.lbl_m1ppmc_no_history);
					}
				});
				Log.e(logTag,
						"Exception at GetHistoryTask.doInBackground(). "
								+ exception);
			}
			
			return result;
		}

		/**
		 * Maps the response status to what historyText shows. Status "1" lists the statements; a
		 * null result, missing card info or any unlisted status gives the no-history label.
		 */
		protected final void showHistory(JSONObject result) {
			if (prefs == null)
				prefs = new WalletPrefs(getApplicationContext());

			LoginLockout loginData = WalletSession.getInstance().getCreditCardInfo();
			
			try {
				if ((result != null) && (loginData != null) && (loginData.getAid() != null)) {						
					String status = result.getString("status");
						
					// These three statuses change nothing, so historyText keeps whatever it held
					// before, such as the retrieving placeholder.
					if (("-18000".equals(status) || "0".equals(status)) || "-1002".equals(status)) {
					} else if ("1".equals(status)) {
						StringBuilder sb = new StringBuilder();
						// getJSONArray throws when "statements" is missing. The catch below then
						// shows the no-history label instead.
						JSONArray pmcStatementArray = result.getJSONArray("statements");
						
						if (pmcStatementArray != null) {
							for (int i = 0; i < pmcStatementArray.length(); i++) {
								JSONObject pmcStatement = pmcStatementArray.getJSONObject(i);
								
								// Each statement becomes six labelled lines followed by a blank
								// line. JSONObject.get throws for a missing key, which sends the
								// whole history to the no-history label through the catch.
								sb.append("Transaction Date: ")
									.append(formatValue(pmcStatement.get("transactionDate")))
										.append("\nDescription: ")
											.append(formatValue(pmcStatement.get("desc")))
												.append("\nDebit: ")
													.append(formatValue(pmcStatement.get("debit")))
														.append("\nCredit: ")
															.append(formatValue(pmcStatement.get("credit")))
																.append("\nBalance: ")
																	.append(formatValue(pmcStatement.get("balance")))
																		.append("\nRemarks: ")
																			.append(formatValue(pmcStatement.get("remarks")))
																				.append("\n\n");
							}
						}
						
						historyText.setText(sb.toString());
						// Lets the TextView scroll its own content when the statements run longer
						// than its height.
						historyText.setMovementMethod(new ScrollingMovementMethod());
					} else {
						historyText.setText(R.string.lbl_m1ppmc_no_history);
					}
				} else {
					historyText.setText(R.string.lbl_m1ppmc_no_history);
				}
			} catch (Exception exception) {
				historyText.setText(R.string.lbl_m1ppmc_no_history);
				Log.e(logTag, "Exception at GetHistoryTask.onPostExecute(). " + exception);
			}
		}

		protected final void onPostExecute(JSONObject result) {
			showHistory(result);
		}
	}

	// Sets the activate and show buttons from the per-device activation flag. Until activation is
	// recorded, activate appears only on the details tab and show stays hidden and disabled. Once
	// activated, activate is hidden and show is left as BalanceTask or the reveal timer set it.
	private void updateActivationButtons() {
		if (prefs == null)
			prefs = new WalletPrefs(getApplicationContext());

		String deviceUid = WalletUtils.getDeviceId(getApplicationContext());

		if (!prefs.isPmcActivationDone(deviceUid)) {
			// balanceText is visible only while the details tab is showing, so it serves as the
			// test for the current tab.
			if (balanceText.getVisibility() == View.VISIBLE) {
				activateButton.setVisibility(View.VISIBLE);
				
				showButton.setVisibility(View.GONE);
				showButton.setEnabled(false);
			} else {
				activateButton.setVisibility(View.GONE);
				activateButton.setEnabled(false);
				showButton.setVisibility(View.GONE);
				showButton.setEnabled(false);
			}
		} else {
			activateButton.setVisibility(View.GONE);
			activateButton.setEnabled(false);
		}

	}

	// Calls login2 in the background to learn whether this device's card is already activated. It
	// records that in prefs, then refreshes the buttons.
	private final class ActivationCheckTask extends AsyncTask<String, Integer, JSONObject> {
		protected final JSONObject doInBackground(String... params) {
			JSONObject result = null;
			
			try {
				String deviceUid = WalletUtils.getDeviceId(MyCardInfoPPMCActivity.this.getApplicationContext());
				WalletSession ws = WalletSession.getInstance();
				
				if (ws.getCreditCardInfo() == null)
					ws.setCreditCardInfo(CardWallet.getInstance().fetchCreditCardInfo("A00000000410101201"));

				LoginLockout loginData = ws.getCreditCardInfo();
				
				// Offline, result stays null. onPostExecute then skips the status check but still
				// refreshes the buttons.
				if (WalletUtils.isNetworkAvailable(MyCardInfoPPMCActivity.this.getApplicationContext()))
					result = PpmcApi.getInstance().login2(loginData.getAccountId(), deviceUid, "0", ws.getLastActive(), 1);
			} catch (Exception exception) {
				Log.e(logTag,
						"Exception at CheckActivationTask.doInBackground(). "
								+ exception);
			}
			
			return result;
		}

		protected final void onPostExecute(JSONObject result) {
			try {
				LoginLockout loginData = WalletSession.getInstance().getCreditCardInfo();
				
				if ((result != null) && (loginData != null) && (loginData.getAid() != null)) {					
					if (prefs == null)
						prefs = new WalletPrefs(getApplicationContext());

					String deviceUid = WalletUtils.getDeviceId(getApplicationContext());

					String status = result.getString("status");
					
					// Only status "-1003" marks activation as done. Every other status leaves the
					// stored flag as it is.
					if ("-1003".equals(status)) {
						if (!prefs.isPmcActivationDone(deviceUid))
							prefs.markPmcActivationDone(deviceUid);
					}
				}
			} catch (Exception exception) {
				Log.e(logTag, "Exception at CheckActivationTask.onPostExecute(). " + exception);
			}

			// Runs after both success and failure, so the buttons always match the stored flag at
			// the end.
			updateActivationButtons();
		}
	}

	// Queries the balance in the background, shows it, and decides whether the reveal button can
	// be enabled right away.
	private final class BalanceTask extends AsyncTask<String, Integer, JSONObject> {
		protected final JSONObject doInBackground(String... params) {
			JSONObject result = null;
			
			try {
				String deviceUid = WalletUtils.getDeviceId(MyCardInfoPPMCActivity.this.getApplicationContext());
				WalletSession ws = WalletSession.getInstance();
				
				if (ws.getCreditCardInfo() == null)
					ws.setCreditCardInfo(CardWallet.getInstance().fetchCreditCardInfo(params[0]));

				LoginLockout loginData = ws.getCreditCardInfo();
				
				// Offline, the "--" placeholder is posted and result stays null. showBalance then
				// falls through to its cached-value branch.
				if (WalletUtils.isNetworkAvailable(MyCardInfoPPMCActivity.this.getApplicationContext()))
					result = PpmcApi.getInstance().queryBalance2(loginData.getAccountId(), deviceUid, ws.getLastActive(), 1);
				else
					uiHandler.post(new Runnable() {
						public void run() {
							balanceText.setText(getString(R.string.lbl_m1ppmc_balance) + ": " + "--");
						}
					});
			} catch (Exception exception) {
				uiHandler.post(new Runnable() {
					public void run() {
						balanceText.setText(getString(R.string.lbl_m1ppmc_balance) + ": " + "--");
					}
				});
				Log.e(logTag, "Exception at GetBalanceTask.doInBackground(). " + exception);
			}
			
			return result;
		}

		/**
		 * Resolves which balance to show. Status "1" shows and caches the fresh balance, and the
		 * three known failure statuses show "--". A null result becomes status "-100", which like
		 * any other status shows the cached value. Missing card info or an exception shows "--".
		 */
		protected final void showBalance(JSONObject result) {
			if (prefs == null)
				prefs = new WalletPrefs(getApplicationContext());

			String deviceUid = WalletUtils.getDeviceId(getApplicationContext());
			
			try {
				LoginLockout loginData = WalletSession.getInstance().getCreditCardInfo();
				
				if ((loginData != null) && (loginData.getAid() != null)) {					
					String status = "-100";
					// The "-100" default keeps the status checks below from needing a null test.
					// It always lands in the final else branch.
					if (result != null) status = result.getString("status");
					if (("-18000".equals(status) || "0".equals(status)) || "-1002".equals(status)) {
						balanceText.setText(getString(R.string.lbl_m1ppmc_balance) + ": " + "--");
					} else if ("1".equals(status)) {
						String balance = result.getString("balance");
						// Caching the raw balance per device lets later failed queries show the
						// last known value.
						prefs.setPmcValue(deviceUid, balance);
						balanceText.setText(getString(R.string.lbl_m1ppmc_balance) + ": " + WalletUtils.formatAmount(balance));
					} else {
						// A cached value containing "--" is already a placeholder and is shown as
						// is. Any other cached value gets a "$" prefix rather than formatAmount,
						// so a cached "12.5" shows as "$12.5".
						if (prefs.getPmcValue(deviceUid).contains("--")) {
							balanceText.setText(getString(R.string.lbl_m1ppmc_balance) + ": " + prefs.getPmcValue(deviceUid));
						} else {
							balanceText.setText(getString(R.string.lbl_m1ppmc_balance) + ": $" + prefs.getPmcValue(deviceUid));
						}
					}
				} else {
					balanceText.setText(getString(R.string.lbl_m1ppmc_balance) + ": " + "--");
				}
			} catch (Exception exception) {
				balanceText.setText(getString(R.string.lbl_m1ppmc_balance) + ": " + "--");
				Log.e(logTag, "Exception at GetBalanceTask.onPostExecute(). " + exception);
			}

			// Runs whatever happened above. The reveal button is enabled only when the device is
			// activated and a real balance is cached; otherwise ActivationCheckTask decides the
			// buttons.
			if ((prefs.isPmcActivationDone(deviceUid)) && (!prefs.getPmcValue(deviceUid).contains("--"))) {
				showButton.setVisibility(View.VISIBLE);
				showButton.setEnabled(true);
			} else {
				(new ActivationCheckTask()).execute();
			}

		}

		protected final void onPostExecute(JSONObject result) {
			showBalance(result);
		}
	}

	// Checks the lockout state before the password prompt. When login is not allowed, it shows the
	// lockout message that PpmcApi maps to "-1005" and returns false.
	private boolean validateCard(LoginLockout loginData) {
		boolean isValid = true;

		if (!loginData.isLoginAllowed(context)) {
			isValid = false;
			
			String errorString = getText(PpmcApi.getInstance().getErrorResId("-1005")).toString();
			showAlert("Error", errorString, context);
		}

		return isValid;
	}

	// Prompts for the card password. setCancelable(false) stops back or outside taps from
	// dismissing it, so it closes only through Login or Cancel.
	private final void showPasswordDialog() {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View verificationLayout = layoutInflater.inflate(R.layout.verification_alert, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(verificationLayout);
		
		final EditText passwordEdit = (EditText) verificationLayout.findViewById(R.id.verifyPasswordTxt);

		builder.setTitle("Enter Password");
		builder.setMessage("Please enter your Northwind NFC Prepaid MasterCard password for verification purpose.");
		
		builder.setCancelable(false).setPositiveButton("Login",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						WalletSession ws = WalletSession.getInstance();
						// The password is stored on the session's LoginLockout because
						// CardDetailsTask reads it from there, not from task parameters.
						ws.getCreditCardInfo().setPassword(passwordEdit.getText().toString());

						cardNumberText.setText(getString(R.string.lbl_m1ppmc_cardno) + ": " + "Retrieving card number...");
						cvcText.setText(getString(R.string.lbl_m1ppmc_cvc) + ": " + "Retrieving card cvc...");
						// Keeps the user from starting a second fetch. It is re-enabled on failure
						// or when the reveal timer masks the details again.
						showButton.setEnabled(false);

						new CardDetailsTask().execute();
					}
				});
		
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	// Logs in through NaradaClient with the account id and password, then reads the outcome from
	// the session's LoginLockout. The JSONObject it returns is always null.
	private final class CardDetailsTask extends AsyncTask<String, Integer, JSONObject> {
		protected final JSONObject doInBackground(String... params) {
			JSONObject result = null;
			
			LoginLockout loginData = WalletSession.getInstance().getCreditCardInfo();
			
			String password = loginData.getPassword();
			String mobileNumber = loginData.getAccountId();

			try {
				NaradaClient naradaClient = new NaradaClient(getApplicationContext());
				naradaClient.loginAndFetchCardDetails(mobileNumber, password);
			} catch (Exception exception) {
				Log.i(logTag, "Error getting card details for PMC: " + exception);
			}
			
			return result;
		}

		/**
		 * getPin() acts as the outcome code here: "NO_DATA" is the success path and reveals the
		 * card number and CVC, while any other value masks them and shows an error.
		 */
		protected final void applyCardDetails(JSONObject result) {
			LoginLockout loginData = WalletSession.getInstance().getCreditCardInfo();
			
			if (loginData.getPin().equalsIgnoreCase("NO_DATA")) {
				cardNumberText.setText(getString(R.string.lbl_m1ppmc_cardno) + ": " + loginData.getPanFromYcs());
				cvcText.setText(getString(R.string.lbl_m1ppmc_cvc) + ": " + loginData.getCvc());

				// 1000 selects the branch of scheduleRevealTimeout that masks the details again
				// after one minute.
				scheduleRevealTimeout(1000);
			} else {
				cardNumberText.setText(getString(R.string.lbl_m1ppmc_cardno) + ": " + "--");
				cvcText.setText(getString(R.string.lbl_m1ppmc_cvc) + ": " + "--");
				
				showButton.setEnabled(true);
				
				// A false return from registerFailedAttempt gives the same lockout message as
				// validateCard. Otherwise the message comes from NaradaClient for the returned
				// code.
				if (!loginData.registerFailedAttempt(context)) {
					String errorString = getText(PpmcApi.getInstance().getErrorResId("-1005")).toString();
					showAlert("Error", errorString, context);
				} else {
					String errorString = getText(NaradaClient.getErrorStringId(loginData.getPin())).toString();
					showAlert("Error", errorString, context);
				}
			}
		}

		protected final void onPostExecute(JSONObject result) {
			applyCardDetails(result);
		}
	}
	
	// Returns true when the amount is rejected, after showing an alert; false means the amount can
	// be sent. Checks run in order: empty, at least 1000, zero, leading zero. Example: "" and
	// "1500" are rejected by the first two checks, "0" by the third, "050" (parsed as 50) by the
	// last, and "25" is accepted.
	private boolean validateTopUpAmount() {
		boolean isInvalid = false;
		if (topUpAmountEdit.getText().toString().isEmpty()) {
			showAlert("TOP-UP", "Please enter an amount.", context);
			isInvalid=true;
		} else if (Integer.parseInt(topUpAmountEdit.getText().toString()) >= 1000) {
			showAlert("TOP-UP", "Please enter an amount less than $1000", context);
			isInvalid=true;
		} else if (Integer.parseInt(topUpAmountEdit.getText().toString()) == 0) {
			showAlert("TOP-UP", "Please enter a valid amount.", context);
			isInvalid=true;
		} else if (topUpAmountEdit.getText().toString().substring(0, 1).matches("[0]")) {
			showAlert("TOP-UP", "Please enter a valid amount.", context);
			isInvalid=true;
		}
		
		return isInvalid;
	}
	
	// Builds a token and whole-dollar amount, sends the top-up through NaradaClient, and reads the
	// outcome from the session afterwards.
	private final class TopUpTask extends AsyncTask<String, Integer, JSONObject> {
		protected final JSONObject doInBackground(String... params) {
			JSONObject result = null;
			
			// Get TopUp details
			String amount = topUpAmountEdit.getText().toString()+".00";
			// Closes the soft keyboard left open from typing the amount.
			inputMethodManager.hideSoftInputFromWindow(topUpAmountEdit.getWindowToken(), 0);
			WalletSession ws = WalletSession.getInstance();
			String mobileNumber = ws.getCreditCardInfo().getAccountId(); 
			// A random value below 2^130 written in base 5 has dozens of digits. Its first five
			// digits form the token's random part.
			BigInteger randomBits = new BigInteger(130, random);
			String randomToken = randomBits.toString(5).substring(0, 5);
			
	        // The yyyyMMddHHmmss pattern gives 14 digits. With the five random digits, each token
	        // is 19 characters long.
	        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	        String date = formatter.format(new Date());
	        
			String token = date + randomToken;
			
			// The token is stored on the session before the request, so other code can read it
			// later from there.
			ws.setToken(token);
			
			try {	
				NaradaClient naradaClient = new NaradaClient(getApplicationContext());
				naradaClient.topUp(mobileNumber, amount, token);
			} catch (Exception exception) {
				Log.i(logTag, "Error getting top-up details for PMC: " + exception);
				// an empty error code shows the general error, not an earlier request's result
				TopUpResult failed = new TopUpResult();
				failed.setErrorCode("");
				ws.setTopUpResult(failed);
			}
			
			return result;
		}

		/**
		 * Routes by the session's top-up result. A registered card opens OnlineTopUpActivity and
		 * closes this screen; an unregistered card or an error code leaves the loader showing a
		 * message in place of its spinner.
		 */
		protected final void onTopUpResponse(JSONObject result) {
			WalletSession ws = WalletSession.getInstance();
			topUpResult = ws.getTopUpResult();
			
			// The JSONObject is always null here, so the outcome is read from the session's top-up result
			// instead. An error code of "NO_DATA" is the no-error path.
			if (topUpResult.getErrorCode().equalsIgnoreCase("NO_DATA")) {
				if (topUpResult.getCardStatus().equalsIgnoreCase("Registered")) {
					Intent intent = new Intent(getApplicationContext(), OnlineTopUpActivity.class);
					startActivity(intent);
					finish();
					// finish() does not end this method, so the loader is still hidden while the
					// activity closes.
					loaderView.setVisibility(View.GONE);
				} else {
					loaderIcon.setVisibility(View.GONE);
					loaderText.setText("You have not registered for this Northwind Prepaid MasterCard/ NFC PMC account. Please register via the mobile app or at https://prepaidmastercard.northwind.example.");
				}
			} else {
				loaderIcon.setVisibility(View.GONE);
				loaderText.setText(getText(NaradaClient.getErrorStringId(topUpResult.getErrorCode())));
			}
		}

		protected final void onPostExecute(JSONObject result) {
			onTopUpResponse(result);
		}
	}
	
	// Created on the main thread, so messages sent from the set-as-default worker thread are
	// handled on the UI thread. what -1 shows the error toast; any other value restarts this
	// activity so the default badge and button are redrawn.
	private final Handler defaultStatusHandler = new Handler() {
		public final void handleMessage(Message message) {
			switch (message.what) {
				case -1: {
					WalletUtils.showMessage(getLayoutInflater(), getApplicationContext(), R.string.set_as_default_err);
					break;
				}
				
				default: {
					Intent i = new Intent(getApplicationContext(), MyCardInfoPPMCActivity.class);
					startActivity(i);
					overridePendingTransition(0, 0);
					finish();
					break;
				}
			}
		}
	};

	// Restarts this activity without animation. The disable-default thread sends to it whether or
	// not that call succeeded, so the screen always reloads from the card's current state.
	private final Handler restartHandler = new Handler() {
		public final void handleMessage(Message message) {
			Intent i = new Intent(getApplicationContext(), MyCardInfoPPMCActivity.class);
			MyCardInfoPPMCActivity.this.startActivity(i);
			MyCardInfoPPMCActivity.this.overridePendingTransition(0, 0);
			MyCardInfoPPMCActivity.this.finish();
		}
	};
	
	// 1000 hides the revealed card number and CVC again after a minute; any other value cancels the timer
	public void scheduleRevealTimeout(int time) {
		// TimerTask runs on the Timer's own thread, so the masking is posted to uiHandler to touch
		// views safely. 60000 ms is one minute after the reveal.
		if (time==1000) {
			timer = new Timer();
			
			revealTimerTask = new TimerTask() {
				@Override
				public void run() {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							cardNumberText.setText(getString(R.string.lbl_m1ppmc_cardno) + ": " + "--");
							cvcText.setText(getString(R.string.lbl_m1ppmc_cvc) + ": " + "--");
							showButton.setEnabled(true);
						}
					});
				}
			};
			
			timer.schedule(revealTimerTask, 60000);
		} else {
			// After cancel() a Timer rejects new tasks, which is why the 1000 branch always builds
			// a new Timer first.
			timer.cancel();
		}
	}

	@Override
	protected final void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		
		// 2009 is the request code used for the set-as-default PIN challenge, and 3001 is the
		// result code that leads to setting the default.
		if (requestCode == 2009) {
			if (resultCode == 3001) {
				WalletSession ws = WalletSession.getInstance();
				final CardApplication currentCard = ws.getItems().get(
						ws.getCardIndex());
				
				// setAsDefaultCard runs off the UI thread, and the outcome reaches the UI through
				// defaultStatusHandler. When it throws, no message is sent and the screen stays as
				// it is.
				final Thread thread = new Thread(new Runnable() {
					public final void run() {
						try {
							boolean setAsDefaultStatus = CardWallet.getInstance().setAsDefaultCard(currentCard);
							
							Log.v(MyCardInfoPPMCActivity.logTag, "setAsDefaultStatus=" + setAsDefaultStatus);
							
							if (setAsDefaultStatus) {
								currentCard.setDefault(true);
								
								// The old default loses its flag only when its AID differs, so
								// confirming the same card keeps it default.
								if (currentCard.isDefault() && (defaultCard != null)) {
									String newDefaultCardAid = currentCard.getAid();
									String oldDefaultCardAid = defaultCard.getAid();
									
									if ((newDefaultCardAid != null) && (oldDefaultCardAid != null))
										if (!newDefaultCardAid.equals(oldDefaultCardAid))
											defaultCard.setDefault(false);
								}
								
								defaultStatusHandler.sendEmptyMessage(0);
							} else {
								defaultStatusHandler.sendEmptyMessage(-1);
							}
						} catch (Exception exception) {
							Log.w(logTag, "setAsDefaultStatus Exception. " + exception);
						}
					}
				});
				
				// A daemon thread does not keep the process alive if the app exits during the
				// call.
				thread.setDaemon(true);
				thread.start();
			}
		} else if (requestCode == 2003) {
			if (resultCode == 3004) {
				if (prefs == null)
					prefs = new WalletPrefs(getApplicationContext());

				String deviceUid = WalletUtils.getDeviceId(getApplicationContext());
				prefs.markPmcActivationDone(deviceUid);

				updateActivationButtons();
			}
		}
	}
	
	// Clears this device's cached balance, cancels the reveal timer, and opens the card gallery in
	// place of this screen.
	public final void onBackPressed() {
		super.onBackPressed();

		if (prefs == null)
			prefs = new WalletPrefs(getApplicationContext());

		String deviceUid = WalletUtils.getDeviceId(getApplicationContext());
		// Without this, a later visit could show a stale cached balance when its balance query
		// fails.
		prefs.removePmcValue(deviceUid);
		
		scheduleRevealTimeout(-1);
		
		Intent i = new Intent(getApplicationContext(), MyCardsGalleryActivity.class);
		startActivity(i);
		overridePendingTransition(0, 0);
		finish();
	}

	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycard_info_ppmc);
		
		titleBar = findViewById(R.id.titlebar);
		titleBar.setBackgroundResource(R.drawable.hdr_card_manager);

		myCardsMenuButton = (ImageButton) findViewById(R.id.menu_mycards);
		newCardsMenuButton = (ImageButton) findViewById(R.id.menu_newcards);
		promotionMenuButton = (ImageButton) findViewById(R.id.menu_promotion);
		settingsMenuButton = (ImageButton) findViewById(R.id.menu_settings);
		
		loaderView = findViewById(R.id.loader);
		loaderIcon = (ProgressBar) findViewById(R.id.loader_ico);
		loaderText = (TextView) findViewById(R.id.loader_txt);
		
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		cardView = findViewById(R.id.mycard);
		cardNameText = (TextView) findViewById(R.id.card_name);
		balanceText = (TextView) findViewById(R.id.card_balance);
		accountNoText = (TextView) findViewById(R.id.card_acctno);
		cardNumberText = (TextView) findViewById(R.id.card_number);
		cvcText = (TextView) findViewById(R.id.card_cvc);
		expiryText = (TextView) findViewById(R.id.card_expiry);
		appButton = (Button) findViewById(R.id.m1ppmc_app);
		historyText = (TextView) findViewById(R.id.card_history);
		cardImage = (ImageView) findViewById(R.id.card_img);
		defaultImage = (ImageView) findViewById(R.id.card_default);
		tabBackground = (ImageView) findViewById(R.id.tab_bg);
		detailsTabButton = (Button) findViewById(R.id.tab_details);
		historyTabButton = (Button) findViewById(R.id.tab_history);
		defaultButton = (Button) findViewById(R.id.btn_default);
		activateButton = (Button) findViewById(R.id.btn_activate);
		showButton = (Button) findViewById(R.id.btn_show);
		topUpTabButton = (Button) findViewById(R.id.tab_topup);
		topUpButton = (Button) findViewById(R.id.btn_topup);
		topUpInfoText = (TextView) findViewById(R.id.topup_info);
		topUpAmtDescText = (TextView) findViewById(R.id.topup_amt_desc);
		topUpAmountEdit = (EditText) findViewById(R.id.topup_amt);
		topUpAmtLayout = findViewById(R.id.topup_amt_layout);
		topUpAmtErrorText = (TextView) findViewById(R.id.topup_amt_error);

		context = this;
		
		topUpAmtLayout.setVisibility(View.GONE);

		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view) {
				onBackPressed();
			}
		});
		
		myCardsMenuButton
				.setBackgroundResource(R.drawable.menu_mycards_1);
		
		myCardsMenuButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), MyCardsActivity.class);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}
		});
		
		newCardsMenuButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), NewCardsActivity.class);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}
		});
		
		promotionMenuButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), PromotionActivity.class);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}
		});
		
		settingsMenuButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		WalletSession ws = WalletSession.getInstance();
		final List<CardApplication> toDisplay = ws.getItems();
		final int currentCardIndex = ws.getCardIndex();

		// The loop stops at the first financial default card, so at most one card becomes
		// defaultCard.
		for (CardApplication currentCard : toDisplay) {
			if (currentCard.isFinancial() && currentCard.isDefault()) {
				defaultCard = currentCard;
				Log.i(logTag, "currentDefaultCC=" + defaultCard);
				break;
			}
		}

		prefs = new WalletPrefs(getApplicationContext());

		// The selected card is chosen by the session's card index, which must be valid for the
		// session's item list.
		final CardApplication selectedCard = toDisplay.get(currentCardIndex);
		selectedCard.getContactlessService();
		
		// A LoginLockout already on the session is reused. Fetching a new one only logs its
		// failure; the screen then shows an empty one's placeholders, and its tasks fetch again
		// with the card's AID.
		if (ws.getCreditCardInfo() == null) {
			try {
				ws.setCreditCardInfo(CardWallet.getInstance().fetchCreditCardInfo(
						selectedCard.getAid()));
			} catch (Exception e) {
				Log.e(logTag, "Exception at setting ppmc obj. " + e);
			}
		}
		
		LoginLockout cardInfo = ws.getCreditCardInfo();
		if (cardInfo == null) {
			cardInfo = new LoginLockout();
			cardInfo.setAid(selectedCard.getAid());
		}
		final LoginLockout loginData = cardInfo;
		
		cardNameText.setText(selectedCard.getLabel());
		accountNoText.setText(getString(R.string.lbl_m1ppmc_acctno) + ": " + loginData.getFormattedPan());
		
		cardImage.setImageDrawable(getResources().getDrawable(R.drawable.card_m1ppmc_big));
		
		// For the default card, this shows the badge, turns on the default-payment preference if
		// it is off, and turns the button into a disable-default control.
		if (selectedCard.isDefault()) {
			defaultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_default));
			
			if (!prefs.isDefaultPaymentOn())
				prefs.enableDefaultPayment();
			
			defaultButton.setBackgroundResource(R.drawable.btn_disable_default);
		} else {
			defaultButton.setBackgroundResource(R.drawable.btn_set_as_default);
		}
		
		topUpAmountEdit.setTag(context);
		// The keyboard action follows the same path as topUpButton. It returns false so the
		// editor's default action handling still runs.
		topUpAmountEdit.setOnEditorActionListener(
				new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((ws.getCreditCardInfo() != null) && !validateTopUpAmount()) {
					loaderView.setVisibility(View.VISIBLE);
					cardView.setVisibility(View.GONE);
					
					TopUpTask topUpTask = new TopUpTask();
					topUpTask.execute();
				}
				return false;
			}
			
		});
		
		// TopUp Tab
		topUpTabButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTopUpView();
			}
		});
		
		detailsTabButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDetailsView(loginData);
				updateActivationButtons();
			}
		});

		historyTabButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showHistoryView(loginData);
			}
		});

		appButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the companion app if it is installed. Otherwise getLaunchIntentForPackage
				// returns null and the store listing is opened through a market URI.
				Intent myAppIntent = getPackageManager()
						.getLaunchIntentForPackage(
								"sg.com.m1.prepaidmastercard");

				if (myAppIntent != null) {
					startActivity(myAppIntent);
				} else {
					myAppIntent = new Intent(Intent.ACTION_VIEW);
					myAppIntent.setData(Uri
							.parse("market://details?id=sg.com.m1.prepaidmastercard"));

					startActivity(myAppIntent);
				}
			}
		});
		
		topUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ((ws.getCreditCardInfo() != null) && !validateTopUpAmount()) {
					loaderView.setVisibility(View.VISIBLE);
					cardView.setVisibility(View.GONE);
					
					TopUpTask topUpTask = new TopUpTask();
					topUpTask.execute();
				}
			}
		});

		defaultButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A non-default card needs the PIN challenge first, and its result returns through
				// onActivityResult. A default card is disabled straight away on a worker thread.
				if (!selectedCard.isDefault()) {
					Intent intent = new Intent(getApplicationContext(),
							SetAsDefaultPINChallengeActivity.class);
					startActivityForResult(
							intent,
							2009);

					overridePendingTransition(0, 0);
				} else {
					// Disable default
					final Thread thread = new Thread(new Runnable() {
						public final void run() {
							try {
								boolean disableDefaultStatus = CardWallet
										.getInstance()
										.disableDefaultCreditCard2(
												selectedCard);

								Log.v(MyCardInfoPPMCActivity.logTag,
										"disableDefaultStatus="
												+ disableDefaultStatus);

								if (disableDefaultStatus) {
									selectedCard.setDefault(false);
								}
							} catch (Exception exception) {
								Log.w(logTag,
										"disableDefaultStatus Exception. "
												+ exception);
							}

							restartHandler.sendEmptyMessage(0);
						}
					});

					thread.setDaemon(true);
					thread.start();
				}

			}
		});
		
		// Reveal details
		showButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WalletSession ws = WalletSession.getInstance();
				LoginLockout loginData = ws.getCreditCardInfo();
				
				// The reveal needs the network, so the lockout check and password prompt run only
				// when a connection is available.
				if (WalletUtils.isNetworkAvailable(context)) {
					if ((loginData != null) && validateCard(loginData))
						showPasswordDialog();
				} else {
					WalletUtils.showMessage(getLayoutInflater(), getApplicationContext(), R.string.err_no_network);
				}
			}
		});
		
		activateButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), SetupPPMCActivationActivity.class);
				startActivityForResult(i, 2003);
				overridePendingTransition(0, 0);
			}
		});
		
		// Placeholders appear before BalanceTask starts. BalanceTask then fills the balance and
		// sets the reveal and activation buttons.
		balanceText.setText("Retrieving card balance...");
		cardNumberText.setText(getString(R.string.lbl_m1ppmc_cardno) + ": " + "--");
		cvcText.setText(getString(R.string.lbl_m1ppmc_cvc) + ": " + "--");
		expiryText.setText(getString(R.string.lbl_m1ppmc_expiry) + ": " + loginData.getExpiry());
		
		BalanceTask balanceTask = new BalanceTask();
		balanceTask.execute(loginData.getAid());
	}

	public final void onDestroy() {
		super.onDestroy();
	}

	// Updates the session's activity state on each pause. onResume and the tasks read the
	// session's timeout and last-active state.
	public final void onPause() {
		super.onPause();
		WalletSession ws = WalletSession.getInstance();
		ws.refreshActivityState(getApplicationContext());
	}

	// Leaves the screen when the session has timed out or is no longer valid. Only the task's root
	// activity clears the timed-out flag, so activities above it in the task that resume first
	// also see the flag and finish.
	public final void onResume() {
		super.onResume();
		WalletSession ws = WalletSession.getInstance();

		if (ws.isTimedOut()) {
			if (isTaskRoot()) {
				ws.clearTimedOut();
			}

			finish();
			overridePendingTransition(0, 0);
		} else {
			// An invalid session sends the user back to MainActivity and closes this screen.
			if (!ws.isSessionValid(getApplicationContext())) {
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}
		}
	}

	protected final void onStop() {
		super.onStop();
	}
}
