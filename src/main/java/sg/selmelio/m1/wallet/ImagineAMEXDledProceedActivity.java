/*
 * Shows instructions for an existing Imagine AMEX user and hands off to a separate app. onCreate
 * scans the card list that ImagineAMEXDledActivity stored in WalletSession for a financial card
 * with the Imagine AMEX AID and keeps its PAN. A clickable part of the instruction text copies
 * that PAN to the clipboard. The proceed button asks for confirmation, then launches the installed
 * app for the package name, or opens its store details page when there is no launch intent.
 * Navigation, back handling and the pause/resume session checks follow the previous screen's
 * pattern, with back returning to that screen.
 */
package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import sg.selmelio.m1.wallet.card.CardApplication;
import sg.selmelio.m1.wallet.card.ContactlessService;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.MainActivity;
import sg.com.m1.nfcwallet.R;

/**
 * Activity class for existing Imagine AMEX users, leading them to the Imagine app.
 */
@SuppressLint("NewApi")
public final class ImagineAMEXDledProceedActivity extends Activity {
	/**
	 * Null if no matching card is found.
	 */
	private String cardNumber;

	private View titleBar;
	
	private TextView instructionLabel;

	private ImageButton myCardsButton;

	private ImageButton newCardsButton;

	private ImageButton promotionButton;

	private ImageButton settingsButton;

	private Button proceedButton;

	private Button backButton;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.imagine_dled_proceed);

		titleBar = findViewById(R.id.titlebar);
		titleBar.setBackgroundResource(R.drawable.hdr_imagine_amex);
		
		instructionLabel = (TextView) findViewById(R.id.lbl_imagine_exst_user_instr);

		myCardsButton = (ImageButton) findViewById(R.id.menu_mycards);
		newCardsButton = (ImageButton) findViewById(R.id.menu_newcards);
		promotionButton = (ImageButton) findViewById(R.id.menu_promotion);
		settingsButton = (ImageButton) findViewById(R.id.menu_settings);
		proceedButton = (Button) findViewById(R.id.btn_proceed);

		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setBackgroundResource(R.drawable.btn_cancel);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		myCardsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MyCardsActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		newCardsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), NewCardsActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		promotionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), PromotionActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});
		
		// The list comes from ImagineAMEXDledActivity.onCreate. The loop does not stop at the
		// first match, so if several cards carry the Imagine AMEX AID, the last one's PAN wins.
		List<CardApplication> items = WalletSession.getInstance().getItems();
		for (CardApplication card : items) {
			if (card.isFinancial() && ContactlessService.isImagineAmexAid(card.getAid())) {
				cardNumber = card.getCcAccountInfo().getPan();
			}
		}

		// The copy span reads cardNumber when it is tapped, not when it is built, so it sees the
		// value found above.
		setUpInstructions();
		
		proceedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String dialogMsg = getString(R.string.dialog_title_leave_app_to_imagine_app);
				AlertDialog.Builder builder = new AlertDialog.Builder(ImagineAMEXDledProceedActivity.this);
				builder.setMessage(dialogMsg)
						.setIcon(R.drawable.dialog_info)
						.setCancelable(true)
						.setPositiveButton(R.string.lbl_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										String packageName = "com.mggsoftware.imagineamex";
										
										PackageManager pkgMgr = getPackageManager();
										// The package manager returns null here when the package
										// is not installed or has no launchable activity.
										Intent packageLaunchIntent = pkgMgr.getLaunchIntentForPackage(packageName);
										if (packageLaunchIntent != null) {
											startActivity(packageLaunchIntent);
										} else {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											// The market scheme opens the app store's details page
											// for the package. Only this fallback branch finishes
											// the activity; launching the installed app leaves
											// this screen on the stack.
											intent.setData(Uri.parse("market://details?id=" + packageName));
											startActivity(intent);
											finish();
										}
									}
						})
						.setNeutralButton(R.string.lbl_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Cancelling only dismisses the dialog and leaves the user
										// on this screen.
										dialog.cancel();
									}
						});
			    builder.create().show();
			}
		});
	}
	
	private void setUpInstructions() {
		StringBuilder instructions = new StringBuilder()
			.append(getString(R.string.lbl_imagine_exst_user_instr));

		// Span offsets are character indices into the localized string, so they must be moved
		// whenever that text changes. setSpan throws IndexOutOfBoundsException if an end offset
		// exceeds the string length.
		SpannableString spannableText = new SpannableString(instructions);
		// tapping this part of the text copies the card number to the clipboard
		spannableText.setSpan(
			new ClickableSpan() {
				public void onClick(View view) {
					// Before Honeycomb only android.text.ClipboardManager exists, and it takes
					// plain text. Newer versions take a ClipData, whose label and text are both
					// set to the card number here.
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
						android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						clipboard.setText(cardNumber);
					} else {
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText(cardNumber, cardNumber);
						clipboard.setPrimaryClip(clip);
					}

					// The tooltip confirms the copy to the user.
					WalletUtils.showTooltip(getLayoutInflater(), getApplicationContext(), R.string.imagine_copy_pan_tooltip);
				}
			}, 105, 109, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		// This second span only shows the activation-code tooltip and copies nothing.
		spannableText.setSpan(
			new ClickableSpan() {
				public void onClick(View view) {
					WalletUtils.showTooltip(getLayoutInflater(), getApplicationContext(), R.string.imagine_actvn_code_tooltip);
				}
			}, 325, 328, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		instructionLabel.setText(spannableText);
		// A ClickableSpan receives taps only when the TextView uses LinkMovementMethod. It is
		// installed only if the view does not already have one.
		MovementMethod m = instructionLabel.getMovementMethod();
		if ((m == null) || !(m instanceof LinkMovementMethod)) {
			instructionLabel.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Returning to ImagineAMEXDledActivity runs its onCreate again, which rebuilds the session
		// card list this screen reads.
		Intent intent = new Intent(getApplicationContext(), ImagineAMEXDledActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public final void onPause() {
		super.onPause();

		WalletSession session = WalletSession.getInstance();

		// record the activity state upon exiting
		session.refreshActivityState(getApplicationContext());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public final void onResume() {
		super.onResume();

		WalletSession session = WalletSession.getInstance();
		// Same time-out handling as the previous screen: this screen finishes without starting
		// anything, and only the task root clears the flag.
		if (session.isTimedOut()) {
			// only clear the timed-out flag if is at last activity
			if (isTaskRoot()) {
				session.clearTimedOut();
			}

			// if the app has timed out, clear the activity stack
			finish();
			overridePendingTransition(0, 0);
			return;
		}

		if (!session.isSessionValid(getApplicationContext())) {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}
}
