/*
 * Shows the user's wallet cards in a swipeable gallery, opens a card's detail screen, and runs a
 * timed payment window from a sliding drawer. onCreate takes the card list from WalletSession,
 * fills it through loadCards when the session holds none, and binds it to CardGalleryAdapter, the
 * pager dots and the name label. Opening the drawer re-checks NFC state, then startPayment runs
 * PrepareForPaymentTask, which makes the selected card default and remembers the card it displaced
 * in a static field. On success a 30-second CardCountdownTimer shows the seconds left and closes
 * the drawer. A close after a start calls resetDefaultCard to put the earlier default back and
 * re-enables navigation.
 */
package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import sg.selmelio.m1.wallet.card.CardApplication;
import sg.selmelio.m1.wallet.card.ContactlessService;
import sg.selmelio.m1.wallet.card.PurseBalanceInfo;
import sg.selmelio.m1.wallet.card.PurseInfo;
import sg.selmelio.m1.wallet.util.StreamUtils;
import sg.selmelio.m1.wallet.util.UncaughtExceptionLogger;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.MainActivity;
import sg.com.m1.nfcwallet.R;
import sg.com.m1.nfcwallet.Styleables;

/**
 * My Cards gallery.
 */
@SuppressLint("HandlerLeak") @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public final class MyCardsGalleryActivity extends Activity {

    /**
     * Log tag.
     */
    private static final String TAG = MyCardsGalleryActivity.class
            .getSimpleName();

    /**
     * Sliding drawer that hosts the payment window. Its open and close listeners, set in onCreate,
     * start and tear down a payment. onBackPressed, onStop, the cancel button and the countdown's
     * onFinish all close it through animateClose.
     */
    SlidingDrawer drawer;

    /**
     * Card that was default before the payment window made another card default, or the selected
     * card itself when it already was. PrepareForPaymentTask writes it from its background thread,
     * and resetDefaultCard reads it and then sets it back to null on drawer close. Being static,
     * it is shared by every instance of this activity.
     */
    private static CardApplication currentDefaultCard = null;
    
    private View titleBar;

    /**
     * Navigation controls that startPayment disables and onDrawerClosed re-enables, which keeps
     * the user on this screen while a card is temporarily default. menuMyCardsButton is not in
     * that set and stays enabled.
     */
    private Button backButton;
    private Button infoButton;
    private ImageButton menuMyCardsButton;
    private ImageButton menuNewCardsButton;
    private ImageButton menuPromotionButton;
    private ImageButton menuSettingsButton;

    /**
     * Loader area. Its text shows the no-cards message when the list is empty and the generic
     * error when payment preparation fails.
     */
    private View loaderView;
    private ProgressBar loaderIcon;
    private TextView loaderText;

    private View myCardsView;
    private ImageView defaultLabel;
    private TextView cardNameText;
    /**
     * Gallery bound to CardGalleryAdapter. Its selected position is what the info button and the
     * drawer treat as the chosen card.
     */
    private MyGallery cardGallery;
    private Button payButton;
    /**
     * One dot per card, created only when there are at least two cards. pagerDots stays null
     * otherwise, so each use is guarded by pagerCount >= 2.
     */
    private ImageView[] pagerDots;
    /**
     * Number of cards in the adapter, read once in onCreate right after the adapter is set.
     */
    private int pagerCount;
    private LinearLayout pagerLayout;

    private View slideContent;
    /**
     * Picture shown inside the drawer for the card selected in the gallery, updated by
     * onItemSelected. As a static field it holds the view of whichever instance ran onCreate last.
     */
    private static ImageView cardImage;
    /**
     * Shows the seconds left in the payment window. Its text also works as a flag: non-empty means
     * a payment was started, which onDrawerClosed checks before restoring the default card.
     */
    private TextView timerText;
    private TextView instructionText;
    private Button cancelButton;
    private ProgressBar progressBar;

    private Handler handler = new Handler();
    /**
     * Created fresh by each successful PrepareForPaymentTask and stopped by countdownHandler once
     * the count reaches zero.
     */
    private CountdownThread countdownThread;

    /**
     * Payment window of 30 000 ms with a tick every 1000 ms. The same instance is started for each
     * payment and cancelled when the drawer closes.
     */
    private final CardCountdownTimer cardCountdownTimer = new CardCountdownTimer(
            30 * 1000, 1000);

    /**
     * The same list object the session holds, read in onCreate. Click handlers put it back into
     * the session together with the chosen index before opening a detail screen.
     */
    private List<CardApplication> cards = null;

    /**
     * Receives CountdownThread's messages on the looper of the thread that built the activity.
     * When the reported total reaches zero or below, it stops the thread's loop.
     */
    private final Handler countdownHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {

            // A message without a "total" entry reads as 0, so it would also stop the thread.
            int total = msg.getData().getInt("total");

            if (total <= 0) {

                countdownThread.setRunning(0);
            }
        }
    };
    
    /**
     * Background work that makes the gallery's selected card the default for a payment and returns
     * true on success. Any exception, including an index outside the session list, is logged and
     * yields false.
     */
    private final class PrepareForPaymentTask extends AsyncTask<Void, Void, Boolean> {
        
        @Override
        protected Boolean doInBackground(final Void... params) {
            
            boolean success = false;
            
            try {

                // The selected card comes from the session's list and index. onDrawerOpened sets
                // the index from the gallery just before startPayment runs.
                final WalletSession session = WalletSession.getInstance();

                final List<CardApplication> cards = session.getItems();
                final CardApplication selectedCard = cards.get(session.getCardIndex());

                final WalletPrefs walletPrefs = new WalletPrefs(
                        getApplicationContext());
                // The payment AID is stored before any default change, so it stays recorded even
                // when setAsDefaultCard later fails.
                walletPrefs.setPaymentAid(selectedCard.getAid());

                // Cards fall into two families: transport cards together with the fixed AID
                // literal, and financial cards. Only a default card of the selected card's own
                // family is remembered for restoring. Example: picking a non-default financial
                // card while another financial card is default stores that other card in
                // currentDefaultCard.
                if (!selectedCard.isDefault()) {
                    if (selectedCard.isTransport() || selectedCard.getAid().equals("A00000034100010102")) {

                        // loop to find an existing CEPAS default card
                        for (final CardApplication card : cards) {
                            if ((card.isTransport() || card.getAid().equals("A00000034100010102")) && card.isDefault()) {
                                // Only the first default card of the family is remembered; break
                                // ends the search.
                                currentDefaultCard = card;
                                Log.i(MyCardsGalleryActivity.TAG,
                                        "currentDefaultCEPAS="
                                                + currentDefaultCard);
                                break;
                            }
                        }

                    } else {

                        // loop to find an existing CC default card
                        for (final CardApplication card : cards) {
                            // Only financial cards are searched here, and the first default one
                            // among them is taken.
                            if (card.isFinancial() && card.isDefault()) {
                                currentDefaultCard = card;
                                Log.i(MyCardsGalleryActivity.TAG,
                                        "currentDefaultCC="
                                                + currentDefaultCard);
                                break;
                            }
                        }

                    }
                    // When no default of the same family exists, currentDefaultCard is not written
                    // here. resetDefaultCard then treats a null value as no previous default and
                    // calls disableDefaultCreditCard2 on the selected card instead.
                    success = CardWallet.getInstance().setAsDefaultCard(
                            selectedCard);
                } else {
                    // A card that is already default needs no change. Recording it as
                    // currentDefaultCard makes resetDefaultCard set it as default again on close.
                    success = true;
                    currentDefaultCard = selectedCard;
                }

            } catch (final Exception e) {
                
                // On an exception success stays false, even if currentDefaultCard was already
                // assigned above.
                Log.e(MyCardsGalleryActivity.TAG,
                        "Exception at PrepareForPaymentTask.doInBackground() "
                                + e);
            }

            return success;
        }
        
        @SuppressLint("HandlerLeak") @Override
        protected void onPostExecute(final Boolean success) {
            
            // On failure the drawer is closed. Because startPayment has already set timerText to
            // "30", onDrawerClosed still runs resetDefaultCard and re-enables the buttons.
            if (!success) {
                
                loaderIcon.setVisibility(View.GONE);
                loaderText.setText(getString(R.string.err_generic));

                if (drawer.isOpened() && drawer.isShown()) {
                    drawer.animateClose();
                }

                WalletUtils.showToast(
                        getLayoutInflater(), getApplicationContext(), R.string.lbl_payment_pls_try_another_card);
 
            } else {
                // Both countdowns start only after the default change succeeded. A new thread is
                // built each time because a Thread can be started only once.
                countdownThread = new CountdownThread(countdownHandler);
                countdownThread.start();

                // This timer drives the visible seconds and, through onFinish, closes the drawer
                // after 30 s.
                cardCountdownTimer.start();
            }
        }

    }
    
    /**
     * Shows the dialog for the given id.
     * 
     * @param dialogId
     *            the dialog id
     */
    private final void showWalletDialog(final int dialogId) {

        // Each case builds and shows a new AlertDialog, and unknown ids only log a warning. Ids
        // 1001, 1003 and 1016 are raised from onDrawerOpened, and 1020 from onResume.
        switch (dialogId) {

            // phone NFC off
            case 1001:
                final AlertDialog.Builder nfcBuilder = new AlertDialog.Builder(
                        this);
                nfcBuilder
                        .setMessage(R.string.dialog_phone_nfc_off)
                        .setTitle(R.string.dialog_title_info)
                        .setIcon(R.drawable.dialog_info)
                        .setCancelable(true)
                        .setPositiveButton(R.string.lbl_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        Intent nfcIntent;
                                        // ACTION_NFC_SETTINGS exists from API 16 onward. Older
                                        // releases get the wireless settings screen instead.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            nfcIntent = new Intent(
                                                    Settings.ACTION_NFC_SETTINGS);
                                        } else {
                                            nfcIntent = new Intent(
                                                    Settings.ACTION_WIRELESS_SETTINGS);
                                        }

                                        // Request code 2001 comes back through onActivityResult,
                                        // which only logs it.
                                        startActivityForResult(nfcIntent,
                                                2001);

                                        overridePendingTransition(0, 0);
                                    }
                                })
                        .setNegativeButton(R.string.lbl_cancel,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        dialog.cancel();
                                    }
                                });
                final AlertDialog nfcAlert = nfcBuilder.create();
                nfcAlert.show();
                break;

            // application NFC off
            case 1003:
                final AlertDialog.Builder nfcAppBuilder = new AlertDialog.Builder(
                        this);
                nfcAppBuilder
                        .setMessage(R.string.dialog_application_nfc_off)
                        .setTitle(R.string.dialog_title_info)
                        .setIcon(R.drawable.dialog_info)
                        .setCancelable(true)
                        .setPositiveButton(R.string.lbl_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {

                                        // Opens this app's SettingsActivity without finishing this
                                        // screen, so back returns here.
                                        final Intent intent = new Intent(
                                                getApplicationContext(),
                                                SettingsActivity.class);
                                        startActivity(intent);

                                        overridePendingTransition(0, 0);
                                    }
                                })
                        .setNegativeButton(R.string.lbl_cancel,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        dialog.cancel();
                                    }
                                });
                final AlertDialog nfcAppAlert = nfcAppBuilder.create();
                nfcAppAlert.show();
                break;

            // flight mode on
            case 1020:
                final AlertDialog.Builder flightModeBuilder = new AlertDialog.Builder(
                        this);
                flightModeBuilder
                        .setMessage(R.string.dialog_flight_mode_on)
                        .setTitle(R.string.dialog_title_flight_mode_on)
                        .setIcon(R.drawable.dialog_airplane)
                        .setCancelable(true)
                        .setPositiveButton(R.string.lbl_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        final Intent flightModeIntent = new Intent(
                                                Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                                        // Request code 2008 is only logged by onActivityResult.
                                        startActivityForResult(
                                                flightModeIntent,
                                                2008);
                                    }
                                })
                        .setNegativeButton(R.string.lbl_cancel,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        dialog.cancel();
                                    }
                                });
                final AlertDialog flightModeAlert = flightModeBuilder.create();
                flightModeAlert.show();
                break;

            // DBS mobile banking not activated
            case 1016:

                // Uses a custom layout holding a don't-show-again checkbox, shown alongside the
                // standard message and buttons.
                final LayoutInflater inflater = getLayoutInflater();
                final View dbsLayout = inflater.inflate(R.layout.custom_dialogbox,
                        null);
                final CheckBox dontShow = (CheckBox) dbsLayout
                        .findViewById(R.id.dont_show_again);
                dontShow.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        // The reminder is hidden as soon as the box is ticked, before any button
                        // is pressed. Unticking does not undo it, because only the checked branch
                        // writes.
                        if (isChecked) {

                            WalletPrefs prefs = new WalletPrefs(
                                    getApplicationContext());
                            prefs.hideDbsReminder();

                        }

                    }
                });
                final AlertDialog.Builder dbsBuilder = new AlertDialog.Builder(
                        this);
                dbsBuilder
                        .setMessage(R.string.dialog_dbs_onetap_not_activated)
                        .setTitle(R.string.dialog_title_info)
                        .setIcon(R.drawable.dialog_info)
                        .setView(dbsLayout)
                        .setCancelable(false)
                        .setPositiveButton(R.string.lbl_dbs_mbanking,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {

                                        final PackageManager manager = getPackageManager();
                                        // Launches the installed app for that package. When no
                                        // launch intent exists, it falls back to the store listing
                                        // through a market: URI.
                                        Intent i = manager
                                                .getLaunchIntentForPackage("com.dbs");
                                        if (i != null) {

                                            startActivity(i);
                                        } else {
                                            Intent goToMarket = new Intent(
                                                    Intent.ACTION_VIEW)
                                                    .setData(Uri
                                                            .parse("market://details?id=com.dbs"));
                                            startActivity(goToMarket);
                                        }

                                    }
                                })
                        .setNeutralButton(R.string.lbl_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {

                                        // The neutral button continues into the payment that
                                        // onDrawerOpened held back by showing this dialog instead
                                        // of calling startPayment.
                                        startPayment();
                                    }
                                });
                final AlertDialog dbsAlert = dbsBuilder.create();
                dbsAlert.show();
                break;

            // PPMC card not activated
            case 1008:

                final AlertDialog.Builder ppmcBuilder = new AlertDialog.Builder(
                        this);
                ppmcBuilder
                        .setMessage(R.string.m1ppmc_actvn_err_not_activated)
                        .setTitle(R.string.dialog_title_info)
                        .setIcon(R.drawable.dialog_info)
                        .setCancelable(true)
                        .setPositiveButton(R.string.lbl_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        dialog.cancel();
                                    }
                                });
                final AlertDialog ppmcAlert = ppmcBuilder.create();
                ppmcAlert.show();
                break;

            // force close
            case 1021:
                // The dialog cannot be dismissed by touch or back. Restart opens MainActivity and
                // finishes this screen, while close only dismisses the dialog.
                final AlertDialog.Builder forceCloseBuilder = new AlertDialog.Builder(
                        this);
                forceCloseBuilder
                        .setMessage(R.string.dialog_force_close)
                        .setTitle(R.string.dialog_title_force_close)
                        .setIcon(R.drawable.dialog_error)
                        .setCancelable(false)
                        .setPositiveButton(R.string.lbl_restart,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        final Intent intent = new Intent(
                                                getApplicationContext(),
                                                MainActivity.class);
                                        startActivity(intent);

                                        overridePendingTransition(0, 0);
                                        finish();
                                    }
                                })
                        .setNeutralButton(R.string.lbl_close,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        dialog.cancel();
                                    }
                                });
                final AlertDialog forceCloseAlert = forceCloseBuilder.create();
                forceCloseAlert.show();
                break;

            default:
                Log.w(TAG, "Unknown dialog ID. id=" + dialogId);
                break;
        }
    }

    /**
     * Supplies one gallery view per card. It picks a built-in picture by card kind or loads a
     * stored image file, and marks default cards. getItem and getItemId both return the position,
     * not the card.
     */
    public static final class CardGalleryAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private int backgroundRes;
        private Context context;

        private final List<CardApplication> cards;

        public CardGalleryAdapter(final Context context,
                final List<CardApplication> cards) {
            this.context = context;
            this.cards = cards;

            // Reads the theme's gallery item background once, with 0 as the fallback when the
            // attribute is absent. The TypedArray must be recycled after use.
            final TypedArray typedArray = context
                    .obtainStyledAttributes(Styleables.MyCardsGalleryStyle.MyCardsGallery);
            backgroundRes = typedArray
                    .getResourceId(
                            Styleables.MyCardsGalleryStyle.MyCardsGallery_android_galleryItemBackground,
                            0);

            typedArray.recycle();

            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public Object getItem(final int position) {
            return position;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView,
                final ViewGroup parent) {

            // Created on each call, to reach the card directory that holds stored pictures.
            final WalletPrefs walletPrefs = new WalletPrefs(context);

            final CardApplication card = cards.get(position);
            View view = convertView;
            ViewHolder holder;

            // Reuses a recycled view and its ViewHolder when the gallery supplies one, which
            // avoids repeating findViewById.
            if (view == null) {
                view = inflater.inflate(R.layout.mycards_gallery_item, parent,
                        false);
                holder = new ViewHolder();

                holder.cardImage = (ImageView) view
                        .findViewById(R.id.card_img);
                holder.cardInfo = (TextView) view.findViewById(R.id.card_info);
                holder.defaultIcon = (ImageView) view
                        .findViewById(R.id.card_default);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Only density is copied into this fresh DisplayMetrics. It selects one of three fixed
            // margin sets below.
            final DisplayMetrics metrics = new DisplayMetrics();
            metrics.density = context.getResources().getDisplayMetrics().density;

            if (card.isFinancial()) {

                // Among financial cards, one kind gets a fixed picture and two kinds get a fixed
                // picture plus masked number and expiry text. Every other financial card gets a
                // picture loaded from disk.
                if (ContactlessService.isPpmcAid(card
                        .getAid())) {
                    holder.cardImage.setImageDrawable(context.getResources()
                            .getDrawable(R.drawable.card_m1ppmc_big));

                } else if (ContactlessService.isDbsOneTapAid(
                        card.getAid())) {
                    holder.cardImage.setImageDrawable(context.getResources()
                            .getDrawable(R.drawable.card_dbs_onetap_big));
                    holder.cardInfo.setVisibility(View.VISIBLE);
                    // The masked PAN and the expiry are drawn over the card picture on two lines.
                    holder.cardInfo.setText(card.getCcAccountInfo().maskPan(context) + "\n"
                            + card.getCcAccountInfo().getExpiry());
                    Typeface typeface = Typeface.createFromAsset(
                            context.getAssets(), "fonts/halter.ttf");
                    holder.cardInfo.setTypeface(typeface);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.cardInfo
                            .getLayoutParams();

                    // setMargins takes raw pixels, so each density band gets its own fixed values.
                    // Example: density 2.0 falls in the middle band and gets left 38 and bottom
                    // 35, while density 1.5 falls to the last band and gets 24 and 22.
                    if (metrics.density >= 3.0) {
                        params.setMargins(58, 0, 0, 55);
                    } else if (metrics.density < 3.0 && metrics.density >= 2.0) {
                        params.setMargins(38, 0, 0, 35);
                    } else {

                        params.setMargins(24, 0, 0, 22);
                    }

                    holder.cardInfo.setLayoutParams(params);
                    holder.cardInfo.setGravity(Gravity.RIGHT);
                } else if (ContactlessService.isImagineAmexAid(
                        card.getAid())) {
                    holder.cardImage.setImageDrawable(context.getResources()
                            .getDrawable(R.drawable.card_imagine_amex_big));
                    holder.cardInfo.setVisibility(View.VISIBLE);
                    // Here a blank line separates number and expiry, and the text aligns left,
                    // unlike the case above.
                    holder.cardInfo.setText(card.getCcAccountInfo().maskPan(context) + "\n\n"
                            + card.getCcAccountInfo().getExpiry());
                    Typeface typeface = Typeface.createFromAsset(
                            context.getAssets(), "fonts/halter.ttf");
                    holder.cardInfo.setTypeface(typeface);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.cardInfo
                            .getLayoutParams();

                    // Same banding as above with larger offsets: density 3.0 or more gives left 98
                    // and bottom 98.
                    if (metrics.density >= 3.0) {
                        params.setMargins(98, 0, 0, 98);
                    } else if (metrics.density < 3.0 && metrics.density >= 2.0) {
                        params.setMargins(66, 0, 0, 66);
                    } else {

                        params.setMargins(41, 0, 0, 42);
                    }

                    holder.cardInfo.setLayoutParams(params);
                    holder.cardInfo.setGravity(Gravity.LEFT);
                } else {
                    // Other financial cards use a picture saved as the AID plus ".image" in the
                    // card directory.
                    final File dir = walletPrefs.getCardDirectory();

                    // Any failure to open, read or decode the file falls back to the default card
                    // picture. The stream is closed in finally whether or not decoding succeeded.
                    FileInputStream fis = null;
                    try {
                        final String filename = card.getAid() + ".image";
                        fis = new FileInputStream(new File(dir, filename));
                        final Bitmap bm = BitmapFactory.decodeStream(fis);
                        if (bm == null) {
                            throw new IOException("Cannot decode " + filename);
                        }

                        holder.cardImage.setImageBitmap(bm);
                    } catch (final Exception e) {
                        holder.cardImage.setImageDrawable(context
                                .getResources().getDrawable(
                                        R.drawable.card_default_big));
                        Log.w(TAG, "Exception loading bitmap. " + e);
                    } finally {
                        StreamUtils.closeInputStream(fis);
                    }
                }

            } else {

                // Non-financial cards all share one fixed picture.
                holder.cardImage.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.card_talritix_big));
            }

            // The default marker is set for default cards and cleared for the others.
            if (card.isDefault()) {
                holder.defaultIcon.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.ic_default));
            } else {
                holder.defaultIcon.setImageDrawable(null);
            }

            // The theme background resource is set first, then the next line replaces it with a
            // transparent colour.
            view.setBackgroundResource(backgroundRes);
            view.setBackgroundColor(Color.TRANSPARENT);

            return view;
        }

        /**
         * Caches the three child views of a gallery item and is stored as that view's tag.
         */
        private static final class ViewHolder {

            private ImageView cardImage;
            private TextView cardInfo;
            private ImageView defaultIcon;
        }

    }

    /**
     * Counts down from 30 in 40 ms steps and posts each value to the handler until told to stop.
     * Example: totals 30, 29, … reach 0 on the 31st message, about 31 × 40 = 1240 ms after start,
     * and countdownHandler then calls setRunning(0). This count is separate from the visible
     * 30-second timer.
     */
    private class CountdownThread extends Thread {

        /**
         * A value of 1 keeps run looping and any other value ends it. The main thread writes it
         * through setRunning while this thread reads it.
         */
        int running;
        int countdown;

        @SuppressLint("HandlerLeak")
        Handler handler;

        @SuppressLint("HandlerLeak") CountdownThread(final Handler handler) {
            this.handler = handler;
        }

        public void setRunning(final int running) {
            this.running = running;
        }

        @Override
        public void run() {

            running = 1;
            countdown = 30;

            // The loop ends only after setRunning changes running. An interrupt is logged and the
            // loop carries on.
            while (running == 1) {
                try {
                    Thread.sleep(40);
                } catch (final InterruptedException t) {
                    Log.e("ERROR", "Thread was Interrupted");
                }
                // Each message carries the current count in a Bundle under "total".
                final android.os.Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("total", countdown);
                msg.setData(bundle);
                handler.sendMessage(msg);

                countdown = countdown - 1;
            }
        }

    }

    /**
     * Drives the visible payment window. onTick shows the whole seconds left, and onFinish closes
     * the drawer, which triggers onDrawerClosed's cleanup.
     */
    private class CardCountdownTimer extends CountDownTimer {

        public CardCountdownTimer(final long millisInFuture,
                final long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            drawer.animateClose();

        }

        @Override
        public void onTick(final long millisUntilFinished) {
            // Integer division truncates: 29 500 ms left shows "29".
            timerText.setText(Long.toString((millisUntilFinished / 1000)));

        }

    }

    /**
     * Opens the detail screen that matches the card's kind and finishes this one. It does nothing
     * while the drawer is open, so tapping a card cannot leave the payment window. Callers store
     * the list and index in the session beforehand.
     */
    private final void openCard(final CardApplication card, final WalletSession session) {
        if (!(drawer.isOpened() && drawer.isShown())) {
                        
            // Transport cards and the fixed AID literal share one screen. The ContactlessService
            // checks tell three other kinds apart, and MyCardInfoCcActivity takes any other card.
            if (card.isTransport() || card.getAid().equals("A00000034100010102")) {

                final Intent intent = new Intent(getApplicationContext(),
                        MyCardInfoCepasActivity.class);
                startActivity(intent);

                MyCardsGalleryActivity.this.overridePendingTransition(0, 0);
                MyCardsGalleryActivity.this.finish();
            } else {
                if (ContactlessService.isPpmcAid(card.getAid())) {

                    final Intent intent = new Intent(getApplicationContext(),
                            MyCardInfoPPMCActivity.class);
                    startActivity(intent);

                    MyCardsGalleryActivity.this.overridePendingTransition(0, 0);
                    MyCardsGalleryActivity.this.finish();
                } else if (ContactlessService.isDbsOneTapAid(
                        card.getAid())) {

                    final Intent intent = new Intent(getApplicationContext(),
                            MyCardInfoDBSOneTapActivity.class);
                    startActivity(intent);

                    MyCardsGalleryActivity.this.overridePendingTransition(0, 0);
                    MyCardsGalleryActivity.this.finish();
                } else if (ContactlessService.isImagineAmexAid(
                        card.getAid())) {

                    final Intent intent = new Intent(getApplicationContext(),
                            MyCardInfoImagineAMEXActivity.class);
                    startActivity(intent);

                    MyCardsGalleryActivity.this.overridePendingTransition(0, 0);
                    MyCardsGalleryActivity.this.finish();
                }

                else {

                    final Intent intent = new Intent(getApplicationContext(),
                            MyCardInfoCcActivity.class);
                    startActivity(intent);

                    MyCardsGalleryActivity.this.overridePendingTransition(0, 0);
                    MyCardsGalleryActivity.this.finish();
                }
            }
        }
    }
    
    /**
     * Locks navigation, marks the drawer content clickable and sets timerText to "30" before the
     * background task runs. Setting timerText here is what makes onDrawerClosed run its cleanup,
     * even if the task later fails.
     */
    private final void startPayment() {
        
        backButton.setEnabled(false);
        infoButton.setEnabled(false);
        menuNewCardsButton.setEnabled(false);
        menuPromotionButton.setEnabled(false);
        menuSettingsButton.setEnabled(false);

        slideContent.setClickable(true);

        final int defaultTimer = 30;
        timerText.setText(Integer.toString(defaultTimer));
        
        new PrepareForPaymentTask().execute();
    }

    /**
     * Method to get the card information and collect them into a list.
     * 
     * @return list of card applications
     */
    private final List<CardApplication> loadCards() {

        // Builds the gallery list from CardWallet. Transport-family cards are kept only when both
        // purse info and purse balance are found. Financial cards are kept when isPpmcAid matches
        // or when they have credit card account info. Any other card is dropped.
        final List<CardApplication> list = new LinkedList<CardApplication>();

        try {

            final List<CardApplication> cards = CardWallet.getInstance()
                    .findMyCards2();
            // The current default purse is fetched once. A card whose AID equals the purse's AID
            // is marked default and reuses it instead of a fresh lookup, and every other
            // transport-family card is marked not default.
            final PurseInfo currentPurse = CardWallet.getInstance().getDefaultCepasAccountInfo();

            for (final CardApplication card : cards) {

                if (card.isTransport() || card.getAid().equals("A00000034100010102")) {
                    PurseInfo purseInfo;

                    if ((currentPurse != null)
                            && (currentPurse.getAid()
                                    .equals(card.getAid()))) {
                        card.setDefault(true);
                        purseInfo = currentPurse;
                    } else {
                        card.setDefault(false);
                        purseInfo = CardWallet
                                .getInstance().getCepasAccountInfo(
                                        card.getAid());
                    }

                    if (purseInfo != null) {
                        card.setCepasAccountInfo(purseInfo);
                        final PurseBalanceInfo purseBalance = CardWallet
                                .getInstance().getCepasPurseInfo(card,
                                        purseInfo.getPurseId());
                        if (purseBalance != null) {
                            card.setName(card.getLabel());
                            card.setCepasPurseInfo(purseBalance);
                            // The purse's CAN is filled from the balance's card serial number
                            // before the card is added.
                            purseInfo.setCan(purseBalance.getCardSerialNumber());
                            list.add(card);
                        }
                    }
                } else {

                    if (card.isFinancial()) {
                        if (ContactlessService.isPpmcAid(card
                                .getAid())) {
                            card.setName(getString(R.string.lbl_m1ppmc));
                            list.add(card);
                        } else {
                            // Financial cards without account info are skipped. Kept cards that
                            // match neither name check keep the name they already had.
                            if (card.getCcAccountInfo() != null) {
                                if (ContactlessService.isDbsOneTapAid(
                                        card.getAid())) {
                                    card.setName(getString(R.string.lbl_dbs_onetap));
                                } else {
                                    if (ContactlessService
                                            .isImagineAmexAid(card.getAid())) {
                                        card.setName(getString(R.string.lbl_imagine_amex));
                                    }
                                }
                                list.add(card);
                            }
                        }
                    }
                }
            }

        } catch (final Exception e) {
            // Any exception empties the whole list, so a partial read never reaches the gallery,
            // and onCreate then shows the no-cards text.
            list.clear();
            Log.e(TAG, "Exception at GetMyCardsTask.doInBackground() " + e);
        }

        return list;
    }
    
    /**
     * Undoes the default change made for a payment. When a remembered card with a non-null AID
     * exists, that card is made default again. When none is remembered, disableDefaultCreditCard2
     * is called on the selected card, and a remembered card with a null AID triggers neither call.
     * The field is cleared afterwards in every case, so the next payment starts from null.
     */
    private final void resetDefaultCard() {

        if (currentDefaultCard != null) {
            if (currentDefaultCard.getAid() != null) {
                final boolean success = CardWallet
                        .getInstance().setAsDefaultCard(
                                currentDefaultCard);
                Log.i(MyCardsGalleryActivity.TAG, "setAsDefault "
                        + currentDefaultCard + ", success=" + success);
            }
        } else {
            final WalletSession session = WalletSession.getInstance();

            final CardApplication selectedCard = session.getItems().get(
                    session.getCardIndex());
            final boolean success = CardWallet.getInstance().disableDefaultCreditCard2(
                    selectedCard);
            Log.i(MyCardsGalleryActivity.TAG, "unsetAsDefault "
                    + selectedCard + ", success=" + success);
        }
        currentDefaultCard = null;
    }

    /**
     * Results from the settings screens are only logged. The NFC and airplane checks run again in
     * onDrawerOpened and onResume.
     */
    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        Log.i(TAG, "requestCode=" + requestCode + ", resultCode=" + resultCode);
        switch (requestCode) {

            case 2001:
                Log.i(TAG, "REQUEST_CODE_WIRELESS_SETTINGS. resultCode="
                        + resultCode);
                break;
            case 2008:
                Log.i(TAG, "REQUEST_CODE_FLIGHT_MODE_SETTINGS. resultCode="
                        + resultCode);
                break;
            default:
                break;
        }
    }
    
    /**
     * With the payment drawer open, back only closes it, which runs the payment cleanup. Otherwise
     * the default back handling runs, then MyCardsActivity is opened and this screen finishes.
     */
    @Override
    public void onBackPressed() {
        
        if (drawer.isOpened() && drawer.isShown()) {
            drawer.animateClose();

        } else {
            super.onBackPressed();

            final Intent intent = new Intent(getApplicationContext(),
                    MyCardsActivity.class);
            startActivity(intent);

            MyCardsGalleryActivity.this.overridePendingTransition(0, 0);
            MyCardsGalleryActivity.this.finish();
        }
    }

    /**
     * Wires navigation, loads or reuses the session's cards, and builds the gallery, pager dots
     * and drawer listeners. With no cards it returns right after setting the message, which leaves
     * the gallery adapter, info button and drawer listeners unset.
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // This handler is process-wide and applies to uncaught exceptions on every thread, not
        // just this activity's.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionLogger(this));

        setContentView(R.layout.mycards_gallery);

        // init views
        titleBar = findViewById(R.id.titlebar);
        titleBar.setBackgroundResource(R.drawable.hdr_my_cards);

        menuMyCardsButton = (ImageButton) findViewById(R.id.menu_mycards);
        menuNewCardsButton = (ImageButton) findViewById(R.id.menu_newcards);
        menuPromotionButton = (ImageButton) findViewById(R.id.menu_promotion);
        menuSettingsButton = (ImageButton) findViewById(R.id.menu_settings);

        loaderView = findViewById(R.id.loader);
        loaderIcon = (ProgressBar) findViewById(R.id.loader_ico);
        loaderText = (TextView) findViewById(R.id.loader_txt);

        myCardsView = findViewById(R.id.mycards);
        defaultLabel = (ImageView) findViewById(R.id.lbl_default);
        cardNameText = (TextView) findViewById(R.id.mycards_name);
        cardGallery = (MyGallery) findViewById(R.id.mycards_gallery);
        payButton = (Button) findViewById(R.id.btn_pay);
        pagerLayout = (LinearLayout) findViewById(R.id.mycards_pager);
        drawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);

        slideContent = findViewById(R.id.slideContent);

        cardImage = (ImageView) findViewById(R.id.card_img);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        timerText = (TextView) findViewById(R.id.lbl_timer);
        instructionText = (TextView) findViewById(R.id.lbl_instr);

        cancelButton = (Button) findViewById(R.id.btn_cancel);

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {

                onBackPressed();

            }
        });

        menuMyCardsButton.setBackgroundResource(R.drawable.menu_mycards_1);
        menuMyCardsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {

                final Intent intent = new Intent(getApplicationContext(),
                        MyCardsActivity.class);
                startActivity(intent);

                MyCardsGalleryActivity.this.overridePendingTransition(0, 0);
                MyCardsGalleryActivity.this.finish();
            }
        });

        menuNewCardsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {

                final Intent intent = new Intent(getApplicationContext(),
                        NewCardsActivity.class);
                startActivity(intent);

                MyCardsGalleryActivity.this.overridePendingTransition(0, 0);
                MyCardsGalleryActivity.this.finish();
            }
        });

        menuPromotionButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {

                final Intent intent = new Intent(getApplicationContext(),
                        PromotionActivity.class);
                startActivity(intent);

                MyCardsGalleryActivity.this.overridePendingTransition(0, 0);
                MyCardsGalleryActivity.this.finish();
            }
        });

        menuSettingsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {

                final Intent intent = new Intent(getApplicationContext(),
                        SettingsActivity.class);
                startActivity(intent);

                MyCardsGalleryActivity.this.overridePendingTransition(0, 0);
                MyCardsGalleryActivity.this.finish();
            }
        });

        final WalletSession session = WalletSession.getInstance();
        
        // Read before any load, so a freshly loaded list is indexed with the index the session
        // already held.
        final int pos = session.getCardIndex();

        // Cards are loaded only when the session holds none. The stored selected index is then
        // used directly, so pos must be inside the list, or cards.get throws. An empty list
        // shows the no-cards text instead.
        if (session.getItems().size() < 1) {

            session.setItems(loadCards());

        }

        cards = session.getItems();

        if (cards.isEmpty()) {
            loaderText.setText(getString(R.string.err_no_mycards));
            return;
        }

        final CardApplication card = cards.get(pos);

        if (ContactlessService.isImagineAmexAid(card.getAid())) {

            // Cards matched by isImagineAmexAid get a fixed two-line label instead of getName, and
            // onItemSelected repeats this rule.
            cardNameText.setText("EZ-Link Imagine NFC \nAmerican Express" + "\u00AE"
                    + " Prepaid Card");
        }

        else {

            cardNameText.setText(card.getName());
        }

        
        cardGallery.setAdapter(new CardGalleryAdapter(getApplicationContext(),
                cards));
        // Starts the gallery on the card index held in the session.
        cardGallery.setSelection(pos);

        cardGallery.setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(final AdapterView<?> parent, final View v,
                    final int position, final long id) {

                final WalletSession session = WalletSession.getInstance();
                
                // The session gets this screen's list and the tapped index before openCard, so the
                // detail screen sees the same card.
                session.setItems(cards);
                session.setCardIndex(position);

                final CardApplication card = cards.get(position);

                openCard(card, session);
            }
        });

        cardGallery.setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(final AdapterView<?> parent,
                    final android.view.View view, final int position,
                    final long id) {

                // Updates the name label, the pager dots and the drawer picture for the newly
                // selected card.
                if (ContactlessService.isImagineAmexAid(cards.get(position).getAid())) {

                    cardNameText
                            .setText("EZ-Link Imagine NFC \nAmerican Express" + "\u00AE"
                                    + " Prepaid Card");
                }

                else {

                    cardNameText.setText(cards.get(position).getName());

                }

                cardNameText.setVisibility(View.VISIBLE);

                // Every dot is reset to the off drawable, then only the selected position gets the
                // on drawable. Example: with 3 cards and position 1, dots 0 and 2 show pager_dot_0
                // and dot 1 shows pager_dot_1.
                if (pagerCount >= 2) {

                    for (int i = 0; i < pagerCount; i++) {
                        pagerDots[i].setImageDrawable(getResources()
                                .getDrawable(R.drawable.pager_dot_0));
                    }

                    pagerDots[position].setImageDrawable(getResources()
                            .getDrawable(R.drawable.pager_dot_1));
                }

                // A financial card that is none of the three checked kinds leaves the drawer
                // picture as it was for the previous selection.
                if (cards.get(position).isFinancial()) {

                    if (ContactlessService.isPpmcAid(
                            cards.get(position).getAid())) {

                        cardImage.setImageDrawable(getResources().getDrawable(
                                R.drawable.card_m1ppmc_big));
                    } else {

                        if (ContactlessService.isDbsOneTapAid(cards
                                .get(position).getAid())) {
                            cardImage.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.card_dbs_onetap_big));
                        } else {

                            if (ContactlessService.isImagineAmexAid(cards
                                    .get(position).getAid())) {
                                cardImage.setImageDrawable(getResources()
                                        .getDrawable(
                                                R.drawable.card_imagine_amex_big));
                            }
                        }
                    }
                }

                else {

                    // All non-financial cards share one drawer picture.
                    cardImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.card_talritix_big));
                }

            }

            public void onNothingSelected(final AdapterView<?> parent) {

                // With no selection the name label is hidden but keeps its space in the layout.
                cardNameText.setVisibility(View.INVISIBLE);
            }
        });

        // Read once, so the dots are not rebuilt when onResume calls notifyDataSetChanged.
        pagerCount = cardGallery.getAdapter().getCount();

        if (pagerCount >= 2) {

            pagerDots = new ImageView[pagerCount];

            for (int i = 0; i < pagerCount; i++) {
                pagerDots[i] = new ImageView(this);
                pagerDots[i].setImageDrawable(getResources().getDrawable(
                        R.drawable.pager_dot_0));
                // Width and height both come from the mycards_pager_size dimension.
                pagerDots[i].setLayoutParams(new Gallery.LayoutParams(
                        getResources().getDimensionPixelSize(
                                R.dimen.mycards_pager_size), getResources()
                                .getDimensionPixelSize(
                                        R.dimen.mycards_pager_size)));

                pagerLayout.addView(pagerDots[i]);
            }

        }

        infoButton = (Button) findViewById(R.id.btn_info);
        infoButton.setVisibility(View.VISIBLE);
        infoButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {

                final WalletSession session = WalletSession.getInstance();
                
                session.setItems(cards);
                // Uses the gallery's current selection, since this button has no tapped position
                // of its own.
                session.setCardIndex(cardGallery.getSelectedItemPosition());

                final CardApplication card = cards.get(cardGallery
                        .getSelectedItemPosition());

                openCard(card, session);
            }
        });

        // Each open re-checks state in order. With phone NFC off, the drawer closes and dialog
        // 1001 shows. With the app's NFC preference off, it closes and 1003 shows. Otherwise cards
        // matched by isDbsOneTapAid show reminder 1016 unless it was hidden, and every other case
        // goes straight to startPayment.
        drawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {

                final WalletSession session = WalletSession.getInstance();
                // The selection is stored in the session here because PrepareForPaymentTask reads
                // the card from the session's items and index.
                session.setCardIndex(cardGallery.getSelectedItemPosition());

                final CardApplication card = cards.get(cardGallery
                        .getSelectedItemPosition());

                final WalletPrefs prefs = new WalletPrefs(
                        getApplicationContext());

                if (!WalletUtils
                        .isNfcEnabled(getApplicationContext())) {

                    // Closing before startPayment leaves timerText empty, so onDrawerClosed skips
                    // the reset.
                    drawer.animateClose();
                    showWalletDialog(1001);

                } else {

                    if (prefs.isNfcDisabled()) {

                        drawer.animateClose();
                        showWalletDialog(1003);
                    } else {

                        if (!prefs.isDbsReminderHidden()) {

                            if (ContactlessService.isDbsOneTapAid(card
                                    .getAid())) {

                                // The drawer stays open while the reminder shows, and payment
                                // starts only from its neutral button.
                                showWalletDialog(1016);

                            } else {
                                startPayment();
                            }
                        }

                        else {

                            startPayment();
                        }
                    }
                }
            }
        });

        drawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {

                // timerText stays empty until startPayment sets it to "30", and is cleared here
                // again. Closes before a payment has started therefore skip the reset.
                if (timerText.getText().length() != 0) {

                    resetDefaultCard();

                    // Cancelling stops a pending onFinish from closing the drawer during a later
                    // payment.
                    cardCountdownTimer.cancel();
                    // Clearing the text marks that no payment is active, so further closes do
                    // nothing until startPayment runs again.
                    timerText.setText("");

                    backButton.setEnabled(true);
                    infoButton.setEnabled(true);
                    menuNewCardsButton.setEnabled(true);
                    menuPromotionButton.setEnabled(true);
                    menuSettingsButton.setEnabled(true);
                }

            }
        });

        // Cancel only closes the drawer, and the close listener does the cleanup.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                drawer.animateClose();
            }
        });
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onNewIntent(Intent intent) {
        final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    }

    @Override
    protected final void onPause() {

        super.onPause();

        WalletSession.getInstance().refreshActivityState(getApplicationContext());
    }

    // When the session has timed out, every screen finishes on resume. Only the task root also calls
    // session.clearTimedOut, so it runs once.
    @Override
    protected final void onResume() {
        super.onResume();

        final WalletSession session = WalletSession.getInstance();

        if (session.isTimedOut()) {

            if (isTaskRoot()) {

                session.clearTimedOut();
            }

            finish();
            overridePendingTransition(0, 0);

        } else {

            // Dialog 1020 is shown on every resume while airplane mode stays on.
            if (WalletUtils.isAirplaneModeOn(getApplicationContext())) {
                showWalletDialog(1020);
            }

            if (cardGallery != null) {
                final BaseAdapter adapter = (BaseAdapter) cardGallery
                        .getAdapter();
                if (adapter != null) {
                    // Makes the gallery redraw its items from the current card data, including the
                    // default markers.
                    adapter.notifyDataSetChanged();
                }
            }

            // An invalid session sends the user to MainActivity and finishes this screen.
            if (!session
                    .isSessionValid(getApplicationContext())) {

                final Intent intent = new Intent(getApplicationContext(),
                        MainActivity.class);
                startActivity(intent);

                MyCardsGalleryActivity.this.overridePendingTransition(0, 0);
                MyCardsGalleryActivity.this.finish();
            }
        }
    }

    @Override
    protected final void onStop() {
        super.onStop();

        // Closes an open payment drawer when the screen stops.
        if (drawer.isOpened() && drawer.isShown()) {
            drawer.animateClose();
        }
    }
}
