/*
 * Runs the My Cards page. On creation it shows a loading view and starts two background tasks, one
 * that reads the wallet's cards and one that checks for an app update. LoadCardsTask.loadCards
 * filters and labels the cards and attaches account, purse and service details to them. showCards
 * then swaps the loader for a list whose rows CardAdapter draws by card type. The loading flag is
 * shared between showCards and onResume, so returning to the page reloads the cards only once the
 * previous load has finished; CheckUpdateTask's result picks which showAlert dialog, if any,
 * appears.
 */
package sg.selmelio.m1.wallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

import sg.selmelio.m1.wallet.card.CardApplication;
import sg.selmelio.m1.wallet.card.CardInfo;
import sg.selmelio.m1.wallet.card.ContactlessService;
import sg.selmelio.m1.wallet.card.LoginLockout;
import sg.selmelio.m1.wallet.card.PurseBalanceInfo;
import sg.selmelio.m1.wallet.card.PurseInfo;
import sg.selmelio.m1.wallet.util.StreamUtils;
import sg.selmelio.m1.wallet.util.UncaughtExceptionLogger;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.MainActivity;
import sg.com.m1.nfcwallet.R;

/**
 * Controller for My Cards page.
 */
public final class MyCardsActivity extends Activity {

    /** Tag for debugging. */
    private static final String tag = MyCardsActivity.class.getSimpleName();

    /**
     * Shows an alert.
     *
     * @param id
     *            alert id
     */
    private void showAlert(int id) {
        // Dialog ids come from onResume (1020 for flight mode) and from showUpdatePrompt (1025 for
        // result 0, 1026 for result 1); any other id only logs a warning and shows nothing.
        switch (id) {
            case 1020:
                // flight mode is on
                AlertDialog.Builder builder = new AlertDialog.Builder(
                    MyCardsActivity.this);
                // The dialog cannot be cancelled, so it stays until OK is pressed, and OK opens
                // the system airplane mode settings screen.
                builder.setMessage(R.string.dialog_flight_mode_on).setTitle(
                    R.string.dialog_title_flight_mode_on)
                    .setIcon(R.drawable.dialog_airplane)
                    .setCancelable(false).setPositiveButton(
                        R.string.lbl_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // launch flight mode settings
                                Intent launchIntent = new Intent(
                                    android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                                // Request code 2008 is the value onActivityResult matches when the
                                // settings screen returns; nothing but a log line depends on it.
                                startActivityForResult(
                                    launchIntent,
                                    2008);
                            }
                        });
                builder.create().show();
                break;

            case 1025:
                // optional update available
                builder = new AlertDialog.Builder(
                    MyCardsActivity.this);
                // Optional update: Download opens the store listing and finishes this page, while
                // Cancel only dismisses the dialog and the page carries on.
                builder.setMessage(R.string.dialog_optional_update_available)
                    .setTitle(R.string.dialog_title_update_available)
                    .setIcon(R.drawable.dialog_info)
                    .setCancelable(false).setPositiveButton(
                        R.string.lbl_download,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=sg.com.m1.nfcwallet")));
                                finish();
                            }
                        }).setNeutralButton(R.string.lbl_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
                break;

            case 1026:
                // forced update available
                builder = new AlertDialog.Builder(
                    MyCardsActivity.this);
                // Forced update: unlike 1025 there is no Cancel button and the dialog cannot be
                // cancelled, so Download, which opens the store listing and finishes this page, is
                // the only way to leave it.
                builder.setMessage(R.string.dialog_force_update_available)
                    .setTitle(R.string.dialog_title_update_available)
                    .setIcon(R.drawable.dialog_info)
                    .setCancelable(false).setPositiveButton(
                        R.string.lbl_download,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=sg.com.m1.nfcwallet")));
                                finish();
                            }
                        });
                builder.create().show();
                break;

            default:
                // no action
                Log.w(tag, "Unknown dialog ID. id=" + id);
                break;
        }
    }

    @Override
    protected final void onActivityResult(int requestCode,
            int resultCode, Intent data) {
        // Logs every result, including request codes this page did not start.
        Log.i(tag, "requestCode=" + requestCode +
            ", resultCode=" + resultCode);

        // Only 2008, the flight mode settings request from showAlert, is recognised; nothing
        // changes on return, and flight mode is checked again when onResume runs.
        switch (requestCode) {
            case 2008:
                Log.i(tag, "REQUEST_CODE_FLIGHT_MODE_SETTINGS. resultCode=" +
                    resultCode);
                break;

            default:
                // ignore
                break;
        }
    }

    /** UI By border */
    private View titleBar;
    /** FAQ */
    private Button infoButton;
    /**
     * Bottom menu buttons; onCreate wires each one except My Cards to switch page.
     */
    private ImageButton mycardsMenuButton;
    private ImageButton newCardsMenuButton;
    private ImageButton promotionMenuButton;
    private ImageButton settingsMenuButton;

    /** loading/no network */
    private View loaderView;
    private ProgressBar loaderIcon;
    private TextView loaderText;

    /** Cards gallery */
    private View cardsView;
    private ImageView defaultImage;

    private ListView cardList;

    /** Network error/server error/loading cards */
    private boolean loading = true;
    /**
     * Read by showCards: when true, the loader shows the no-network text and no list is built.
     */
    private boolean networkError = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs UncaughtExceptionLogger as the default handler for every thread in the process,
        // replacing any handler set before; each new instance of this page installs its own.
        Thread.setDefaultUncaughtExceptionHandler(
            new UncaughtExceptionLogger(this));

        setContentView(R.layout.mycards);

        // UI By border
        titleBar = findViewById(R.id.titlebar);
        titleBar.setBackgroundResource(R.drawable.hdr_my_cards);

        // FAQ
        infoButton = (Button) findViewById(R.id.btn_info);
        infoButton.setVisibility(View.VISIBLE);
        infoButton.setBackgroundResource(R.drawable.btn_help);
        // The help page is started on top of this one without finishing it, so the help page's
        // back button returns here.
        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Intent i = new Intent(
                    getApplicationContext(), MyCardsHelpActivity.class);
                startActivity(i);
                overridePendingTransition(0, 0);
            }
        });

        // menu buttons
        mycardsMenuButton = (ImageButton)
            findViewById(R.id.menu_mycards);
        newCardsMenuButton = (ImageButton)
            findViewById(R.id.menu_newcards);
        promotionMenuButton = (ImageButton)
            findViewById(R.id.menu_promotion);
        settingsMenuButton = (ImageButton)
            findViewById(R.id.menu_settings);

        // loading/no network
        loaderView = findViewById(R.id.loader);
        loaderIcon = (ProgressBar) findViewById(R.id.loader_ico);
        loaderText = (TextView) findViewById(R.id.loader_txt);

        // Cards gallery
        cardsView = findViewById(R.id.mycards);
        defaultImage = (ImageView) findViewById(R.id.lbl_default);

        // list of cards
        cardList = (ListView) findViewById(R.id.mycards_list);

        // The loader stays visible and the card gallery hidden until showCards has a result.
        loaderView.setVisibility(View.VISIBLE);
        cardsView.setVisibility(View.GONE);

        // menu
        mycardsMenuButton
            .setBackgroundResource(R.drawable.menu_mycards_1);
        // The My Cards button shows its selected artwork and is made unclickable because this is
        // the current page.
        mycardsMenuButton.setClickable(false);

        // Each other menu button starts its page with no transition animation and finishes this
        // one, so switching pages does not leave My Cards instances in the back stack.
        newCardsMenuButton
            .setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Intent i = new Intent(
                        getApplicationContext(), NewCardsActivity.class);
                    startActivity(i);
                    overridePendingTransition(0, 0);
                    finish();
                }
            });

        promotionMenuButton
            .setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Intent i = new Intent(
                        getApplicationContext(), PromotionActivity.class);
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

        // cards are being loaded
        loading = true;

        // load my cards
        new LoadCardsTask().execute();

        // Runs alongside LoadCardsTask. loading is already true at this point, so the onResume
        // that follows onCreate does not start a second card load.
        new CheckUpdateTask().execute();
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Each pause refreshes WalletSession's activity state, and the timeout and login checks in
        // onResume are made against that same session.
        WalletSession.getInstance().refreshActivityState(
            getApplicationContext());
    }

    @Override
    public final void onResume() {
        super.onResume();

        WalletSession session = WalletSession.getInstance();
        // A timed-out session closes the page without starting anything new. Only the task root
        // clears the timed-out flag, so a page higher in the task finishes and leaves the flag set
        // for the pages beneath it.
        if (session.isTimedOut()) {
            if (isTaskRoot()) {
                session.clearTimedOut();
            }
            // do not create new Activity/Task.
            finish();
            overridePendingTransition(0, 0);
        } else {
            // check flight mode
            if (WalletUtils.isAirplaneModeOn(getApplicationContext())) {
                // Checked on every resume, so the alert reappears each time the page returns while
                // flight mode is still on, including after coming back from the settings screen.
                showAlert(1020);
            }

            // loading is true from onCreate until showCards runs, so the first resume and any
            // resume during a load skip this block. Later resumes show the loader again and reload
            // the cards.
            if (!loading) {
                loading = true;

                // show the loader again
                loaderView.setVisibility(View.VISIBLE);
                cardsView.setVisibility(View.GONE);

                // load my cards
                new LoadCardsTask().execute();
            }

            // Checked even after a reload has been started; an invalid login session sends the
            // user to MainActivity and closes this page.
            if (!session.isSessionValid(getApplicationContext())) {
                // login session expired
                Intent i = new Intent(
                    getApplicationContext(), MainActivity.class);
                startActivity(i);
                overridePendingTransition(0, 0);
                finish();
            }
        }
    }

    @Override
    protected final void onStop() {
        super.onStop();
    }

    /**
     * Adapter for card list.
     */
    public static final class CardAdapter
            extends BaseAdapter {

        /** Tag for debugging. */
        private static final String tag = CardAdapter.class
            .getSimpleName();

        /** Inflater. */
        private LayoutInflater inflater;
        /** List of cards. */
        private final List<CardApplication> cards;
        /** Activity. */
        private final Activity activity;
        /** Network error/loading/timeout view. */
        private final View loaderView;
        /** Cards gallery view. */
        private final View cardsView;

        /**
         * Constructor.
         *
         * @param c
         *            the Activity.
         * @param aList
         *            list of cards
         * @param theLoaderView
         *            the network error/loading view
         * @param theCardsView
         *            the cards gallery view
         */
        public CardAdapter(final Activity c,
                final List<CardApplication> aList,
                final View theLoaderView, final View theCardsView) {
            // The adapter holds the caller's list itself, not a copy, so getCount and getView read
            // whatever that list holds.
            activity = c;
            inflater = LayoutInflater.from(activity);
            cards = aList;
            loaderView = theLoaderView;
            cardsView = theCardsView;
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public Object getItem(final int position) {
            return cards.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Row ids are plain positions; the item click listener in showCards also works by
            // position.
            return position;
        }

        @Override
        public View getView(final int position, final View convertView,
                final ViewGroup parent) {

            // The preferences are used only for the card directory in the downloaded-artwork
            // branch below.
            WalletPrefs prefs = new WalletPrefs(activity);

            CardApplication card = cards.get(position);

            ViewHolder holder;
            View view;

            // Rows are recycled. A new row is inflated and its child views cached in a ViewHolder
            // tag; otherwise the recycled row's holder is reused. Every branch below must set or
            // hide each field it uses, because a recycled row still shows the card it held before.
            if (convertView == null) {
                view = inflater.inflate(R.layout.mycards_row, parent,
                    false);

                holder = new ViewHolder();
                holder.cardImage = (ImageView)
                    view.findViewById(R.id.card_img);
                holder.defaultMarker = (ImageView)
                    view.findViewById(R.id.card_default);
                holder.nameText = (TextView)
                    view.findViewById(R.id.card_name);
                holder.infoText = (TextView)
                    view.findViewById(R.id.card_info);
                holder.arrowImage = (ImageView)
                    view.findViewById(R.id.card_arrow);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // Reset on every bind because the PPMC branch without details and the
            // downloaded-artwork branch hide infoText; without this a recycled row would stay
            // hidden for a card that has details.
            holder.infoText.setVisibility(View.VISIBLE);

            // Financial cards are matched by AID in a fixed order. The first, second and third
            // known AIDs get built-in artwork, and any other financial card loads its image from
            // the card directory. Non-financial cards get the card_talritix_big image and purse
            // details.
            if (card.isFinancial()) {
                if (ContactlessService.isPpmcAid(card.getAid())) {
                    holder.cardImage
                        .setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.card_m1ppmc_big));
                    holder.nameText.setText(card.getLabel());

                    // get credit card obj from session
                    WalletSession ws = WalletSession.getInstance();

                    // Credit card details are fetched once and kept on the session as its
                    // credit card info, so later rows and rebinds reuse them without another fetch.
                    if (ws.getCreditCardInfo() == null) {
                        // session did not have obj. set new
                        try {
                            // A failed fetch is only logged, so the session value stays null and
                            // the next getView for such a row tries the fetch again.
                            ws.setCreditCardInfo(CardWallet
                                .getInstance().fetchCreditCardInfo(
                                    card.getAid()));
                        } catch (Exception e) {
                            Log.e(tag,
                                "Exception at setting ppmc obj. "
                                + e);
                        }
                    }

                    LoginLockout creditCardInfo = ws.getCreditCardInfo();

                    // With no details the row shows only the image and label.
                    if (creditCardInfo == null) {
                        // the details could not be read
                        holder.infoText.setVisibility(View.GONE);
                    } else {
                        holder.infoText.setText(activity
                            .getString(R.string.lbl_m1ppmc_acctno)
                            + ": "
                            + creditCardInfo.getFormattedPan()
                            + "\n"
                            + activity
                                .getString(R.string.lbl_m1ppmc_expiry)
                            + ": " + creditCardInfo.getExpiry());
                    }
                } else if (ContactlessService.isDbsOneTapAid(card
                        .getAid())) {
                    holder.cardImage
                        .setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.card_dbs_onetap_big));
                    holder.nameText.setText(card.getLabel());
                    holder.infoText.setText(activity
                        .getString(R.string.lbl_cc_pan)
                        + ": "
                        + card.getCcAccountInfo().maskPan(activity)
                        + "\n"
                        + activity.getString(R.string.lbl_cc_expiry)
                        + ": " + card.getCcAccountInfo().getExpiry());
                } else if (ContactlessService.isImagineAmexAid(card
                        .getAid())) {
                    holder.cardImage
                        .setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.card_imagine_amex_big));
                    holder.nameText.setText(card.getLabel());
                    // The masked PAN and expiry come from the card's CcAccountInfo; LoadCardsTask
                    // lists non-PPMC financial cards only when that info has a non-empty PAN.
                    holder.infoText.setText(activity
                        .getString(R.string.lbl_cc_pan)
                        + ": "
                        + card.getCcAccountInfo().maskPan(activity)
                        + "\n"
                        + activity.getString(R.string.lbl_cc_expiry)
                        + ": " + card.getCcAccountInfo().getExpiry());
                } else {
                    FileInputStream fis = null;

                    File dir = prefs.getCardDirectory();

                    try {
                        // load card image
                        String filename = card.getAid() + ".image";
                        // Artwork for any other financial card is stored as the AID followed by
                        // .image in the directory that WalletPrefs.getCardDirectory returns.
                        fis = new FileInputStream(new File(dir,
                            filename));
                        Bitmap img = BitmapFactory.decodeStream(fis);
                        // decodeStream reports undecodable data by returning null rather than
                        // throwing; throwing here routes that case into the same catch as a
                        // missing file.
                        if (img == null) {
                            throw new IOException("Cannot decode " + filename);
                        }
                        holder.cardImage.setImageBitmap(img);
                    } catch (Exception e) {
                        // Any failure, including a missing file or data that decodeStream cannot
                        // decode, falls back to the default card image.
                        holder.cardImage
                            .setImageDrawable(activity.getResources()
                                .getDrawable(R.drawable.card_default_big));
                        Log.w(tag, "Exception loading bitmap. " + e);
                    } finally {
                        // The stream is closed on every path through the try.
                        StreamUtils.closeInputStream(fis);
                    }

                    holder.nameText.setText(card.getLabel());
                    // Cards with downloaded artwork show only their label, with no detail text.
                    holder.infoText.setVisibility(View.GONE);
                }
            } else {
                holder.cardImage.setImageDrawable(activity.getResources()
                    .getDrawable(R.drawable.card_talritix_big));
                holder.nameText.setText(card.getLabel());

                // LoadCardsTask sets a purse record only after it has set the account info, so a
                // non-null purse here comes with the account info whose CAN is shown.
                PurseBalanceInfo infoDetails = card.getCepasPurseInfo();
                if (infoDetails != null) {
                    // The balance is kept in cents and shown in dollars: 1250 cents becomes 12.5,
                    // which is then formatted with the fmt_default_dollar_value pattern.
                    holder.infoText.setText(activity
                        .getString(R.string.lbl_talritix_can)
                        + ": "
                        + card.getCepasAccountInfo()
                            .getFormattedCan()
                        + "\n"
                        + activity.getString(R.string.lbl_balance)
                        + ": "
                        + new DecimalFormat(activity
                            .getString(R.string.fmt_default_dollar_value))
                        .format(infoDetails
                            .getBalanceInCents() * 0.01));
                }
            }

            // Setting resource 0 clears the marker, so a recycled row from a default card does not
            // keep its icon.
            if (card.isDefault()) {
                holder.defaultMarker
                    .setBackgroundResource(R.drawable.ic_default);
            } else {
                holder.defaultMarker.setBackgroundResource(0);
            }

            return view;
        }

        /** Cache containing list view elements. */
        private static final class ViewHolder {
            /** Card image view. */
            private ImageView cardImage;
            /** Default card icon. */
            private ImageView defaultMarker;
            /** Card name view. */
            private TextView nameText;

            /** Card details. */
            private TextView infoText;

            /** Forward arrow. */
            private ImageView arrowImage;

        }
    }

    /**
     * Load cards.
     */
    private final class LoadCardsTask extends
            AsyncTask<Void, Void, List<CardApplication>> {

        /**
         * Load cards.
         *
         * @param some
         *            nothing.
         *
         * @return list of cards
         */
        protected List<CardApplication> loadCards(final Void... some) {
            // A fresh list is built on each call. Cards are added in the order findMyCards2
            // returns them, and only when their details could be read.
            List<CardApplication> cardList = new LinkedList<CardApplication>();
            try {
                List<CardApplication> resultList = CardWallet
                    .getInstance().findMyCards2();

                // The default account's AID decides which purse card is marked default; when it is
                // null, every purse card is marked not default.
                PurseInfo defaultAccount = CardWallet.getInstance()
                    .getDefaultCepasAccountInfo();

                for (CardApplication card : resultList) {
                    // Purse cards are the transport cards plus the one card whose AID equals this
                    // literal; each gets account and purse details.
                    if (card.isTransport() ||
                        card.getAid().equals(
                            "A00000034100010102")) {
                        // Get the default Account purse info
                        PurseInfo accountInfo = null;
                        // The default account is reused for its own card instead of being fetched
                        // again; every other purse card fetches its account info by AID.
                        if (defaultAccount != null &&
                            defaultAccount.getAid().equals(card.getAid())) {
                            accountInfo = defaultAccount;
                            card.setDefault(true);
                        } else {
                            card.setDefault(false);
                            accountInfo = CardWallet
                                .getInstance().getCepasAccountInfo(
                                    card.getAid());
                        }
                        // A card whose account info or purse info cannot be read is dropped
                        // instead of being shown with partial data.
                        if (accountInfo != null) {
                            card.setCepasAccountInfo(accountInfo);

                            PurseBalanceInfo purseInfo = CardWallet
                                .getInstance()
                                .getCepasPurseInfo(
                                    card,
                                    accountInfo
                                        .getPurseId());

                            if (purseInfo != null) {
                                // if transactions fail, don't bother
                                // to display the card
                                card.setLabel(card.getName());
                                card
                                    .setCepasPurseInfo(purseInfo);
                                // the purse record carries the CAN the rows show
                                accountInfo.setCan(purseInfo.getCardSerialNumber());
                                cardList.add(card);
                            }
                        }

                    } else if (card.isFinancial()) {
                        // PPMC cards are filtered by expiry, and other financial cards must carry
                        // card details with a PAN.
                        if (ContactlessService
                            .isPpmcAid(card.getAid())) {
                            LoginLockout cardDetails = CardWallet
                                .getInstance().fetchCreditCardInfo(
                                    card.getAid());

                            // Update card list only for m1ppmc with non
                            // expiry date
                            try {
                                Calendar cal = Calendar
                                    .getInstance();
                                // Calendar.MONTH counts from 0, so 1 is added to compare it with
                                // the card's 1-based month.
                                int month = cal
                                    .get(Calendar.MONTH) + 1;
                                String[] details = cardDetails
                                    .getExpiry().split("/");
                                // MM/YY: skipped only when it expired before this month
                                int year = cal.get(Calendar.YEAR) % 100;
                                int expiryYear = Integer.parseInt(details[1]);
                                // Example: in June 2024 month is 6 and year is 24, so an expiry of
                                // 05/24 is skipped while 06/24 and 01/25 are kept. Null details, a
                                // missing slash or non-numeric parts throw, are caught below, and
                                // the card stays listed.
                                if (expiryYear < year || expiryYear == year
                                    && Integer.parseInt(details[0]) < month) {
                                    continue;
                                }
                            } catch (Exception e) {
                                // keep the card if the expiry can't be read
                            }
                            // The label comes from a string resource, not from the card name. On
                            // every load this card's AID is also stored in WalletPrefs as the
                            // default credit card under this device's id.
                            card.setLabel(getString(R.string.lbl_m1ppmc));
                            String deviceId = WalletUtils
                                .getDeviceId(getApplicationContext());
                            WalletPrefs walletPrefs = new WalletPrefs(
                                getApplicationContext());
                            walletPrefs
                                .setDefaultCc(deviceId, card.getAid());

                            cardList.add(card);
                        } else {
                            CardInfo ccDetails = card
                                .getCcAccountInfo();
                            // Non-PPMC financial cards are listed only when they carry card
                            // details with a non-empty PAN.
                            if (ccDetails != null
                                && !ccDetails.getPan().isEmpty()) {
                                if (ContactlessService
                                    .isDbsOneTapAid(card
                                        .getAid())) {
                                    // not listed; drop its default flag
                                    if (card.isDefault()) {
                                        // Cards with the DBS OneTap AID are never listed. If
                                        // such a card is the default, its default flag is cleared
                                        // through CardWallet first.
                                        CardWallet
                                            .getInstance()
                                            .disableDefaultCreditCard2(
                                                card);
                                    }
                                    // continue skips the cardList.add below, so the card never
                                    // appears in the list.
                                    continue;
                                } else if (ContactlessService
                                    .isImagineAmexAid(card.getAid())) {
                                    card.setLabel(getString(R.string.lbl_imagine_amex));

                                } else {
                                    card.setLabel(card.getName());
                                    // MyCardInfoCcActivity shows the card's service: the one the
                                    // service list keeps the card's image under (its AID).
                                    try {
                                        // Every service is compared, and the last one whose id
                                        // equals the AID is the one kept. If the service list
                                        // cannot be loaded this is only logged, and the card is
                                        // still listed without a service.
                                        for (ContactlessService service : ServiceListLoader
                                            .getInstance().getServices(getApplicationContext())) {
                                            if (service.getServiceId().equals(card.getAid())) {
                                                card.setContactlessService(service);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.w(tag, "No service list. " + e);
                                    }
                                }
                                cardList.add(card);
                            }
                        }
                    }
                }
            } catch (Exception ce) {
                // Any exception discards partial results, so showCards gets an empty list and
                // shows the no-cards message instead of a half-built list.
                cardList.clear();
                Log.e(tag,
                    "Exception at GetMyCardsTask.doInBackground() "
                    + ce);
            }
            return cardList;
        }

        /**
         * Show cards UI.
         *
         * @param cards
         *            list of cards
         */
        protected final void showCards(final List<CardApplication> cards) {
            // Runs on the UI thread after loadCards. Both outcome branches set loading to false,
            // so a later onResume starts a fresh load.
            if (networkError) {
                loaderIcon.setVisibility(View.GONE);
                loaderText.setText(getString(R.string.err_no_network));
                loading = false;
            } else {
                getApplicationContext();
                // A null list and an empty list both count as no cards.
                boolean cardsAcquired = cards != null && !cards.isEmpty();
                if (cardsAcquired) {
                    loaderView.setVisibility(View.GONE);
                    cardsView.setVisibility(View.VISIBLE);
                    // A new adapter wraps the list each load returns.
                    cardList.setAdapter(new CardAdapter(MyCardsActivity.this,
                        cards, loaderView, cardsView));
                    cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent,
                                final View v, final int position, long id) {
                            // save card list on session
                            WalletSession ws = WalletSession.getInstance();
                            // The gallery page reads the full list and the tapped position from
                            // the session, so both are stored before it starts; this page then
                            // finishes.
                            ws.setItems(cards);
                            ws.setCardIndex(position);
                            // open up mycardsgallery

                            startActivity(
                                new Intent(getApplicationContext(),
                                    MyCardsGalleryActivity.class));
                            overridePendingTransition(0, 0);
                            finish();

                        }
                    });
                } else {
                    loaderIcon.setVisibility(View.GONE);
                    loaderText.setText(getString(R.string.err_no_mycards));
                }
                loading = false;
            }
        }

        @Override
        protected List<CardApplication> doInBackground(Void... params) {
            // loadCards runs off the UI thread; it calls CardWallet, WalletPrefs and the service
            // list but touches no views.
            return loadCards(params);
        }

        @Override
        protected void onPostExecute(List<CardApplication> cards) {
            showCards(cards);
        }
    }

    /**
     * Checks whether an app update is available.
     */
    private final class CheckUpdateTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Check update then process for prompt to user.
         *
         * @param params
         *            nothing
         *
         * @return update check result, -1 if not checked or on error
         */
        protected Integer checkUpdate(final Void... params) {
            // -1 means no prompt. It is returned when the check is disabled, when there is no
            // network, or when checkForUpdate throws one of the three caught exceptions.
            Integer result = -1;

            WalletPrefs settings = new WalletPrefs(
                getApplicationContext());

            if (settings.isAppUpdateCheckEnabled()) {

                if (!WalletUtils.isNetworkAvailable(getApplicationContext())) {
                    // skip if no network
                    return result;
                }

                // checkForUpdate's result is passed on unchanged; showUpdatePrompt turns 0 and 1
                // into dialogs and ignores every other value.
                try {
                    // process for prompting user
                    result = WalletUtils.checkForUpdate(
                        getApplicationContext());
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(tag,
                        "NameNotFoundException at CheckAppUpdateTask.doInBackground: "
                            + e.getMessage());
                } catch (IOException e) {
                    Log.e(tag, "IOException at "
                        + "CheckAppUpdateTask.doInBackground: "
                        + e.getMessage());
                } catch (JSONException e) {
                    Log.e(tag, "JSONException at "
                        + "CheckAppUpdateTask.doInBackground: "
                        + e.getMessage());
                }
            }
            return result;
        }

        /**
         * Show the update dialog that fits the update check result.
         *
         * @param result
         *            update check result
         */
        protected void showUpdatePrompt(final Integer result) {
            // Runs on the UI thread from onPostExecute: 0 shows the optional dialog 1025, 1 shows
            // the forced dialog 1026, and any other value, including -1, shows nothing.
            switch (result) {
                case 0:
                    // remind to update optionally
                    showAlert(1025);
                    break;

                case 1:
                    // force user to update
                    showAlert(1026);
                    break;

                default:
                    // no update prompt
                    break;
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return checkUpdate(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // no dialog on a page that has been closed meanwhile
            if (!isFinishing()) {
                showUpdatePrompt(result);
            }
        }
    }

}
