/*
 * Shows the NFC reader-mode screen with a bottom menu and, while it is in the foreground, routes
 * every discovered NFC tag back to itself. Each menu button and the back action start another
 * screen with no transition animation and finish this one, so the menu screens replace each other
 * on the stack. onResume and onPause share the WalletSession singleton: resume first checks the
 * session timeout and validity, and the foreground dispatch enabled there is turned off again in
 * onPause.
 */
package sg.selmelio.m1.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import sg.com.m1.nfcwallet.MainActivity;
import sg.com.m1.nfcwallet.R;

public class NfcReaderModeActivity extends Activity {

	private static final String TAG = NfcReaderModeActivity.class.getSimpleName();

	private View titleBar;
	private ImageButton myCardsButton, newCardsButton, promotionButton, settingsButton;
	private Button backButton;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent i = new Intent(getApplicationContext(),NfcReaderActivity.class);
		startActivity(i);
		overridePendingTransition(0, 0);
		finish();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfcreader_mode);
		titleBar = findViewById(R.id.titlebar);
		titleBar.setBackgroundResource(R.drawable.hdr_nfc_reader_mode);

		myCardsButton = (ImageButton) findViewById(R.id.menu_mycards);
		newCardsButton = (ImageButton) findViewById(R.id.menu_newcards);
		promotionButton = (ImageButton) findViewById(R.id.menu_promotion);
		settingsButton = (ImageButton) findViewById(R.id.menu_settings);

		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setVisibility(View.VISIBLE);
		// Sends the on-screen back button through onBackPressed, so the button and the hardware
		// key take the same path.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View arg0) {
				onBackPressed();
			}
		});

		myCardsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MyCardsActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		newCardsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), NewCardsActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		promotionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), PromotionActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});
		promotionButton.setBackgroundResource(R.drawable.menu_promotion_0b);

		settingsButton.setBackgroundResource(R.drawable.menu_settings_1);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		NfcAdapter ad=NfcAdapter.getDefaultAdapter(this);
		PendingIntent pd=PendingIntent.getActivity(this,0,new Intent(this,getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),0);
		IntentFilter if1=new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		try {
			if1.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			Log.e(TAG, "MalformedMimeTypeException. " + e);
		}
		IntentFilter[] ifilters=new IntentFilter[]{
				if1,
		};
		String[][] techList=new String[][]{
				new String[]{Ndef.class.getName(), IsoDep.class.getName(), NfcA.class.getName(),
						NfcB.class.getName()}
		};
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void onPause() {
		// NFC
		super.onPause();
		// The adapter is null on devices without NFC. The enabled check matches the one in
		// onResume, so dispatch is turned off only when it could have been turned on.
		final NfcAdapter nfca = NfcAdapter.getDefaultAdapter(this);
		if ((nfca != null) && nfca.isEnabled()) {
			Log.i(TAG, "disableForegroundDispatch");
			nfca.disableForegroundDispatch(this);
		}
		// Runs on every pause, whether or not NFC dispatch was active.
		WalletSession.getInstance().refreshActivityState(
				getApplicationContext());
	}

	@Override
	public final void onResume() {
		// NFC
		super.onResume();
		final WalletSession session = WalletSession.getInstance();
		// A timed-out session closes this screen without animation. Only the task's root activity
		// clears the flag, so any screen above it that runs this check also finishes when it is
		// resumed.
		if (session.isTimedOut()) {
			if (isTaskRoot()) {
				session.clearTimedOut();
			}
			finish();
			overridePendingTransition(0, 0);
		} else {
			final NfcAdapter nfca = NfcAdapter
					.getDefaultAdapter(this);
			if ((nfca != null) && nfca.isEnabled()) {
				final PendingIntent pi = PendingIntent
						.getActivity(
								this,
								0,
								new Intent(this, getClass())
										.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
								0);
				Log.i(TAG, "enableForegroundDispatch");
				// Null filters and tech lists make the adapter deliver every discovered tag to
				// this activity while it is in the foreground. FLAG_ACTIVITY_SINGLE_TOP lets the
				// PendingIntent reuse this instance, which then receives the tag through
				// onNewIntent instead of a new copy being created.
				nfca.enableForegroundDispatch(this, pi, null, null);
			}

			// Runs after dispatch is enabled. An invalid session sends the user to MainActivity
			// and finishes this screen, and onPause then turns the dispatch off.
			if (!session.isSessionValid(getApplicationContext())) {
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}
		}

	}

	@Override
	protected final void onStop() {
		super.onStop();
	}

}
