/*
 * Shows the final outcome of an online top-up. onCreate reads the top-up result and the card
 * details from the WalletSession singleton and prints the transaction reference. It then picks a
 * success or failure message by comparing the status text without regard to case. The title-bar
 * back button and the OK button both go through onBackPressed, which always lands on
 * MyCardInfoPPMCActivity. onPause, onResume and onDestroy share the session's paused-screen name
 * and timed-out flag with the other wallet screens.
 */
package sg.selmelio.m1.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import sg.selmelio.m1.wallet.card.LoginLockout;
import sg.selmelio.m1.wallet.card.TopUpResult;
import sg.com.m1.nfcwallet.R;

/**
 * Shows the outcome of an online top-up. The result is read from the shared WalletSession
 * (getTopUpResult/getCreditCardInfo), not from Intent extras, so the caller must fill the session before
 * starting this screen.
 */
public final class OnlineTopUpStatusActivity extends Activity {
    private static final String logTag = OnlineTopUpStatusActivity.class
        .getSimpleName();

    private Context context;

    private View titleBar;
    private Button backButton;
    private View loaderView;
    private ProgressBar loaderIcon;
    private TextView loaderText;
    private View cardView;
    private ImageView cardImage;
    private TextView newBalanceText;
    private TextView successText;
    private TextView transRefText;
    private TextView reasonText;
    private ImageButton okButton;

    /**
     * The default back handling finishes this screen, and the explicit start of the card info
     * screen then makes that screen the destination, whatever sits below in the back stack.
     */
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(), MyCardInfoPPMCActivity.class));
        finish();
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycard_ppmc_status);
        titleBar = findViewById(R.id.titlebar);
        titleBar.setBackgroundResource(R.drawable.titlebar_topup);
        loaderView = findViewById(R.id.loader);
        loaderIcon = (ProgressBar) findViewById(R.id.loader_ico);
        loaderText = (TextView) findViewById(R.id.loader_txt);
        cardView = findViewById(R.id.mycard);
        cardImage = (ImageView) findViewById(R.id.card_img);
        newBalanceText = (TextView) findViewById(R.id.topup_newbal);
        successText = (TextView) findViewById(R.id.topup_success);
        transRefText = (TextView) findViewById(R.id.topup_trans_ref);
        reasonText = (TextView) findViewById(R.id.topup_reason);
        okButton = (ImageButton)findViewById(R.id.btn_ok);

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                onBackPressed();
            }
        });
        context = this;

        WalletSession frontEndSession = WalletSession.getInstance();
        LoginLockout creditCardInfo = frontEndSession.getCreditCardInfo();

        // Logs the card details object through its toString before any of its fields are read.
        Log.i(logTag, "ppmc=" + creditCardInfo);
        TopUpResult topUpResult = frontEndSession.getTopUpResult();
        cardImage.setImageDrawable(getApplicationContext().getResources().getDrawable(
                R.drawable.card_m1ppmc_big));

        // The reference line is filled for every status, including statuses that match neither
        // branch below.
        transRefText.setText(getString(R.string.lbl_m1ppc_trans_ref) + " " + topUpResult.getTxRefNo());
        // Only two exact status strings change the texts. Any other value, such as "Transaction
        // Pending", leaves the balance and heading texts as the layout defines them. The
        // comparison calls getStatus() directly, so the status is expected to be non-null here.
        if(topUpResult.getStatus().equalsIgnoreCase("Transaction Success")) {
            // On success only the message is set and the heading keeps its layout default. The
            // amount is printed as getTopUpAmt() returns it, with no formatting.
            newBalanceText.setText(
                "You have topped up $"+ topUpResult.getTopUpAmt() + " to your NFC PMC account number '" +
                    creditCardInfo.getFormattedPan() + "'. You can check your account balance via mobile app or at https://prepaidcard.example.");
        } else if(topUpResult.getStatus().equalsIgnoreCase("Transaction Failed")) {
            // Only the failure branch overwrites the heading text.
            successText.setText("Top-Up Failed");
            newBalanceText.setText("Sorry, Top-Up for NFC PMC account number '" +  creditCardInfo.getFormattedPan() +
                    "' is unsuccessful.Please call Support Hotline +65-60000000 for assistance");
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Clears the recorded paused-screen name so the session no longer points at a screen that is
     * gone.
     */
    public final void onDestroy(){
        WalletSession mSession = WalletSession.getInstance();
        mSession.setPausedScreen(null);
        super.onDestroy();
    }

    /**
     * Records this screen's simple class name in the session before the activity goes to the
     * background.
     */
    public final void onPause() {
        WalletSession mSession = WalletSession.getInstance();
        mSession.setPausedScreen(this.getClass().getSimpleName());
        super.onPause();
    }

    public final void onResume(){
        super.onResume();
        WalletSession mSession = WalletSession.getInstance();
        // When the session has timed out, every screen that resumes closes itself.
        if(mSession.isTimedOut()){
            if(this.isTaskRoot()){
                // Only the task root clears the flag. Each screen above it therefore also finishes
                // when it resumes, until the root clears the flag and finishes last.
                mSession.clearTimedOut();
            }
            this.finish();
            // Passing 0, 0 turns off the close animation, so a chain of screens finishing one
            // after another is not animated.
            this.overridePendingTransition(0, 0);
        }
    }
}
