/*
 * Shows the details of one card picked from the shared wallet session, lets the user make it the
 * default payment card or stop it being the default, and renews it over the network when its
 * expiry falls in a window. onCreate reads the session's card list and index, fills the views, and
 * wires the footer, tab, default and renew buttons; each footer button starts another activity and
 * finishes this one. Renewal hands a URL to the agent, which reports back through the notify
 * methods. notifyUserInfo and notifyEnd store state and post to Handlers, which update the
 * progress dialog and show the result dialog. Default changes run on daemon threads and restart
 * this activity through a Handler, so the screen is rebuilt from the updated session.
 */
package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnelio.tsm.agentlibrary.notification.Notification;
import com.calnelio.tsm.agentlibrary.notification.UserInfo;
import com.calnelio.tsm.agentlibrary.notification.UserNotification;
import com.calnelio.tsm.agentlibrary.proxy.Agent;
import com.calnelio.tsm.agentlibrary.proxy.ServiceParameters;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import sg.selmelio.m1.wallet.card.CardApplication;
import sg.selmelio.m1.wallet.card.CardInfo;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.R;

/**
 * Registered in renewCard as both the user-notification and the proxy-notification listener of the
 * agent, so the agent reports renewal status through the notify methods below.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public final class MyCardInfoDBSOneTapActivity extends Activity implements Notification, UserNotification {
	private static final String TAG = MyCardInfoDBSOneTapActivity.class.getSimpleName();
	// UI elements
    private View titleBar;
    private Button backButton;
    
    // Footer menu buttons
    private ImageButton myCardsMenuButton;
    private ImageButton newCardsMenuButton;
    private ImageButton promotionMenuButton;
    private ImageButton settingsMenuButton;
    // Card UI objects
    private View cardView;
    private TextView cardNameText;
    private ImageView cardImage;
    private ImageView defaultCardImage;
    private TextView cardPanText;
    private TextView cardExpiryText;
    private TextView tncInfoText;
    private TextView contactInfoText;
    private ImageView tabBackground;
    private Button detailsTabButton;
    private Button defaultButton;
    private Button renewButton;
    // Created anew on each renew click and shared with userInfoHandler and renewResultHandler,
    // which check it for null and for its showing state before touching it.
    ProgressDialog progressDialog;
    // First financial card flagged default in the session list at onCreate, or null; after a
    // successful set-as-default its flag is cleared if its AID differs from the new default's.
    private CardApplication currentDefaultCard;
	// Null until renewCard runs; onDestroy uses it to stop a session that has not ended.
	private Agent agent = null;
	// Latest message from the agent; userInfoHandler reads it for the progress text, and the
	// failure dialog reads it to pick its wording.
	private UserInfo userInfo = null;
	// Last value passed to notifyProgress; it is only logged.
	private int progress = 0;
	// Set by notifyEnd so that onDestroy skips stopping a session that has already finished.
	private boolean ended = false;
	// Return code from notifyEnd; 1 selects the communication-error text in the failure dialog,
	// and 10 marks success.
	private int tsmRetCode = 0;
	private boolean renewSucceeded = false;
	// Set in onDestroy so that renewResultHandler does not show a dialog for an activity that is
	// gone.
	private boolean destroyed = false;

	// These Handlers are built without a looper argument, so they run on the thread that creates
	// the activity; background threads and agent callbacks post here to touch views. A what of -1
	// means set-as-default failed; any other value restarts the activity.
	private final Handler resultHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			final int what = msg.what;
	    	switch (what) {
	    		case -1 : {
					WalletUtils.showCustomToast(getLayoutInflater(), getApplicationContext(), R.string.set_as_default_err);
		  			break;
	    		}
                //-----------------------------------------
	    		default : {
		            // Restart Activity
		  			Intent intent = new Intent(getApplicationContext(), MyCardInfoDBSOneTapActivity.class);
		  			// Restarting with no animation rebuilds the screen from the session, which now
		  			// holds the changed default flags.
		  			startActivity(intent);
		  			overridePendingTransition(0, 0);
		  			finish();
		  			break;
	    		}
	    	}
		}
	};

	// Posted after disabling the default card, whether the disable call succeeded, failed or
	// threw, so the screen reloads in every case.
	private final Handler restartHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			// restart activity
  			Intent intent = new Intent(getApplicationContext(), MyCardInfoDBSOneTapActivity.class);
  			startActivity(intent);
  			overridePendingTransition(0, 0);
  			finish();
		}
	};
	
	// Maps agent status texts by prefix onto two fixed messages and passes any other text through.
	// It acts only while the progress dialog is showing, so updates that arrive after it is
	// dismissed are dropped.
	private final Handler userInfoHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			if (userInfo != null && progressDialog != null && progressDialog.isShowing()) {
				// Checked before the general list, because "Installing SSD" also starts with
				// "Installing" and would otherwise get the updating text.
				if (userInfo.getText().startsWith("Auditing SSD") || userInfo.getText().startsWith("Installing SSD")) {
					progressDialog.setMessage("Initiating card renewal...");
				} else if (userInfo.getText().startsWith("Auditing MPP") || 
						   userInfo.getText().startsWith("Auditing1 Memory") || 
						   userInfo.getText().startsWith("Auditing2 Memory") || 
						   userInfo.getText().startsWith("Personalizing") || 
						   userInfo.getText().startsWith("Updating") || 
						   userInfo.getText().startsWith("Installing") ||
						   userInfo.getText().startsWith("Downloading")) {
					progressDialog.setMessage("Updating card...");
				} else {
					progressDialog.setMessage(userInfo.getText());
				}
			}
		}
	};
	
	// Posted by notifyEnd and by renewCard's exception path; it dismisses the progress dialog in
	// both branches and picks the result dialog from renewSucceeded.
	private final Handler renewResultHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			if (renewSucceeded) {
				// Renew Card Succeeded
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				if (!destroyed)
					displayDialog(DIALOG_INFO_RENEW_CARD_SUCCESS);
			} else {
				// Renew Card Failed
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				if (!destroyed)
					displayDialog(DIALOG_ERROR_RENEW_CARD_FAILURE);
			}
		}
	};
	
	// Dialogs
	private static final int DIALOG_ERROR_RENEW_CARD_FAILURE = 1013;
	// Keys for displayDialog's switch; any other value is logged and ignored.
	private static final int DIALOG_INFO_RENEW_CARD_SUCCESS = 1015;
	private static final int DIALOG_CALL_1123 = 1023;
	private static final int DIALOG_CALL_N1 = 1024;
	
	// Builds and shows a new AlertDialog on each call, picked by id. It must run on the UI thread,
	// which the handlers and click listeners that call it provide.
	private final void displayDialog(final int id) {
		switch (id) {
			case DIALOG_ERROR_RENEW_CARD_FAILURE : {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String title = getString(R.string.dialog_title_error);
				String msg = getString(R.string.lbl_renew_failure);
				// Order of choice for the failure text: code 1 gives the communication-error
				// string. Otherwise the agent's last message is shown as it is, unless it matches
				// one of the phrase checks below. With no message, the generic failure string
				// stays.
				if (tsmRetCode == 1) {
					msg = getString(R.string.lbl_renew_comm_err);
				} else {
					if (userInfo != null) {
						msg = userInfo.getText();
						// Both sides are lowercased and stripped of spaces so that the checks
						// ignore case and spacing; for example "Please Apply For" becomes
						// "pleaseapplyfor" and matches applyForText.
						final String message = msg.trim().toLowerCase().replaceAll(" ", "");
						final String notEnrolledText = "enroll for the requested nfc service".trim().toLowerCase().replaceAll(" ", "");
						final String applyForText = "please apply for".trim().toLowerCase().replaceAll(" ", "");
						if (message.contains(notEnrolledText) || message.contains(applyForText)) {
		        			title = getString(R.string.dialog_title_info);
		        			msg = getString(R.string.lbl_dbs_onetap_renew_not_eligible);
		            	} else{
		            		final String notReadyText = "requested NFC service is not yet ready to be installed".trim().toLowerCase().replaceAll(" ", "");
		            		final String unavailableText = "unavailable for download".trim().toLowerCase().replaceAll(" ", "");
		            		if (message.contains(notReadyText) || message.contains(unavailableText)) {
		            			title = getString(R.string.dialog_title_info);
		            			msg = getString(R.string.lbl_dbs_onetap_renew_no_perso);
		            		}
		            	}
					}
				}
				builder.setMessage(msg)
					.setTitle(title)
					.setIcon(R.drawable.dialog_error)
					.setCancelable(false)
					.setPositiveButton(R.string.lbl_ok, 
							new AlertDialog.OnClickListener() {
		                        public final void onClick(DialogInterface dialog, int id) {
		                            dialog.dismiss();
		                        }
		                   });
				// Create the AlertDialog
				final AlertDialog alert = builder.create();
				// Show the Alert Dialog box
				alert.show();
				break;
			}
            //-----------------------------------------
			case DIALOG_INFO_RENEW_CARD_SUCCESS : {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.lbl_dbs_onetap_renew_success)
					.setTitle(R.string.dialog_title_status)
					.setIcon(R.drawable.dialog_info)
					.setCancelable(false)
					.setPositiveButton(R.string.lbl_ok, 
							new AlertDialog.OnClickListener() {

		                        // Reloads the renewed card's application info by AID, swaps it
		                        // into a fresh session list and restarts the screen; if no info
		                        // comes back or the call throws, the dialog just closes and the
		                        // screen keeps the old data.
		                        public final void onClick(DialogInterface dialog, int id) {
		                            // Fetch renewed card info and update the wallet session
		                            final WalletSession session = WalletSession.getInstance();
		    						final List<CardApplication> cards = session.getItems();
		    						final int cardIndex = session.getCardIndex();
		    						final CardApplication renewedCard = cards.get(cardIndex);
		    						
		    						try {
                                        final CardWallet wallet = CardWallet.getInstance();
		    							final CardInfo info = wallet.fetchApplicationInfo(renewedCard.getAid());
		    							if (info != null) {
		    								renewedCard.setCcAccountInfo(info);
		    								// A new list is built rather than editing cards in
		    								// place. Each entry whose AID matches ignoring case is
		    								// replaced by the updated card, and the order is kept
		    								// so the saved index still points at it.
		    								final List<CardApplication> items = new LinkedList<CardApplication>();
		    								for (final CardApplication item : cards) {
		    									final String itemAid = item.getAid();
		    									final String renewedAid = renewedCard.getAid();
		    									if (itemAid.equalsIgnoreCase(renewedAid)) {
		    										items.add(renewedCard);
		    									} else {
		    										items.add(item);
		    									}
		    								}
		    								session.setItems(items);
		    								session.setCardIndex(cardIndex);
		                        			// Restart Activity
		            						final Intent intent = new Intent(getApplicationContext(), MyCardInfoDBSOneTapActivity.class);
		            						startActivity(intent);
		            						overridePendingTransition(0, 0);
		            						finish();
		    							}
		    						} catch (final Exception e) {
		    							Log.e(TAG, "Exception at onActivityResult - RESULT_RENEW_CARD_SUCCESS " + e);
		    						}
		                        }
						  });
				// Create the AlertDialog
				final AlertDialog alert = builder.create();
				// Show the Alert Dialog box
				alert.show();
				break;
			}
            //-----------------------------------------
			case DIALOG_CALL_1123 : {
				// The number is formatted into the title resource for display; the call button
				// dials it with ACTION_CALL, which needs the CALL_PHONE permission.
				final String title = String.format(getString(R.string.dialog_title_call), "1800 555 0100");
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(title)
					.setIcon(R.drawable.dialog_call)
					.setCancelable(true)
					.setPositiveButton(R.string.lbl_call, 
							new AlertDialog.OnClickListener() {
								
								public final void onClick(final DialogInterface dialog, final int id) {
									final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:18005550100"));
									startActivity(intent);
				            		overridePendingTransition(0, 0);
								}
					  })
					.setNeutralButton(R.string.lbl_cancel, 
							new AlertDialog.OnClickListener() {

								public final void onClick(final DialogInterface dialog, final int id) {
									dialog.cancel();
								}
					  });
				// Create the AlertDialog
				final AlertDialog alert = builder.create();
				// Show the Alert Dialog box
				alert.show();
				break;
			}
            //-----------------------------------------
			case DIALOG_CALL_N1 : {
				// Same flow as the other call dialog, for the second linked number in the contact
				// text.
				final String title = String.format(getString(R.string.dialog_title_call), "(65) 5550 0199");
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(title)
					.setIcon(R.drawable.dialog_call)
					.setCancelable(true)
					.setPositiveButton(R.string.lbl_call, 
							new AlertDialog.OnClickListener() {
								
								public final void onClick(final DialogInterface dialog, final int id) {
									final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+6555500199"));
									startActivity(intent);
				            		overridePendingTransition(0, 0);
								}
					  })
					.setNeutralButton(R.string.lbl_cancel, 
							new AlertDialog.OnClickListener() {

								public final void onClick(final DialogInterface dialog, final int id) {
									dialog.cancel();
								}
					  });
				// Create the AlertDialog
				final AlertDialog alert = builder.create();
				// Show the Alert Dialog box
				alert.show();
				break;
			}
			default : {
				Log.w(TAG, "Unknown dialog ID. id=" + id);
				break;
			}
		}
	}
	
	// Builds the pull URL from the tsm.url system property, or the built-in default when it is
	// unset, with the service name URL-encoded and the action set to UPDATE. It then launches the
	// agent with this activity as both listeners.
	private final void renewCard(final String serviceName) {
		try {
			final String urlStr = System.getProperty("tsm.url", "https://tsm.example/TSM/TSMPullServlet") + "?serviceName=" + URLEncoder.encode(serviceName, "utf-8") + "&action=UPDATE";
			Log.v(TAG, "urlStr=" + urlStr);
			agent = Agent.getInstance(null, null, null);
			final ServiceParameters parameters = new ServiceParameters(urlStr);
			agent.setUserNotificationListener(this);
			agent.setProxyNotificationListener(this);
			agent.launch(parameters);
		} catch (Exception e) {
			Log.e(TAG, "renewCard() Exception. " + e);
			// no notifyEnd follows: end on the failure path
			renewResultHandler.sendEmptyMessage(0);
		}
	}

	// Layout for this activity
	private void updateCardLayout(CardInfo info) {
		// setBackground exists from API 16; older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			tabBackground.setBackground(getResources().getDrawable(R.drawable.bg_details));
		} else {
			tabBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_details));
        }
		// Show the renew button only when the card expires this year
		// within 4 months of the current month.
		cardExpiryText.setVisibility(View.VISIBLE);
		contactInfoText.setVisibility(View.VISIBLE);
		renewButton.setVisibility(View.VISIBLE);
		// Expiry year and month are parsed as plain integers, so a non-numeric value throws
		// NumberFormatException; onCreate calls this without a catch.
		int year = Integer.parseInt(info.getExpiryYear());
		Calendar now = Calendar.getInstance();
		// Keeps the last two characters of the four-digit year, so 2025 becomes 25, to match the
		// two-digit expiry year.
		int subYear = Integer.parseInt(String.valueOf(now.get(Calendar.YEAR)).substring(2));
		int mth = now.get(Calendar.MONTH) + 1;
		// Compares a two-digit expiry year with the last two digits of the current year, so a card
		// expiring in a later year never shows the renew button. Calendar.MONTH counts from 0, so
		// 1 is added. Example: year "25", July (7), expiry month 11 gives 11 - 7 = 4, so the
		// button shows.
		boolean withinRenewWindow = (subYear == year && (Integer.parseInt(info.getExpiryMonth()) - mth) <= 4);
		
		// When the button shows, the default and renew buttons sit at opposite edges; otherwise
		// renew is removed from the layout and default is centred. addRule changes the existing
		// params object, so rules added on earlier calls stay in place.
		if (withinRenewWindow) {
			renewButton.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams defaultParams = (RelativeLayout.LayoutParams) defaultButton.getLayoutParams();
			defaultParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			defaultButton.setLayoutParams(defaultParams);
			
			RelativeLayout.LayoutParams renewParams = (RelativeLayout.LayoutParams) renewButton.getLayoutParams();
			renewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			renewButton.setLayoutParams(renewParams);
		} else {
			renewButton.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) defaultButton.getLayoutParams();
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			defaultButton.setLayoutParams(params);
		}
	}	
	
	// Turns three ranges of the contact text and one range of the terms text into underlined,
	// tappable links at fixed character offsets. The offsets must match the wording of the string
	// resources, and a resource shorter than an offset makes setSpan throw
	// IndexOutOfBoundsException.
	private void setupContactLinks() {
        int pos1 = 32;
        int pos2 = 45;
        int pos3 = 73;
        int pos4 = 88;
        int pos5 = 99;
        String linkText = getString(R.string.lbl_dbs_contact_info);
        final int length = linkText.length();
        SpannableString spanStr = new SpannableString(linkText);
        spanStr.setSpan(new UnderlineSpan(), pos1, pos2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ClickableSpan clickableSpan = new ClickableSpan() {
             @Override
             public void onClick(View view) {
             	displayDialog(DIALOG_CALL_1123);
             }
        };
        spanStr.setSpan(clickableSpan, pos1, pos2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
     		
        spanStr.setSpan(new UnderlineSpan(), pos3, pos4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        clickableSpan = new ClickableSpan() {
             @Override
             public void onClick(View view) {
             	displayDialog(DIALOG_CALL_N1);
             }
        };
        spanStr.setSpan(clickableSpan, pos3, pos4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
     		
        spanStr.setSpan(new UnderlineSpan(), pos5, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        clickableSpan = new ClickableSpan() {
             @Override
             public void onClick(View view) {
             	// Opens the installed app with that package, or its store page when
             	// getLaunchIntentForPackage returns null.
             	Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.dbs");
             	if (launchIntent != null) {
             		startActivity(launchIntent);
             	} else {
             		launchIntent = new Intent(Intent.ACTION_VIEW);
             		launchIntent.setData(Uri.parse("market://details?id=com.dbs"));
             		startActivity(launchIntent);
             	}
             }
        };
        spanStr.setSpan(clickableSpan, pos5, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        contactInfoText.setText(spanStr);
        
        MovementMethod movementMethod = contactInfoText.getMovementMethod();
        // Links respond to taps only when the TextView uses LinkMovementMethod; it is set only if
        // some other method, or none, is in place.
        if ((movementMethod == null) || !(movementMethod instanceof LinkMovementMethod)) {
        	contactInfoText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        
        // The terms link runs from offset 44 to the end of the terms string.
        pos1 = 44;
        linkText = getString(R.string.lbl_dbs_tnc);
        final int length2 = linkText.length();
        spanStr = new SpannableString(linkText);
        spanStr.setSpan(new UnderlineSpan(), pos1, length2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        clickableSpan = new ClickableSpan() {
             @Override
             public void onClick(View view) {
     			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bank.example/personal/cards/usefulinfo/terms/default.page"));
     			startActivity(intent);
     			overridePendingTransition(0, 0);
             }
        };
        spanStr.setSpan(clickableSpan, pos1, length2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        tncInfoText.setText(spanStr);
	   
	    movementMethod = tncInfoText.getMovementMethod();
	    if ((movementMethod == null) || !(movementMethod instanceof LinkMovementMethod)) {
	    	tncInfoText.setMovementMethod(LinkMovementMethod.getInstance());
	    }
	}

	//-----------------------------------------
	@Override
	public void notifyEnd(int retCode) {
		// Runs on whatever thread the agent calls from, so it only records the result and posts to
		// renewResultHandler. Only code 10 counts as success; any other code leads to the failure
		// dialog.
		ended = true;
		tsmRetCode = retCode;
		renewSucceeded = (tsmRetCode == 10);
        Log.v(TAG, "tsmRetCode=" + tsmRetCode);
		renewResultHandler.sendEmptyMessage(0);
	}
	@Override
	public void notifyProgress(int progress) {
		// Logs the previous value before storing the new one.
		Log.v(TAG, "tsmProgress=" + this.progress);
		this.progress = progress;
	}
	@Override
	public void notifyUserInfo(UserInfo userInfo) {
		// The handler reads this field when it runs, so if two messages arrive quickly, both
		// handler runs may show the later text.
		this.userInfo = userInfo;
		userInfoHandler.sendEmptyMessage(0);
	}
	
	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only the set-as-default PIN challenge (request 2009) with result 3001 is handled; other
		// requests and results do nothing. The card is taken from the session index at the time
		// the result arrives.
		switch (requestCode) {
	    	case 2009 : {
			    switch (resultCode) {
		    		case 3001 : 
		    		{
		    			final WalletSession session = WalletSession.getInstance();
		    			final List<CardApplication> cards = session.getItems();
		    			final int index = session.getCardIndex();
		    			final CardApplication card = cards.get(index);
		    			final Thread thread = new Thread(new Runnable() {
							
							public final void run() {
				    			try {
                                    final CardWallet wallet = CardWallet.getInstance();
				    				// Runs on a daemon thread so the wallet call neither blocks
				    				// the UI thread nor keeps the process alive. On true, the
				    				// in-memory flags change and resultHandler restarts the
				    				// screen; on false, the error toast shows. An exception is
				    				// only logged, and no message is sent.
				    				final boolean setAsDefaultStatus = wallet.setAsDefaultCard(card);
				    				Log.v(TAG, "setAsDefaultStatus=" + setAsDefaultStatus);
				    				if (setAsDefaultStatus) {
				    					card.setDefault(true);
				    					// Change the 'old' 'default' card status
				    					if (card.isDefault() && (currentDefaultCard != null)) {
				    						// The old default keeps its flag when it is the same
				    						// card by exact AID match, or when either AID is null.
				    						boolean sameCard = false;
				    						final String newAid = card.getAid();
				    						if (newAid != null) {
					    						final String oldAid = currentDefaultCard.getAid();
					    						if (oldAid != null) {
						    						sameCard = newAid.equals(oldAid);
						    						if (!sameCard)
						    							currentDefaultCard.setDefault(false);
					    						}
				    						}
				    					}
				    					resultHandler.sendEmptyMessage(0);
				    				} else {
				    					resultHandler.sendEmptyMessage(-1);
				    				}
				    			} catch (final Exception e) {
                                    Log.w(TAG, "setAsDefaultStatus Exception. " + e);
                                }
		    				}
		    	    	});
		    			thread.setDaemon(true);
		    			thread.start();
		    			break;
		    		}
				}
		    	
	    		break;
	    	}
		}
	}
	
	@Override
	public void onBackPressed() {
		// The base call finishes this activity; the gallery screen is then started, so back from
		// here always leads there.
		super.onBackPressed();
		final Intent intent = new Intent(getApplicationContext(), MyCardsGalleryActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
	}
	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mycard_info_onetap);
		// UI objects
		titleBar = findViewById(R.id.titlebar);
		titleBar.setBackgroundResource(R.drawable.hdr_card_manager);
		// Footer menu buttons
        myCardsMenuButton = (ImageButton) findViewById(R.id.menu_mycards);
        newCardsMenuButton = (ImageButton) findViewById(R.id.menu_newcards);
        promotionMenuButton = (ImageButton) findViewById(R.id.menu_promotion);
        settingsMenuButton = (ImageButton) findViewById(R.id.menu_settings);
		cardView = findViewById(R.id.mycard);
        cardNameText = (TextView) findViewById(R.id.card_name);
        cardPanText = (TextView) findViewById(R.id.card_pan);
        cardExpiryText = (TextView) findViewById(R.id.card_expiry);
        tncInfoText = (TextView) findViewById(R.id.card_tnc_info);
        contactInfoText = (TextView) findViewById(R.id.card_contact_info);
        cardImage = (ImageView) findViewById(R.id.card_img);
        defaultCardImage = (ImageView) findViewById(R.id.card_default);
        tabBackground = (ImageView) findViewById(R.id.tab_bg);
        detailsTabButton = (Button) findViewById(R.id.tab_details);
        defaultButton = (Button) findViewById(R.id.btn_default);
        renewButton = (Button) findViewById(R.id.btn_renew);
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {

            public final void onClick(final View view) {
                onBackPressed();
            }
		});
        
        // Hilite the 'My Cards' menu selection and add tab selection listeners
        myCardsMenuButton.setBackgroundResource(R.drawable.menu_mycards_1);
        myCardsMenuButton.setOnClickListener(new OnClickListener() {
			
			public final void onClick(final View v) {
	            final Intent intent = new Intent(getApplicationContext(), MyCardsActivity.class);
	            startActivity(intent);
	            overridePendingTransition(0, 0);
	            finish();
			}
        });
        newCardsMenuButton.setOnClickListener(new OnClickListener() {
			
			public final void onClick(final View v) {
	            final Intent intent = new Intent(getApplicationContext(), NewCardsActivity.class);
	            startActivity(intent);
	            overridePendingTransition(0, 0);
	            finish();
			}
        });
        promotionMenuButton.setOnClickListener(new OnClickListener() {
			
			public final void onClick(final View v) {
	            final Intent intent = new Intent(getApplicationContext(), PromotionActivity.class);
	            startActivity(intent);
	            overridePendingTransition(0, 0);
	            finish();
			}
        });
        settingsMenuButton.setOnClickListener(new OnClickListener() {
			
			public final void onClick(final View v) {
	            final Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
	            startActivity(intent);
	            overridePendingTransition(0, 0);
	            finish();
			}
        });
        // Fetch 'selected' card from the Wallet Session
        final WalletSession session = WalletSession.getInstance();
		final List<CardApplication> cards = session.getItems();
		final int cardIndex = session.getCardIndex();
		
		// Get the 'default' card (if any)
		for (final CardApplication item : cards) {
			if (item.isFinancial() && item.isDefault()) {
				currentDefaultCard = item;
				Log.i(TAG, "currentDefaultCC=" + currentDefaultCard);
				break;
			}
		}
		
    	final WalletPrefs pref = new WalletPrefs(getApplicationContext());
		// The card comes from the session's current index; an index outside the list makes get
		// throw here.
		final CardApplication card = cards.get(cardIndex);
		
        cardNameText.setText(card.getLabel());
        cardPanText.setText(getString(R.string.lbl_cc_pan) + ": " + card.getCcAccountInfo().maskPan(getApplicationContext()));
        cardExpiryText.setText(getString(R.string.lbl_cc_expiry) + ": " + card.getCcAccountInfo().getExpiry());
        cardImage.setImageDrawable(getResources().getDrawable(R.drawable.card_dbs_onetap_big));
        // Is this card in 'default' status?
		if (card.isDefault()) {
			defaultCardImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_default));
			if (!pref.isDefaultPaymentOn())
				pref.enableDefaultPayment();
			defaultButton.setBackgroundResource(R.drawable.btn_disable_default);
		} else {
			defaultButton.setBackgroundResource(R.drawable.btn_set_as_default);
		}
		// Update layout
		updateCardLayout(card.getCcAccountInfo());
		// Add tab listeners
		detailsTabButton.setOnClickListener(new OnClickListener() {

	        public final void onClick(final View view) {
	        	// The details tab redraws from the same card object captured at onCreate.
	        	updateCardLayout(card.getCcAccountInfo());
	        }
		});
		setupContactLinks();
    	defaultButton.setOnClickListener(new OnClickListener() {
			
			public final void onClick(final View v) {
				// A card that is not the default goes through the PIN challenge screen first, and
				// its result lands in onActivityResult. A default card is disabled directly on a
				// daemon thread, with no challenge.
				if (!card.isDefault()) {
			        final Intent intent = new Intent(getApplicationContext(), SetAsDefaultPINChallengeActivity.class);
			        startActivityForResult(intent, 2009);
			        overridePendingTransition(0, 0);
				} else {
					final Thread thread = new Thread(new Runnable() {
						
						public final void run() {
			    			try {
                                final CardWallet wallet = CardWallet.getInstance();
			    				final boolean defaultDisableStatus = wallet.disableDefaultCreditCard2(card);
			    				Log.v(TAG, "disableDefaultStatus=" + defaultDisableStatus);
			    				if (defaultDisableStatus) {
			    					card.setDefault(false);
			    				}
			    			} catch (final Exception e) {
                                Log.w(TAG, "disableDefaultStatus Exception. " + e);
                            }
			    			// Sits after the try block, so the screen reloads even when the
			    			// disable call fails or throws.
			    			restartHandler.sendEmptyMessage(0);
						}
			    	});
			    	thread.setDaemon(true);
			    	thread.start();
				}
		    }
		});
    	renewButton.setOnClickListener(new OnClickListener() {
			
			public final void onClick(final View v) {
				// Without a network, a toast is shown and neither the dialog nor the agent call
				// starts. The dialog is made non-cancelable, so only renewResultHandler closes it
				// once renewal ends.
				if (WalletUtils.isNetworkAvailable(getApplicationContext())) {
					progressDialog = new ProgressDialog(MyCardInfoDBSOneTapActivity.this);
					progressDialog.setTitle("Setup In Progress...");
					progressDialog.setMessage("Communicating with server...");
					progressDialog.show();
					progressDialog.setCancelable(false);
					// The card's name is sent to the server as the service name.
					renewCard(card.getName());
				} else {
					WalletUtils.showCustomToast(getLayoutInflater(), MyCardInfoDBSOneTapActivity.this.getApplicationContext(), R.string.err_no_network);
				}
			}
        });
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		
		// Set before the stop so that a late notifyEnd skips the dialog; stopSession is called
		// only for a session started here that has not yet ended.
		destroyed = true;
		if (agent != null && !ended) {
			int retVal = agent.stopSession(100);
			Log.i(TAG, "proxyAgent.stopSession(x). retVal=" + retVal);
		}
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		// Set state
		final WalletSession session = WalletSession.getInstance();
		// Lets the session record the activity state on every pause; onResume then checks
		// isTimedOut and isSessionValid.
		session.refreshActivityState(getApplicationContext());
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		// Check to see if the session has expired.
	    // If it has, close the activity.
		final WalletSession session = WalletSession.getInstance();
	    // A timed-out session closes this screen. The timeout flag is cleared only when this
	    // activity is the task root; otherwise it stays set.
	    if (session.isTimedOut()) {
	    	if (isTaskRoot()) {
	    	    // Clear session flag that may have been set at timeout
	    		session.clearTimedOut();
	        }
	        finish();
	        overridePendingTransition(0 , 0);
	    } else {
	    	// A session that is invalid but not timed out sends the user to the main activity and
	    	// closes this one.
	    	if (!session.isSessionValid(getApplicationContext())) {
	  	  		final Intent intent = new Intent(getApplicationContext(), sg.com.m1.nfcwallet.MainActivity.class);
	  	  		startActivity(intent);
	  	  		overridePendingTransition(0, 0);
	  	  		finish();
	  	  	}
	    }
	}

	@Override
	protected final void onStop() {
		super.onStop();
	}
}
