/*
 * Shows the details of the card selected in WalletSession, namely its label, stored image and
 * service description, together with a default-card toggle and menu buttons that each open another
 * screen and finish this one. onCreate reads the card list and selected index from the session,
 * remembers the first financial card marked default, and wires every button. Toggling runs
 * CardWallet.toggleDefaultCard on a background daemon thread, updates the in-memory default flags,
 * then posts to restartHandler, which reopens this activity on the main thread so the screen
 * redraws from the changed cards. onPause and onResume use the session to record activity and to
 * leave when the session is timed out or invalid.
 */
package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import sg.selmelio.m1.wallet.card.CardApplication;
import sg.selmelio.m1.wallet.card.ContactlessService;
import sg.selmelio.m1.wallet.util.StreamUtils;
import sg.com.m1.nfcwallet.R;

/**
 * HandlerLeak is suppressed for the anonymous restartHandler field, which holds an implicit
 * reference to this activity.
 */
@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public final class MyCardInfoCcActivity extends Activity {

	static private final String TAG = MyCardInfoCcActivity.class.getSimpleName();
	
	private View titleBar;
	private ImageButton myCardsButton, newCardsButton, promotionButton, settingsButton;
	private View loaderView;
	private ProgressBar loaderIcon;
	private TextView loaderText;
	private View cardView;
	private TextView cardNameText, cardDescText;
	private Button citiLogoButton;

	private ImageView cardImage;
	private ImageView defaultCardImage;
	private ImageView tabBackground;
	private Button detailsTab;	
	private Button defaultButton;
	private Button renewButton;
	private Button backButton;
	
	// The first card in the session list that is both financial and default, or null if none is;
	// after a successful toggle it is the card whose default flag gets cleared.
	private CardApplication currentDefaultCard;
		
	@Override
	public void onBackPressed() {	
		// After the default back handling, the gallery screen is opened in place of whatever lay
		// below in the back stack.
		super.onBackPressed();
		
		startActivity(new Intent(getApplicationContext(),MyCardsGalleryActivity.class));
		overridePendingTransition(0, 0);
		finish();		
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mycard_info_cc);

		titleBar = findViewById(R.id.titlebar);
		titleBar.setBackgroundResource(R.drawable.hdr_card_manager);
		myCardsButton = (ImageButton) findViewById(R.id.menu_mycards);
		newCardsButton = (ImageButton) findViewById(R.id.menu_newcards);
		promotionButton = (ImageButton) findViewById(R.id.menu_promotion);
		settingsButton = (ImageButton) findViewById(R.id.menu_settings);

		loaderView = findViewById(R.id.loader);
		loaderIcon = (ProgressBar) findViewById(R.id.loader_ico);
		loaderText = (TextView) findViewById(R.id.loader_txt);

		cardView = findViewById(R.id.mycard);
		cardNameText = (TextView) findViewById(R.id.card_name);
		cardDescText = ((TextView) findViewById(R.id.card_desc));
		citiLogoButton = (Button) findViewById(R.id.logo_citi);

		cardImage = (ImageView) findViewById(R.id.card_img);	
		defaultCardImage = (ImageView) findViewById(R.id.card_default);
		tabBackground = (ImageView) findViewById(R.id.tab_bg);
		detailsTab = (Button) findViewById(R.id.tab_details);
		
		defaultButton = (Button) findViewById(R.id.btn_default);
		renewButton = (Button) findViewById(R.id.btn_renew);
		backButton = (Button) findViewById(R.id.btn_back);
		
		backButton.setVisibility(View.VISIBLE);		
		// The on-screen back button goes through onBackPressed, so both ways back lead to the
		// gallery.
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				onBackPressed();				
			}
		});
		
		// The card-list menu button gets its highlighted background to mark the current section.
		myCardsButton.setBackgroundResource(R.drawable.menu_mycards_1);
		myCardsButton.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MyCardsActivity.class);
		     	startActivity(intent);
		     	overridePendingTransition(0, 0);
				MyCardInfoCcActivity.this.finish();
			}
		});

		newCardsButton.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), NewCardsActivity.class);
		     	startActivity(intent);
		     	overridePendingTransition(0, 0);
				MyCardInfoCcActivity.this.finish();
			}
		});
		
		promotionButton.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), PromotionActivity.class);
		     	startActivity(intent);
		     	overridePendingTransition(0, 0);
				MyCardInfoCcActivity.this.finish();
			}
		});
		
		settingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
		     	startActivity(intent);
		     	overridePendingTransition(0, 0);
				MyCardInfoCcActivity.this.finish();
			}
		});
		
		renewButton.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				// The renewal screen takes the card's activation code from its intent; the
				// session's card index already names the card.
				final EditText codeEdit = new EditText(MyCardInfoCcActivity.this);
				AlertDialog.Builder builder = new AlertDialog.Builder(MyCardInfoCcActivity.this);
				builder.setView(codeEdit);
				builder.setTitle("Enter Activation Code");
				builder.setPositiveButton(R.string.lbl_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The typed text is passed as is, even if empty, and this screen
								// stays open under the renewal screen.
								Intent intent = new Intent(getApplicationContext(), MyCardRenewSetupActivity.class);
								intent.putExtra(WalletConstants.activationCodeExtra, codeEdit.getText().toString());
								startActivity(intent);
								overridePendingTransition(0, 0);
							}
						});
				// A null listener means Cancel only dismisses the dialog.
				builder.setNegativeButton(R.string.lbl_cancel, null);
				builder.show();
			}
		});
		
		WalletSession session = WalletSession.getInstance();
		
		// Get default card
		List<CardApplication> cards = session.getItems();
		// This index is passed to cards.get below, so it must lie between 0 and size-1, or get
		// throws IndexOutOfBoundsException.
		int selectedCard = session.getCardIndex();
		for(CardApplication card: cards) {
			if (card.isFinancial() && card.isDefault()) {
				currentDefaultCard = card;
				Log.i(TAG, "currentDefaultCC="+currentDefaultCard);
				break;
			}
		}
		
		WalletPrefs prefs = new WalletPrefs(getApplicationContext());

		CardApplication card = cards.get(selectedCard);
		ContactlessService service = card.getContactlessService();
		
		cardNameText.setText(card.getLabel());
		
		FileInputStream fis = null;
		
		try {			
			File cardDir = prefs.getCardDirectory();
			// The image is read from "<aid>.image" in the card directory. A missing file or any
			// failure while opening or decoding it falls back to the built-in large card image.
			File cardImgFile = new File(cardDir,card.getAid()+".image");
			// A missing file throws FileNotFoundException here, which the outer catch turns into
			// the built-in image.
			fis = new FileInputStream(cardImgFile);
			
			try {
				Bitmap cardImg = BitmapFactory.decodeStream(fis);
				// decodeStream returns null instead of throwing when the bytes are not an image,
				// so this null is turned into an exception to reach the fallback.
				if (cardImg == null) {
					throw new IOException("Cannot decode " + cardImgFile);
				}
				cardImage.setImageBitmap(cardImg);
			
			
			} catch (Exception e) {
				cardImage.setImageDrawable(getResources().getDrawable(R.drawable.card_default_big));
				
				Log.w(TAG,"Excepton loading bitmap. "+e);
			}				

		} catch(Exception e) {
			cardImage.setImageDrawable(getResources().getDrawable(R.drawable.card_default_big));
			
			Log.w(TAG,"Excepton loading bitmap. "+e);
		} finally {
			// The stream is closed whether decoding succeeded, failed or never started.
			StreamUtils.closeInputStream(fis);
		}
		
		if (card.isDefault()) {
			defaultCardImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_default));
		}
		
		// The description reads as "<service description> - <provider name>".
		cardDescText.setText(card.getContactlessService().getServiceDescription() +" - "+card.getContactlessService().getServiceProviderName());
			
		// setBackground exists from API 16 on; older versions use the deprecated
		// setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			tabBackground.setBackground(getResources().getDrawable(R.drawable.bg_details));
        } else {
        	tabBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_details));
        }
		
		// The button image only tells the two states apart; the same listener toggles either way.
		if (card.isDefault()) {        			
			defaultButton.setBackgroundResource(R.drawable.btn_disable_default);			
		} else {			
			defaultButton.setBackgroundResource(R.drawable.btn_set_as_default);
		}
		
		defaultButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {				
				// The card is hidden behind the loader while the toggle runs on the background
				// thread.
				cardView.setVisibility(View.GONE);
				loaderView.setVisibility(View.VISIBLE);
				
				Thread toggleDefaultThread = new Thread(new Runnable() {
					@Override
					public final void run() {			
				
						try {
							CardWallet wallet = CardWallet.getInstance();
							// Example: card A is not default and B is currentDefaultCard. A
							// successful toggle sets A to default, and since the AIDs differ, B is
							// cleared. If A was already default, it is only cleared and no other
							// card changes.
							boolean toggleDefaultStatus = wallet.toggleDefaultCard(card);						
							Log.i(TAG,"toggleDefaultStatus="+toggleDefaultStatus);
							
							if (toggleDefaultStatus) {
								
								card.setDefault(!card.isDefault());
								
								if (card.isDefault()) {
									if (currentDefaultCard != null) {
										String thisAid = card.getAid();
										String defaultAid = currentDefaultCard.getAid();
										if (thisAid != null && defaultAid != null) {
											if (!thisAid.equals(defaultAid)) {
												currentDefaultCard.setDefault(false);
											}
										}
									}
								}
								
							}			
						} catch(Exception e) {
							// A failed or throwing toggle leaves the local flags untouched, but
							// the screen is still restarted.
							Log.w(TAG,"toggleDefaultStatus Exception. "+ e);
						}
						
						// Views cannot be touched from this thread, so the redraw is handed to the
						// handler made on the main thread.
						restartHandler.sendEmptyMessage(0);
					}
				});
				
				// As a daemon, this thread does not keep the process's JVM from exiting.
				toggleDefaultThread.setDaemon(true);
				toggleDefaultThread.start();								
			}
		});	
							
		// The provider name is compared to a fixed name without regard to case; only on a match is
		// the logo button shown and given a click action.
		if ("Citibank".equalsIgnoreCase(service.getServiceProviderName())) {			
			citiLogoButton.setOnClickListener(new OnClickListener() {
    			@Override
    			public final void onClick(View v) {
    				 // getLaunchIntentForPackage returns null when the package is not installed,
    				 // so the store listing for the same package is opened instead.
    				 Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.citibank.mobile.sg");
    				 if (launchIntent != null) {
    					 startActivity(launchIntent);//null pointer check in case package name was not found
    				 } else {
    					 Intent intent = new Intent(Intent.ACTION_VIEW);
    					 intent.setData(Uri.parse("market://details?id=com.citibank.mobile.sg"));
    					 startActivity(intent);
    				 }
    			}
    		});
			citiLogoButton.setVisibility(View.VISIBLE);
		} else {
			citiLogoButton.setVisibility(View.GONE);
		}
		
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void onPause() {
		super.onPause();

		WalletSession session = WalletSession.getInstance();
		// Each pause calls refreshActivityState on the shared session with the application
		// context.
		session.refreshActivityState(getApplicationContext());
	}

	@Override
	public final void onResume() {
		super.onResume();

		WalletSession session = WalletSession.getInstance();
		// A timed-out session finishes this screen; only the task root clears the flag, which
		// stays set while other activities remain below this one.
		if (session.isTimedOut()) {
			if (isTaskRoot()) {
				session.clearTimedOut();
			}
			
			finish();
			overridePendingTransition(0, 0);
		} else {

			if (!session.isSessionValid(getApplicationContext())) {
				// This is the fully qualified MainActivity from the sg.com.m1.nfcwallet package,
				// not the one in this file's package.
				startActivity(new Intent(getApplicationContext(), sg.com.m1.nfcwallet.MainActivity.class));
				overridePendingTransition(0, 0);
				this.finish();
			}
		}
	}

	@Override
	protected final void onStop() {
		super.onStop();
	}
	
    // Created on the main thread during construction, so handleMessage runs there; it starts a
    // fresh copy of this screen and finishes this one, and the copy redraws from the same session
    // index with the updated default flags.
    private final Handler restartHandler = new Handler() {
 		@Override
 		public final void handleMessage(Message msg) {
 			Intent intent = new Intent(getApplicationContext(), MyCardInfoCcActivity.class);
 			startActivity(intent);
 			overridePendingTransition(0, 0);
 			MyCardInfoCcActivity.this.finish();
 		}
 	};

}
