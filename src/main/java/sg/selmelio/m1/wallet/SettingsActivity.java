/*
 * Settings screen of the wallet that shows and toggles the NFC service and default-payment
 * switches and links to passcode management, the NFC reader and the other menu screens. onCreate
 * shows a loader and starts NfcServiceDisplayTask, which applies the stored NFC preference to
 * CardWallet off the UI thread and then calls setupViews to draw the switches from WalletPrefs and
 * attach their listeners. Tapping a switch locks it, shows a "turning on/off" status and starts a
 * daemon worker thread that calls CardWallet. The worker then sends an empty message to one of
 * four Handlers, which redraw and unlock the switches on the UI thread. The default-payment switch
 * can be used only while the stored NFC setting is on, and isLoading keeps onResume from starting
 * a second load while one is pending.
 */
package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import sg.selmelio.m1.wallet.card.CardApplication;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.MainActivity;
import sg.com.m1.nfcwallet.R;

/**
 * HandlerLeak is suppressed for the four anonymous Handler subclasses, which hold a reference to
 * this activity. TargetApi allows the API-16 setBackground call, which setupViews guards with a
 * runtime SDK check.
 */
@SuppressLint("HandlerLeak")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public final class SettingsActivity extends Activity {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    /*
     * Activity UI
     */
    private View titleBar;
    /**
     * Bottom menu: onCreate draws the settings button as selected and makes it unclickable, and
     * the other three buttons open their screen and finish this one.
     */
    private ImageButton menuMyCards;
    private ImageButton menuNewCards;
    private ImageButton menuPromotion;
    private ImageButton menuSettings;
    /**
     * Visible while NfcServiceDisplayTask runs; setupViews hides it and shows settingsView in its
     * place.
     */
    private View loader;
    @SuppressWarnings("unused")
    private ProgressBar loaderIcon;
    @SuppressWarnings("unused")
    private TextView loaderText;
    private View settingsView;
    /**
     * While an NFC toggle is in flight, its label is drawn dark gray and the status text shows
     * "turning on/off" until nfcOnHandler or nfcOffHandler restores them.
     */
    private View nfcServiceView;
    private TextView nfcServiceLabel;
    private TextView nfcServiceStatus;
    private Button nfcServiceButton;
    /**
     * Same pattern as the NFC row; defaultPaymentOnHandler or defaultPaymentOffHandler restores
     * the label and hides the status.
     */
    private View defaultPaymentView;
    private TextView defaultPaymentLabel;
    private TextView defaultPaymentStatus;
    private Button defaultPaymentButton;
    /**
     * Made clickable in setupViews; tapping it opens PasscodeManageActivity and closes this
     * screen.
     */
    private View managePasscodeView;
    @SuppressWarnings("unused")
    private TextView managePasscodeLabel;
    @SuppressWarnings("unused")
    private View nfcReaderView;
    @SuppressWarnings("unused")
    private TextView nfcReaderLabel;

    /*
     * Wallet Settings
     */
    private WalletPrefs walletSettings;

    /**
     * True from onCreate until setupViews finishes. onResume starts a new load only when it is
     * false, so a resume while a load is pending does not start a second task.
     */
    private boolean isLoading = true;

    /**
     * Created during activity construction on the main thread, so handleMessage runs on the UI
     * thread even though worker threads send the messages; the message content is ignored. It
     * draws NFC as off and unlocks that switch, but greys out and locks the default-payment
     * switch, because that setting can change only while NFC is on.
     */
    private final Handler nfcOffHandler = new Handler() {
        @Override
        public final void handleMessage (final Message msg) {
            nfcServiceButton.setBackgroundResource(R.drawable.switch_off);
            nfcServiceButton.setClickable(true);
            nfcServiceButton.setEnabled(true);
            nfcServiceLabel.setTextColor(getApplicationContext().getResources().getColor(R.color.black));
            nfcServiceStatus.setVisibility(View.GONE);

            // The _2 drawables keep the stored on/off look of default payment visible in a dimmed,
            // inactive form.
            if (walletSettings.isDefaultPaymentOn()) {
                defaultPaymentButton.setBackgroundResource(R.drawable.switch_on_2);
            }
            else {
                defaultPaymentButton.setBackgroundResource(R.drawable.switch_off_2);
            }

            defaultPaymentButton.setClickable(false);
            defaultPaymentButton.setEnabled(false);
        }
    };
    /**
     * Reached after a successful turn-on, or after a turn-off that failed or threw, so the switch
     * returns to on. Unlike nfcOffHandler, it unlocks the default-payment switch.
     */
    private final Handler nfcOnHandler = new Handler() {
        @Override
        public final void handleMessage (final Message msg) {
            nfcServiceButton.setBackgroundResource(R.drawable.switch_on);
            nfcServiceButton.setClickable(true);
            nfcServiceButton.setEnabled(true);
            nfcServiceLabel.setTextColor(getApplicationContext().getResources().getColor(R.color.black));
            nfcServiceStatus.setVisibility(View.GONE);

            if (walletSettings.isDefaultPaymentOn()) {
                defaultPaymentButton.setBackgroundResource(R.drawable.switch_on);
            }
            else {
                defaultPaymentButton.setBackgroundResource(R.drawable.switch_off);
            }

            defaultPaymentButton.setClickable(true);
            defaultPaymentButton.setEnabled(true);
        }
    };
    /**
     * Sent only by disableDefaultPayment's worker, and only when it did not report a failed
     * disable.
     */
    private final Handler defaultPaymentOffHandler = new Handler() {
        @Override
        public final void handleMessage (final Message msg) {
            Log.v(TAG, "defaultPaymentOffHandler.handleMessage()");

            // The stored preference is changed here on the UI thread once the worker has disabled
            // the default card, or found none.
            walletSettings.disableDefaultPayment();

            defaultPaymentButton.setClickable(true);
            defaultPaymentButton.setEnabled(true);
            defaultPaymentButton.setBackgroundResource(R.drawable.switch_off);
            defaultPaymentLabel.setTextColor(getApplicationContext().getResources().getColor(R.color.black));
            defaultPaymentStatus.setVisibility(View.GONE);
        }
    };
    /**
     * Sent by enableDefaultPayment's worker in every case, and by disableDefaultPayment's worker
     * when a disable failed or threw.
     */
    private final Handler defaultPaymentOnHandler = new Handler() {
        @Override
        public final void handleMessage (final Message msg) {
            Log.v(TAG, "defaultPaymentOnHandler.handleMessage()");

            // The preference is written regardless of what the enabling worker achieved; after a
            // failed disable it keeps the setting on.
            walletSettings.enableDefaultPayment();

            defaultPaymentButton.setClickable(true);
            defaultPaymentButton.setEnabled(true);
            defaultPaymentButton.setBackgroundResource(R.drawable.switch_on);
            defaultPaymentLabel.setTextColor(getApplicationContext().getResources().getColor(R.color.black));
            defaultPaymentStatus.setVisibility(View.GONE);
        }
    };

    /**
     * Displays a selected dialog as a modal alert message
     * 
     * @param id
     *            the dialog identifier
     */
    private final void showNfcDialog (final int id) {
        // Only ids 1001 and 1020 build a dialog; any other id logs a warning and shows nothing.
        AlertDialog.Builder alertBuilder = null;
        AlertDialog alertDialog = null;

        switch (id) {
        // Not cancelable, so the user must press OK, which opens the system wireless settings with
        // request code 2001, or Cancel. The NFC switch stays unchanged either way, and the next
        // onResume reloads the screen.
        case 1001: // phone NFC is off

            alertBuilder = new AlertDialog.Builder(SettingsActivity.this);

            alertBuilder.setMessage(R.string.dialog_phone_nfc_off)
            .setTitle(R.string.dialog_title_info)
            .setIcon(R.drawable.dialog_info)
            .setCancelable(false)
            .setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick (DialogInterface dialog, int id) {
                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    startActivityForResult(intent, 2001);
                }
            })
            .setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick (DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            alertDialog = alertBuilder.create();
            alertDialog.show();

            break;

        // Shown by onResume on each resume while airplane mode is on. Its only button opens the
        // airplane-mode settings with request code 2008.
        case 1020: // flight mode is on

            alertBuilder = new AlertDialog.Builder(this);

            alertBuilder.setMessage(R.string.dialog_flight_mode_on)
            .setTitle(R.string.dialog_title_flight_mode_on)
            .setIcon(R.drawable.dialog_airplane)
            .setCancelable(false)
            .setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick (DialogInterface dialog, int id) {
                    Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                    startActivityForResult(intent, 2008);
                }
            });

            alertDialog = alertBuilder.create();
            alertDialog.show();

            break;

        default:
            Log.w(TAG, "Unknown dialog ID. id=" + id);
        }
    }

    /**
     * Runs on the UI thread from NfcServiceDisplayTask.onPostExecute. It picks one of three looks:
     * no NFC adapter, where both switches are greyed and locked; stored NFC on, where both
     * switches are normal; and stored NFC off, where the default-payment switch is dimmed and
     * locked. The choice reads WalletPrefs, not whether the phone's NFC hardware is enabled.
     */
    private final void setupViews () {
        final Resources res = getApplicationContext().getResources();

        final NfcManager nfcManager = (NfcManager) getSystemService(NFC_SERVICE);
        // A null adapter means the device has no NFC; the click listener below then does nothing.
        final NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();

        // View.setBackground exists only from API 16 (JELLY_BEAN), so older devices use
        // setBackgroundDrawable. Both branches draw the same states.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (nfcAdapter == null) {
                nfcServiceButton.setClickable(false);
                nfcServiceButton.setEnabled(false);
                nfcServiceButton.setBackground(res.getDrawable(R.drawable.switch_off_2));
                defaultPaymentButton.setClickable(false);
                defaultPaymentButton.setEnabled(false);
                defaultPaymentButton.setBackground(res.getDrawable(R.drawable.switch_off_2));
            }
            else if (walletSettings.isNfcEnabled()) {
                nfcServiceButton.setBackground(res.getDrawable(R.drawable.switch_on));

                if (walletSettings.isDefaultPaymentOn()) {
                    defaultPaymentButton.setBackground(res.getDrawable(R.drawable.switch_on));
                }
                else {
                    defaultPaymentButton.setBackground(res.getDrawable(R.drawable.switch_off));
                }
            }
            else {
                nfcServiceButton.setBackground(res.getDrawable(R.drawable.switch_off));

                if (walletSettings.isDefaultPaymentOn()) {
                    defaultPaymentButton.setEnabled(false);
                    defaultPaymentButton.setClickable(false);
                    defaultPaymentButton.setBackground(res.getDrawable(R.drawable.switch_on_2));
                }
                else {
                    defaultPaymentButton.setEnabled(false);
                    defaultPaymentButton.setClickable(false);
                    defaultPaymentButton.setBackground(res.getDrawable(R.drawable.switch_off_2));
                }
            }
        }
        else { // VERSION.SDK_INT <
               // Build.VERSION_CODES.JELLY_BEAN
            if (nfcAdapter == null) {
                nfcServiceButton.setClickable(false);
                nfcServiceButton.setEnabled(false);
                nfcServiceButton.setBackgroundDrawable(res.getDrawable(R.drawable.switch_off_2));
                defaultPaymentButton.setClickable(false);
                defaultPaymentButton.setEnabled(false);
                defaultPaymentButton.setBackgroundDrawable(res.getDrawable(R.drawable.switch_off_2));
            }
            else if (walletSettings.isNfcEnabled()) {
                nfcServiceButton.setBackgroundDrawable(res.getDrawable(R.drawable.switch_on));

                if (walletSettings.isDefaultPaymentOn()) {
                    defaultPaymentButton.setBackgroundDrawable(res.getDrawable(R.drawable.switch_on));
                }
                else {
                    defaultPaymentButton.setBackgroundDrawable(res.getDrawable(R.drawable.switch_off));
                }
            }
            else {
                nfcServiceButton.setBackgroundDrawable(res.getDrawable(R.drawable.switch_off));

                if (walletSettings.isDefaultPaymentOn()) {
                    defaultPaymentButton.setEnabled(false);
                    defaultPaymentButton.setClickable(false);
                    defaultPaymentButton.setBackgroundDrawable(res.getDrawable(R.drawable.switch_on_2));
                }
                else {
                    defaultPaymentButton.setEnabled(false);
                    defaultPaymentButton.setClickable(false);
                    defaultPaymentButton.setBackgroundDrawable(res.getDrawable(R.drawable.switch_off_2));
                }
            }
        }

        // Uses the stored preference to decide the direction. If it is off and the phone's NFC is
        // also off, the listener shows dialog 1001 instead of calling CardWallet. If it is on,
        // turnNfcOff runs whatever the hardware state is. With no adapter, the tap does nothing.
        nfcServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick (final View v) {

                boolean continueSetup = true;

                if (nfcAdapter != null) {
                    if (walletSettings.isNfcDisabled()) {
                        if (!nfcAdapter.isEnabled()) {
                            continueSetup = false;
                            showNfcDialog(1001);
                        }

                        // Reached only when the phone's NFC is already enabled; otherwise the
                        // dialog above was shown and the switch is left unlocked.
                        if (continueSetup) {
                            nfcServiceButton.setClickable(false);
                            nfcServiceButton.setEnabled(false);

                            nfcServiceLabel.setTextColor(res.getColor(R.color.dark_gray));

                            nfcServiceStatus.setText(R.string.lbl_settings_nfc_service_turning_on);
                            nfcServiceStatus.setVisibility(View.VISIBLE);

                            if (walletSettings.isDefaultPaymentOn()) {
                                defaultPaymentButton.setBackgroundResource(R.drawable.switch_on_2);
                            }
                            else {
                                defaultPaymentButton.setBackgroundResource(R.drawable.switch_off_2);
                            }

                            // Locked until the worker's reply reaches nfcOnHandler (unlock) or
                            // nfcOffHandler (stay locked).
                            defaultPaymentButton.setClickable(false);
                            defaultPaymentButton.setEnabled(false);

                            // Returns at once; the UI change happens when the worker thread's
                            // handler message is processed.
                            turnNfcOn();
                        }
                    }
                    else {
                        nfcServiceButton.setClickable(false);
                        nfcServiceButton.setEnabled(false);

                        nfcServiceLabel.setTextColor(res.getColor(R.color.dark_gray));

                        nfcServiceStatus.setText(R.string.lbl_settings_nfc_service_turning_off);
                        nfcServiceStatus.setVisibility(View.VISIBLE);

                        if (walletSettings.isDefaultPaymentOn()) {
                            defaultPaymentButton.setBackgroundResource(R.drawable.switch_on_2);
                        }
                        else {
                            defaultPaymentButton.setBackgroundResource(R.drawable.switch_off_2);
                        }

                        defaultPaymentButton.setClickable(false);
                        defaultPaymentButton.setEnabled(false);

                        turnNfcOff();
                    }
                }
            }
        });

        // Direction comes from the stored preference. Both paths lock the switch before starting a
        // worker, so a second tap cannot start a competing worker; one of the default-payment
        // handlers unlocks it.
        defaultPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick (final View v) {
                if (walletSettings.isDefaultPaymentOn()) {
                    defaultPaymentButton.setClickable(false);
                    defaultPaymentButton.setEnabled(false);

                    defaultPaymentLabel.setTextColor(res.getColor(R.color.dark_gray));

                    defaultPaymentStatus.setText(R.string.lbl_settings_default_payment_turning_off);
                    defaultPaymentStatus.setVisibility(View.VISIBLE);

                    disableDefaultPayment();
                }
                else {
                    defaultPaymentButton.setClickable(false);
                    defaultPaymentButton.setEnabled(false);

                    defaultPaymentLabel.setTextColor(res.getColor(R.color.dark_gray));

                    defaultPaymentStatus.setText(R.string.lbl_settings_default_payment_turning_on);
                    defaultPaymentStatus.setVisibility(View.VISIBLE);

                    enableDefaultPayment();
                }
            }
        });

        managePasscodeView.setClickable(true);

        managePasscodeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick (View v) {
                Intent managePasscodeIntent = new Intent(getApplicationContext(), PasscodeManageActivity.class);
                // This and the menu navigations below finish this activity and pass (0, 0) to
                // overridePendingTransition, so no transition animation is played.
                startActivityForResult(managePasscodeIntent, 2006);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        nfcReaderView.setClickable(true);

        nfcReaderView.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick (View v) {
                Intent nfcReaderIntent = new Intent(getApplicationContext(), NfcReaderActivity.class);
                startActivity(nfcReaderIntent);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        // Swaps the loader for the settings content. Clearing isLoading lets the next onResume
        // reload the switches. Calling setOnClickListener again on a reload replaces the previous
        // listeners rather than adding to them.
        loader.setVisibility(View.GONE);
        settingsView.setVisibility(View.VISIBLE);

        isLoading = false;
    }

    /**
     * Turn on NFC service
     */
    private final void turnNfcOn () {
        // CardWallet is called on a separate thread so the UI thread is not blocked. The result
        // goes back through a Handler because views may be touched only on the UI thread. The
        // thread is marked daemon before start, as Thread.setDaemon requires.
        final Thread onLoader = new Thread(new Runnable() {
            @Override
            public final void run () {
                try {
                    final boolean reply = CardWallet.getInstance().turnNfcOn();

                    Log.v(TAG, "turnNFCOn() success=" + reply);

                    // Only a true reply updates the stored NFC setting and draws the switch on; a
                    // refusal puts the switch back, as an exception does.
                    if (reply) {
                        walletSettings.enableNfc();
                    }
                    else {
                        nfcOffHandler.sendEmptyMessage(0);
                        return;
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Exception turning on NFC. " + e);

                    nfcOffHandler.sendEmptyMessage(0);
                    return;
                }

                // Reached only after enableNfc has written the preference, so nfcOnHandler and
                // later loads see NFC as on.
                nfcOnHandler.sendEmptyMessage(0);
            }
        });

        onLoader.setDaemon(true);
        onLoader.start();
    }

    /**
     * Turn off NFC service
     */
    private final void turnNfcOff () {
        // Mirrors turnNfcOn: a false reply or an exception sends nfcOnHandler, so the switch
        // returns to on and the stored preference is left untouched.
        final Thread offLoader = new Thread(new Runnable() {
            @Override
            public final void run () {
                try {
                    final boolean reply = CardWallet.getInstance().turnNfcOff();

                    Log.v(TAG, "turnNFCOff() success=" + reply);

                    if (reply) {
                        // Only a true reply clears the stored setting and draws the switch off.
                        walletSettings.disableNfc();
                    }
                    else {
                        nfcOnHandler.sendEmptyMessage(0);
                        return;
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Exception turning off NFC. " + e);

                    nfcOnHandler.sendEmptyMessage(0);
                    return;
                }

                nfcOffHandler.sendEmptyMessage(0);
            }
        });

        offLoader.setDaemon(true);
        offLoader.start();
    }

    /**
     * Turns default payment back on. If any card is already default, CardWallet is not asked to
     * change anything. Otherwise it reads the card AID that disableDefaultPayment stored and makes
     * the matching card default. Example: cards A and B with no default, stored AID equal to B's →
     * setAsDefaultCard(B). A null, blank or unmatched AID changes nothing.
     */
    private final void enableDefaultPayment () {
        final Thread onLoader = new Thread(new Runnable() {
            @Override
            public final void run () {
                try {
                    final List<CardApplication> userCCs = CardWallet.getInstance().findMyCreditCards2();

                    boolean hasDefaultCC = false;

                    for (final CardApplication userCC : userCCs) {
                        final boolean isDefault = userCC.isDefault();

                        if (isDefault) {
                            hasDefaultCC = true;
                            break;
                        }
                    }

                    Log.i(TAG, "hasDefaultCC=" + hasDefaultCC);

                    if (!hasDefaultCC) {
                        // The same passkey source that disableDefaultPayment passes to
                        // setDefaultCc, so the stored AID is read back with a matching key.
                        final String passkey = WalletUtils.getPasskey(getApplicationContext());
                        final String defaultCreditCardAID = walletSettings.getDefaultCc(passkey);

                        Log.i(TAG, "defaultCreditCardAID=" + defaultCreditCardAID);

                        // An AID made only of spaces counts as none.
                        if (defaultCreditCardAID != null && defaultCreditCardAID.trim().length() != 0) {
                            CardApplication userCC = null;

                            for (final CardApplication cc : userCCs) {
                                if (defaultCreditCardAID.equals(cc.getAid())) {
                                    userCC = cc;
                                    break;
                                }
                            }

                            Log.v(TAG, "userCC=" + userCC);
                            if (userCC != null) {
                                // The result is only logged; the switch turns on even when this
                                // returns false.
                                boolean success = CardWallet.getInstance().setAsDefaultCard(userCC);
                                Log.i(TAG, "setAsDefault success=" + success);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Exception turning on Credit / Debit. " + e);
                }

                // Sent after success, failure and exceptions alike, so the switch is always
                // unlocked in the on state.
                defaultPaymentOnHandler.sendEmptyMessage(0);
            }
        });

        onLoader.setDaemon(true);
        onLoader.start();
    }

    /**
     * Turns off every default card in list order until one disable succeeds. disabled starts true,
     * so an empty list or a list with no default card counts as success. Example: X default and
     * failing, then Y default and succeeding → both are tried, Y's AID is stored last, and
     * disabled ends true. With only a failing X, disabled is false and the switch returns to on.
     */
    private final void disableDefaultPayment () {
        final Thread offLoader = new Thread(new Runnable() {
            @Override
            public final void run () {
                try {
                    final List<CardApplication> userCCs = CardWallet.getInstance().findMyCreditCards2();

                    boolean disabled = true;

                    for (final CardApplication userCC : userCCs) {
                        final boolean isDefault = userCC.isDefault();

                        if (isDefault) {
                            final boolean success = CardWallet.getInstance().disableDefaultCreditCard2(userCC);
                            disabled = success;

                            Log.v(TAG, "disableDefaultCreditCard success=" + success);

                            final String passkey = WalletUtils.getPasskey(getApplicationContext());

                            // Stored before success is checked, so a failed attempt also
                            // overwrites the AID that enableDefaultPayment will later restore.
                            walletSettings.setDefaultCc(passkey, userCC.getAid());

                            if (success) {
                                break;
                            }
                        }
                    }

                    // A default card that could not be disabled puts the switch back to on.
                    if (!disabled) {
                        defaultPaymentOnHandler.sendEmptyMessage(0);
                        return;
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Exception turning off Credit / Debit. " + e);

                    defaultPaymentOnHandler.sendEmptyMessage(0);
                    return;
                }

                defaultPaymentOffHandler.sendEmptyMessage(0);
            }
        });

        offLoader.setDaemon(true);
        offLoader.start();
    }

    /**
     * Returns from the system settings opened by the two dialogs are only logged. The switches are
     * redrawn by the reload that onResume starts.
     */
    @Override
    protected final void onActivityResult (final int requestCode, final int resultCode, final Intent data) {
        Log.i(TAG, "requestCode=" + requestCode + ", resultCode=" + resultCode);

        switch (requestCode) {
        case 2008: // flight mode settings
            Log.i(TAG, "REQUEST_CODE_FLIGHT_MODE_SETTINGS. resultCode=" + resultCode);
            break;

        case 2001: // wireless settings
            Log.i(TAG, "REQUEST_CODE_WIRELESS_SETTINGS. resultCode=" + resultCode);
            break;
        
        default:
            break;
        }
    }

    @Override
    public final void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screen Layout
        setContentView(R.layout.settings);

        // Activity View Bindings
        titleBar = findViewById(R.id.titlebar);
        // Header image for this screen.
        titleBar.setBackgroundResource(R.drawable.hdr_settings);

        menuMyCards = (ImageButton) findViewById(R.id.menu_mycards);
        menuNewCards = (ImageButton) findViewById(R.id.menu_newcards);
        menuPromotion = (ImageButton) findViewById(R.id.menu_promotion);
        menuSettings = (ImageButton) findViewById(R.id.menu_settings);

        loader = findViewById(R.id.loader);
        loaderIcon = (ProgressBar) findViewById(R.id.loader_ico);
        loaderText = (TextView) findViewById(R.id.loader_txt);

        settingsView = findViewById(R.id.settings);

        nfcServiceView = findViewById(R.id.nfc_service);
        nfcServiceLabel = (TextView) findViewById(R.id.nfc_service_lbl);
        nfcServiceStatus = (TextView) findViewById(R.id.nfc_service_status);
        nfcServiceButton = (Button) findViewById(R.id.nfc_service_btn);

        defaultPaymentView = findViewById(R.id.default_payment);
        defaultPaymentLabel = (TextView) findViewById(R.id.default_payment_lbl);
        defaultPaymentStatus = (TextView) findViewById(R.id.default_payment_status);
        defaultPaymentButton = (Button) findViewById(R.id.default_payment_btn);

        managePasscodeView = findViewById(R.id.manage_passcode);
        managePasscodeLabel = (TextView) findViewById(R.id.manage_passcode_lbl);
        
        nfcReaderView = findViewById(R.id.nfc_reader);
        nfcReaderLabel = (TextView) findViewById(R.id.nfc_reader_lbl);

        // Action Listeners
        loader.setVisibility(View.VISIBLE);
        settingsView.setVisibility(View.GONE);

        menuMyCards.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick (final View v) {
                final Intent myCardsIntent = new Intent(getApplicationContext(), MyCardsActivity.class);
                startActivity(myCardsIntent);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        menuNewCards.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick (final View v) {
                final Intent newCardsIntent = new Intent(getApplicationContext(), NewCardsActivity.class);
                startActivity(newCardsIntent);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        menuPromotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick (final View v) {
                final Intent promotionIntent = new Intent(getApplicationContext(), PromotionActivity.class);
                startActivity(promotionIntent);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        // Draws the menu with the settings tab selected; it is locked so that tapping it does not
        // reopen the screen.
        menuPromotion.setBackgroundResource(R.drawable.menu_promotion_0b);
        menuSettings.setBackgroundResource(R.drawable.menu_settings_1);
        menuSettings.setClickable(false);

        // Must be created before the task starts, because loadNfcState and setupViews both read
        // it.
        walletSettings = new WalletPrefs(getApplicationContext());

        isLoading = true;

        // An empty Void array, since the task takes no parameters.
        new NfcServiceDisplayTask().execute(new Void[0]);
    }

    @Override
    public final void onDestroy () {
        super.onDestroy();
    }

    @Override
    public final void onPause () {
        super.onPause();

        // Updates the shared WalletSession when leaving; onResume reads timeout and session
        // validity from the same singleton.
        WalletSession.getInstance().refreshActivityState(getApplicationContext());
    }

    @Override
    public final void onResume () {
        super.onResume();

        final WalletSession walletSession = WalletSession.getInstance();

        // After a session timeout, the screen always closes; the timed-out flag is cleared only
        // when this activity is the root of its task.
        if (walletSession.isTimedOut()) {
            if (isTaskRoot()) {
                walletSession.clearTimedOut();
            }

            finish();
            overridePendingTransition(0, 0);
        }
        else {
            // Shown on each resume while airplane mode is on, whatever the loading state is.
            if (WalletUtils.isAirplaneModeOn(getApplicationContext())) {
                showNfcDialog(1020);
            }

            // A finished earlier load is repeated, so the switches show any change made while the
            // screen was away, such as in system settings.
            if (!isLoading) {
                isLoading = true;
                loader.setVisibility(View.VISIBLE);
                settingsView.setVisibility(View.GONE);
                new NfcServiceDisplayTask().execute(new Void[0]);
            }

            // Checked after the reload has started. An invalid session sends the user to
            // MainActivity and closes this screen.
            if (!walletSession.isSessionValid(getApplicationContext())) {
                final Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(mainIntent);
                overridePendingTransition(0, 0);
                finish();
            }
        }
    }

    @Override
    protected final void onStop () {
        super.onStop();
    }

    /**
     * doInBackground runs on a background thread and onPostExecute on the UI thread, so the
     * CardWallet calls stay off the UI thread and setupViews stays on it.
     */
    private final class NfcServiceDisplayTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final Boolean doInBackground (final Void... params) {
            return loadNfcState(params);
        }

        // automatically done on worker thread (separate from UI thread)
        protected final Boolean loadNfcState (final Void... params) {
            // Pushes the stored NFC preference to CardWallet so the card layer matches the switch
            // setupViews will draw, then looks for a default card and logs the result. Every
            // exception is logged and swallowed, so onPostExecute always runs.
            try {
                // A separate try keeps a failing NFC call from skipping the card query below.
                try {
                    if (walletSettings.isNfcEnabled()) {
                        CardWallet.getInstance().turnNfcOn();
                    }
                    else {
                        CardWallet.getInstance().turnNfcOff();
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Exception turning on/off NFC service. " + e);
                }

                try {
                    final List<CardApplication> userCCs = CardWallet.getInstance().findMyCreditCards2();

                    boolean hasDefaultCC = false;

                    for (final CardApplication userCC : userCCs) {
                        final boolean isDefault = userCC.isDefault();

                        if (isDefault) {
                            hasDefaultCC = true;
                            break;
                        }
                    }

                    Log.i(TAG, "hasDefaultCC=" + hasDefaultCC);
                }
                catch (Exception e) {
                    Log.e(TAG, "Exception at NfcServiceDisplayTask.doInBackground() " + e);
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Exception at NfcServiceDisplayTask.doInBackground() " + e);
            }

            // Always true, so onPostExecute always builds the views.
            return true;
        }

        @Override
        protected final void onPostExecute (final Boolean result) {
            refreshViews(result);
        }

        protected final void refreshViews (final Boolean result) {
            setupViews();
        }
    }
}
