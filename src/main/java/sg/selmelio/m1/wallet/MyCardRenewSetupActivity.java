/*
 * Runs the renewal of one stored contactless card as a screen. onCreate shows the card picked in
 * the shared wallet session. When the network is up, it starts a daemon worker thread that builds
 * a pull URL from the service name and activation code and launches the TSM agent. The agent
 * reports back on its own threads through notifyProgress, notifyUserInfo and notifyEnd: progress
 * lands in a plain field that the worker copies into the bar every 500 ms, while user text and the
 * end result reach the UI thread through two Handlers. The end handler shows a success or error
 * dialog whose OK button closes the screen, and onDestroy interrupts the worker and stops any
 * agent session that has not ended.
 */
package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnelio.tsm.agentlibrary.notification.Notification;
import com.calnelio.tsm.agentlibrary.notification.UserInfo;
import com.calnelio.tsm.agentlibrary.notification.UserNotification;
import com.calnelio.tsm.agentlibrary.proxy.Agent;
import com.calnelio.tsm.agentlibrary.proxy.ServiceParameters;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.List;

import sg.selmelio.m1.wallet.card.CardApplication;
import sg.selmelio.m1.wallet.card.ContactlessService;
import sg.selmelio.m1.wallet.util.StreamUtils;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.MainActivity;
import sg.com.m1.nfcwallet.R;

/**
 * Card renewal activity
 */
@SuppressLint("HandlerLeak")
public final class MyCardRenewSetupActivity extends Activity implements Notification, UserNotification {
    private static final String TAG = MyCardRenewSetupActivity.class.getSimpleName();

    /* UI Components */
    private View titleBar;
    private Button backButton;
    /**
     * Each of these menu buttons opens its own screen without animation and finishes this one.
     */
    private ImageButton menuMyCards, menuNewCards, menuPromotion, menuSettings;
    private View loader;
    private ProgressBar loaderIcon;
    private TextView loaderText;
    private View myCard;
    private TextView cardName, cardDesc;
    private ImageView cardImage, cardDefault;
    private TextView infoLabel;
    private ProgressBar progressBar;
    private TextView statusLabel;
    private Button cancelButton;

    /* Provisioning variables */
    private Thread worker = null;
    /**
     * Set in renewCard on the worker thread; it stays null when there was no network at creation,
     * and onDestroy then skips stopSession.
     */
    private Agent agent = null;
    /**
     * Latest message from the agent; infoHandler reads it for the status line and showResultDialog
     * reads it as the failure text.
     */
    private UserInfo userInfo = null;
    /**
     * Last value from notifyProgress, written on the agent's thread and read by the worker loop.
     */
    private int progress = 0;
    /**
     * Set by notifyEnd; it ends the worker's polling loop and tells onDestroy that no session
     * needs stopping.
     */
    private boolean ended = false;
    /**
     * Raw agent return code: 10 counts as success, and 1015 makes the failure dialog use the stock
     * text instead of userInfo.
     */
    private int retCode = 0;
    private boolean renewSucceeded = false;
    /**
     * Lets a late end message skip showing a dialog on an activity that is already destroyed.
     */
    private boolean destroyed = false;

    /**
     * Created during construction, so it is bound to the UI thread; the message itself carries
     * nothing and only the userInfo field is read.
     */
    private final Handler infoHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            if (userInfo != null) {
                statusLabel.setText(userInfo.getText());
            }
        }
    };

    /**
     * Posted by notifyEnd. Both branches keep the bar shown and hide cancel, then pick dialog 1012
     * when renewSucceeded is set and 1013 otherwise, unless the activity is already destroyed.
     */
    private final Handler endHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            if (renewSucceeded) {
                progressBar.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                if (!destroyed) {
                    showResultDialog(1012);
                }
            } else {
                progressBar.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                if (!destroyed) {
                    showResultDialog(1013);
                }
            }
        }
    };

    /**
     * Shows the renewal result dialog: 1012 for success, 1013 for failure.
     */
    private final void showResultDialog(final int id) {
        // Only 1012 and 1013 build a dialog; any other id only logs a warning.
        switch (id) {
            case 1012: {
                AlertDialog.Builder statusDlg = new AlertDialog.Builder(this);
                // The dialog is not cancelable, so OK is the only way out, and it finishes this
                // screen with no transition animation.
                statusDlg.setMessage(R.string.lbl_renew_success)
                        .setTitle(R.string.dialog_title_status)
                        .setIcon(R.drawable.dialog_info)
                        .setCancelable(false)
                        .setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int id) {
                                finish();
                                overridePendingTransition(0, 0);
                            }
                        });

                AlertDialog statusDlgInstance = statusDlg.create();
                statusDlgInstance.show();
                break;
            }
            case 1013: {
                AlertDialog.Builder statusDlg = new AlertDialog.Builder(this);

                // Check user notification message
                String message;
                // For example, retCode 6 with a userInfo received shows that userInfo text, while
                // retCode 1015, or no userInfo at all, shows the stock failure string.
                if ((userInfo == null) || (retCode == 1015)) {
                    message = getString(R.string.lbl_renew_failure);
                } else {
                    message = userInfo.getText();
                }

                statusDlg.setMessage(message)
                        .setTitle(R.string.dialog_title_error)
                        .setIcon(R.drawable.dialog_error)
                        .setCancelable(false)
                        .setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int id) {
                                finish();
                                overridePendingTransition(0, 0);
                            }
                        });

                AlertDialog statusDlgInstance = statusDlg.create();
                statusDlgInstance.show();
                break;
            }
            default: {
                Log.w(TAG, "Unknown dialog ID. id=" + id);
            }
        }
    }

    /**
     * Handles card Renew.
     */
    private final void renewCard(String name, String activationCode) {
        try {
            // Both values are URL-encoded as UTF-8 so that spaces or ampersands cannot split the
            // query; a null name or code throws here and ends in the catch.
            String encodedName = URLEncoder.encode(name, "utf-8");
            String encodedActivationCode = URLEncoder.encode(activationCode, "utf-8");
            // The base address comes from the system property tsm.url, falling back to the
            // built-in servlet address; the query always carries action=UPDATE.
            String urlStr = System.getProperty("tsm.url", "https://tsm.example/TSM/TSMPullServlet") + "?serviceName=" + encodedName
                    + "&activationCode=" + encodedActivationCode
                    + "&action=UPDATE";

            // Activation code is masked in the log
            Log.v(TAG, "urlStr=" + urlStr.replace("activationCode=" + encodedActivationCode, "activationCode=***"));
            agent = Agent.getInstance(null, null, null);
            ServiceParameters servicePrm = new ServiceParameters(urlStr);
            // The same object is registered for user and proxy notifications before launch, so
            // callbacks raised during launch reach it.
            agent.setUserNotificationListener(this);
            agent.setProxyNotificationListener(this);
            // Called on the worker thread; the worker's polling loop starts only once this call
            // returns.
            agent.launch(servicePrm);
        } catch (Exception ex) {
            Log.e(TAG, "renewCard() Exception. " + ex);
            // No session runs, so no notifyEnd would come: end as the agent ends a session it
            // cannot launch.
            notifyEnd(6);
        }
    }

    /* Called from the TSM agent (non-UI thread) so Handler is used */
    @Override
    public final void notifyEnd(final int tsmRetCode) {
        // ended is set before the message is posted, so the worker leaves its loop within about
        // one 500 ms tick.
        ended = true;
        retCode = tsmRetCode;
        // Return code 10 means the renewal succeeded
        if (retCode == 10) {
            // Any other code counts as failure, including the 6 passed when launch throws.
            renewSucceeded = true;
        } else {
            renewSucceeded = false;
        }

        Log.v(TAG, "tsmRetCode=" + retCode);
        // An empty message is enough, because endHandler reads the fields set just above.
        endHandler.sendEmptyMessage(0);
    }

    /* Called from the TSM agent (non-UI thread); the worker thread picks up the value */
    @Override
    public final void notifyProgress(int tsmProgress) {
        Log.v(TAG, "tsmProgress=" + tsmProgress);
        // Only stored here; the worker thread pushes it to the bar on its next tick.
        progress = tsmProgress;
    }

    /* Called from the TSM agent (non-UI thread) so Handler is used */
    @Override
    public final void notifyUserInfo(final UserInfo tsmUserInfo) {
        // Stored before posting so the handler reads the new value; the same field later supplies
        // the failure dialog text.
        userInfo = tsmUserInfo;
        infoHandler.sendEmptyMessage(0);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mycard_renew_setup);

        // Map UI components to member fields
        titleBar = findViewById(R.id.titlebar);
        // The shared title bar gets the renewal header image.
        titleBar.setBackgroundResource(R.drawable.hdr_card_renewal);
        menuMyCards = (ImageButton) findViewById(R.id.menu_mycards);
        menuNewCards = (ImageButton) findViewById(R.id.menu_newcards);
        menuPromotion = (ImageButton) findViewById(R.id.menu_promotion);
        menuSettings = (ImageButton) findViewById(R.id.menu_settings);
        loader = findViewById(R.id.loader);
        loaderIcon = (ProgressBar) findViewById(R.id.loader_ico);
        loaderText = (TextView) findViewById(R.id.loader_txt);
        myCard = findViewById(R.id.mycard);
        cardName = (TextView) findViewById(R.id.card_name);
        cardDesc = (TextView) findViewById(R.id.card_desc);
        cardImage = (ImageView) findViewById(R.id.card_img);
        cardDefault = (ImageView) findViewById(R.id.card_default);
        infoLabel = (TextView) findViewById(R.id.lbl_info);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        statusLabel = (TextView) findViewById(R.id.lbl_status);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        backButton = (Button) findViewById(R.id.btn_back);

        // Set UI event handlers

        /* Back Button */
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });

        /* Main Menu */
        // Default setting for this activity.
        menuMyCards.setBackgroundResource(R.drawable.menu_mycards_1);

        menuMyCards.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Finishing here runs onDestroy, which also stops a renewal session that is still
                // running.
                Intent mycardsIntent = new Intent(getApplicationContext(), MyCardsActivity.class);
                startActivity(mycardsIntent);
                overridePendingTransition(0, 0);

                finish();
            }
        });

        menuNewCards.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent newcardsIntent = new Intent(getApplicationContext(), NewCardsActivity.class);
                startActivity(newcardsIntent);
                overridePendingTransition(0, 0);

                finish();
            }
        });

        menuPromotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent promotionIntent = new Intent(getApplicationContext(), PromotionActivity.class);
                startActivity(promotionIntent);
                overridePendingTransition(0, 0);

                finish();
            }
        });

        menuSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(settingsIntent);
                overridePendingTransition(0, 0);

                finish();
            }
        });

        /* Rest of the UI */
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_horizontal));

        // Cancel only finishes the screen; interrupting the worker and stopping the agent happen
        // in onDestroy.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Go back to the previous activity.
                finish();
                overridePendingTransition(0, 0);
            }
        });

        // Get the application context
        Context appCtx = getApplicationContext();

        // Get shared services
        final WalletSession walletSession = WalletSession.getInstance();

        // Get necessary application objects
        final List<CardApplication> cardApps = walletSession.getItems();
        // The wallet session holds the card list and the index chosen on the earlier screen; an
        // out-of-range index makes get throw before anything is shown.
        final int cardAppIndex = walletSession.getCardIndex();
        final WalletPrefs prefs = new WalletPrefs(appCtx);

        // Get selected card app
        final CardApplication card = cardApps.get(cardAppIndex);
        final ContactlessService service = card.getContactlessService();

        // Load card information.
        cardName.setText(service.getServiceDescription());
        cardDesc.setText(service.getServiceProviderName());

        // Set the card image.
        File cardDir = prefs.getCardDirectory();
        FileInputStream fis = null;
        try {
            // The image is read from the card directory as the card's AID plus ".image"; a missing
            // file throws and falls back to the default artwork.
            final String imageName = card.getAid() + ".image";
            fis = new FileInputStream(new File(cardDir, imageName));
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            cardImage.setImageBitmap(bitmap);
        } catch (Exception ex) {
            // Display default image in case of error.
            cardImage.setImageDrawable(appCtx.getResources().getDrawable(R.drawable.card_default_big));
            Log.w(TAG, "Excepton loading bitmap. " + ex);
        } finally {
            // Runs on both paths, so the stream is closed whether or not the image was set.
            StreamUtils.closeInputStream(fis);
        }

        // Display indicator if card is defaulted.
        if (card.isDefault()) {
            cardDefault.setImageDrawable(getResources().getDrawable(R.drawable.ic_default));
        }

        // Start the renewal only when the network is available
        if (WalletUtils.isNetworkAvailable(getApplicationContext())) {
            Intent prevIntent = getIntent();
            final Bundle extras = prevIntent.getExtras();
            // Extras must be present, because the activation code is read from the launching
            // intent under WalletConstants.activationCodeExtra.
            final String activationCode = extras.getString(WalletConstants.activationCodeExtra);

            /*
             * Non-UI thread runnable object.
             */
            worker = new Thread(
                    new Runnable() {
                        @Override
                        public final void run() {
                            renewCard(service.getServiceName(), activationCode);
                            // The ended flag set in notifyEnd leaves this loop; the interrupt
                            // from onDestroy ends the thread.
                            do {
                                // Polls the shared progress value every 500 ms until notifyEnd
                                // sets ended.
                                progressBar.setProgress(progress);

                                // Make the thread sleep for a given period of
                                // time
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException ex) {
                                    Log.i(TAG, "Interrupted! " + ex);
                                    // When onDestroy interrupts the sleep, the thread returns at
                                    // once and skips the final 100 update.
                                    return;
                                }

                            } while (!ended);

                            // Notify that progress bar reached the end only if
                            // renew sequence finished.
                            progressBar.setProgress(100);
                        }
                    });

            // A daemon thread does not keep the process alive on its own.
            worker.setDaemon(true);
            worker.start();
        } else {
            // Tell the user that there is no network available.
            infoLabel.setText(getResources().getString(R.string.err_no_network));
            // With no network, no worker and no agent are created, so onDestroy has nothing to
            // interrupt or stop.
            progressBar.setVisibility(View.GONE);
            statusLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Set right after super, so an end message still pending is handled without a dialog.
        destroyed = true;

        // Clean up
        if (worker != null && !worker.isInterrupted()) {
            // Interrupting wakes the worker from its sleep, and it returns.
            worker.interrupt();
        }

        // Stop the TSM session if it has not ended yet.
        if ((agent != null) && (ended != true)) {
            // Give it 100ms to cancel
            int retVal = agent.stopSession(100L);
            // stopSession gets a 100 ms timeout, and its return value is only logged.
            Log.i(TAG, "proxyAgent.stopSession(x). retVal=" + retVal);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Passes the application context to the shared wallet session on every pause.
        WalletSession.getInstance().refreshActivityState(getApplicationContext());
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Get shared service objects
        final WalletSession walletSession = WalletSession.getInstance();
        final Context appCtx = getApplicationContext();

        // Session management
        if (walletSession.isTimedOut()) {
            // Only call clearTimedOut() if this is the root activity of the
            // task. Then finish() the child activities.
            if (isTaskRoot()) {
                walletSession.clearTimedOut();
            }
            // Exit
            finish();
            overridePendingTransition(0, 0);

            return;
        }

        // A session that has not timed out can still be invalid; the login screen then opens and
        // this screen ends.
        if (!walletSession.isSessionValid(appCtx)) {
            // Not logged in. Bring back login screen.
            Intent loginIntent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(loginIntent);
            overridePendingTransition(0, 0);

            // Exit
            finish();
        }
    }

    @Override
    protected final void onStop() {
        // Adds nothing to the default stop handling.
        super.onStop();
    }
}
