/*
 * Settings screen that shows whether NFC reader mode can be used and links to
 * NfcReaderModeActivity. refreshNfcState reads the system NFC adapter, turns the reader-mode
 * preference in WalletPrefs on or off to match, and paints the switch and the mode button to suit.
 * The switch itself is always made unclickable. readerModeEnabled drives the refreshes: each
 * refresh sets it false, and onResume refreshes again whenever it is false. Back and the menu
 * buttons leave by starting another activity and finishing this one.
 */
package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import sg.com.m1.nfcwallet.MainActivity;
import sg.com.m1.nfcwallet.R;

@SuppressLint("HandlerLeak")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public final class NfcReaderActivity extends Activity {
  private static final String TAG = NfcReaderActivity.class.getSimpleName();
  private View titleBar;
  private ImageButton menuMyCards;
  private ImageButton menuNewCards;
  private ImageButton menuPromotion;
  private ImageButton menuSettings;
  private View settingsView;
  private View nfcReaderView;
  private TextView nfcReaderLabel;
  private TextView nfcReaderStatus;
  private Button nfcReaderButton;
  private Button nfcReaderModeButton;
  private Button backButton;
  private WalletPrefs nfcHelper;
  /**
   * Set false at the end of every refreshNfcState. When onResume sees false, it sets the flag true
   * and refreshes, so each resume after the first refresh reads the NFC state anew.
   */
  private boolean readerModeEnabled = true;

  // Sub-activity codes.
  private static final int REQUEST_CODE_WIRELESS_SETTINGS = 2001;

  private final Handler modeHandler = new Handler() {
    public final void handleMessage(Message msg) {
      if (nfcHelper.isNfcReaderModeOn()) {
        nfcReaderButton.setBackgroundResource(R.drawable.switch_on);
        nfcReaderModeButton.setClickable(true);
        nfcReaderModeButton.setBackgroundResource(R.drawable.nfc_reader_mode);
      } else {
        nfcReaderButton.setBackgroundResource(R.drawable.switch_off);
        nfcReaderModeButton.setClickable(false);
        nfcReaderModeButton.setBackgroundResource(R.drawable.nfc_reader_mode_2);
      }
    }
  };

  // Called when the activity is first created.
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.nfcreader);
    titleBar = findViewById(R.id.titlebar);
    titleBar.setBackgroundResource(R.drawable.hdr_nfc_reader_mode);
    menuMyCards = (ImageButton) findViewById(R.id.menu_mycards);
    menuNewCards = (ImageButton) findViewById(R.id.menu_newcards);
    menuPromotion = (ImageButton) findViewById(R.id.menu_promotion);
    menuSettings = (ImageButton) findViewById(R.id.menu_settings);
    settingsView = findViewById(R.id.settings);
    nfcReaderView = findViewById(R.id.nfc_reader);
    nfcReaderLabel = (TextView) findViewById(R.id.nfc_reader_lbl);
    nfcReaderStatus = (TextView) findViewById(R.id.nfc_reader_status);
    nfcReaderButton = (Button) findViewById(R.id.nfc_reader_btn);
    nfcReaderModeButton = (Button) findViewById(R.id.nfc_reader_mode);
    backButton = (Button) findViewById(R.id.btn_back);
    // Routes through onBackPressed, so this button returns to SettingsActivity just as the system
    // back key does.
    backButton.setVisibility(View.VISIBLE);
    backButton.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        NfcReaderActivity.this.onBackPressed();
      }
    });

    menuMyCards.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        Intent intent = new Intent(getApplicationContext(), MyCardsActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
      }
    });

    menuNewCards.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        Intent intent = new Intent(getApplicationContext(), NewCardsActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
      }
    });

    menuPromotion.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        Intent intent = new Intent(getApplicationContext(), PromotionActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
      }
    });

    menuPromotion.setBackgroundResource(R.drawable.menu_promotion_0b);
    // The settings tab is drawn selected, which marks this screen as part of settings.
    menuSettings.setBackgroundResource(R.drawable.menu_settings_1);
    menuSettings.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
      }
    });

    nfcHelper = new WalletPrefs(getApplicationContext());

    // Setting the flag before the first refresh does not stop later refreshes. The refresh leaves
    // it false, so the onResume that follows onCreate refreshes a second time.
    readerModeEnabled = true;
    refreshNfcState();
  }

  public void onBackPressed() {
    // The default back handling finishes this activity; SettingsActivity is then started
    // explicitly, so back lands on settings.
    super.onBackPressed();
    Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
    startActivity(intent);
    overridePendingTransition(0, 0);
    finish();
  }

  @Override
  protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_WIRELESS_SETTINGS: {
        Log.i(TAG, "REQUEST_CODE_WIRELESS_SETTINGS. resultCode=" + resultCode);
        break;
      }
      default:
        break;
    }
  }

  @Override
  public final void onPause() {
    super.onPause();

    // Refresh activity time.
    WalletSession.getInstance().refreshActivityState(getApplicationContext());
  }

  @Override
  public final void onResume() {
    super.onResume();

    WalletSession session = WalletSession.getInstance();

    // A timed-out session closes the screen without refreshing the NFC state.
    if (session.isTimedOut()) {
      if (isTaskRoot()) {
        session.clearTimedOut();
      }

      // Finish Activity, remove from top.
      finish();
      overridePendingTransition(0, 0);
    } else {
      // The refresh runs before the session check, so the state is repainted even when the screen
      // is about to leave for MainActivity.
      if (!readerModeEnabled) {
        readerModeEnabled = true;
        refreshNfcState();
      }
      if (!session.isSessionValid(getApplicationContext())) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
      }
    }
  }

  @Override
  protected final void onStop() {
    super.onStop();
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
  }

  /**
   * Handles three cases based on the adapter. With no adapter (no NFC hardware), it shows the off
   * switch and leaves the preference untouched. With NFC present but off, it turns reader mode off
   * in the preferences. With NFC present and on, it turns reader mode on.
   */
  private final void refreshNfcState() {
    Resources resources = getApplicationContext().getResources();
    NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
    NfcAdapter nfcAdapter = manager.getDefaultAdapter();
    nfcReaderButton.setClickable(false);
    nfcReaderButton.setEnabled(false);

    if (nfcAdapter == null) {
      // Device does not support NFC.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        nfcReaderButton.setBackground(resources.getDrawable(R.drawable.switch_off_2));
      } else {
        nfcReaderButton.setBackgroundDrawable(resources.getDrawable(R.drawable.switch_off_2));
      }
    } else if (!nfcAdapter.isEnabled()) {
      // NFC is supported but not enabled. Disable Reader Mode.
      Log.i(TAG, "nfcAdapter is null or disabled -> disableNfcReaderMode().");
      nfcHelper.disableNfcReaderMode();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        nfcReaderButton.setBackground(resources.getDrawable(R.drawable.switch_off_2));
      } else {
        nfcReaderButton.setBackgroundDrawable(resources.getDrawable(R.drawable.switch_off_2));
      }
    } else {
      // Enable NFC reader mode.
      nfcHelper.enableNfcReaderMode();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        nfcReaderButton.setBackground(resources.getDrawable(R.drawable.switch_on_2));
      } else {
        nfcReaderButton.setBackgroundDrawable(resources.getDrawable(R.drawable.switch_on_2));
      }
    }

    // setOnClickListener makes a view clickable, so it must come before the setClickable calls
    // below, which decide whether taps reach the button. Each refresh replaces the previous
    // listener.
    nfcReaderModeButton.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        // Start new NFC reader dialogue Activity.
        Intent intent = new Intent(getApplicationContext(), NfcReaderModeActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
      }
    });

    // The two branches differ only in using setBackground on Jelly Bean and later versus
    // setBackgroundDrawable on older versions. Besides the adapter state, they also check the
    // stored reader-mode flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      if (nfcAdapter != null && nfcAdapter.isEnabled() && nfcHelper.isNfcReaderModeOn()) {
        // The Device Supports NFC, it is switched on and reader mode is on.
        // Enable the usage of Reader Mode.
        nfcReaderModeButton.setClickable(true);
        nfcReaderModeButton.setBackground(resources.getDrawable(R.drawable.nfc_reader_mode));
      } else {
        // NFC is unsupported, switched off, or reader mode is off.
        nfcReaderModeButton.setClickable(false);
        nfcReaderModeButton.setBackground(resources.getDrawable(R.drawable.nfc_reader_mode_2));
      }
    } else {
      if (nfcAdapter != null && nfcAdapter.isEnabled() && nfcHelper.isNfcReaderModeOn()) {
        // The Device Supports NFC, it is switched on and reader mode is on.
        // Enable the usage of Reader Mode.
        nfcReaderModeButton.setClickable(true);
        nfcReaderModeButton.setBackgroundDrawable(resources.getDrawable(R.drawable.nfc_reader_mode));
      } else {
        // NFC is unsupported, switched off, or reader mode is off.
        nfcReaderModeButton.setClickable(false);
        nfcReaderModeButton.setBackgroundDrawable(resources.getDrawable(R.drawable.nfc_reader_mode_2));
      }
    }
    // Marks this refresh as done; the next onResume sees false and refreshes again.
    readerModeEnabled = false;
  }
}
