/*
 * Checks the promotions web screen. The screen loads a fixed page into a WebView that stays hidden
 * until the WebViewClient reports the page finished. The back key walks the WebView's history
 * before it would close the screen. A load error, or no active network at start, shows a message
 * in the loader text instead of the page.
 */
package sg.selmelio.m1.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sg.com.m1.nfcwallet.R;

@RunWith(RobolectricTestRunner.class)
public class PromotionActivityTest {

    /**
     * The page PromotionActivity loads; it is also the URL passed to the client callbacks below.
     */
    private static final String URL = "https://www.wallet-provider.example/sites/NFC/promotions.html";

    @Test
    public void loadsThePromotionsPageAndBackWalksItsHistory() {
        PromotionActivity activity = Robolectric.buildActivity(PromotionActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.promotion);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        // the Settings tab shows its word, as the other tabs do
        ImageView settings = activity.findViewById(R.id.menu_settings);
        // The menu icon is matched by the drawable resource it was created from.
        assertEquals(R.drawable.menu_settings_0b, shadowOf(settings.getDrawable()).getCreatedFromResId());
        // The page stays hidden until onPageFinished; calling the client by hand stands in for
        // WebView's own callback.
        assertEquals(View.GONE, web.getVisibility());

        shadowOf(web).getWebViewClient().onPageFinished(web, URL);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());

        shadowOf(web).setCanGoBack(true);
        // With history available, back is consumed by the WebView (one goBack) and the screen does
        // not finish.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noNetworkOrAFailedLoadShowsAnErrorInsteadOfThePage() {
        PromotionActivity activity = Robolectric.buildActivity(PromotionActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.promotion);
        TextView text = activity.findViewById(R.id.loader_txt);
        // An error received before onPageFinished keeps the page hidden even after the page
        // finishes, and shows the generic error.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", URL);
        shadowOf(web).getWebViewClient().onPageFinished(web, URL);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(activity.getString(R.string.err_generic), text.getText().toString());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the new screen loads nothing and shows the no-network message.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(PromotionActivity.class).setup().get();
        web = activity.findViewById(R.id.promotion);
        text = activity.findViewById(R.id.loader_txt);
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.err_no_network), text.getText().toString());
    }
}
