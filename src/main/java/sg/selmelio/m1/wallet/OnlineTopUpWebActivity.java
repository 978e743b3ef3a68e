/*
 * Runs the 3-D Secure step of an online top-up inside a WebView and waits for a final status.
 * onCreate takes the TopUpResult from WalletSession and starts ThreeDsSubmitTask. That task posts
 * the form fields on a worker thread and loads the returned HTML. Five seconds after the page
 * load, TopUpStatusPoller makes its first query and the 300 s TopUpTimeoutTimer starts. The poller
 * keeps re-querying every 5 s until the shared TopUpResult reads success or failure, then forwards
 * to OnlineTopUpStatusActivity. If the timeout fires first while the status is still null or
 * pending, it marks the result failed and forwards instead.
 */
package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import sg.selmelio.m1.wallet.card.TopUpResult;
import sg.com.m1.nfcwallet.R;

public final class OnlineTopUpWebActivity extends Activity {
    private static final String logTag = OnlineTopUpWebActivity.class
        .getSimpleName();

    private Context context;

    private View titleBar;
    private Button backButton;
    private View loaderView;
    private ProgressBar loaderIcon;
    private TextView loaderText;
    private RelativeLayout webContainer;
    private TopUpResult transactionInfo;
    /**
     * A single static builder is shared by every call. Each showDialog replaces it with a new one
     * bound to the given context.
     */
    private static AlertDialog.Builder alertBuilder;
    /**
     * The OK button gets a null listener, so pressing it only closes the dialog. postRequest
     * reaches this through runOnUiThread because a dialog has to be shown from the UI thread.
     */
    public static void showDialog(String title, String message, Context context){
        alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);

        alertBuilder.setPositiveButton("OK", null);
        alertBuilder.show();
    }

    /**
     * Created in onCreate but started only by the delayed task in loadHtmlPage. It is cancelled on
     * a final status, on back and in onDestroy.
     */
    CountDownTimer timeoutTimer;
    /**
     * Stays null until the first non-final status is handled. Each reschedule replaces the
     * reference, so cancel() reaches only the most recently created Timer.
     */
    Timer pollTimer;
    WebView webView;
    /**
     * Set to false in onCreate and to true when the timeout fires.
     */
    private Boolean timedOut;

    private class TopUpWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every navigation itself, so the pages of the
            // 3-D Secure flow stay inside this screen.
            return false;
        }
    }

    public class TopUpTimeoutTimer extends CountDownTimer {
        public TopUpTimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Ticks arrive every 60 s, as set in onCreate, and do nothing. Only onFinish has an
         * effect.
         */
        public void onTick(long millisUntilFinished) {

        }

        public void onFinish() {
            timedOut = true;
            //stop timer for top-status
            pollTimer.cancel();
            // A null status counts as pending, for example when no poll has set a status yet.
            // Example: the status is still "Transaction Pending" at 300 s, so it is set to
            // "Transaction Failed" and the status screen opens. If it already reads success or
            // failure, the poller has already forwarded and nothing happens here.
            if(transactionInfo.getStatus() == null || transactionInfo.getStatus().equalsIgnoreCase("Transaction Pending")) {
                // still pending when the timeout expires: treat as failed
                transactionInfo.setStatus("Transaction Failed");
                Intent onlineTopUpStatusIntent = new Intent(getApplicationContext(),
                        OnlineTopUpStatusActivity.class);
                startActivity(onlineTopUpStatusIntent);
                finish();
            }
        }

    }

    /**
     * A raw AsyncTask. doInBackground runs postRequest on a worker thread, and onPostExecute
     * passes the resulting string to loadHtmlPage on the UI thread.
     */
    private final class ThreeDsSubmitTask extends AsyncTask {
        /**
         * The uri arguments are ignored. The target address and the form values all come from
         * transactionInfo. The method returns the response body, or null after an error.
         */
        protected String postRequest(String... uri) {
            String response = null;
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(transactionInfo.getCardNumber());
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                // These are the 3-D Secure form fields PaReq, TermUrl and MD. Their values are
                // taken from getCardSerial, getCardProductCode and getCardCategory, in that order.
                nameValuePairs.add(new BasicNameValuePair("PaReq", transactionInfo.getCardSerial()));
                nameValuePairs.add(new BasicNameValuePair("TermUrl", transactionInfo.getCardProductCode()));
                nameValuePairs.add(new BasicNameValuePair("MD", transactionInfo.getCardCategory()));


                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse responseMap = httpclient.execute(httppost);

                ResponseHandler responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body only for statuses below 300. For other
                // statuses it throws HttpResponseException, a ClientProtocolException, so an error
                // status ends up in the first catch.
                response = (String) responseHandler.handleResponse(responseMap);

            }
            catch (ClientProtocolException e) {
                e.printStackTrace();
                // This code runs on the AsyncTask worker thread, so the dialog is posted to the UI
                // thread. response stays null.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog("TOP-UP", "Sorry, we are unable to process your request now. Please try again later or call Support Hotline +65-60000000 for assistance.", context);
                    }
                });
            }
            catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog("TOP-UP", "Sorry, we are unable to process your request now. Please try again later or call Support Hotline +65-60000000 for assistance.", context);
                    }
                });
            }
            finally{
                // Always shut down the connection manager to free up resources
                httpclient.getConnectionManager().shutdown();
            }

            // onPostExecute receives this value even after an error, so loadHtmlPage and the
            // delayed start of polling still run.
            return response;
        }

        @SuppressLint("SetJavaScriptEnabled")
        protected final void loadHtmlPage(String html) {

            // The settings are applied before loadDataWithBaseURL so that they take effect for the
            // first page.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            webView.setWebViewClient(new TopUpWebViewClient());
            // The POST address is used as the base URL, so relative links and form actions in the
            // returned HTML resolve against it.
            webView.loadDataWithBaseURL(transactionInfo.getCardNumber(), html,
                    "text/html", "utf-8", "");
            //start poller and timeout timer after a delay
            Timer timer = new Timer();
            // After 5000 ms the first status poll starts together with the 300000 ms timeout,
            // unless the screen has been left. The total wait before forced failure is therefore
            // about 305 s.
            timer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer's own thread after 5000 ms. If the screen was left in
                    // the meantime, neither polling nor the timeout starts.
                    if (isFinishing()) {
                        return;
                    }
                    new TopUpStatusPoller().execute(new String[0]);
                    // The timeout starts together with the first poll. A result still pending at 5
                    // s + 300 s is forced to failure.
                    timeoutTimer.start();
                }
            }, 5000);

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Callers pass new String[0]. Because of array covariance, the varargs array arrives
            // as a real String[], so the cast succeeds.
            return postRequest((String[])params);
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        protected void onPostExecute(Object result) {
            loadHtmlPage((String)result);
        }
    }

    private final class TopUpStatusPoller extends AsyncTask {

        /**
         * Asks NaradaClient to query the status for the shared reference number and logs any
         * exception. It returns null on every path, so handleStatus decides from transactionInfo
         * and not from its argument.
         */
        protected JSONObject fetchStatus(String...resultURL) {
            String txRefNo = transactionInfo.getTxRefNo();
            try {

            NaradaClient client = new NaradaClient(getApplicationContext());


                client.queryTopUpStatus(txRefNo);

            } catch (Exception e) {
                Log.i(logTag, "Error getting top-up transaction status for PMC: " + e);
            }
            return null;
        }

        /**
         * Success or failure cancels the timeout and forwards to the status screen. Anything else
         * polls again after 5 s. If there is no network at that moment, it waits another 5 s and
         * polls without rechecking. Once the screen is left, or the timeout has forwarded, nothing
         * is done.
         */
        protected final void handleStatus(JSONObject responseResultVO) {

            if (isFinishing()) {
                return;
            }
            // The literal is placed on the left so that a null status compares as false instead of
            // throwing.
            if ("Transaction Success".equalsIgnoreCase(transactionInfo.getStatus())) {

                // The timeout is cancelled first so it cannot later mark the result failed and
                // open a second status screen.
                timeoutTimer.cancel();

                Intent onlineTopUpStatusIntent = new Intent(getApplicationContext(),
                        OnlineTopUpStatusActivity.class);
                startActivity(onlineTopUpStatusIntent);
                finish();
            } else if ("Transaction Failed".equalsIgnoreCase(
                    transactionInfo.getStatus())) {

                timeoutTimer.cancel();
                Intent onlineTopUpStatusIntent = new Intent(getApplicationContext(),
                        OnlineTopUpStatusActivity.class);
                startActivity(onlineTopUpStatusIntent);
                finish();
            } else {

                // Reached for a null or pending status and for any other value.
                pollTimer = new Timer();
                pollTimer.schedule(new java.util.TimerTask() {
                    @Override
                    public void run()
                    {
                        // The connectivity check runs on the Timer thread 5 s after the previous
                        // result.
                        ConnectivityManager cm =
                                (ConnectivityManager)
                                        getSystemService(Context.CONNECTIVITY_SERVICE);

                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

                        if(isConnected) {
                            new TopUpStatusPoller().execute(new String[0]);
                        } else {
                            // When offline, the next poll runs 5 s later without a second check.
                            // Example: offline at the 5 s check, so the poll runs at 10 s.
                            pollTimer = new Timer();
                            pollTimer.schedule(new java.util.TimerTask() {
                                @Override
                                public void run()
                                {
                                    new TopUpStatusPoller().execute(new String[0]);
                                }
                            }, 5000);
                        }
                    }
                }, 5000);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchStatus((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleStatus((JSONObject) result);
        }
    }

    /**
     * The WebView is detached from its container before destroy() so the layout no longer holds
     * it.
     */
    public void destroyWebView() {
        webContainer.removeView(webView);
        webView.removeAllViews();
        webView.destroy();
    }

    /**
     * The default back handling finishes this screen. The web view is then torn down, the timeout
     * and the latest poll timer are stopped, and the top-up entry screen opens.
     */
    public void onBackPressed() {
        super.onBackPressed();
        //stop web view
        destroyWebView();
        Intent onlineTopUpIntent = new Intent(getApplicationContext(),
                OnlineTopUpActivity.class);
        //stop timers
        timeoutTimer.cancel();
        // pollTimer is null if no non-final status has been handled yet.
        if(pollTimer != null) {
            pollTimer.cancel();
        }
        startActivity(onlineTopUpIntent);
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycard_ppmc_web);
        titleBar = findViewById(R.id.titlebar);

        titleBar.setBackgroundResource(R.drawable.titlebar_topup);
        loaderView = findViewById(R.id.loader);
        loaderIcon = (ProgressBar) findViewById(R.id.loader_ico);
        loaderText = (TextView) findViewById(R.id.loader_txt);
        webContainer = (RelativeLayout) findViewById(R.id.mycard);
        context = this;

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                onBackPressed();
            }
        });

        // The session must hold the TopUpResult before this screen starts. The submit task, the
        // poller and the timeout all read and write this same reference.
        transactionInfo = WalletSession.getInstance().getTopUpResult();

        webView = (WebView)findViewById(R.id.webview);

        // 300000 ms is a 5-minute limit with 60000 ms ticks. The timer is only created here;
        // loadHtmlPage starts it.
        timeoutTimer = new TopUpTimeoutTimer(300000, 60000);
        timedOut = false;

        //Start the 3D Secure process
        new ThreeDsSubmitTask().execute(new String[0]);
    }

    public final void onDestroy(){
        WalletSession mSession = WalletSession.getInstance();
        mSession.setPausedScreen(null);

        // Each step is null-checked because onDestroy can run before the timers or the web view
        // exist. Cancelling here stops a pending forward to the status screen after this one is
        // gone.
        if(timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        if(pollTimer != null) {
            pollTimer.cancel();
        }
        if(webView != null) {
            destroyWebView();
        }
        super.onDestroy();
    }

    /**
     * Records this screen as paused in the session, as the status screen does.
     */
    public final void onPause() {
        WalletSession mSession = WalletSession.getInstance();
        mSession.setPausedScreen(this.getClass().getSimpleName());
        super.onPause();
    }

    public final void onResume(){
        super.onResume();
        WalletSession mSession = WalletSession.getInstance();
        // A timed-out session closes this screen on resume. Only the task root clears the flag, so
        // the screens below also finish when they resume.
        if(mSession.isTimedOut()){
            if(this.isTaskRoot()){
                mSession.clearTimedOut();
            }
            this.finish();
            this.overridePendingTransition(0, 0);
        }
    }
}
