/*
 * Shows the details screen for the card at the wallet session's current index, with details,
 * history and top-up tabs, and lets the user set or clear it as the default payment card, start
 * activation, or leave for a phone call, a web page or a companion app. onCreate wires the
 * navigation and tab buttons, remembers the current default financial card and starts BalanceTask;
 * that task's result may start ActivationCheckTask, whose result calls updateActivateButton.
 * Changes to the default card run on background threads that post to statusHandler or
 * returnHandler, which restart this activity so it redraws from fresh session data. The tasks,
 * onActivityResult and updateActivateButton share the lazily created cardStore, and the clickable
 * text links share the static webUrl that the web dialog opens.
 */
package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.selmelio.m1.wallet.card.CardInfo;
import sg.selmelio.m1.wallet.card.CardApplication;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.MainActivity;
import sg.com.m1.nfcwallet.R;

/**
 * HandlerLeak covers the anonymous Handler subclasses held in fields; DefaultLocale covers the
 * String.format call that builds the call dialog title without a locale.
 */
@SuppressLint({ "HandlerLeak", "DefaultLocale" })
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public final class MyCardInfoImagineAMEXActivity extends Activity {
	private static final String TAG = MyCardInfoImagineAMEXActivity.class.getSimpleName();
	
	/* URL opened by the "leave app to web" dialog */
	private static String webUrl;
	
	// Created on first use by whichever of updateActivateButton, onActivityResult or a task result
	// runs first; each of them checks for null before creating it.
	private WalletPrefs cardStore;
	
	/* UI references */
	private View titleBar, cardView;
	private TextView cardName, panText, balanceText, expiryText, tncText, contactText;
	private ImageView cardImage, defaultIcon;
	private ImageView tabBackground;
	private TextView historyText, topupText;
	private Button detailsTab, historyTab, topupTab;
	private Button defaultButton, proceedButton, activateButton;
	private Button backButton;
	private ImageButton menuMyCards, menuNewCards, menuPromotion, menuSettings;
	
	// The first card that was both financial and default when onCreate ran, or null if there was
	// none; after a successful set-as-default its flag is cleared unless it is the same card.
	private CardApplication defaultCard;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every findViewById below depends on this layout; any of those ids missing from it leaves
		// the field null, and the first use of that field throws.
		setContentView(R.layout.mycard_info_imagine);
		

		/* UI references */
		titleBar      		= findViewById(R.id.titlebar);
		titleBar.setBackgroundResource(R.drawable.hdr_card_manager);
		menuMyCards   		= (ImageButton)findViewById(R.id.menu_mycards);
		menuNewCards  		= (ImageButton)findViewById(R.id.menu_newcards);
		menuPromotion		= (ImageButton)findViewById(R.id.menu_promotion);
		menuSettings  		= (ImageButton)findViewById(R.id.menu_settings);
		cardView      		= findViewById(R.id.mycard);
		cardName      		= (TextView)findViewById(R.id.card_name);
		panText      		= (TextView)findViewById(R.id.card_pan);
		balanceText    		= (TextView)findViewById(R.id.card_balance);
		expiryText    		= (TextView)findViewById(R.id.card_expiry);
		tncText        		= (TextView)findViewById(R.id.card_tnc_info);
		contactText       	= (TextView)findViewById(R.id.card_contact_info);
		cardImage     		= (ImageView)findViewById(R.id.card_img);
		defaultIcon   		= (ImageView)findViewById(R.id.card_default);
		historyText        	= (TextView)findViewById(R.id.card_history);
		topupText        	= (TextView)findViewById(R.id.card_topup);
		tabBackground 		= (ImageView)findViewById(R.id.tab_bg);
		detailsTab      	= (Button)findViewById(R.id.tab_details);
		historyTab      	= (Button)findViewById(R.id.tab_history);
		topupTab      		= (Button)findViewById(R.id.tab_topup);
		defaultButton 		= (Button)findViewById(R.id.btn_default);
		proceedButton 		= (Button)findViewById(R.id.btn_proceed);
		activateButton 		= (Button)findViewById(R.id.btn_activate);
		
		/* Back Button */
		backButton      	= (Button)findViewById(R.id.btn_back);
		// The back button runs the same path as the system back key, so both end on the gallery
		// screen.
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {

				MyCardInfoImagineAMEXActivity.this.onBackPressed();

			}
		});
		
		/* MY CARDS: Mark active */
		menuMyCards.setBackgroundResource(R.drawable.menu_mycards_1);
		// Each menu button starts its screen with no transition animation and finishes this one,
		// so these screens replace one another instead of piling up on the back stack.
		menuMyCards.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MyCardsActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});
		
		/* NEW CARDS */
		menuNewCards.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				
				Intent intent = new Intent(getApplicationContext(), NewCardsActivity.class); 
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
				
			}
		});
		
		/* PROMOTION */
		menuPromotion.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				
				Intent intent = new Intent(getApplicationContext(), PromotionActivity.class); 
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
				
			}
		});
		
		/* SETTINGS */
		menuSettings.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				
				Intent intent = new Intent(getApplicationContext(), SettingsActivity.class); 
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();

			}
		});
		
		List<CardApplication> cardList;
		int cardIndex;
		
		WalletSession walletSession = WalletSession.getInstance();
		cardList = walletSession.getItems();
		cardIndex = walletSession.getCardIndex();
		// Skips every card that is not both financial and default and keeps the first one that is;
		// with no match, defaultCard stays null and the set-as-default path later skips clearing
		// an old default.
		for (CardApplication app : cardList) {
			if (!app.isFinancial() || !app.isDefault()) {
				continue;
			}
			defaultCard = app;
			Log.i(TAG, "currentDefaultCC=" + defaultCard);
			break;
		}
		
		// A local preferences object separate from the cardStore field; here it is only used to
		// turn default payment on when the shown card is the default.
		WalletPrefs walletPrefs = new WalletPrefs(getApplicationContext());
		
		// The session's card index must be within the list, otherwise get throws and onCreate
		// fails; the card is final so every listener below acts on this same object.
		final CardApplication app = cardList.get(cardIndex);
		
	    cardName.setText(app.getLabel());
	    
	    panText.setText(getString(R.string.lbl_cc_pan) + ": " + app.getCcAccountInfo().maskPan(getApplicationContext()));
	    
    	cardImage.setImageDrawable(getResources().getDrawable(R.drawable.card_imagine_amex_big));
	    
	    // A default card gets the default icon, forces the default-payment preference on, and
	    // shows the disable drawable on the button; the same button's listener branches on
	    // isDefault in the same way.
	    if (app.isDefault()) {
	    	defaultIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_default));
	    	
			if (!walletPrefs.isDefaultPaymentOn()) {
				walletPrefs.enableDefaultPayment();
			}
	    	defaultButton.setBackgroundResource(R.drawable.btn_disable_default);
	    	
	    } else {
	    	defaultButton.setBackgroundResource(R.drawable.btn_set_as_default);
	    }
	 
	    // updateActivateButton decides whether the activate button shows by checking balanceText's
	    // visibility, so it must run after showDetailsTab has made balanceText visible again.
	    detailsTab.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	showDetailsTab();
	        	updateActivateButton();
	        }
	    });
	    
	    // Each tap on the history tab starts a new HistoryTask, so repeated taps send repeated
	    // statement queries.
	    historyTab.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	showHistory(app.getCcAccountInfo());
	        }
	    });
	    
	    topupTab.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	showTopupTab();
	        }
	    });
	    
	    setupLinkSpans();
	    
	    // For a card that is not the default, opens the PIN challenge with request code 2009,
	    // handled in onActivityResult; for the default card, clears the default off the main
	    // thread because the wallet call may block.
	    defaultButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	if (!app.isDefault()) { /* Set as default */
	        		Intent intent = new Intent(getApplicationContext(), SetAsDefaultPINChallengeActivity.class);
	        		startActivityForResult(intent, 2009);
					overridePendingTransition(0, 0);
	        	} else { /* Disable default */
	        		Thread thread = new Thread(new Runnable() {
	        			public void run() {
					        try {
					        	CardWallet m1Wallet = CardWallet.getInstance();
					        	boolean disableDefaultStatus = m1Wallet.disableDefaultCreditCard2(app);
					        	Log.v(TAG, "disableDefaultStatus=" + disableDefaultStatus);
					        	// The local flag changes only when the wallet call reports
					        	// success; a false result or an exception leaves it set.
					        	if (disableDefaultStatus) {
					        		app.setDefault(false);
					        	}
					        } catch (Exception e) {
					            Log.w(TAG, "disableDefaultStatus Exception. " + e);
					        }
	        				// Sent on success, failure and after a caught exception alike, so the
	        				// screen always restarts and shows whatever state the card now has.
	        				returnHandler.sendEmptyMessage(0);
	        			}
	        		});
	        		// A daemon thread does not keep the process alive if the app is shutting down
	        		// while the call runs.
	        		thread.setDaemon(true);
	        		thread.start();
	        	}
	        }
	    });
	    
	    // Opens activation with request code 2004 and passes this class's simple name as the
	    // "classname" extra; a 3008 result is handled in onActivityResult.
	    activateButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
			 	Intent intent = new Intent(getApplicationContext(), ImagineAMEXActivationActivity.class);
			 	intent.putExtra("classname", MyCardInfoImagineAMEXActivity.class.getSimpleName());
				startActivityForResult(intent, 2004);
				overridePendingTransition(0, 0);
	        }
	    });
	    
	    proceedButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	showInfoDialog(1031);
	        }
	    });

		/* View balance */
	    balanceText.setText("Retrieving card balance...");
	    // Expiry is filled in at once from local card data, while the balance text holds a
	    // placeholder until BalanceTask finishes.
	    expiryText.setText(getString(R.string.lbl_cc_expiry) + ": " + app.getCcAccountInfo().getExpiry());
	    // The PAN is the only parameter; BalanceTask reads it as params[0].
	    new BalanceTask().execute(new String[] { app.getCcAccountInfo().getPan() });
	    
	}
	
	// super finishes this activity, and a gallery screen is then started, so back always lands on
	// the gallery instead of whatever screen opened this one.
	public void onBackPressed() {
	    super.onBackPressed();
	    
	    startActivity(new Intent(getApplicationContext(), MyCardsGalleryActivity.class));
		overridePendingTransition(0, 0);
		finish();
	}
	
	// Returns "-" when the text is empty, or trims to "0" or "[]"; Integer, Float and Double
	// values go through WalletUtils.formatAmount, and anything else, such as a String or Long, is
	// returned as its toString. Example: Integer 0 gives "-", Double 12.5 gives
	// formatAmount("12.5"), and the String "abc" stays "abc". The empty check runs before
	// trimming, so a string of only spaces is returned unchanged.
	private String formatValue(Object value)  {
		if (value.toString().isEmpty() || value.toString().trim().equalsIgnoreCase("0") || value.toString().trim().equalsIgnoreCase("[]")) {
			return "-";
		}
		if (value instanceof Integer || value instanceof Float || value instanceof Double) {
			return WalletUtils.formatAmount(value.toString());
		} else {
			return value.toString();
		}
	}
	
	// Backgrounds use setBackground on API 16 and up and the older setBackgroundDrawable below it.
	// The activate button is left as it was here; the details tab listener calls
	// updateActivateButton right after.
	private void showDetailsTab() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    tabBackground.setBackground(getResources().getDrawable(R.drawable.bg_details));
	    } else {
		    tabBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_details));
	    }

	    balanceText.setVisibility(View.VISIBLE);
	    expiryText.setVisibility(View.VISIBLE);
	    contactText.setVisibility(View.VISIBLE);
	    tncText.setVisibility(View.VISIBLE);
	    defaultButton.setVisibility(View.VISIBLE);
	    historyText.setVisibility(View.GONE);
	    topupText.setVisibility(View.GONE);
	    proceedButton.setVisibility(View.GONE);
	}
	
	// Hides every details and top-up view, shows a placeholder in historyText, and starts
	// HistoryTask, which replaces the placeholder when it finishes.
	private void showHistory(CardInfo ccAccountInfo) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    tabBackground.setBackground(getResources().getDrawable(R.drawable.bg_history));
	    } else {
		    tabBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_history));
	    }
	    
	    /* View history */
		historyText.setText("Retrieving transaction history...");
		historyText.setVisibility(View.VISIBLE);
	    balanceText.setVisibility(View.GONE);
	    expiryText.setVisibility(View.GONE);
	    contactText.setVisibility(View.GONE);
	    tncText.setVisibility(View.GONE);
	    defaultButton.setVisibility(View.GONE);
	    activateButton.setVisibility(View.GONE);
		topupText.setVisibility(View.GONE);
		proceedButton.setVisibility(View.GONE);		
		new HistoryTask().execute(new String[] { ccAccountInfo.getPan() });
		
	}
	
	// Shows only the top-up text and the proceed button, which opens the companion-app dialog.
	private void showTopupTab() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    tabBackground.setBackground(getResources().getDrawable(R.drawable.bg_advisory));
	    } else {
		    tabBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_advisory));
	    }
	    
	    balanceText.setVisibility(View.GONE);
	    expiryText.setVisibility(View.GONE);
	    contactText.setVisibility(View.GONE);
	    tncText.setVisibility(View.GONE);
	    defaultButton.setVisibility(View.GONE);
	    activateButton.setVisibility(View.GONE);
	    historyText.setVisibility(View.GONE);
		topupText.setVisibility(View.VISIBLE);
		proceedButton.setVisibility(View.VISIBLE);
	}

	// Spans use fixed character offsets, so they depend on the exact text of the three string
	// resources: the contact string must be at least 124 characters, the terms string 40, and the
	// top-up string 275, or setSpan throws. Each link is an underline plus a ClickableSpan over
	// the same range, except the top-up link, which has no underline.
	private void setupLinkSpans() {
		String contactString = getString(R.string.lbl_imagine_contact_info);
		int contactStringLen = contactString.length();
		SpannableString contactSpan = new SpannableString(contactString);
		contactSpan.setSpan(new UnderlineSpan(), 40, 48, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		contactSpan.setSpan(new ClickableSpan() {
		    public void onClick(View v) {
		        showInfoDialog(1022);
		    }
		}, 40, 48, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		contactSpan.setSpan(new UnderlineSpan(), 95, 120, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		contactSpan.setSpan(new ClickableSpan() {
		    public void onClick(View v) {
		        showInfoDialog(1031);
		    }
		}, 95, 120, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		contactSpan.setSpan(new UnderlineSpan(), 124, contactStringLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		contactSpan.setSpan(new ClickableSpan() {
		    public void onClick(View v) {
		        // webUrl must be set before the dialog opens, because the dialog's OK button reads
		        // it only when pressed.
		        webUrl = "https://secure.wallet-partner.example/portal/login.do";
		        showInfoDialog(1030);
		    }
		}, 124, contactStringLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		contactText.setText(contactSpan);

		MovementMethod contactMovementMethod = contactText.getMovementMethod();
		// ClickableSpan only receives taps when the TextView uses LinkMovementMethod; one is
		// installed only if the view does not already have it.
		if ((contactMovementMethod == null) || !(contactMovementMethod instanceof LinkMovementMethod)) {
			contactText.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		String tncString = getString(R.string.lbl_imagine_tnc);
		int tncStringLen = tncString.length();
		SpannableString tncSpan = new SpannableString(tncString);
		tncSpan.setSpan(new UnderlineSpan(), 40, tncStringLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		tncSpan.setSpan(new ClickableSpan() {
		    public void onClick(View v) {
		        webUrl = "http://www.wallet-partner.example/guide/frequently-asked-questions";
		        showInfoDialog(1030);
		    }
		}, 40, tncStringLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		tncText.setText(tncSpan);

		MovementMethod tncMovementMethod = tncText.getMovementMethod();
		if ((tncMovementMethod == null) || !(tncMovementMethod instanceof LinkMovementMethod)) {
			tncText.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		String topupString = getString(R.string.lbl_imagine_topup);
		int topupStringLen = topupString.length();
		SpannableString topupSpan = new SpannableString(topupString);
		// This link covers from offset 275 to the end of the top-up text and, unlike the others,
		// has no UnderlineSpan.
		topupSpan.setSpan(new ClickableSpan() {
		    public void onClick(View v) {
		        webUrl = "http://www.wallet-partner.example/guide/reloading";
		        showInfoDialog(1030);
		    }
		}, 275, topupStringLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		topupText.setText(topupSpan);

		MovementMethod topupMovementMethod = topupText.getMovementMethod();
		if ((topupMovementMethod == null) || !(topupMovementMethod instanceof LinkMovementMethod)) {
			topupText.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	
	// With activation recorded for this device id, the activate button is hidden and disabled and
	// the default button is centred. Otherwise the activate button shows only while balanceText is
	// visible, which serves as the sign that the details tab is showing, with the default button
	// aligned left and activate aligned right.
	private void updateActivateButton() {
		
		/* Init cardStore */
  		if (cardStore == null) {
			cardStore = new WalletPrefs(getApplicationContext());
		}
  		
  		String deviceId = WalletUtils.getDeviceId(getApplicationContext());
		if (cardStore.isImagineActivationDone(deviceId)) {
			activateButton.setVisibility(View.GONE);
			activateButton.setEnabled(false);
			RelativeLayout.LayoutParams defaultParams = (RelativeLayout.LayoutParams) defaultButton.getLayoutParams();
			defaultParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			defaultButton.setLayoutParams(defaultParams);
			
		} else {
			if (balanceText.getVisibility() == View.VISIBLE) {
				activateButton.setVisibility(View.VISIBLE);
			} else {
				activateButton.setVisibility(View.GONE);
			}
			RelativeLayout.LayoutParams defaultParams = (RelativeLayout.LayoutParams) defaultButton.getLayoutParams();
			defaultParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			defaultButton.setLayoutParams(defaultParams);
			RelativeLayout.LayoutParams activateParams = (RelativeLayout.LayoutParams) activateButton.getLayoutParams();
			activateParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			activateButton.setLayoutParams(activateParams);
		}
	}
	
	@Override 
    protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Request 2009 is the PIN challenge started by the default button; only result 3001 goes
    	// on to set the card as default.
    	if (requestCode == 2009) {
    		switch (resultCode) {
    			case 3001:
			    	WalletSession walletSession = WalletSession.getInstance();
			    	// Reads the card from the session again here instead of using the one captured
			    	// in onCreate.
			    	final CardApplication app = walletSession.getItems().get(walletSession.getCardIndex());
			    	Thread thread = new Thread(new Runnable() {
						public final void run() {
					        try {
					        	CardWallet m1Wallet = CardWallet.getInstance();
					        	boolean setAsDefaultStatus = m1Wallet.setAsDefaultCard(app);
					        	Log.v(TAG, "setAsDefaultStatus=" + setAsDefaultStatus);
					        	if (setAsDefaultStatus) {
					        		app.setDefault(true);
					        		// The previous default loses its flag only when both aids are
					        		// present and differ, so choosing the card that was already
					        		// default leaves it marked.
					        		if (app.isDefault() && (defaultCard != null)) {
					        			String currentAid = app.getAid();
					        			String previousDefaultAid = defaultCard.getAid();
					        			if ((currentAid != null) && (previousDefaultAid != null)) {
					        				if (!currentAid.equals(previousDefaultAid)) {
					        					defaultCard.setDefault(false);
					        				}
					        			}
					        		}
					    			// 0 makes statusHandler restart the screen and -1 shows the
					    			// error message; a caught exception sends neither, so the
					    			// screen stays as it is.
					    			statusHandler.sendEmptyMessage(0);
					        	} else {
					    			statusHandler.sendEmptyMessage(-1);
					        	}
					        } catch (Exception e) {
					            Log.w(TAG, "setAsDefaultStatus Exception. " + e);
					        }
					        
						}
			    	});
			    	thread.setDaemon(true);
			    	thread.start();
    			default:
    				break;
    		}
    	} else if (requestCode == 2004){ /* Activation */
    		switch(resultCode){
            	// Result 3008 from activation records activation for this device id, then
            	// updateActivateButton hides the activate button and centres the default one.
            	case 3008:
            		if (cardStore == null) {
            			cardStore = new WalletPrefs(getApplicationContext());
					}            		
            		String deviceId = WalletUtils.getDeviceId(getApplicationContext());
            		cardStore.markImagineActivationDone(deviceId);
            		updateActivateButton();
            		
            	default:
            		break;
            }
    	}
    }
	
	// Created during construction on the main thread, so handleMessage runs on the UI thread even
	// though the background set-as-default thread posts to it.
	private final Handler statusHandler = new Handler()
    {
        public final void handleMessage(Message message)
        {
            switch(message.what)
            {
                case -1:
                    WalletUtils.showMessage(getLayoutInflater(), 
	    					MyCardInfoImagineAMEXActivity.this.getApplicationContext(), 
	    					R.string.set_as_default_err);
                    break;
                // Any value other than -1 restarts this activity with no animation, so the screen
                // reloads from the updated session data.
                case 0:
                default:
				    /* Start current activity from start, to refresh changes */
				    Intent intent = new Intent(getApplicationContext(), MyCardInfoImagineAMEXActivity.class);
				    startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
            }
        }

    };
    
    // Ignores the message content; any message restarts this activity, which is how the
    // disable-default thread refreshes the screen.
    private final Handler returnHandler = new Handler()
    {
        public final void handleMessage(Message message)
        {
		    /* Start current activity from start, to refresh changes */
		    Intent intent = new Intent(getApplicationContext(), MyCardInfoImagineAMEXActivity.class);
		    startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
        }

    };
    
    // 1022 offers a phone call, 1030 offers to open webUrl, and 1031 offers the companion app; any
    // other id is only logged.
    private void showInfoDialog(int dialogId) {
        switch (dialogId) {
	        case 1022: /* Call hotline */
	            {
			    	String callMsg = String.format(getString(R.string.dialog_title_call), "(+65) 6555 0100");
			    	final AlertDialog alert = new AlertDialog.Builder(this)
			    		.setTitle(callMsg)
			    		.setIcon(R.drawable.dialog_call)
			    		.setCancelable(true)
			    		.setPositiveButton(R.string.lbl_call, new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int which) {
			    				/* Start a call and redirect to dialer directly without allow user to save contact */
			    				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+6565550100"));
			    				startActivity(intent);
			    			}
			    		})
			    		.setNeutralButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int which) {
			    				dialog.cancel();
			    			}
			    		})
			    		.create();
			    	alert.show();
	            }
	        	break;
	        case 1030: /* Leave app to web page */
	            {
			    	String procMsg = getString(R.string.dialog_title_leave_app_to_imagine_web);

	            	AlertDialog.Builder web = new AlertDialog.Builder(this);
	            	web.setMessage(procMsg)
	            		.setIcon(R.drawable.dialog_info)
			    		.setCancelable(true)
			    		.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int which) {
			    			    // Uses whichever URL the last tapped link stored in the static
			    			    // webUrl, then finishes this activity after handing off to the
			    			    // browser.
			    			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
			    				startActivity(intent);
							    overridePendingTransition(0, 0);
								finish();

			    			}
			    		})
			    		.setNeutralButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int which) {
			    				dialog.cancel();
			    			}
			    		});
	            	web.create().show();
	            }
	        	break;
	        case 1031: /* Leave app to companion app */
	            {
			    	String procMsg = getString(R.string.dialog_title_leave_app_to_imagine_app);

	            	AlertDialog.Builder web = new AlertDialog.Builder(this);
	            	web.setMessage(procMsg)
	            		.setIcon(R.drawable.dialog_info)
			    		.setCancelable(true)
			    		.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int which) {
			    		        // getLaunchIntentForPackage returns null when the package is not
			    		        // installed; this screen stays open after launching the app but
			    		        // finishes after opening the store page.
			    		        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.mggsoftware.imagineamex");
			    		        if (launchIntent != null) {
			    		        	startActivity(launchIntent);//null pointer check in case package name was not found
			    		        } else {
			    		        	startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.mggsoftware.imagineamex")));
								    finish();
			    		        }
			    			}
			    		})
			    		.setNeutralButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int which) {
			    				dialog.cancel();
			    			}
			    		});
	            	web.create().show();
	            }
	        	break;
    		default:
    			Log.w(TAG, "Unknown dialog ID. id=" + dialogId);
    			break;
        }
    }
    
    // A raw AsyncTask: execute gets a String[] passed as the Object varargs array, so casting
    // params back to String[] in doInBackground works.
    private final class HistoryTask extends AsyncTask {
    	
        /**
         * Runs on the worker thread, so views are only touched through runOnUiThread. When offline
         * it writes the no-network text and returns null; showHistoryResult then forces status
         * "-100", which reaches the final fallback and replaces that text with the no-history
         * message.
         */
        protected final JSONObject loadHistory(String... params) {
            JSONObject responseJson = null;
    	    try {
    	    	String deviceId = WalletUtils.getDeviceId(getApplicationContext());
    	    	
    	    	String pan = params[0];
    	    	/* Retrieve transaction history from backend system */
				if (WalletUtils.isNetworkAvailable(getApplicationContext())) {
					// Passes the PAN, the device id, the current time in milliseconds and the
					// constant 2, and returns the backend's JSON reply.
					responseJson = PpmcApi.getInstance().queryStatement2(pan, deviceId, System.currentTimeMillis(), 2);
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							historyText.setText(getResources().getString(R.string.err_no_network));
						}
					});
	    		}
    	    	
            } catch (Exception e) {
            	runOnUiThread(new Runnable() {
            		public void run() {
            			historyText.setText(R.string.lbl_imagine_no_history);
            		}
            	});
                Log.e(TAG, "Exception at GetHistoryTask.doInBackground(). " + e);
            }
            return responseJson;
        }
        
        @Override
        protected Object doInBackground(final Object... params) {
            return loadHistory((String[]) params);
        }
        
        /**
         * Runs on the UI thread. Status "-18000", "0" or "-1002" shows no history, and "1" builds
         * the list; any other status, including "-100" for a null reply, falls to the no-history
         * text after the if chain. Each statement adds six labelled lines and a blank line. A
         * missing field makes get throw, so the whole list is replaced by the no-history text.
         */
        protected final void showHistoryResult(JSONObject responseJsonObj) {
        	if (cardStore == null) {
				cardStore = new WalletPrefs(getApplicationContext());
			}
        	try {
	    		String responseStatus = "-1003";
	    		if (responseJsonObj == null) {
	    			responseStatus = "-100"; /* Force to connection error */
	    		} else {
	    			responseStatus = responseJsonObj.getString("status");
	    		}
	    		
			    if ("-18000".equals(responseStatus) || "0".equals(responseStatus) || "-1002".equals(responseStatus)) { /* "No transactions found" or Invalid account */
		    		historyText.setText(R.string.lbl_imagine_no_history);
		    		return;
			    } else if ("1".equals(responseStatus)) { /* Successful retrieval of transaction details */
					StringBuilder builder = new StringBuilder();
					
					JSONArray transactionList = responseJsonObj.getJSONArray("statements");
					if (transactionList != null) {
						/* Iterate and retrieve all the fields in each transaction */
						for (int i = 0; i < transactionList.length(); i++) {
							JSONObject jsonObj = transactionList.getJSONObject(i);
							builder.append("Transaction Date: ").append(formatValue(jsonObj.get("transactionDate"))).append("\n")
										.append("Description: ").append(formatValue(jsonObj.get("desc"))).append("\n")
										.append("Debit: ").append(formatValue(jsonObj.get("debit"))).append("\n")
										.append("Credit: ").append(formatValue(jsonObj.get("credit"))).append("\n")
										.append("Balance: ").append(formatValue(jsonObj.get("balance"))).append("\n")
										.append("Remarks: ").append(formatValue(jsonObj.get("remarks"))).append("\n\n");
						}
					}
					historyText.setText(builder.toString());
					/* To allow scrolling for TextView */
					historyText.setMovementMethod(new ScrollingMovementMethod());
					return;
				}
				historyText.setText(R.string.lbl_imagine_no_history);
	    	} catch (Exception e) {
	    		historyText.setText(R.string.lbl_imagine_no_history);
	    		Log.e(TAG, "Exception at GetHistoryTask.onPostExecute(). " + e);
	    	}
	    }
    
	    
	    @Override
        protected final void onPostExecute(final Object result) {
	    	showHistoryResult((JSONObject) result);
	    }
    }
	    
	    // Same pattern as HistoryTask; cardNumber is written on the worker thread and read in
	    // showBalanceResult so the activation check can reuse the PAN.
	    private final class BalanceTask extends AsyncTask {
	    	private String cardNumber;
	    	
	        protected final JSONObject loadBalance(String... params) {
	            JSONObject responseJson = null;
	    	    try {
	    	    	String deviceId = WalletUtils.getDeviceId(getApplicationContext());
	    	    	
	    	    	String pan = params[0];
	    	    	cardNumber = pan;
	    	    	/* Retrieve balance from backend system */
					if (WalletUtils.isNetworkAvailable(getApplicationContext())) {
						// Same arguments as the statement query, sent to the balance call.
						responseJson = PpmcApi.getInstance().queryBalance2(pan, deviceId, System.currentTimeMillis(), 2);
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								balanceText.setText(getString(R.string.lbl_imagine_balance) + ": --");
							}
						});
		    		}
	    	    	
	            } catch (Exception e) {
	            	runOnUiThread(new Runnable() {
	            		public void run() {
	            			balanceText.setText(getString(R.string.lbl_imagine_balance) + ": --");
	            		}
	            	});
	                Log.e(TAG, "Exception at GetBalanceTask.doInBackground(). " + e);
	            }
	            return responseJson;
	        }
	        
	        @Override
	        protected Object doInBackground(final Object... params) {
	            return loadBalance((String[]) params);
	        }
	        
	        /**
	         * Status "1" saves the backend balance for this device and shows it through
	         * formatAmount. "-18000", "0" or "-1002" show "--". Any other status, including "-100"
	         * for a null reply, shows the last saved balance: as stored if it contains "--",
	         * otherwise prefixed with "$", so a saved "12.50" shows the label followed by ":
	         * $12.50".
	         */
	        protected final void showBalanceResult(JSONObject responseJsonObj) {
	        	if (cardStore == null) {
					cardStore = new WalletPrefs(getApplicationContext());
				}
	        	
	        	String deviceId = WalletUtils.getDeviceId(getApplicationContext());
	        	
        		try {
    	    		String responseStatus = "-1003";
    	    		if (responseJsonObj == null) {
    	    			responseStatus = "-100"; /* Force to connection error */
    	    		} else {
    	    			responseStatus = responseJsonObj.getString("status");
    	    		}
    	    		
    			    if ("-18000".equals(responseStatus) || "0".equals(responseStatus) || "-1002".equals(responseStatus)) { /* Stored value not found or Invalid account */
    			    	balanceText.setText(getString(R.string.lbl_imagine_balance) + ": --");
    			    } else if ("1".equals(responseStatus)) { /* Successful retrieval of balance */
    		    		String backendBalance = responseJsonObj.getString("balance");
    		    		cardStore.saveBalance(deviceId, backendBalance);
    		    		balanceText.setText(getString(R.string.lbl_imagine_balance) + ": " + WalletUtils.formatAmount(backendBalance));
    			    } else {
    			    	if (cardStore.getLastBalance(deviceId).contains("--")) {
    			    		balanceText.setText(getString(R.string.lbl_imagine_balance) + ": " + cardStore.getLastBalance(deviceId));
    			    	} else {
    			    		balanceText.setText(getString(R.string.lbl_imagine_balance) + ": $" + cardStore.getLastBalance(deviceId));
    			    	}
    			    }
    	    	} catch (Exception e) {
    	    		balanceText.setText(getString(R.string.lbl_imagine_balance) + ": --");
    	    		Log.e(TAG, "Exception at GetBalanceTask.onPostExecute(). " + e);
    	    	}
	        
        		/* Check for activation when: 
        		 * 1. No activated flag is set in local storage
        		 * 2. Local storage has a last balance of "--"
        		 */
        		if (!cardStore.isImagineActivationDone(deviceId) || cardStore.getLastBalance(deviceId).contains("--")) {
		        	// This check sits outside the try, so it runs even after an exception. The
		        	// activation check starts when activation is not yet recorded or the saved
		        	// balance still contains "--".
		        	new ActivationCheckTask().execute(new String[] { cardNumber });
				}
        		
		    }
	        
	        @Override
	        protected final void onPostExecute(final Object result) {
	        	showBalanceResult((JSONObject) result);
	        }
	    }
	    
	    // Runs the activation check off the main thread; when offline it returns null without
	    // changing any view.
	    private final class ActivationCheckTask extends AsyncTask {
	    	
	    	protected final JSONObject checkActivation(String... params) {
	            JSONObject responseJson = null;
	    	    try {
	    	    	String deviceId = WalletUtils.getDeviceId(getApplicationContext());
	    	    	
	    	    	String pan = params[0];
	    	    	
					if (WalletUtils.isNetworkAvailable(getApplicationContext())) {
						// Passes the PAN, the device id, the string "0", the current time in
						// milliseconds and the constant 2.
						responseJson = PpmcApi.getInstance().login2(pan, deviceId, "0", System.currentTimeMillis(), 2);
					}
	    	    	
	            } catch (Exception e) {
	                Log.e(TAG, "Exception at CheckActivationTask.doInBackground(). " + e);
	            }
	            return responseJson;
	        }
	        
	        @Override
	        protected Object doInBackground(final Object... params) {
	            return checkActivation((String[]) params);
	        }
	    	
	        /**
	         * Only a non-null reply with status "-1003" records activation, and only once.
	         * updateActivateButton runs for every result, including null, so the button always
	         * reflects the stored flag.
	         */
	        protected final void handleActivationResult(JSONObject responseJsonObj) {
	        	if (responseJsonObj != null) {
		        	try {
		        		if (cardStore == null) {
							cardStore = new WalletPrefs(getApplicationContext());
						}
		        		String deviceId = WalletUtils.getDeviceId(getApplicationContext());
		        		String responseStatus = responseJsonObj.getString("status");
		        		if ("-1003".equals(responseStatus) && !cardStore.isImagineActivationDone(deviceId)) {
		        			cardStore.markImagineActivationDone(deviceId);
		        		}
		    	    } catch (Exception e) {
		    	    	Log.e(TAG, "Exception at CheckActivationTask.onPostExecute(). " + e);
		    	    }
	        	}
    			updateActivateButton();
	        }
	        
	        @Override
	        protected final void onPostExecute(final Object result) {
	        	handleActivationResult((JSONObject) result);
	        }
	    }
    
	// A timed-out session finishes this screen, and the flag is cleared only when this is the
	// task's root activity. An invalid session sends the user back to MainActivity.
	@Override
	public final void onResume()
	{
	    super.onResume();
	    WalletSession walletSession = WalletSession.getInstance();
		if(walletSession.isTimedOut())  {
	    	if(this.isTaskRoot()) {
	    	    walletSession.clearTimedOut();    
	    	}
		    finish();
		    overridePendingTransition(0, 0);
		}
		else if(!walletSession.isSessionValid(getApplicationContext())) {
		    startActivity(new Intent(getApplicationContext(), MainActivity.class));
		    overridePendingTransition(0, 0);
		    finish();
		}
	}
	
	// Lets the session refresh its activity state on every pause; onResume checks the timeout and
	// validity rules against that state.
	public final void onPause() {
		super.onPause();
        WalletSession walletSession = WalletSession.getInstance();
        walletSession.refreshActivityState(getApplicationContext());
	}
    
	protected final void onStop() {
		super.onStop();
	}
	
	public final void onDestroy() {
		super.onDestroy();
	}
}
