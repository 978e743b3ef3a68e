package sg.selmelio.m1.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.selmelio.m1.wallet.ScreenTestSupport.IMSI;
import static sg.selmelio.m1.wallet.ScreenTestSupport.await;
import static sg.selmelio.m1.wallet.ScreenTestSupport.background;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.calnelio.tsm.SimTestSupport;
import com.calnelio.tsm.agentlibrary.proxy.Agent;
import com.calnelio.tsm.agentlibrary.proxy.Configuration;


import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import sg.com.m1.nfcwallet.R;

/** The settings screen's switches against a SIM table written here, and the menus of the four screens. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsActivityTest {

    private static final String CRS = "A00000015143525300 ", PPMC = "A00000000410101201";
    /** The card list: the PPMC card, flagged default (0701) or not (0700), then the status word. */
    private static final String LIST = CRS + "80F240000D 61204F09" + PPMC + "9F70020%s8701205F450A4D3120507265706169649000";
    /** CRS verify and NFC on answer 9000; NFC off is not answered (6D00); the PPMC card is default. */
    private static final String[] SIM = {CRS + "0020 9000", CRS + "80F0048003800140 9000", CRS + "80F00100 9000",
        String.format(LIST, "701")};
    /** As above, the PPMC card is not default, and setting it as default answers 9000. */
    private static final String[] SIM_NO_DEFAULT = {CRS + "0020 9000", CRS + "80F0048003800140 9000",
        CRS + "80F001010B4F09" + PPMC + " 9000", String.format(LIST, "700")};

    private NfcAdapter adapter;
    private WalletPrefs prefs;

    @Before
    public void setUp() throws Exception {
        adapter = ScreenTestSupport.phone(true);
        prefs = new WalletPrefs(RuntimeEnvironment.getApplication());
        useSim(SIM);
    }

    private static void useSim(String[] table) throws Exception {
        SimTestSupport.useTable(table);
        Agent.getInstance(new Configuration(), null, null);
    }

    /** After the last test the usual table is loaded again. */
    @AfterClass
    public static void restoreTable() throws Exception {
        SimTestSupport.restoreTable();
    }

    private static ActivityController<SettingsActivity> open() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        awaitLoaded(controller.get());
        return controller;
    }

    private static void awaitLoaded(final Activity activity) throws Exception {
        await(() -> activity.findViewById(R.id.settings).getVisibility() == View.VISIBLE);
    }

    @Test
    public void a_nfcSwitchNeedsPhoneNfcAndChangesTheSettingOnlyWhenTheSimAnswers9000() throws Exception {
        prefs.disableNfc();
        shadowOf(adapter).setEnabled(false);
        SettingsActivity activity = open().get();
        final Button nfc = activity.findViewById(R.id.nfc_service_btn);

        nfc.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_phone_nfc_off), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult wireless = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, wireless.intent.getAction());
        assertEquals(2001, wireless.requestCode);
        assertFalse(prefs.isNfcEnabled());

        shadowOf(adapter).setEnabled(true);
        nfc.performClick();
        assertFalse(nfc.isEnabled());
        await(nfc::isEnabled);
        assertTrue(prefs.isNfcEnabled());
        assertEquals(R.drawable.switch_on, background(nfc));

        // the SIM does not answer the off command with 9000: the setting and the switch stay on
        nfc.performClick();
        await(nfc::isEnabled);
        assertTrue(prefs.isNfcEnabled());
        assertEquals(R.drawable.switch_on, background(nfc));
    }

    @Test
    public void b_defaultPaymentOffDisablesTheDefaultCardAndRemembersIt() throws Exception {
        SettingsActivity activity = open().get();
        final Button payment = activity.findViewById(R.id.default_payment_btn);

        payment.performClick();
        await(payment::isEnabled);
        assertFalse(prefs.isDefaultPaymentOn());
        assertEquals(PPMC, prefs.getDefaultCc(IMSI));
        assertEquals(R.drawable.switch_off, background(payment));
    }

    @Test
    public void c_loadDrawsTheSwitchesFromTheSettingsAndResumeWarnsOfAirplaneMode() throws Exception {
        prefs.disableNfc();
        ActivityController<SettingsActivity> controller = open();
        SettingsActivity activity = controller.get();
        Button payment = activity.findViewById(R.id.default_payment_btn);
        assertEquals(R.drawable.switch_off, background(activity.findViewById(R.id.nfc_service_btn)));
        // default payment keeps its setting but is locked while NFC is off
        assertEquals(R.drawable.switch_on_2, background(payment));
        assertFalse(payment.isEnabled());

        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.settings).getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_flight_mode_on), shadowOf(dialog).getMessage());
        awaitLoaded(activity);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult airplane = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, airplane.intent.getAction());
        assertEquals(2008, airplane.requestCode);
    }

    @Test
    public void d_menusOfTheSettingsPromotionAndNfcReaderScreens() throws Exception {
        SettingsActivity settings = open().get();
        assertOpens(settings, R.id.manage_passcode, PasscodeManageActivity.class);
        assertEquals(2006, shadowOf(settings).getNextStartedActivityForResult().requestCode);
        assertOpens(settings, R.id.nfc_reader, NfcReaderActivity.class);
        assertMenu(settings, false);
        assertMenu(Robolectric.buildActivity(PromotionActivity.class).setup().get(), true);
        assertMenu(Robolectric.buildActivity(NfcReaderActivity.class).setup().get(), true);
        assertMenu(Robolectric.buildActivity(NfcReaderModeActivity.class).setup().get(), true);
    }

    private static void assertMenu(Activity activity, boolean withSettings) {
        assertOpens(activity, R.id.menu_mycards, MyCardsActivity.class);
        assertOpens(activity, R.id.menu_newcards, NewCardsActivity.class);
        assertOpens(activity, R.id.menu_promotion, PromotionActivity.class);
        if (withSettings) {
            assertOpens(activity, R.id.menu_settings, SettingsActivity.class);
        }
        assertTrue(activity.isFinishing());
    }

    private static void assertOpens(Activity activity, int id, Class<?> screen) {
        activity.findViewById(id).performClick();
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void e_defaultPaymentOnRestoresTheRememberedCard() throws Exception {
        useSim(SIM_NO_DEFAULT);
        prefs.disableDefaultPayment();
        prefs.setDefaultCc(IMSI, PPMC);
        SettingsActivity activity = open().get();
        final Button payment = activity.findViewById(R.id.default_payment_btn);

        payment.performClick();
        await(payment::isEnabled);
        assertTrue(prefs.isDefaultPaymentOn());
        assertEquals(R.drawable.switch_on, background(payment));
        assertTrue(ShadowLog.getLogsForTag("SettingsActivity").stream()
                .anyMatch(log -> log.msg.equals("setAsDefault success=true")));
    }
}
