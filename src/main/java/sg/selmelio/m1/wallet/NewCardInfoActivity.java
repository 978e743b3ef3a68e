/*
 * Shows the card picked in the wallet session (name, image, description) and lets the user open an
 * information page or download the card through the TSM Agent. The add-card button checks the
 * network, shows a non-cancelable progress dialog and calls downloadCard, which builds the install
 * URL and launches the Agent with this activity as both listeners. Agent callbacks only store
 * values in fields and post empty messages to two Handlers. On the UI thread those Handlers update
 * the progress text, or dismiss the dialog and choose a result screen from succeeded, retCode,
 * userInfo and the card name. The ended and destroyed flags tie the download to teardown:
 * onDestroy stops a session that has not ended, and the end handler shows nothing once the
 * activity is destroyed.
 */
package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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

import sg.selmelio.m1.wallet.card.ContactlessService;
import sg.selmelio.m1.wallet.util.StreamUtils;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.MainActivity;
import sg.com.m1.nfcwallet.R;

@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public final class NewCardInfoActivity extends Activity
implements Notification, UserNotification {

    //========================================================
    // CONSTANTS
    //========================================================

    private static final String TAG =
        NewCardInfoActivity.class.getSimpleName();

    // Dialog ids passed to showAlertDialog. They are only compared in its switch, so they need
    // only be distinct.
    private static final int    DIALOG_ACTIVATION_FAILURE           = 1011;
    private static final int    DIALOG_ACTIVATION_SUCCESS           = 1014;

    private static final int    DIALOG_CONFIRM_LEAVE_AMEX_WEB       = 1030;
    private static final int    DIALOG_ACTIVATION_FAILURE_IMGN_AMEX = 1029;

    //========================================================
    // Fields
    //========================================================


    private View        titleBar;
    private Button      backButton;
    private ImageButton myCardsButton;
    private ImageButton newCardsButton;
    private ImageButton promotionButton;
    private ImageButton settingsButton;

    private View        cardInfoView;
    private TextView    cardNameView;
    private TextView    cardDescView;
    private ImageView   cardImage;
    private Button      moreInfoButton;
    private Button      addCardButton;

    //========================================================
    // Fields
    //========================================================

    private Agent       agent       = null;
    // Last UserInfo pushed by the Agent, null until the first notification. Both the progress
    // handler and the failure dialogs read its text.
    private UserInfo    userInfo    = null;
    private int         progress    = 0;
    // Set by notifyEnd. onDestroy stops the Agent session only while this is false.
    private boolean     ended       = false;
    // End code from the Agent. 10 means success. 1 selects the communication-error text in both
    // failure dialogs. downloadCard reports 6 when it cannot launch.
    private int         retCode     = 0;
    private boolean     succeeded   = false;
    // Set in onDestroy so that the end handler neither shows a dialog nor starts an activity on a
    // destroyed activity.
    private boolean     destroyed   = false;

    /**
     * Handler for UI-thread processing of UserNotification.
     * Used to update progress dialog with download progress
     */
    private final Handler downloadHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // Messages that arrive before any UserInfo exists, or after the dialog was dismissed,
            // are dropped. Agent texts starting with "Auditing SSD" or "Installing SSD" are shown
            // as the initiating stage, and every other text as downloading.
            if (userInfo != null && progressDialog != null && progressDialog.isShowing()) {
                if (userInfo.getText().startsWith("Auditing SSD")
                    || userInfo.getText().startsWith("Installing SSD")) {
                    progressDialog.setMessage("Initiating card download...");
                } else {
                    progressDialog.setMessage("Downloading card...");
                }
            }
        }
    };

    /**
     * Handler for UI-thread processing of the end notification.
     * Used to close the progress dialog and show the result.
     */
    private final Handler endHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // notifyEnd sets succeeded and retCode before it posts this message, so the handler
            // reads the final result.
            if (succeeded) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Must check that activity has not been destroyed.
                if (!destroyed) {
                    // Test to see if it is Imagine
                    if (cardNameView.getText().toString().equalsIgnoreCase("Imagine NFC Amex Card")) {
                        Intent intent = new Intent(
                                getApplicationContext(), ImagineAMEXDledActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    } else {
                        showAlertDialog(DIALOG_ACTIVATION_SUCCESS);
                    }
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Must check that activity has not been destroyed.
                if (!destroyed) {
                    // Test to see if it is Imagine
                    if (cardNameView.getText().toString().equalsIgnoreCase("Imagine NFC Amex Card")) {
                        // Failure for this card uses its own dialog, which can offer a link to the
                        // external page.
                        showAlertDialog(DIALOG_ACTIVATION_FAILURE_IMGN_AMEX);
                    } else {
                        showAlertDialog(DIALOG_ACTIVATION_FAILURE);
                    }
                }
            }
        }
    };

    // Created anew on each add-card tap and null before the first tap, which is why both handlers
    // check it for null.
    ProgressDialog progressDialog;

    @Override
    public void onBackPressed() {
        // Back always returns to the new-cards list, which is started explicitly, and then this
        // activity finishes.
        super.onBackPressed();
        Intent intent = new Intent(getApplicationContext(),
                NewCardsActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newcard_info);
        // Keeps the screen on for as long as this window is shown, including during a download.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // =====================================================================
        // Initialize the graphics
        // =====================================================================

        titleBar = findViewById(R.id.titlebar);
        titleBar.setBackgroundResource(R.drawable.hdr_new_cards);

        myCardsButton   = (ImageButton)findViewById(R.id.menu_mycards);
        newCardsButton  = (ImageButton)findViewById(R.id.menu_newcards);
        promotionButton = (ImageButton)findViewById(R.id.menu_promotion);
        settingsButton  = (ImageButton)findViewById(R.id.menu_settings);

        cardInfoView   = findViewById(R.id.card_info);
        cardNameView   = (TextView)findViewById(R.id.card_name);
        cardDescView   = (TextView)findViewById(R.id.card_desc);
        cardImage      = (ImageView)findViewById(R.id.card_img);
        moreInfoButton = (Button)findViewById(R.id.btn_more_info);
        addCardButton  = (Button)findViewById(R.id.btn_add_card);
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setVisibility(Button.VISIBLE);

        // The on-screen back button behaves exactly like the hardware back key.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	onBackPressed();
            }
        });

        // Each menu button starts its target with no transition and finishes this activity, so
        // this screen does not stay behind it.
        myCardsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(getApplicationContext(),
                        MyCardsActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });
        myCardsButton.setBackgroundResource(R.drawable.menu_mycards_0b);
        newCardsButton.setBackgroundResource(R.drawable.menu_newcards_1);
        newCardsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(getApplicationContext(),
                        NewCardsActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        promotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(getApplicationContext(),
                        PromotionActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(getApplicationContext(),
                        SettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        // Get data from session store
        WalletSession session     = WalletSession.getInstance();
        List<ContactlessService> cards = session.getCards();
        int selected = session.getServiceIndex();
        WalletPrefs prefs =
            new WalletPrefs(getApplicationContext());

        // Initialize the card info and image files
        final ContactlessService card = cards.get(selected);
        // Service names are compared ignoring case. Two known names get a fixed display name and a
        // bundled large image, and the second also swaps the add button's background. Every other
        // card shows its raw service name and an image file from the card directory.
        if (card.getServiceName().equalsIgnoreCase("DBS ONE.TAP MC")) {
            cardNameView.setText("DBS One.Tap MasterCard\u00AE");
            cardImage.setImageDrawable(
                getResources().getDrawable(R.drawable.card_dbs_onetap_big));
        } else if (card.getServiceName().equalsIgnoreCase("Imagine NFC Amex Card")) {
            cardNameView.setText("Imagine NFC Amex Card");
            cardImage.setImageDrawable(
                getResources().getDrawable(R.drawable.card_imagine_amex_big));

            addCardButton.setBackgroundResource(R.drawable.btn_download_card_0);
        } else {
            cardNameView.setText(card.getServiceName());
            File parentDir = prefs.getCardDirectory();
            FileInputStream stream = null;
            try {
                // The image file is named from the service id, for example id 42 gives "42.image"
                // inside the card directory. A missing or unreadable file throws, and the catch
                // shows the default large image.
                String cardImg = card.getServiceId() + ".image";
                stream  = new FileInputStream(new File(parentDir, cardImg));
                Bitmap bmp = BitmapFactory.decodeStream(stream);
                cardImage.setImageBitmap(bmp);
            } catch (Exception e) {
                cardImage.setImageDrawable(
                    getApplicationContext()
                    .getResources()
                    .getDrawable(R.drawable.card_default_big));
                Log.w(TAG, "Exception loading bitmap. " + e);
            }  finally {
                // If opening the file failed, stream is still null when it is passed here.
                StreamUtils.closeInputStream(stream);
            }
        }
        // The description is shown for every card, whichever image branch ran.
        cardDescView.setText(card.getServiceDescription());
        // Picks the info target by provider name, ignoring case. One provider opens a fixed page
        // directly. Another first asks for confirmation through DIALOG_CONFIRM_LEAVE_AMEX_WEB. All
        // others open a general page. This activity stays open in the direct cases.
        moreInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (card.getServiceProviderName().equalsIgnoreCase("DBS")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.bank.example/personal/cards/credit-card/default.page"));
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                } else if (card.getServiceProviderName().equalsIgnoreCase("AMEX")) {
                    showAlertDialog(DIALOG_CONFIRM_LEAVE_AMEX_WEB);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.wallet.example/nfc/"));
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            }
        });

        addCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The service name, not a URL, is passed on; downloadCard builds the request URL
                // from it.
                String serviceName = card.getServiceName();
                // Without a network, only an alert is shown: no progress dialog is created and no
                // download starts.
                boolean connected = WalletUtils.isNetworkAvailable(getApplicationContext());
                if (connected) {
                    // The dialog cannot be cancelled, so it stays up while the Agent runs. Only
                    // the end handler dismisses it.
                    progressDialog = new ProgressDialog(NewCardInfoActivity.this);
                    progressDialog.setTitle("Setup In Progress...");
                    progressDialog.setMessage("Communicating with server...");
                    progressDialog.show();
                    progressDialog.setCancelable(false);
                    downloadCard(serviceName);
                }
                else {
                   WalletUtils.showNoNetworkAlert(
                           getLayoutInflater(),
                           NewCardInfoActivity.this.getApplicationContext(),
                           R.string.err_no_network);
                }
            }
        });
    }

    @Override
    public final void onResume() {
        super.onResume();

        // A timed-out session closes this screen. Only the task root clears the flag, so a
        // non-root instance leaves it set and the activity that resumes next also sees it and
        // finishes.
        WalletSession session = WalletSession.getInstance();
        if (session.isTimedOut()) {
            if (isTaskRoot()) {
                // Only the root task clears the timed-out state.
                session.clearTimedOut();
            }
            finish();
            overridePendingTransition(0, 0);
        } else if (!session.isSessionValid(getApplicationContext())) {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(i);
            overridePendingTransition(0, 0);
            finish();
        }
    };


    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Set after super.onDestroy. An end message still queued will see it and skip all UI.
        destroyed = true;

        // Stops a session only when one was launched and has not ended. The return value is only
        // logged.
        if (agent != null && !ended) {
            int retVal = agent.stopSession(100);
            Log.i(TAG, "proxyAgent.stopSession(x). retVal=" + retVal);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        WalletSession.getInstance()
            .refreshActivityState(getApplicationContext());
    }

    @Override
    protected final void onStop() {
        super.onStop();
    }

    // Builds and shows one of four dialogs by id. Any other id is only logged. Failure dialogs
    // read retCode and userInfo, so notifyEnd must have set them first.
    private final void showAlertDialog(final int id) {
        switch(id) {
            case DIALOG_ACTIVATION_FAILURE :
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                int iconId = R.drawable.dialog_error;
                String message = getString(R.string.lbl_actvn_failure);
                String title = getString(R.string.dialog_title_error);
                // retCode 1 wins over any agent text. Otherwise the agent text replaces the
                // generic failure text. For matching, that text is lowercased and stripped of
                // spaces, so "Please Apply For this card" becomes "pleaseapplyforthiscard", which
                // contains "pleaseapplyfor" and selects the not-eligible info dialog.
                if (retCode == 1) {
                    message = getString(R.string.lbl_actvn_comm_err);
                } else if (userInfo != null) {
                    message = userInfo.getText();

                    String sMsg = message.trim().toLowerCase().replaceAll(" ","");
                    String sMsgChk;

                    sMsgChk = "enroll for the requested nfc service".trim().toLowerCase().replaceAll(" ","");
                    if (sMsg.contains(sMsgChk) || sMsg.contains("please apply for".trim().toLowerCase().replaceAll(" ",""))) {

                        title = getString(R.string.dialog_title_info);
                        message = getString(R.string.lbl_dbs_onetap_actvn_not_eligible);
                        iconId = R.drawable.dialog_info;

                    } else if (sMsg.contains("requested NFC service is not yet ready to be installed".trim().toLowerCase().replaceAll(" ",""))
                            || sMsg.contains("unavailable for download".trim().toLowerCase().replaceAll(" ",""))) {

                        title = getString(R.string.dialog_title_info);
                        message = getString(R.string.lbl_dbs_onetap_actvn_no_perso);
                        iconId = R.drawable.dialog_info;

                    }
                }
                // The dialog can only close through OK, which just dismisses it and keeps the user
                // on this screen.
                builder
                    .setMessage(message)
                    .setTitle(title)
                    .setIcon(iconId)
                    .setCancelable(false)
                    .setPositiveButton(
                        R.string.lbl_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                    );
                AlertDialog alert = builder.create();
                alert.show();
                break;
            // The positive button starts the app of the package named in the code, or opens its
            // market listing when no launch intent exists. The neutral OK goes to My Cards and
            // finishes this activity.
            case DIALOG_ACTIVATION_SUCCESS :
                AlertDialog.Builder successBuilder = new AlertDialog.Builder(this);
                successBuilder
                    .setMessage(R.string.lbl_dbs_onetap_actvn_success)
                    .setTitle(R.string.dialog_title_status)
                    .setIcon(R.drawable.dialog_info)
                    .setCancelable(false)
                    .setPositiveButton(
                        R.string.lbl_dbs_mbanking,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.dbs");
                                    if (launchIntent != null) {
                                        startActivity(launchIntent);
                                    } else {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse("market://details?id=com.dbs"));
                                        startActivity(i);
                                    }
                                }
                            }
                            )
                    .setNeutralButton(
                        R.string.lbl_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    Intent intent = new Intent(getApplicationContext(),
                                                                MyCardsActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);
                                    finish();
                                }
                            }
                            );
                AlertDialog successAlert = successBuilder.create();
                successAlert.show();
                break;

            // Cancelable, so back also closes it. OK opens the external page and finishes this
            // activity. Cancel only cancels the dialog.
            case DIALOG_CONFIRM_LEAVE_AMEX_WEB :
                String msg = getString(R.string.dialog_title_leave_app_to_imagine_web);
               AlertDialog.Builder leaveAppBuilder = new AlertDialog.Builder(this);
               leaveAppBuilder
                   .setMessage(msg)
                   .setIcon(R.drawable.dialog_info)
                   .setCancelable(true)
                   .setPositiveButton(
                       R.string.lbl_ok,
                       new DialogInterface.OnClickListener() {
                           public void onClick(
                               DialogInterface dialog, int id) {
                                  Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(
                                		"http://www.prepaid.example/card_guide/everything-in-a-prepaid-card"
                                                ));
                                  startActivity(intent);
                                  overridePendingTransition(0, 0);
                                  finish();
                              }
                           }
                       )
                   .setNeutralButton(
                       R.string.lbl_cancel,
                       new DialogInterface.OnClickListener() {
                           public void onClick(
                               DialogInterface dialog, int id) {
                               dialog.cancel();
                           }
                       }
                       );
                   AlertDialog leaveAppAlert = leaveAppBuilder.create();
                   leaveAppAlert.show();
                break;

            // Matches the agent text exactly as the generic failure does, but with this card's
            // messages. Only the not-eligible case also offers the button to the external page.
            case DIALOG_ACTIVATION_FAILURE_IMGN_AMEX :
                AlertDialog.Builder imagineFailureBuilder = new AlertDialog.Builder(this);
                iconId = R.drawable.dialog_error;
                message = getString(R.string.lbl_actvn_failure);
                title   = getString(R.string.dialog_title_error);
                boolean showImagineLoadoutButton = false;
                if (retCode == 1) {
                    message = getString(R.string.lbl_actvn_comm_err);
                } else if (userInfo != null) {
                    message = userInfo.getText();
                    String sMsg = message.trim().toLowerCase().replaceAll(" ", "");
                    String sMsgChk;

                    sMsgChk = "enroll for the requested nfc service".trim().toLowerCase().replaceAll(" ", "");
                    if (sMsg.contains(sMsgChk)||sMsg.contains("please apply for".trim().toLowerCase().replaceAll(" ",""))) {
                        title = getString(R.string.dialog_title_info);
                        message = getString(R.string.lbl_imagine_amex_actvn_not_eligible);
                        iconId = R.drawable.dialog_info;
                        showImagineLoadoutButton = true;
                    } else if (sMsg.contains("requested NFC service is not yet ready to be installed".trim().toLowerCase().replaceAll(" ", ""))
                                || sMsg.contains("unavailable for download".trim().toLowerCase().replaceAll(" ",""))) {
                        title   = getString(R.string.dialog_title_info);
                        message = getString(R.string.lbl_imagine_amex_actvn_no_perso);
                        iconId = R.drawable.dialog_info;
                    }
                }
                // The extra button reopens this method with DIALOG_CONFIRM_LEAVE_AMEX_WEB, so the
                // user still confirms before leaving the app.
                if (showImagineLoadoutButton) {
                    imagineFailureBuilder
                        .setMessage(message)
                        .setTitle(title)
                        .setIcon(iconId)
                        .setCancelable(false)
                        .setPositiveButton(
                            R.string.lbl_talritix_imagine_web,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                    DialogInterface dialog, int id) {
                                    showAlertDialog(DIALOG_CONFIRM_LEAVE_AMEX_WEB);
                                }
                            }
                            )
                        .setNeutralButton(
                            R.string.lbl_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                    DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    return;
                                }
                            }
                            );
                } else {
                    imagineFailureBuilder
                        .setMessage(message)
                        .setTitle(title)
                        .setIcon(iconId)
                        .setCancelable(false)
                        .setPositiveButton(
                            R.string.lbl_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                    DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    return;
                                }
                            }
                        );
                }
                AlertDialog imagineFailureAlert = imagineFailureBuilder.create();
                imagineFailureAlert.show();
                break;
            default :
                Log.w(TAG, "Unknown dialog ID. id=" + id);
        }
    }

    // Builds the install request for serviceName and starts the agent session. The name is
    // URL-encoded as UTF-8, so "DBS ONE.TAP MC" is sent as serviceName=DBS+ONE.TAP+MC. Any
    // exception ends the download as a failure.
    private final void downloadCard(String serviceName) {
        try {
            // The base URL comes from the system property tsm.url, or the built-in default when
            // that property is unset.
            String urlStr =
                System.getProperty("tsm.url", "https://tsm.example/TSM/TSMPullServlet")
                + "?serviceName=" + URLEncoder.encode(serviceName, "utf-8")
                + "&action=INSTALL";
            Log.v(TAG, "urlStr=" + urlStr);

            // Kept in a field so onDestroy can stop the session. Both listeners are set before
            // launch so callbacks from the launched session reach this activity.
            agent = Agent.getInstance(null, null, null);
            ServiceParameters servParams = new
                ServiceParameters(urlStr);
            agent.setUserNotificationListener(this);
            agent.setProxyNotificationListener(this);
            agent.launch(servParams);

        } catch (Exception e) {
            Log.e(TAG, "downloadCard() Exception. " + e);
            // No session runs, so no notifyEnd would come: end as the agent ends a session it
            // cannot launch.
            notifyEnd(6);
        }
    }

    @Override
    public void notifyEnd(int retCode) {
        this.ended      = true;
        this.retCode    = retCode;
        this.succeeded  = (retCode == 10);
        Log.v(TAG, "tsmRetCode=" + this.retCode);
        endHandler.sendEmptyMessage(0);
    }

    @Override
    public void notifyProgress(int progress) {
        Log.v(TAG, "tsmProgress=" + progress);
        this.progress = progress;
    }

    @Override
    public void notifyUserInfo(UserInfo userInfo) {
        // The handler reads the field when it runs, not the value passed here, so a newer UserInfo
        // may replace it before the message is handled.
        this.userInfo = userInfo;
        downloadHandler.sendEmptyMessage(0);
    }
}
