/*
 * Shows the My Cards FAQ as a web page loaded from the url_faq string resource with zoom enabled,
 * plus a back button and the bottom menu. Back only finishes this page, returning to whatever
 * started it. Each menu button, My Cards included, starts its page without animation and finishes
 * this one. Pause and resume make the same WalletSession timeout and login checks as
 * MyCardsActivity, without its flight mode alert or card reload.
 */
package sg.selmelio.m1.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import sg.com.m1.nfcwallet.MainActivity;
import sg.com.m1.nfcwallet.R;

/** Controller for My Cards FAQ page. */
public final class MyCardsHelpActivity
        extends Activity {

    /** Tag for debugging. */
    private static final String tag = MyCardsHelpActivity.class
        .getSimpleName();

    /** UI By border */
    private View titleBar;
    /** WebView to display the FAQ */
    WebView helpWebView;
    /** Back button */
    private Button backButton;
    private ImageButton mycardsMenuButton;
    private ImageButton newCardsMenuButton;
    private ImageButton promotionMenuButton;
    private ImageButton settingsMenuButton;

    /** loading/no network */
    @SuppressWarnings("unused")
    private View loaderView;
    private ProgressBar loaderIcon;
    private TextView loaderText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mycards_help);

        // UI By border
        titleBar = findViewById(R.id.titlebar);
        titleBar.setBackgroundResource(R.drawable.hdr_faq);

        // FAQ (web view)
        helpWebView = (WebView) findViewById(R.id.wv_help);
        // Zoom is set up before loadUrl, so it applies to the loaded page from the start.
        helpWebView.getSettings().setBuiltInZoomControls(true);
        helpWebView.getSettings().setSupportZoom(true);
        helpWebView.loadUrl(getString(R.string.url_faq));

        // menu buttons
        mycardsMenuButton = (ImageButton)
            findViewById(R.id.menu_mycards);
        newCardsMenuButton = (ImageButton) findViewById(R.id.menu_newcards);
        promotionMenuButton = (ImageButton)
            findViewById(R.id.menu_promotion);
        settingsMenuButton = (ImageButton)
            findViewById(R.id.menu_settings);

        // loading/no network
        loaderView = findViewById(R.id.loader);
        loaderIcon = (ProgressBar) findViewById(R.id.loader_ico);
        loaderText = (TextView) findViewById(R.id.loader_txt);

        // FAQ view's buttons: back
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setVisibility(View.VISIBLE);
        // Back only finishes this page; no new activity is started, so the user returns to the
        // page that opened the FAQ.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // return to previous screen
                finish();
            }
        });

        // Unlike on MyCardsActivity, the My Cards button stays clickable here and starts a new
        // MyCardsActivity instead of returning to the page that opened help.
        mycardsMenuButton.setBackgroundResource(R.drawable.menu_mycards_1);
        mycardsMenuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // navigate to next activity/task
                Intent i = new Intent(getApplicationContext(),
                    MyCardsActivity.class);
                startActivity(i);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        // menu buttons: new nfc card, promotion, settings
        newCardsMenuButton
            .setOnClickListener(new View.OnClickListener() {

                public void onClick(final View v) {
                    Intent i = new Intent(getApplicationContext(),
                        NewCardsActivity.class);
                    startActivity(i);
                    overridePendingTransition(0, 0);
                    finish();
                }
            });

        promotionMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(),
                    PromotionActivity.class);
                startActivity(i);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        settingsMenuButton
            .setOnClickListener(new View.OnClickListener() {

                public void onClick(final View v) {
                    Intent i = new Intent(
                        getApplicationContext(), SettingsActivity.class);
                    startActivity(i);
                    overridePendingTransition(0, 0);
                    finish();
                }
            });
    }

    @Override
    protected final void onPause() {
        super.onPause();
        // Same session refresh on pause as MyCardsActivity, so the timeout state stays current
        // while the FAQ is open.
        WalletSession.getInstance().refreshActivityState(
            getApplicationContext());
    }

    @Override
    protected final void onRestart() {
        super.onRestart();
    }

    @Override
    protected final void onResume() {
        super.onResume();

        WalletSession session = WalletSession.getInstance();
        // A timed-out session closes this page, and only the task root clears the flag. Otherwise
        // an invalid login session restarts at MainActivity. No flight mode check is made here.
        if (session.isTimedOut()) {
            if (isTaskRoot()) {
                session.clearTimedOut();
            }
            // do not create new Activity/Task.
            finish();
            overridePendingTransition(0, 0);
        } else if (!session.isSessionValid(getApplicationContext())) {
            // login session expired
            Intent i = new Intent(
                getApplicationContext(), MainActivity.class);
            startActivity(i);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    @Override
    protected final void onStop() {
        super.onStop();
    }

}
