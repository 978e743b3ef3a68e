/*
 * Lists the contactless card services that the wallet does not yet hold, so the user can pick one
 * to read about. onCreate wires the four bottom-menu buttons and shows the loader. When a network
 * is available, it clears the discovery flag and starts LoadNewCardsTask. The task compares the
 * service list with the wallet's own applications off the UI thread. onPostExecute then swaps the
 * loader for a list drawn by CardListAdapter, or shows an error message. Tapping a row stores the
 * list and the chosen position in the WalletSession singleton before NewCardInfoActivity is
 * opened.
 */
package sg.selmelio.m1.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import sg.selmelio.m1.wallet.card.CardApplication;
import sg.selmelio.m1.wallet.card.CardInfo;
import sg.selmelio.m1.wallet.card.ContactlessService;
import sg.selmelio.m1.wallet.util.StreamUtils;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.MainActivity;
import sg.com.m1.nfcwallet.R;

public final class NewCardsActivity extends Activity {
  private static final String TAG = NewCardsActivity.class.getSimpleName();
  private View titleBar;
  private ImageButton menuMyCards;
  private ImageButton menuNewCards;
  private ImageButton menuPromotion;
  private ImageButton menuSettings;
  /**
   * Holds the progress icon and text. It stays visible until a non-empty list arrives; on error
   * only its icon is hidden, so its text can carry the message.
   */
  private View loader;
  private ProgressBar loaderIcon;
  private TextView loaderText;
  private View newCardsView;
  private ListView newCardsList;

  // Called when the activity is first created.
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.newcards);
    titleBar = findViewById(R.id.titlebar);
    titleBar.setBackgroundResource(R.drawable.hdr_new_cards);
    menuMyCards = (ImageButton) findViewById(R.id.menu_mycards);
    menuNewCards = (ImageButton) findViewById(R.id.menu_newcards);
    menuPromotion = (ImageButton) findViewById(R.id.menu_promotion);
    menuSettings = (ImageButton) findViewById(R.id.menu_settings);
    loader = findViewById(R.id.loader);
    loaderIcon = (ProgressBar) findViewById(R.id.loader_ico);
    loaderText = (TextView) findViewById(R.id.loader_txt);
    newCardsView = findViewById(R.id.newcards);
    newCardsList = (ListView) findViewById(R.id.newcards_list);

    // Starts with the loader showing and the list hidden; the two are only swapped in
    // onPostExecute, once a non-empty list comes back.
    loader.setVisibility(View.VISIBLE);
    newCardsView.setVisibility(View.GONE);

    menuMyCards.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        Intent intent = new Intent(getApplicationContext(), MyCardsActivity.class);
        startActivity(intent);
        // Passing 0 and 0 drops the window animation so a menu switch looks like a tab change, and
        // finish() removes this screen so the back stack does not grow with each menu tap.
        overridePendingTransition(0, 0);
        finish();
      }
    });
    menuMyCards.setBackgroundResource(R.drawable.menu_mycards_0b);

    menuNewCards.setBackgroundResource(R.drawable.menu_newcards_1);
    // Tapping the current tab restarts this activity, which reloads the list from scratch.
    menuNewCards.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        Intent intent = new Intent(getApplicationContext(), NewCardsActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
      }
    });

    menuPromotion.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        Intent intent = new Intent(getApplicationContext(), PromotionActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
      }
    });

    menuSettings.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
      }
    });

    WalletPrefs helper = new WalletPrefs(getApplicationContext());
    // Without a network the task never starts, so the list stays hidden and the loader shows only
    // its text, with the no-network message.
    if (WalletUtils.isNetworkAvailable(getApplicationContext())) {
      // Clear Discovery flag and fetch latest new-card list.
      helper.clearDiscoveryDone();
      LoadNewCardsTask downloadTask = new LoadNewCardsTask();
      downloadTask.execute();
    } else {
      loaderIcon.setVisibility(View.GONE);
      loaderText.setText(getString(R.string.err_no_network));
    }
  }

  @Override
  public final void onPause() {
    super.onPause();

    // Refresh activity time.
    WalletSession.getInstance().refreshActivityState(getApplicationContext());
  }

  @Override
  public final void onResume() {
    super.onResume();

    WalletSession session = WalletSession.getInstance();

    // On timeout the screen just closes. The timed-out flag is cleared only when this is the last
    // activity in its task, so it stays set while other activities remain below.
    if (session.isTimedOut()) {
      if (isTaskRoot()) {
        session.clearTimedOut();
      }

      // Finish Activity, remove from top.
      finish();
      overridePendingTransition(0, 0);
    } else if (!session.isSessionValid(getApplicationContext())) {
      Intent intent = new Intent(getApplicationContext(), MainActivity.class);
      startActivity(intent);
      overridePendingTransition(0, 0);
      finish();
    }
  }

  @Override
  protected final void onStop() {
    super.onStop();
  }

  /**
   * Adapter over the list given at construction; an item's id is simply its position. Rows are
   * recycled, with each row's child views cached in a ViewHolder stored in the row's tag.
   */
  private static final class CardListAdapter extends BaseAdapter {
    private static final class ViewHolder {
      private ImageView image;
      private TextView name;
    }
    private static final String TAG = CardListAdapter.class.getSimpleName();

    private final Context context;
    private LayoutInflater inflater;
    private final List<ContactlessService> cards;

    public CardListAdapter(Context context, List<ContactlessService> cards) {
      this.context = context;
      inflater = LayoutInflater.from(context);
      this.cards = cards;
    }

    public final int getCount() {
      return cards.size();
    }

    public final Object getItem(int position) {
      return cards.get(position);
    }

    public final long getItemId(int position) {
      return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
      View row = convertView;
      ViewHolder holder;
      ContactlessService card = cards.get(position);

      // convertView is null only for a fresh row; a reused row already carries its holder, which
      // saves the findViewById calls.
      if (row == null) {
        row = inflater.inflate(R.layout.newcards_row, parent, false);
        holder = new ViewHolder();
        holder.image = (ImageView) row.findViewById(R.id.card_img);
        holder.name = (TextView) row.findViewById(R.id.card_name);
        row.setTag(holder);
      } else {
        holder = (ViewHolder) row.getTag();
      }

      // Update UI
      if (card.getServiceName().equalsIgnoreCase("DBS ONE.TAP MC")) {
        holder.name.setText("DBS One.Tap MasterCard\u00ae");
        holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.card_dbs_onetap_big));
      } else if (card.getServiceName().equalsIgnoreCase("Imagine NFC Amex Card")) {
        holder.name.setText("Imagine NFC Amex Card");
        holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.card_imagine_amex_big));
      } else {
        holder.name.setText(card.getServiceName());

        FileInputStream instream = null;
        Bitmap bitmap = null;
        WalletPrefs helper = new WalletPrefs(context);
        File directory = helper.getCardDirectory();
        try {
          // The cached image is read from "<serviceId>.image" in the card directory; for example,
          // a service id "A0" reads the file "A0.image". A missing file throws here and falls
          // through to the default drawable.
          File file = new File(directory, card.getServiceId() + ".image");
          instream = new FileInputStream(file);
          bitmap = BitmapFactory.decodeStream(instream);
          holder.image.setImageBitmap(bitmap);
        } catch (Exception e) {
          // Could not load image.
          holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.card_default_big));
          Log.w(TAG, "Excepton loading bitmap. " + e);
        } finally {
          // Runs whether decoding worked or failed; instream is still null if opening the file
          // threw.
          StreamUtils.closeInputStream(instream);
        }
      }

      return row;
    }
  }

  /**
   * Returns the services to offer, or null if any step of the comparison threw.
   */
  private final class LoadNewCardsTask extends AsyncTask<Void, Void, List<ContactlessService>> {
    @Override
    protected final List<ContactlessService> doInBackground(Void... params) {
      List<ContactlessService> newcards = new LinkedList<ContactlessService>();
      try {
        List<ContactlessService> cards = ServiceListLoader.getInstance().getServices(getApplicationContext());
        List<CardApplication> myapplications = CardWallet.getInstance().findMyCreditCards2();
        // Maps each held application's upper-cased name to the application, so a service counts as
        // held when its name matches ignoring case. For example, an application named "Alpha Card"
        // is stored as "ALPHA CARD" and hides a service named "alpha card".
        Map<String, CardApplication> myCards = new HashMap<String, CardApplication>();
        if (myapplications != null) {
          for (CardApplication application : myapplications) {
            CardInfo info = null;
            // An application matched by isImagineAmexAid is given a fixed name and its info is
            // read with fetchCepasAppInfoByAid; any other application uses fetchApplicationInfo.
            if (ContactlessService.isImagineAmexAid(application.getAid())) {
              application.setName("Imagine NFC Amex Card");
              info = CardWallet.getInstance().fetchCepasAppInfoByAid(application.getAid());
            } else {
              info = CardWallet.getInstance().fetchApplicationInfo(application.getAid());
            }
            // An application counts as held only if it has a name, its info was found and its PAN
            // is not empty; otherwise the matching service is still offered as new.
            if (application.getName() != null && info != null && !info.getPan().isEmpty()) {
              myCards.put(application.getName().toUpperCase(), application);
            }
          }
        }

        // Both branches drop services whose id is the DBS OneTap AID. Only the held-card filter
        // depends on the wallet having cards.
        if (!myCards.isEmpty()) {
          for (ContactlessService card : cards) {
            if (!myCards.containsKey(card.getServiceName().toUpperCase()) && !ContactlessService.isDbsOneTapAid(card.getServiceId())) {
              newcards.add(card);
            }
          }
        } else {
          for (ContactlessService card : cards) {
            if (!ContactlessService.isDbsOneTapAid(card.getServiceId())) {
              newcards.add(card);
            }
          }
        }
      } catch (Exception e) {
        // Exception while updating. No list, so the screen shows an error.
        newcards = null;
        Log.e(TAG, "Exception loading GetNewCardsTask.doInBackground() " + e);
      }

      return newcards;
    }

    @Override
    protected final void onPostExecute(List<ContactlessService> cards) {
      final List<ContactlessService> displayCards;

      // The network is checked again once loading ends. If it dropped in the meantime, the result
      // is discarded and the no-network message is shown instead.
      if (!WalletUtils.isNetworkAvailable(getApplicationContext())) {
        loaderIcon.setVisibility(View.GONE);
        loaderText.setText(getString(R.string.err_no_network));
        return;
      } else {
        displayCards = cards;
      }
      final Context context = getApplicationContext();

      // Set adapter for list.
      if (displayCards != null && !displayCards.isEmpty()) {
        loader.setVisibility(View.GONE);
        newCardsView.setVisibility(View.VISIBLE);
        CardListAdapter adapter = new CardListAdapter(context, displayCards);
        newCardsList.setAdapter(adapter);
        newCardsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            WalletSession session = WalletSession.getInstance();
            // cards is the same list as displayCards, so position indexes exactly the row that was
            // tapped.
            session.setCards(cards);
            session.setServiceIndex(position);
            Intent intent = new Intent(getApplicationContext(), NewCardInfoActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
          }
        });
      } else {
        loaderIcon.setVisibility(View.GONE);
        // null means doInBackground threw, which gives the generic error. An empty list means
        // every service was either already held or filtered out.
        loaderText.setText(getString(cards == null ? R.string.err_generic : R.string.err_no_newcards));
        loaderText.setTypeface(null, Typeface.BOLD);
      }
    }
  }
}
