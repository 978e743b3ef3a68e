/*
 * Shows a promotions web page under a menu bar that switches between the app's main screens. A
 * loader covers the page until the WebView finishes loading, and stays with an error text if there
 * is no network or the load fails. The Back key moves through the page history before leaving the
 * screen. On resume, a timed-out or invalid session closes the screen or sends the user to the
 * login activity.
 */
package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.MainActivity;
import sg.com.m1.nfcwallet.R;

/**
 * JavaScript is turned on for the promotion page in onCreate.
 */
@SuppressLint("SetJavaScriptEnabled")
public final class PromotionActivity extends Activity {
	private static final String logTag = PromotionActivity.class
			.getSimpleName();

	private View titleBar;
	private ImageButton myCardsButton;
	private ImageButton newCardsButton;
	private ImageButton promotionButton;
	private ImageButton settingsButton;
	private View loader;
	private ProgressBar loaderIcon;
	private TextView loaderText;
	private WebView promotionWebView;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.promotion);

		titleBar = findViewById(R.id.titlebar);
		titleBar.setBackgroundResource(R.drawable.hdr_promotion);

		myCardsButton = (ImageButton) findViewById(R.id.menu_mycards);
		newCardsButton = (ImageButton) findViewById(R.id.menu_newcards);
		promotionButton = (ImageButton) findViewById(R.id.menu_promotion);
		settingsButton = (ImageButton) findViewById(R.id.menu_settings);
		loader = findViewById(R.id.loader);
		loaderIcon = (ProgressBar) findViewById(R.id.loader_ico);
		loaderText = (TextView) findViewById(R.id.loader_txt);
		promotionWebView = (WebView) findViewById(R.id.promotion);

		// The page stays hidden until onPageFinished reports a load with no error.
		loader.setVisibility(View.VISIBLE);
		promotionWebView.setVisibility(View.GONE);

		myCardsButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				final Intent toMyCardsActivity = new Intent(
						getApplicationContext(), MyCardsActivity.class);

				startActivity(toMyCardsActivity);
				overridePendingTransition(0, 0);
				// Each menu button finishes this screen after starting its target, so switching
				// sections does not stack screens.
				finish();
			}
		});

		newCardsButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				final Intent toNewCardsActivity = new Intent(
						getApplicationContext(), NewCardsActivity.class);

				startActivity(toNewCardsActivity);
				overridePendingTransition(0, 0);
				finish();
			}
		});
		newCardsButton.setBackgroundResource(R.drawable.menu_newcards_0b);

		promotionButton.setBackgroundResource(R.drawable.menu_promotion_1);
		// Pressing the current section starts a new instance and finishes this one, which reloads
		// the page.
		promotionButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				final Intent toPromotionActivity = new Intent(
						getApplicationContext(), PromotionActivity.class);

				startActivity(toPromotionActivity);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		settingsButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				final Intent toSettingsActivity = new Intent(
						getApplicationContext(), SettingsActivity.class);

				startActivity(toSettingsActivity);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		// With no network the WebView is never set up or loaded, so it stays hidden and the loader
		// shows only the error text.
		if (!WalletUtils.isNetworkAvailable(getApplicationContext())) {
			loaderIcon.setVisibility(View.GONE);
			loaderText.setText(getString(R.string.err_no_network));
		} else {
			promotionWebView.setWebViewClient(new WebViewClient() {
				// Set by onReceivedError and never reset; onPageFinished still runs after an error
				// and uses this flag to choose between showing the page and showing the error.
				boolean loadFailed = false;

				@Override
				public final void onPageFinished(final WebView view,
						final String url) {
					super.onPageFinished(view, url);
					if (!loadFailed) {
						loader.setVisibility(View.GONE);
						view.setVisibility(View.VISIBLE);
					} else {
						loaderIcon.setVisibility(View.GONE);
						loaderText.setText(getString(R.string.err_generic));
					}
				}

				@Override
				public final void onPageStarted(final WebView view,
						final String url, final Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public final void onReceivedError(final WebView view,
						final int errorCode, final String description,
						final String failingUrl) {
					super.onReceivedError(view, errorCode, description,
							failingUrl);
					loadFailed = true;
					Log.e(logTag, "Error loading PromoURL. failingUrl="
							+ failingUrl + ", " + "errorCode=" + errorCode
							+ ", " + "description=" + description);
				}
			});
			// Skips the cache so every visit fetches the current page from the network.
			promotionWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			promotionWebView.getSettings().setJavaScriptEnabled(true);
			// These two settings scale the page to fit the screen width, with pinch zoom allowed
			// below.
			promotionWebView.getSettings().setLoadWithOverviewMode(true);
			promotionWebView.getSettings().setUseWideViewPort(true);
			promotionWebView.getSettings().setBuiltInZoomControls(true);
			promotionWebView.getSettings().setSupportZoom(true);
			promotionWebView
					.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			promotionWebView.loadUrl("https://www.wallet-provider.example/sites/NFC/promotions.html");
		}
	}

	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back first steps through pages opened inside the WebView; when there is no history it
		// falls through to the normal Back behaviour.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && promotionWebView.canGoBack()) {
			promotionWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onPause() {
		super.onPause();

		final WalletSession session = WalletSession.getInstance();
		// Reports to the session on each pause so that it can track activity for its validity and
		// timeout checks.
		session.refreshActivityState(getApplicationContext());
	}

	@Override
	protected final void onRestart() {
		super.onRestart();
	}

	@Override
	protected final void onResume() {
		super.onResume();

		final WalletSession session = WalletSession.getInstance();
		// A timed-out session closes the screen, and the root activity clears the flag; an invalid
		// session sends the user to MainActivity instead.
		if (session.isTimedOut()) {
			if (isTaskRoot()) {
				session.clearTimedOut();
			}
			finish();
			overridePendingTransition(0, 0);
		} else if (!session.isSessionValid(getApplicationContext())) {
			final Intent toLoginActivity = new Intent(getApplicationContext(),
					MainActivity.class);

			startActivity(toLoginActivity);
			overridePendingTransition(0, 0);
			finish();
		}
	}

	@Override
	protected final void onStop() {
		super.onStop();
	}
}
