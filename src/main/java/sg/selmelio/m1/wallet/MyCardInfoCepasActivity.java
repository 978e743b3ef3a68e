/*
 * Shows one card, taken from the WalletSession's item list at the stored index, with a details tab
 * for the CAN and balance and a history tab that loads records off the UI thread through
 * HistoryTask. Setting the card as default runs CardWallet on a background thread, updates the
 * default flags in the session's items and reports back through resultHandler. The handler either
 * restores the page with an error toast or restarts it so the new state is drawn. Navigation
 * always starts the next activity and finishes this one, and onResume leaves the page when the
 * session has timed out or is no longer valid.
 */
package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnelio.tsm.common.utils.HexaUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import sg.selmelio.m1.wallet.card.CardApplication;
import sg.selmelio.m1.wallet.card.TransactionRecord;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.R;

/**
 * Details of a CEPAS purse from My Cards: CAN, balance, transaction history and set as default.
 */
@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public final class MyCardInfoCepasActivity extends Activity {

	static private final String TAG = MyCardInfoCepasActivity.class.getSimpleName();

	private View titleBar;
	private ImageButton myCardsButton, newCardsButton, promotionButton, settingsButton;
	private View loaderView;
	private View cardView;
	private TextView cardNameText, canText, balanceText, historyText;

	private ImageView cardImage;
	private ImageView defaultCardImage;
	private ImageView tabBackground;
	private Button detailsTab;
	private Button historyTab;
	private Button defaultButton;
	private Button backButton;

	// The card being shown, fixed in onCreate; the tabs, the default button and the background
	// thread all read it.
	private CardApplication card;

	@Override
	public void onBackPressed() {
		// The base method finishes the activity; the gallery is then started so back always leads
		// there, and overridePendingTransition(0, 0) turns off the switch animation.
		super.onBackPressed();

		startActivity(new Intent(getApplicationContext(), MyCardsGalleryActivity.class));
		overridePendingTransition(0, 0);
		finish();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mycard_info_cepas);

		titleBar = findViewById(R.id.titlebar);
		titleBar.setBackgroundResource(R.drawable.hdr_card_manager);
		myCardsButton = (ImageButton) findViewById(R.id.menu_mycards);
		newCardsButton = (ImageButton) findViewById(R.id.menu_newcards);
		promotionButton = (ImageButton) findViewById(R.id.menu_promotion);
		settingsButton = (ImageButton) findViewById(R.id.menu_settings);

		loaderView = findViewById(R.id.loader);

		cardView = findViewById(R.id.mycard);
		cardNameText = (TextView) findViewById(R.id.card_name);
		canText = (TextView) findViewById(R.id.card_can);
		balanceText = (TextView) findViewById(R.id.card_balance);
		historyText = (TextView) findViewById(R.id.card_history);

		cardImage = (ImageView) findViewById(R.id.card_img);
		defaultCardImage = (ImageView) findViewById(R.id.card_default);
		tabBackground = (ImageView) findViewById(R.id.tab_bg);
		detailsTab = (Button) findViewById(R.id.tab_details);
		historyTab = (Button) findViewById(R.id.tab_history);

		defaultButton = (Button) findViewById(R.id.btn_default);
		backButton = (Button) findViewById(R.id.btn_back);

		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				onBackPressed();
			}
		});

		myCardsButton.setBackgroundResource(R.drawable.menu_mycards_1);
		myCardsButton.setOnClickListener(new MenuListener(MyCardsActivity.class));
		newCardsButton.setOnClickListener(new MenuListener(NewCardsActivity.class));
		promotionButton.setOnClickListener(new MenuListener(PromotionActivity.class));
		settingsButton.setOnClickListener(new MenuListener(SettingsActivity.class));

		// The selected card is the one the gallery stored on the session before opening this page.
		final WalletSession session = WalletSession.getInstance();
		final List<CardApplication> cards = session.getItems();
		// The session's index must lie within its list, or get throws IndexOutOfBoundsException
		// before anything is shown.
		card = cards.get(session.getCardIndex());

		cardNameText.setText(card.getLabel());
		cardImage.setImageDrawable(getResources().getDrawable(R.drawable.card_talritix_big));
		canText.setText(getString(R.string.lbl_talritix_can) + ": "
				+ card.getCepasAccountInfo().getFormattedCan());
		// The balance is in cents, shown in dollars with the same pattern as the card list.
		balanceText.setText(getString(R.string.lbl_balance) + ": "
				+ new DecimalFormat(getString(R.string.fmt_default_dollar_value))
						.format(card.getCepasPurseInfo().getBalanceInCents() * 0.01));

		// A CEPAS default can only be replaced by another purse, so the button shows only for a
		// card that is not the default.
		if (card.isDefault()) {
			defaultCardImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_default));
			defaultButton.setVisibility(View.GONE);
		} else {
			defaultButton.setBackgroundResource(R.drawable.btn_set_as_default);
		}

		showDetails();

		detailsTab.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				showDetails();
			}
		});

		historyTab.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				tabBackground.setBackground(getResources().getDrawable(R.drawable.bg_history));
				canText.setVisibility(View.GONE);
				balanceText.setVisibility(View.GONE);
				// The default button stays disabled while history shows and is enabled again only
				// by showDetails.
				defaultButton.setEnabled(false);
				// The loading text stays until HistoryTask's onPostExecute replaces it; each tap
				// on the tab starts a new load.
				historyText.setText(R.string.lbl_talritix_history_loading);
				// For the argument built below, an AID of 16 hex characters is 8 bytes, so it
				// reads 00, then the length byte for 8, then the AID.
				historyText.setVisibility(View.VISIBLE);
				// P2 00, the AID's length and the AID: what the command takes after 90 E6 08
				new HistoryTask().execute("00" + HexaUtils.ByteToHexaStr((byte) (card.getAid().length() / 2)) + card.getAid());
			}
		});

		defaultButton.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				// The card view is hidden behind the loader, so the button cannot be pressed again
				// while the thread runs.
				cardView.setVisibility(View.GONE);
				loaderView.setVisibility(View.VISIBLE);

				// The SIM is reached off the UI thread. The result comes back through
				// resultHandler: -1 for a refusal, otherwise the page restarts with the new state.
				Thread defaultThread = new Thread(new Runnable() {
					@Override
					public final void run() {
						// -1 remains when the call returns false or throws, so both cases show the
						// same error.
						int what = -1;
						try {
							if (CardWallet.getInstance().setDefaultCepasCard2(card)) {
								// Only one CEPAS purse is default at a time.
								for (CardApplication item : cards) {
									// Flags change only after the SIM call succeeds: every
									// transport item and the item with that AID lose the mark, and
									// then this card gets it.
									if (item.isTransport() || item.getAid().equals("A00000034100010102")) {
										item.setDefault(false);
									}
								}
								card.setDefault(true);
								what = 0;
							}
						} catch (Exception e) {
							Log.w(TAG, "setDefaultCepasCard2 Exception. " + e);
						}
						resultHandler.sendEmptyMessage(what);
					}
				});
				defaultThread.setDaemon(true);
				defaultThread.start();
			}
		});
	}

	// Also used by the details tab; it leaves historyText's old content in place, hidden.
	private void showDetails() {
		tabBackground.setBackground(getResources().getDrawable(R.drawable.bg_details));
		canText.setVisibility(View.VISIBLE);
		balanceText.setVisibility(View.VISIBLE);
		historyText.setVisibility(View.GONE);
		defaultButton.setEnabled(true);
	}

	// One line per record: date and time (Singapore, as the card counts them) and the amount.
	private final class HistoryTask extends AsyncTask<String, Void, List<TransactionRecord>> {
		@Override
		protected final List<TransactionRecord> doInBackground(String... command) {
			return CardWallet.getInstance().getCepasTransactionHistory(command[0]);
		}

		@Override
		protected final void onPostExecute(List<TransactionRecord> records) {
			// An empty list shows the no-history text in place of the loading one.
			if (records.isEmpty()) {
				historyText.setText(R.string.lbl_talritix_no_history);
				return;
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
			DecimalFormat amountFormat = new DecimalFormat(getString(R.string.fmt_default_dollar_value));
			StringBuilder sb = new StringBuilder();
			for (TransactionRecord record : records) {
				// For 1250 cents the amount is 12.5, formatted with the same dollar pattern as the
				// balance; trim drops the final newline.
				sb.append(dateFormat.format(record.getDateTime())).append("  ")
						.append(amountFormat.format(record.getAmountInCents() * 0.01)).append("\n");
			}
			historyText.setText(sb.toString().trim());
		}
	}

	// Every menu button, the My Cards one included, starts its activity without animation and
	// finishes this page.
	private final class MenuListener implements OnClickListener {
		private final Class<?> target;

		MenuListener(Class<?> target) {
			this.target = target;
		}

		@Override
		public final void onClick(View v) {
			startActivity(new Intent(getApplicationContext(), target));
			overridePendingTransition(0, 0);
			MyCardInfoCepasActivity.this.finish();
		}
	}

	// Created with the activity on the UI thread, so the no-argument Handler uses the main looper
	// and handleMessage can touch views that the worker thread cannot.
	private final Handler resultHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			if (msg.what == -1) {
				loaderView.setVisibility(View.GONE);
				cardView.setVisibility(View.VISIBLE);
				WalletUtils.showCustomToast(getLayoutInflater(), getApplicationContext(), R.string.set_as_default_err);
			} else {
				// Restarting the page reruns onCreate, which reads the updated flags and hides the
				// default button.
				Intent intent = new Intent(getApplicationContext(), MyCardInfoCepasActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				MyCardInfoCepasActivity.this.finish();
			}
		}
	};

	@Override
	public final void onPause() {
		super.onPause();

		WalletSession.getInstance().refreshActivityState(getApplicationContext());
	}

	@Override
	public final void onResume() {
		super.onResume();

		WalletSession session = WalletSession.getInstance();
		// A timed-out session finishes the page whether or not it is the task root.
		if (session.isTimedOut()) {
			// Only the task root clears the timeout, as on the other card pages.
			if (isTaskRoot()) {
				session.clearTimedOut();
			}

			finish();
			overridePendingTransition(0, 0);
		} else if (!session.isSessionValid(getApplicationContext())) {
			startActivity(new Intent(getApplicationContext(), sg.com.m1.nfcwallet.MainActivity.class));
			overridePendingTransition(0, 0);
			finish();
		}
	}
}
