/*
 * Shows the screen for a downloaded Imagine AMEX card: a cancel button, four menu buttons, and two
 * buttons that lead to the existing-user or new-user screen. Each button starts its target with no
 * transition animation and finishes this activity, so the screens replace each other instead of
 * stacking. onCreate also rebuilds the shared WalletSession card list through loadMyCards, and the
 * existing-user screen later reads that list to find the Imagine AMEX card. onPause records
 * activity state in the same session, and onResume checks it for a time-out or an invalid session
 * before the screen is used.
 */
package sg.selmelio.m1.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.LinkedList;
import java.util.List;

import sg.selmelio.m1.wallet.card.CardApplication;
import sg.selmelio.m1.wallet.card.ContactlessService;
import sg.selmelio.m1.wallet.card.PurseBalanceInfo;
import sg.selmelio.m1.wallet.card.PurseInfo;
import sg.com.m1.nfcwallet.MainActivity;
import sg.com.m1.nfcwallet.R;

/**
 * Activity class for the downloaded Imagine AMEX card, offering the existing user and new user paths.
 */
public final class ImagineAMEXDledActivity extends Activity {
	private static final String TAG = ImagineAMEXDledActivity.class.getSimpleName();
	
	private View titleBar;

	private ImageButton myCardsButton;

	private ImageButton newCardsButton;

	private ImageButton promotionButton;

	private ImageButton settingsButton;

	private Button existingUserButton;

	private Button newUserButton;

	private Button backButton;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.imagine_dled);

		titleBar = findViewById(R.id.titlebar);
		titleBar.setBackgroundResource(R.drawable.hdr_imagine_amex);

		myCardsButton = (ImageButton) findViewById(R.id.menu_mycards);
		newCardsButton = (ImageButton) findViewById(R.id.menu_newcards);
		promotionButton = (ImageButton) findViewById(R.id.menu_promotion);
		settingsButton = (ImageButton) findViewById(R.id.menu_settings);
		existingUserButton = (Button) findViewById(R.id.btn_existing_user);
		newUserButton = (Button) findViewById(R.id.btn_new_user);

		backButton = (Button) findViewById(R.id.btn_back);
		// The cancel drawable replaces the button's background, and the button is forced visible
		// whatever the layout declares.
		backButton.setBackgroundResource(R.drawable.btn_cancel);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Routing through onBackPressed makes the cancel button and the hardware back key
				// take the same path to MyCardsActivity.
				onBackPressed();
			}
		});

		myCardsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MyCardsActivity.class);
				startActivity(intent);
				// Passing 0 and 0 turns off the enter and exit animations; finish then removes
				// this screen, so back from the target cannot return here.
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

		existingUserButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The proceed screen finds the card number in the session list that this onCreate
				// fills in below.
				Intent intent = new Intent(getApplicationContext(), ImagineAMEXDledProceedActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		newUserButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ImagineAMEXActivationActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});
		
		// The session list is replaced each time onCreate runs, so it reflects the cards found at
		// this moment; the lookup runs synchronously on the main thread.
		WalletSession session = WalletSession.getInstance();
		List<CardApplication> items = loadMyCards();
		session.setItems(items);
	}
	
	/**
	 * Builds the card list for the session. A transport card is kept only when both its account
	 * info and its purse balance are found. A financial card is kept when it has the prepaid MasterCard
	 * AID, or when it has credit-card account info.
	 */
	private final List<CardApplication> loadMyCards() {
		List<CardApplication> items = new LinkedList<CardApplication>();

        List<CardApplication> cards = CardWallet.getInstance().findMyCards2();

		try {
			// The default account is fetched once before the loop so that each transport card only
			// compares its AID against it, and the matching card reuses it instead of making a
			// second lookup.
			PurseInfo defaultAccount = CardWallet.getInstance().getDefaultCepasAccountInfo();
			for (CardApplication card : cards) {
				if (card.isTransport()) {
					PurseInfo accountInfo = null;
					if (defaultAccount != null && defaultAccount.getAid().equals(card.getAid())) {
						card.setDefault(true);
						accountInfo = defaultAccount;
					} else {
						// The default flag is set on the card object itself, even if the card is
						// dropped later for lack of account or purse info.
						card.setDefault(false);
						accountInfo = CardWallet.getInstance().getCepasAccountInfo(card.getAid());
					}

					if (accountInfo != null) {
						card.setCepasAccountInfo(accountInfo);
						// The purse lookup needs the purse id from the account info, so a card
						// without account info never reaches this call.
						PurseBalanceInfo purseInfo = CardWallet.getInstance().getCepasPurseInfo(card, accountInfo.getPurseId());
						if (purseInfo != null) {
							card.setCepasPurseInfo(purseInfo);
							items.add(card);
						}
					}
				} else if (card.isFinancial()) {
					// A card with the prepaid MasterCard AID is added without checking for credit-card
					// account info.
					if (ContactlessService.isPpmcAid(card.getAid())) {
						card.setName(getString(R.string.lbl_m1ppmc));
						items.add(card);
					} else if (card.getCcAccountInfo() != null) {
						// The display name is chosen by AID. A credit card that matches neither
						// AID keeps the name it already had but is still added.
						if (ContactlessService.isDbsOneTapAid(card.getAid())) {
							card.setName(getString(R.string.lbl_dbs_onetap));
						} else if (ContactlessService.isImagineAmexAid(card.getAid())) {
							card.setName(getString(R.string.lbl_imagine_amex));
						}
						items.add(card);
					}
				}
			}
		} catch (Exception ex) {
			// Any exception discards the cards already collected. For example, if the third card
			// throws, the first two are dropped as well and the session gets an empty list instead
			// of a partial one.
			items.clear();
			Log.e(TAG, "Exception at GetMyCardsTask.doInBackground() " + ex);
		}

		return items;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// The default back handling finishes this activity. Starting MyCardsActivity afterwards
		// means back always leads to the card list, not to whatever activity lay below.
		super.onBackPressed();

		Intent intent = new Intent(getApplicationContext(), MyCardsActivity.class);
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
		// On time-out nothing new is started; each activity finishes itself as it resumes. Only
		// the task root clears the flag, so the activities resumed before it still see the
		// time-out.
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

		// An invalid session sends the user to MainActivity and closes this screen.
		if (!session.isSessionValid(getApplicationContext())) {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}
}
