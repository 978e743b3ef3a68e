/*
 * Robolectric tests for browsing services the SIM does not hold yet, opening a service's details,
 * downloading it as a card and renewing the SIM's prepaid card. setUp connects the SIM, creates
 * the Agent singleton and starts a service-list server and a TSM server, whose URLs go into the
 * system properties "services.url" and "tsm.url". Tests that need other TSM answers restart that
 * server and set "tsm.url" again, and tearDown clears both properties and stops whichever servers
 * are current. Screens are driven through ActivityController, and WalletSession carries the chosen
 * card list and index from one screen to the next, so details() and renewPrepaid() fill it before
 * building a screen. Loading and downloads finish asynchronously, so tests poll with await, which
 * also runs the main looper so that posted results reach the views.
 */
package sg.selmelio.m1.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.selmelio.m1.wallet.ScreenTestSupport.text;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.view.View;
import android.widget.ListView;

import com.calnelio.tsm.SimTestSupport;
import com.calnelio.tsm.agentlibrary.proxy.Agent;
import com.calnelio.tsm.agentlibrary.proxy.Configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import sg.com.m1.nfcwallet.R;
import sg.selmelio.m1.wallet.card.CardApplication;
import sg.selmelio.m1.wallet.card.ContactlessService;
import stubs.services.ServiceListServer;
import stubs.tsm.TsmServer;

/** The New Cards tab against the service-list and TSM stand-ins, with the start's SIM table. */
@RunWith(RobolectricTestRunner.class)
public class NewCardsTest {

    /** Indexes in stubs/data/services/services.json. */
    private static final int PREPAID = 0, IMAGINE = 2, CITI = 3;
    /**
     * The application context, used for resource strings and for the shadowed ConnectivityManager
     * that the offline cases change.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceListServer services;
    /**
     * Replaced when a test restarts the TSM server with its own scripted answers; tearDown stops
     * the instance held at the end of the test.
     */
    private TsmServer tsm;

    @Before
    public void setUp() throws Exception {
        // The SIM's cards decide which services count as new, so the SIM is connected before any
        // test builds a screen.
        SimTestSupport.connectSim();
        // Creates the singleton that the no-argument Agent.getInstance() returns later and that
        // setAgent swaps out.
        Agent.getInstance(new Configuration(), null, null, true);
        services = ServiceListServer.start();
        System.setProperty("services.url", services.getUrl());
        tsm = TsmServer.start();
        System.setProperty("tsm.url", tsm.getUrl());
    }

    @After
    public void tearDown() {
        // Clearing the properties keeps a later test from picking up the URL of a server that has
        // just been stopped.
        System.clearProperty("services.url");
        System.clearProperty("tsm.url");
        services.stop();
        tsm.stop();
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Sets the agent that Agent.getInstance returns (null: not created yet) and returns the one it replaces. */
    private static Agent setAgent(Agent agent) throws Exception {
        // Reads and writes the private static field "instance" by reflection, going around
        // getInstance. Callers keep the returned agent and put it back with a second call, as
        // downloadFailuresShowTheirMessages and renewFailureAndNoNetwork do.
        java.lang.reflect.Field instance = Agent.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Agent replaced = (Agent) instance.get(null);
        instance.set(null, agent);
        return replaced;
    }

    /**
     * Width in pixels of the image's bitmap, which lets the tests recognise the card image by its
     * size. It throws ClassCastException if the view holds another kind of drawable, and
     * NullPointerException if it holds none.
     */
    private static int imageWidth(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void browseListsTheServicesTheSimDoesNotHold() throws Exception {
        final NewCardsActivity activity = Robolectric.buildActivity(NewCardsActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.newcards_list);
        // The adapter is set only once the service list has loaded, so the test waits for it
        // instead of asserting right after setup.
        await(() -> list.getAdapter() != null);

        // the SIM holds the prepaid and Imagine cards; the DBS service's AID is left out
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Citibank Clear MasterCard", ((ContactlessService) list.getAdapter().getItem(0)).getServiceName());
        // A null convertView makes the adapter build a fresh row, whose card image is then checked
        // by its width.
        assertEquals(86, imageWidth((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.card_img)));

        // Tapping the row starts the details screen and stores the tapped row's index as the
        // session's service index; the test then checks that index against the session's card
        // list.
        shadowOf(list).performItemClick(0);
        assertEquals(NewCardInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Citibank Clear MasterCard", WalletSession.getInstance().getCards().get(WalletSession.getInstance().getServiceIndex()).getServiceName());
    }

    @Test
    public void browseWithoutServicesOrNetwork() throws Exception {
        // With the service-list server stopped before the screen is built, the load fails, and the
        // loader text shows the generic error once the failure arrives.
        services.stop();
        final NewCardsActivity empty = Robolectric.buildActivity(NewCardsActivity.class).setup().get();
        await(() -> text(empty, R.id.loader_txt).length() > 0);
        // a list that cannot be read is an error, not an empty list
        assertEquals(app.getString(R.string.err_generic), text(empty, R.id.loader_txt));

        // With no active network, the message is already there after setup, so no await is needed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NewCardsActivity offline = Robolectric.buildActivity(NewCardsActivity.class).setup().get();
        assertEquals(app.getString(R.string.err_no_network), text(offline, R.id.loader_txt));
    }

    /** Opens the details of the given service of the list, as a row tap does. */
    private ActivityController<NewCardInfoActivity> details(int index) throws Exception {
        WalletSession.getInstance().setCards(ServiceListLoader.getInstance().getServices(app));
        WalletSession.getInstance().setServiceIndex(index);
        return Robolectric.buildActivity(NewCardInfoActivity.class).setup();
    }

    @Test
    public void cardDetailsAndMoreInfo() throws Exception {
        // CITI, IMAGINE and PREPAID index the list in the order the service-list server returns
        // it, so reordering that data changes which service each test opens.
        NewCardInfoActivity citi = details(CITI).get();
        assertEquals("Citibank Clear MasterCard", text(citi, R.id.card_name));
        assertEquals("Your Citibank credit card on your phone.", text(citi, R.id.card_desc));
        assertEquals(86, imageWidth((ImageView) citi.findViewById(R.id.card_img)));
        citi.findViewById(R.id.btn_more_info).performClick();
        // The CITI service opens its web page at once; only the link is checked.
        assertEquals("http://www.wallet.example/nfc/", shadowOf(citi).getNextStartedActivity().getDataString());

        // the AMEX page is opened after the user agrees to leave the app
        NewCardInfoActivity imagine = details(IMAGINE).get();
        imagine.findViewById(R.id.btn_more_info).performClick();
        // For IMAGINE the tap starts nothing until the user confirms in the dialog.
        assertEquals(null, shadowOf(imagine).getNextStartedActivity());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_title_leave_app_to_imagine_web), shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog button clicks reach their listener through a message on the main looper, so
        // the looper is idled before looking for the started browser intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(imagine).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().startsWith("http://www.prepaid.example/"));
    }

    /** Taps "add card" and returns the dialog shown after the progress dialog. */
    private AlertDialog download(NewCardInfoActivity activity) throws Exception {
        activity.findViewById(R.id.btn_add_card).performClick();
        final ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        assertFalse(progress.isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void downloadInstallsTheCard() throws Exception {
        AlertDialog done = download(details(CITI).get());
        assertEquals(app.getString(R.string.lbl_dbs_onetap_actvn_success), shadowOf(done).getMessage());
        // the progress text followed the server's: "Your card is ready" is the download's text
        assertEquals("Downloading card...", shadowOf(lastProgressDialog()).getMessage());
        // One response script reached the TSM server during this download.
        assertEquals(1, tsm.getResponseScripts().size());

        // the Imagine card goes on to its own screen
        final NewCardInfoActivity imagine = details(IMAGINE).get();
        imagine.findViewById(R.id.btn_add_card).performClick();
        // The IMAGINE download shows no result dialog; the screen finishes instead, so the test
        // waits for isFinishing before checking what the screen started.
        await(() -> imagine.isFinishing());
        assertEquals(ImagineAMEXDledActivity.class.getName(), shadowOf(imagine).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Walks every dialog shown so far, in order, and keeps the last ProgressDialog, or null if
     * none was shown. This is needed because after download the latest dialog is the result, not
     * the progress dialog.
     */
    private static ProgressDialog lastProgressDialog() {
        ProgressDialog last = null;
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            last = dialog instanceof ProgressDialog ? (ProgressDialog) dialog : last;
        }
        return last;
    }

    @Test
    public void downloadFailuresShowTheirMessages() throws Exception {
        tsm.stop();
        // The default TSM server gives way to one whose answers are the given lines, each
        // beginning with a service name; the new URL replaces the old one in "tsm.url" before any
        // download starts.
        tsm = TsmServer.start(Arrays.asList(
                "Citibank Clear MasterCard|notify|Auditing SSD|",
                "M1 Prepaid|end|Please apply for the card at the bank first.|2",
                "Imagine NFC Amex Card|end|The requested NFC service is not yet ready to be installed.|2"));
        System.setProperty("tsm.url", tsm.getUrl());

        // the session breaks off after the first round: communication error
        assertEquals(app.getString(R.string.lbl_actvn_comm_err), shadowOf(download(details(CITI).get())).getMessage());
        // The session ended before any later progress text, so the dialog still shows its first
        // one.
        assertEquals("Initiating card download...", shadowOf(lastProgressDialog()).getMessage());
        AlertDialog notEligible = download(details(PREPAID).get());
        assertEquals(app.getString(R.string.lbl_dbs_onetap_actvn_not_eligible), shadowOf(notEligible).getMessage());
        // A not-eligible answer is shown as information, under the info title.
        assertEquals(app.getString(R.string.dialog_title_info), shadowOf(notEligible).getTitle());
        assertEquals(app.getString(R.string.lbl_imagine_amex_actvn_no_perso), shadowOf(download(details(IMAGINE).get())).getMessage());

        // no agent to launch the session: the download ends as a failure
        Agent kept = setAgent(null);
        assertEquals(app.getString(R.string.lbl_actvn_failure), shadowOf(download(details(CITI).get())).getMessage());
        setAgent(kept);
    }

    @Test
    public void leavingTheScreenStopsTheDownload() throws Exception {
        // A thousand notify rounds before the script keep the session busy long enough for the
        // screen to be closed in the middle of it; the final script line is used as given.
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < 1000; i++) {
            lines.add("Citibank Clear MasterCard|notify|Auditing SSD|");
        }
        lines.add("Citibank Clear MasterCard|script|Installing|00A4040010A0000000871001FFFFFFFF8901000000");
        tsm.stop();
        tsm = TsmServer.start(lines);
        System.setProperty("tsm.url", tsm.getUrl());

        ActivityController<NewCardInfoActivity> controller = details(CITI);
        controller.get().findViewById(R.id.btn_add_card).performClick();
        final ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Waiting for the first progress text makes sure the session has started before the screen
        // goes away.
        await(() -> "Initiating card download...".equals(shadowOf(progress).getMessage()));
        // Pausing, stopping and destroying the screen is what leaving it does.
        controller.pause().stop().destroy();

        // the agent takes direct SE access again once the session has stopped
        final Agent agent = Agent.getInstance();
        // seOpen throws for as long as the agent cannot open the SE, so the condition turns every
        // exception into a retry; seClose releases the SE again at once.
        await(() -> {
            try {
                agent.seOpen();
                agent.seClose();
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // No response script reached the server, so the session stopped before the script line at
        // its end.
        assertEquals(0, tsm.getResponseScripts().size());
        // no result dialog on the closed screen
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Starts the renewal of the SIM's prepaid card, linked to its service by AID as My Cards links cards. */
    private MyCardRenewSetupActivity renewPrepaid() throws Exception {
        // The first card findMyCards2 returns is taken as the prepaid card, so this relies on that
        // order and on the list not being empty. Every service whose ID equals that card's AID is
        // linked to it, the last match winning, and with no match the card stays unlinked. The
        // list and index 0 go into WalletSession, and the activation code "12345678" travels in
        // the intent's extra before the screen runs through setup.
        List<CardApplication> cards = CardWallet.getInstance().findMyCards2();
        for (ContactlessService service : ServiceListLoader.getInstance().getServices(app)) {
            if (service.getServiceId().equals(cards.get(0).getAid())) {
                cards.get(0).setContactlessService(service);
            }
        }
        WalletSession.getInstance().setItems(cards);
        WalletSession.getInstance().setCardIndex(0);
        Intent intent = new Intent(app, MyCardRenewSetupActivity.class).putExtra(WalletConstants.activationCodeExtra, "12345678");
        return Robolectric.buildActivity(MyCardRenewSetupActivity.class, intent).setup().get();
    }

    @Test
    public void renewFailureAndNoNetwork() throws Exception {
        tsm.stop();
        // The only scripted answer begins with a service name other than the card's, and the
        // renewal ends in the failure dialog.
        tsm = TsmServer.start(Arrays.asList("Other|end|Done|10"));
        System.setProperty("tsm.url", tsm.getUrl());
        renewPrepaid();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.lbl_renew_failure), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // no agent to launch the session: the renewal ends as a failure
        final AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        Agent kept = setAgent(null);
        // This screen is built from a bare intent and reuses the cards and index that renewPrepaid
        // left in WalletSession.
        Robolectric.buildActivity(MyCardRenewSetupActivity.class, new Intent(app, MyCardRenewSetupActivity.class)
                .putExtra(WalletConstants.activationCodeExtra, "12345678")).setup();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        // The agent is restored before the assertion, so the offline renewal that follows has one
        // again.
        setAgent(kept);
        assertEquals(app.getString(R.string.lbl_renew_failure), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MyCardRenewSetupActivity offline = renewPrepaid();
        // Offline, the message appears in the info label as soon as setup ends, and the progress
        // bar is hidden.
        assertEquals(app.getString(R.string.err_no_network), text(offline, R.id.lbl_info));
        assertEquals(View.GONE, offline.findViewById(R.id.progress_bar).getVisibility());
    }
}
