/*
 * Shows the passcode settings screen: a switch for whether the current user's passcode is on, a
 * change-passcode button, a back button and a bottom navigation bar. Each onResume either closes
 * the screen after a session timeout or reads the stored state from WalletPrefs and applies it
 * through setPasscodeEnabled, the only method that sets passcodeEnabled. A tap on the switch goes
 * through the handler, which opens PasscodeToggleActivity asking for the opposite of that cached
 * state.
 */
package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.R;

@SuppressLint("HandlerLeak")
public final class PasscodeManageActivity extends Activity {
	
	private static final String TAG = PasscodeManageActivity.class.getSimpleName();
	
	private View titleBar;
	private Button backButton;
	// Navbar
	private ImageButton myCardsButton;
	private ImageButton newCardsButton;
	private ImageButton promotionButton;
	private ImageButton settingsButton;
	// Content
	private View loaderView;
	private ProgressBar loaderIcon;
	private TextView loaderText;
	private View settingsSection;
	private View passcodeSection;
	private TextView passcodeLabel;
	private TextView passcodeStatus;
	private Button passcodeToggleButton;
	private Button changePasscodeButton;
	private WalletPrefs walletPrefs;
	/**
	 * Cached copy of the stored passcode state as of the last onResume; the handler reads it to
	 * decide which way the toggle screen should switch.
	 */
	private boolean passcodeEnabled;
	
	private final Handler handler = new Handler() {		

		@Override
		public final void handleMessage(final Message msg) {
			Intent intent;
			
			// The extra is the opposite of the current state, false when on and true when off; the
			// message's contents are ignored.
			if (PasscodeManageActivity.this.passcodeEnabled) {
				intent = new Intent(PasscodeManageActivity.this, PasscodeToggleActivity.class);
				intent.putExtra(WalletConstants.turnOnPasscodeExtra, false);
				PasscodeManageActivity.this.startActivity(intent);
				PasscodeManageActivity.this.overridePendingTransition(0, 0);
			} else {
				intent = new Intent(PasscodeManageActivity.this, PasscodeToggleActivity.class);
				intent.putExtra(WalletConstants.turnOnPasscodeExtra, true);
				PasscodeManageActivity.this.startActivity(intent);
				PasscodeManageActivity.this.overridePendingTransition(0, 0);
			}
		}
		
	};

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passcode_manage);
		
		// Title bar
		titleBar = findViewById(R.id.titlebar);
		titleBar.setBackgroundResource(R.drawable.hdr_manage_passcode);
		
		// UI handles
		myCardsButton = (ImageButton) findViewById(R.id.menu_mycards);
		newCardsButton = (ImageButton) findViewById(R.id.menu_newcards);
		promotionButton = (ImageButton) findViewById(R.id.menu_promotion);
		settingsButton= (ImageButton) findViewById(R.id.menu_settings);
		
		loaderView = findViewById(R.id.loader);
		loaderIcon = (ProgressBar) findViewById(R.id.loader_ico);
		loaderText = (TextView) findViewById(R.id.loader_txt);
		
		settingsSection = findViewById(R.id.settings);
		passcodeSection = findViewById(R.id.passcode);
		passcodeLabel = (TextView) findViewById(R.id.passcode_lbl);
		passcodeStatus = (TextView) findViewById(R.id.passcode_status);
		passcodeToggleButton = (Button) findViewById(R.id.passcode_btn);
		changePasscodeButton = (Button) findViewById(R.id.btn_change_passcode);
		backButton = (Button) findViewById(R.id.btn_back);		
		
		// Buttons
		backButton.setVisibility(View.VISIBLE);
		
		// Buttons
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				onBackPressed();
			}
		});
		
		// Each navbar tab starts its screen and finishes this one, so the passcode screen does not
		// stay in the back stack.
		myCardsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				Intent intent = new Intent(PasscodeManageActivity.this.getApplicationContext(), MyCardsActivity.class);			
				startActivity(intent);
				overridePendingTransition(0, 0);
				
				finish();
			}
		});
		
		newCardsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				Intent intent = new Intent(PasscodeManageActivity.this.getApplicationContext(), NewCardsActivity.class);			
				startActivity(intent);
				overridePendingTransition(0, 0);
				
				finish();
			}
		});
		
		promotionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				Intent intent = new Intent(PasscodeManageActivity.this.getApplicationContext(), PromotionActivity.class);			
				startActivity(intent);
				overridePendingTransition(0, 0);
				
				finish();
			}
		});
		
		promotionButton.setBackgroundResource(R.drawable.menu_promotion_0b);
		// The settings tab gets its other drawable and is made unclickable, so tapping it here
		// does nothing.
		settingsButton.setBackgroundResource(R.drawable.menu_settings_1);
		settingsButton.setClickable(false);
		
		walletPrefs = new WalletPrefs(getApplicationContext());
		
		changePasscodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PasscodeManageActivity.this.getApplicationContext(), PasscodeChangeVerifyActivity.class);			
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});
		
		passcodeToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				// The tap is posted to the handler rather than handled directly, so the toggle
				// screen opens on a later pass of the main thread's message loop.
				handler.sendEmptyMessage(0);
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

		WalletSession session = WalletSession.getInstance();
		// Same timeout rule as the login screen: only the task root clears the flag; otherwise the
		// switch is refreshed from prefs each time the screen comes back to the front.
		if(session.isTimedOut()) {
			if(isTaskRoot()) {
				session.clearTimedOut();
			}
			
			finish();
			overridePendingTransition(0, 0);
		} else {
			this.setPasscodeEnabled(walletPrefs.isPasscodeOn(WalletUtils.getUserKey(this)));
		}
	}
	
	@Override
	protected final void onStop() {
		super.onStop();
		// Each stop asks WalletSession to update its activity state from the application context.
		WalletSession.getInstance().refreshActivityState(getApplicationContext());
	}
	
	/**
	 * Keeps the switch drawable, the cached flag and the change button in step: with the passcode
	 * off, the change button is both disabled and unclickable.
	 */
	public void setPasscodeEnabled(final boolean on) {
		if (on) {
			passcodeToggleButton.setBackgroundResource(R.drawable.switch_on);
		} else {
			passcodeToggleButton.setBackgroundResource(R.drawable.switch_off);
		}
		passcodeEnabled = on;
		
		this.changePasscodeButton.setEnabled(on);
		this.changePasscodeButton.setClickable(on);
	}

	@Override
	public void onBackPressed()  {
		// Activity's default back handling finishes this screen; SettingsActivity is then started
		// explicitly, so back leads there whatever opened this screen.
		super.onBackPressed();
		
		Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
		
		finish();
	}
}
