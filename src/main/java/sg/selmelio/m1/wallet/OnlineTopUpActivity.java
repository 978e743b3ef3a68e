/*
 * Collects a payment card choice for topping up a card balance, submits it in the background, then
 * opens the web step or shows an error. The amounts, the stored card number and the error code all
 * come from the TopUpResult held by the WalletSession singleton; the background task changes only
 * its error code, on failure, and showResult reads it. Two checkboxes that exclude each other pick
 * a stored card or a new card. A new card must pass validateInput before TopUpTask runs, whether
 * from the confirm button or from the keyboard action on the year field. Pause and destroy record
 * and clear this screen's name in the session.
 */
package sg.selmelio.m1.wallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import sg.selmelio.m1.wallet.card.CardApplication;
import sg.selmelio.m1.wallet.card.TopUpResult;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.R;

public final class OnlineTopUpActivity extends Activity {

	private static final String TAG = OnlineTopUpActivity.class.getSimpleName();
	private View titleBar;
	private View loaderView;
	private ProgressBar loaderIcon;
	private TextView loaderText;
	private View myCardView;
	private TextView cardTopup, cardBalance;
	private TextView cardTopupFee, cardTotalAmt;
	private TextView cardBalanceTxt, cardTopupFeeTxt;
	private TextView cardTopupTxt, cardTotalAmtTxt;
	private ImageView cardImage, cardDefault;
	private ImageButton confirmButton;
	private Button backButton;

	private CheckBox storedCcCheckBox, newCcCheckBox, preferredCcCheckBox;
	private EditText ccNumber, ccCvv, ccMonth, ccYear;
	/**
	 * Static and replaced on every showMessage call, so it holds the builder of the latest dialog
	 * and that dialog's Context.
	 */
	private static AlertDialog.Builder dialogBuilder = null;
	private Context context;

	private CardApplication selectedCard;
	private WalletPrefs walletPrefs;
	private TopUpResult topUpResult;

	private SecureRandom random = new SecureRandom();

	/**
	 * Reacts only to boxes becoming checked. Unchecking the other box from inside this listener
	 * calls it again with isChecked false, which is ignored, so the calls do not loop. The
	 * preferred-card box shares this listener but has no case, so checking it changes nothing
	 * else.
	 */
	private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked) {
				switch(buttonView.getId()) {
				case R.id.pmc_chkStoredCC:
					storedCcCheckBox.setChecked(true);
					newCcCheckBox.setChecked(false);
					preferredCcCheckBox.setChecked(false);
					// With the stored card chosen, the preferred option and all card fields are
					// disabled, but their text stays and submitTopUp still reads it.
					preferredCcCheckBox.setEnabled(false);
					ccNumber.setEnabled(false);
					ccCvv.setEnabled(false);
					ccMonth.setEnabled(false);
					ccYear.setEnabled(false);
					break;
				case R.id.pmc_chkNewCC:
					newCcCheckBox.setChecked(true);
					storedCcCheckBox.setChecked(false);
					preferredCcCheckBox.setChecked(false);
					preferredCcCheckBox.setEnabled(true);
					ccNumber.setEnabled(true);
					ccCvv.setEnabled(true);
					ccMonth.setEnabled(true);
					ccYear.setEnabled(true);
					ccYear.setTag(context);
					// Pressing the keyboard action on the year field submits once validateInput
					// reports no error. Returning false lets the editor's default action handling
					// still run.
					ccYear.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if(!validateInput()) {
								if(newCcCheckBox.isChecked()) {
									myCardView.setVisibility(View.GONE);
									loaderView.setVisibility(View.VISIBLE);
									new TopUpTask().execute(new String[0]);
								} else {
									showMessage("TOP-UP", "Please provide a payment method.", context);
								}
							}
							return false;
						}
					});
					break;
				}
			}
		}
	};

	/**
	 * Each call builds and shows its own dialog with a single OK button that only dismisses it.
	 */
	public static void showMessage(String title, String msgText, Context context)
	{

		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(msgText);
		dialogBuilder.setPositiveButton("OK", null);
		dialogBuilder.show();
	}

	/**
	 * Returns true when an error was found, after showing one dialog for the first failing check
	 * in this order: number, CVC, month, year, month range, payment method, card type, then CVC
	 * length for that type. For example, month "13" fails the range check. A month containing
	 * non-digits makes Integer.parseInt throw NumberFormatException, and nothing here catches it.
	 */
	private Boolean validateInput() {
		final String dialogTitle = "TOP-UP";
		Boolean inputError = false;
		String message="";

		final String cardNo = ccNumber.getText().toString();
		final String cardCvv = ccCvv.getText().toString();
		final String cardMonth = ccMonth.getText().toString();
		final String cardYear = ccYear.getText().toString();
		topUpResult.getTopUpAmt();

		// get cardType code
		String cardType = "";
		// The card type is looked up only when a CVC is present. With an empty CVC the CVC check
		// fires first, so the empty cardType is never read in that case.
		if(!TextUtils.isEmpty(cardCvv)) {
			cardType = detectCardType();
		}

		if (TextUtils.isEmpty(cardNo)) {
			message = "Please enter a credit card number.";
			inputError = true;

			showMessage(dialogTitle,message,context);

		} else if (TextUtils.isEmpty(cardCvv)) {
			//Please enter the 3-digit CVC number.
			message = "Please enter the 3-digit CVC number.";
			inputError = true;

			showMessage(dialogTitle,message,context);

		} else if (TextUtils.isEmpty(cardMonth)) {
			//Please enter the Month/Year.
			message = "The Month/Year entered is incorrect/invalid. Please re-enter the Month/Year or call your bank for assistance.";
			inputError = true;
			showMessage(dialogTitle,message,context);
		} else if(TextUtils.isEmpty(cardYear)) {
			message = "The Month/Year entered is incorrect/invalid. Please re-enter the Month/Year or call your bank for assistance.";
			inputError = true;
			showMessage(dialogTitle,message,context);
		} else if(Integer.parseInt(cardMonth) < 1 || Integer.parseInt(cardMonth) > 12) {
			message = "The Month/Year entered is incorrect/invalid. Please re-enter the Month/Year or call your bank for assistance.";
			inputError = true;
			showMessage(dialogTitle,message,context);
		}
		else if (!newCcCheckBox.isChecked() && !storedCcCheckBox.isChecked()) {
			message = "Please provide a payment method.";
			inputError = true;
			showMessage(dialogTitle,message,context);
		} else if(TextUtils.isEmpty(cardType)){
			//invalid credit/debit card number
			message = "You have entered an invalid/incorrect credit card number. Please re-enter your credit/debit card number or call your bank for assistance.";
			inputError = true;
			showMessage(dialogTitle,message,context);
		} else if(cardType.equalsIgnoreCase("3") && cardCvv.length() != 3){
			//Invalid 3 digit CVC 

			message = "The 3-digit CVC entered is incorrect/invalid. Please re-enter the CVC number or call your bank for assistance.";
			inputError = true;
			showMessage(dialogTitle,message,context);
		} else if(cardType.equalsIgnoreCase("2") && cardCvv.length() != 3){
			//Invalid 3 digit CVC 

			message = "The 3-digit CVC entered is incorrect/invalid. Please re-enter the CVC number or call your bank for assistance.";
			inputError = true;
			showMessage(dialogTitle,message,context);
		} else if(cardType.equalsIgnoreCase("5") && cardCvv.length() != 4){
			//Invalid 3 digit CVC 

			message = "The 3-digit CVC entered is incorrect/invalid. Please re-enter the CVC number or call your bank for assistance.";
			inputError = true;
			showMessage(dialogTitle,message,context);
		}

		return inputError;
	}

	// card type validation start
	private String detectCardType() {
		String cardType = "";
		// Check for Visa 
		String[] mastercards = new String[] {"51", "52", "53", "54", "55"}; //2
		String[] amex = new String[] {"34","37"}; //5
		// too short to hold a card prefix
		if (ccNumber.length() < 2) {
			return cardType;
		}
		String firstTwoDigits = ccNumber.getText().toString().substring(0,2);
		String firstDigit = ccNumber.getText().toString().substring(0,1);

		if( (firstDigit.matches("[4]")) && (ccNumber.length() == 16) ){
			//it's visa
			cardType = "3";
		} else if( (Arrays.asList(mastercards).contains(firstTwoDigits)) && (ccNumber.length() == 16)){
			//it's Mastercard 
			cardType = "2";
		} else if((Arrays.asList(amex).contains(firstTwoDigits)) && (ccNumber.length() == 15)){
			//Amex
			cardType = "5";
		} 

		return cardType;
	}
	// card type validation end

	@Override
	public void onBackPressed() {
		// walletPrefs is assigned only here, so it is created on first use. The value stored under
		// the current PMC id is removed before returning to MyCardInfoPPMCActivity.
		super.onBackPressed();
		if(this.walletPrefs == null) {
			this.walletPrefs = new WalletPrefs(getApplicationContext());
		}
		this.walletPrefs.removePmcValue(WalletUtils.getPmcId(getApplicationContext()));
		Intent i = new Intent(getApplicationContext(),MyCardInfoPPMCActivity.class);

		startActivity(i);
		overridePendingTransition(0, 0);
		finish();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps this window, with its card number and CVC fields, out of screenshots
		// and off non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.mycard_ppmc_topup);

		titleBar = findViewById(R.id.titlebar);
		titleBar.setBackgroundResource(R.drawable.titlebar_topup);

		loaderView = findViewById(R.id.loader);
		loaderIcon = (ProgressBar) findViewById(R.id.loader_ico);
		loaderText = (TextView) findViewById(R.id.loader_txt);
		myCardView = findViewById(R.id.mycard);
		cardTopup = (TextView) findViewById(R.id.card_topup);
		cardBalance = (TextView) findViewById(R.id.card_balance);
		cardBalanceTxt = (TextView) findViewById(R.id.card_balance_txt);
		cardTopupFee = (TextView) findViewById(R.id.card_topup_fee);
		cardTopupFeeTxt = (TextView) findViewById(R.id.card_topup_fee_txt);
		cardTopupTxt = (TextView) findViewById(R.id.card_topup_txt);
		cardTotalAmtTxt = (TextView) findViewById(R.id.card_total_amt_txt);
		cardTotalAmt = (TextView) findViewById(R.id.card_total_amt);
		cardImage = (ImageView) findViewById(R.id.card_img);
		cardDefault = (ImageView) findViewById(R.id.card_default);
		confirmButton = (ImageButton) findViewById(R.id.btn_confirm);

		ccNumber = (EditText) findViewById(R.id.pmc_ccNum);
		ccCvv = (EditText) findViewById(R.id.pmc_ccCvv);
		ccMonth = (EditText) findViewById(R.id.pmc_ccMonth);
		ccYear = (EditText) findViewById(R.id.pmc_ccYear);

		// disable cut, copy & paste function
		ccNumber.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			public void onDestroyActionMode(ActionMode mode) {
			}

			// Returning false here stops the selection action mode from starting, so its menu
			// never appears.
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}
		});

		// Kept for the dialogs and the checkbox listener, which run later from callbacks and need
		// this activity as their Context.
		this.context = this;
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View arg0) {
				onBackPressed();
			}
		});

		final WalletSession session = WalletSession.getInstance();
		final List<CardApplication> cards = session.getItems();
		session.getCardIndex();
		topUpResult = session.getTopUpResult();

		// Picks the first card that is both financial and default; if none matches, selectedCard
		// stays null.
		for (CardApplication c : cards) {
			if (c.isFinancial() && c.isDefault()) {
				selectedCard = c;
				Log.i(TAG, "currentDefaultCC=" + selectedCard);
				break;
			}
		}

		new WalletPrefs(getApplicationContext());

		cardImage.setImageDrawable(getApplicationContext()
				.getResources().getDrawable(R.drawable.card_m1ppmc_big));

		// A new card goes through validateInput first, while a stored card is submitted with no
		// input checks. In both cases the card view is hidden and the loader shown before the task
		// starts.
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(newCcCheckBox.isChecked()) {
					if(!validateInput()) {
						myCardView.setVisibility(View.GONE);
						loaderView.setVisibility(View.VISIBLE);
						new TopUpTask().execute(new String[0]);
					}
				}else if(storedCcCheckBox.isChecked()){
					myCardView.setVisibility(View.GONE);
					loaderView.setVisibility(View.VISIBLE);
					new TopUpTask().execute(new String[0]);
				}else {
					showMessage("TOP-UP", "Please provide a payment method.", context);
				}
			}
		});

		// The listener must be attached before the setChecked calls below, because those calls
		// fire it to set each field's enabled state. preferredCcCheckBox must also be assigned by
		// then, since the listener changes it.
		storedCcCheckBox = (CheckBox) findViewById(R.id.pmc_chkStoredCC);
		storedCcCheckBox.setOnCheckedChangeListener(checkedListener);

		newCcCheckBox = (CheckBox) findViewById(R.id.pmc_chkNewCC);
		newCcCheckBox.setOnCheckedChangeListener(checkedListener);

		preferredCcCheckBox = (CheckBox) findViewById(R.id.pmc_chkPreferredCC);
		preferredCcCheckBox.setOnCheckedChangeListener(checkedListener);

		cardBalanceTxt.setText("$"+topUpResult.getCardBalance());
		cardTopupTxt.setText("$"+topUpResult.getTopUpAmt());
		cardTopupFeeTxt.setText("$"+topUpResult.getTopUpFee());
		cardTotalAmtTxt.setText("$"+topUpResult.getTotalAmt());

		// "NO_DATA" marks that no stored card exists: the stored option is hidden and the new-card
		// box is checked, which enables the card fields through checkedListener.
		if(topUpResult.getLastCardNumber().equalsIgnoreCase("NO_DATA")) {
			storedCcCheckBox.setVisibility(View.GONE);
			newCcCheckBox.setChecked(true);
			newCcCheckBox.setEnabled(true);
		}else {
			// Keeps the last four characters, so a stored value ending in 1234 shows as "Use
			// XXXX-XXXX-XXXX-1234". The value must be at least four characters long, or substring
			// throws.
			String ccLast4Num = topUpResult.getLastCardNumber().substring(topUpResult.getLastCardNumber().length() - 4, topUpResult.getLastCardNumber().length());

			storedCcCheckBox.setText("Use XXXX-XXXX-XXXX-"+ccLast4Num);
			storedCcCheckBox.setChecked(true);
			// The stored card is preselected, so the keyboard is hidden because no typing is
			// needed.
			imm.hideSoftInputFromWindow(ccNumber.getWindowToken(), 0);
		}
	}

	@Override
	public final void onDestroy() {
		// clear the paused screen in session
		WalletSession.getInstance().setPausedScreen(null);
		super.onDestroy();
	}

	@Override
	public final void onPause() {
		// Records this screen's simple class name as the paused screen in the shared session.
		WalletSession.getInstance().setPausedScreen(getClass().getSimpleName());
		super.onPause();


	}

	@Override
	public final void onResume() {
		super.onResume();
		final WalletSession session = WalletSession.getInstance();
		// Same timeout handling as NfcReaderModeActivity: finish without animation, and only the
		// task root clears the flag.
		if (session.isTimedOut()) {
			if (isTaskRoot()) {
				session.clearTimedOut();
			}
			finish();
			overridePendingTransition(0, 0);
			return;
		}
	}

	private final class TopUpTask extends AsyncTask {

		/**
		 * Runs off the UI thread. It always returns null; a failed request sets an empty error
		 * code, which shows the general error instead of the web screen.
		 */
		protected JSONObject submitTopUp(final String... strings) {
			final String cardNo = ccNumber.getText().toString();
			final String cardCvv = ccCvv.getText().toString();
			final String cardMonth = ccMonth.getText().toString();
			final String cardYear = ccYear.getText().toString();
			final String topUpAmt = topUpResult.getTotalAmt();
			final String txRefNo = topUpResult.getTxRefNo();
			// Defaults to "2" for the stored card; a new card uses the code from detectCardType
			// instead.
			String cardType = "2";
			String storeFlag = null;
			String storeIndex = null;

			// storeFlag is "N" for the stored card. For a new card it is "O" when no stored card
			// exists and "R" when one does. storeIndex is "1" for the stored card or for a new
			// card marked preferred, otherwise "2".
			if(storedCcCheckBox.isChecked()){
				storeFlag = "N";
				storeIndex = "1";
			} else if(newCcCheckBox.isChecked()){
				cardType = detectCardType();
				if(topUpResult.getLastCardNumber().equalsIgnoreCase("NO_DATA")){
					if(preferredCcCheckBox.isChecked()){
						storeFlag = "O";
						storeIndex = "1";
					} else{
						storeFlag = "O";
						storeIndex = "2";
					}
				} else {
					if(preferredCcCheckBox.isChecked()){
						storeFlag = "R";
						storeIndex = "1";
					} else{
						storeFlag = "R";
						storeIndex = "2";
					}
				}
			}

			try {
				final NaradaClient paymentClient = new NaradaClient(getApplicationContext());
				// Only an exception changes topUpResult here; otherwise showResult sees the error
				// code topUpResult already holds.
				paymentClient.payByCard(cardType, "sale", cardNo, cardCvv, cardMonth, cardYear, "Y", "SGD", topUpAmt, txRefNo, storeFlag, storeIndex);
			} catch (Exception e) {
				Log.i(TAG, "Error sending top-up details for PMC: " + e);
				topUpResult.setErrorCode("");
			}

			return null;
		}

		@Override
		protected Object doInBackground(final Object[] arg0) {
			// The cast succeeds because execute(new String[0]) passes the String[] itself as the
			// varargs array of this raw AsyncTask.
			return submitTopUp((String[]) arg0);
		}

		@Override
		protected void onPostExecute(final Object result) {
			// Runs on the UI thread. showResult ignores its argument and decides from
			// topUpResult's error code alone.
			showResult((JSONObject) result);
		}

		protected final void showResult(final JSONObject json) {
			// Here "NO_DATA" means success: the web step starts and this screen finishes. Any
			// other code keeps the loader view shown, hides only its spinner and sets its text to
			// the message NaradaClient maps for that code.
			if(topUpResult.getErrorCode().equalsIgnoreCase("NO_DATA")) {
				Intent i = new Intent(getApplicationContext(),OnlineTopUpWebActivity.class);
				startActivity(i);
				loaderView.setVisibility(View.GONE);
				finish();

			}else {
				// display error message
				loaderIcon.setVisibility(View.GONE);
				loaderText.setText(getText(NaradaClient.getErrorStringId(topUpResult.getErrorCode())));
			}
		}
	}
}
