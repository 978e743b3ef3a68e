/*
 * Acts as the wallet's start screen: onCreate checks airplane mode and the subscriber ID, and only
 * when both pass does it open a SIM secure-element connection, whose readiness comes back through
 * notifyServiceReady. That callback reads the wallet PIN status from the card and picks the next
 * screen, either directly, through setupHandler, or after an asynchronous verifyMigratedStatus
 * REST call that is answered in onResponse or onFailure. Every stop ends in showAlertDialog, whose
 * dialogs cannot be cancelled and whose buttons finish the activity. The prefs and subscriberId
 * fields are set in onCreate and read by the later callbacks, so those callbacks rely on onCreate
 * having reached the connection request.
 */
package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import retrofit2.Response;

import com.calnelio.tsm.agentlibrary.proxy.Agent;
import com.calnelio.tsm.agentlibrary.proxy.Configuration;
import com.calnelio.tsm.common.utils.debug.Logs;
import com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.secureElementLayer.protocol.SEServiceListener;

import sg.selmelio.m1.wallet.rest.M1WalletRequest;
import sg.selmelio.m1.wallet.rest.response.VerifyMigrationResponse;
import sg.selmelio.m1.wallet.util.UncaughtExceptionLogger;
import sg.selmelio.m1.wallet.util.WalletUtils;
import sg.com.m1.nfcwallet.R;

/**
 * HandlerLeak is suppressed for the anonymous Handler fields below, each of which holds an
 * implicit reference to this activity; the activity itself is passed as both the secure-element
 * listener and the Retrofit callback.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends Activity implements SEServiceListener,retrofit2.Callback<VerifyMigrationResponse>{
	  
	static private final String TAG = MainActivity.class.getSimpleName();
	private View titleBar;
	private View loaderView;
	private ProgressBar loaderIcon;
	private TextView loaderText;
	
	/**
	 * Opened only on the branch of onCreate that requests the secure-element service; it stays
	 * null on every error branch.
	 */
	private Logs logs;

	private Agent agent;

	/**
	 * Built by SEConnectionFactory from the SIM configuration in onCreate; requestService(this)
	 * makes it report back through notifyServiceReady.
	 */
	private SEConnection connection;
	
	/**
	 * Created at the very start of onCreate, so every later callback can use it; subscriberId is
	 * set only when getSubscriberId succeeds and serves as the key for the per-subscriber passcode
	 * flags.
	 */
	private WalletPrefs prefs;
	private String subscriberId;

	/**
	 * Kept so onDestroy can cancel a request that is still running; it stays null unless
	 * notifyServiceReady issued verifyMigratedStatus.
	 */
	private retrofit2.Call<VerifyMigrationResponse> migrationCall;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Installed before anything else so that a crash in any later step, on a thread without
        // its own handler, reaches UncaughtExceptionLogger.
        Thread.setDefaultUncaughtExceptionHandler( new UncaughtExceptionLogger(this) );

        prefs = new WalletPrefs(getApplicationContext());
        
		setContentView(R.layout.main);
		
		titleBar = findViewById(R.id.titlebar);
		
		loaderView = findViewById(R.id.loader);
		loaderIcon = (ProgressBar)findViewById(R.id.loader_ico);
		loaderText = (TextView)findViewById(R.id.loader_txt);
				
		//Loading is ON all the time until the destination screen is shown
		//Loading is turned off if there are errors
		loaderView.setVisibility(View.VISIBLE);
		
		// Airplane mode is checked first; when it is on, no subscriber lookup or card connection
		// happens and dialog 1020 is shown instead.
		boolean isAirplaneModeOn = WalletUtils.isAirplaneModeOn(getApplicationContext());
		if (isAirplaneModeOn) {
			loaderView.setVisibility(View.GONE);
			showAlertDialog(1020, null);
		} else {					
			try{
				// Any exception here is logged and swallowed, which leaves subscriberId null so
				// the check below shows dialog 1017.
				subscriberId = WalletUtils.getSubscriberId(getApplicationContext());			
			} catch(Exception e) {
			  Log.e(TAG,"getSubscriberId exception! "+e);
			}
			
			if (subscriberId == null) {
				loaderView.setVisibility(View.GONE);
				showAlertDialog(1017, null);
			} else if (!subscriberId.startsWith("52503")) {
				loaderView.setVisibility(View.GONE);
				showAlertDialog(1018, null);						
			} else {
				logs = Logs.getInstance();
				logs.open();
	
				//Define the first configuration
				SEConfiguration seConfig = new SEConfiguration();
				// The SIM is addressed as the secure element, identified by ICCID, with the card
				// manager AID given as a fixed hex string.
				seConfig.setType(SEConfiguration.SE_TYPE_SIM);		
				seConfig.setIDType(SEConfiguration.SE_ID_TYPE_ICCID);
				seConfig.setCardManagerAID("A0000000871001FFFFFFFF8901000000");
				seConfig.setApplicationReference(getApplicationContext());
				
				//Creation of the first connection 
				connection = SEConnectionFactory.getInstance(seConfig);
								
				// The request is asynchronous; the loader stays visible until notifyServiceReady
				// picks a screen or an error.
				connection.requestService(this);						
			}
		}
	}
	
	@Override
	protected final void onDestroy() {
		super.onDestroy();
		// Cancelling stops a pending migration request once the activity is gone.
		if (migrationCall != null) {
			migrationCall.cancel();
		}
	}
	
	@Override
	protected final void onRestart() {
		super.onRestart();
	}

	@Override
	protected final void onResume() {
		super.onResume();
	}

	@Override
	public final void notifyServiceReady(boolean success) {
		if (success) {
			try { 				
				agent = Agent.getInstance(new Configuration(), null, null);

        		CardWallet wallet = CardWallet.getInstance();
        		Log.w(TAG, "Notify Service Ready....");
        		
        		// The expected layout is pin status, pin counter, then the two status-word bytes;
        		// a null or shorter response is treated as an incompatible device. For example
        		// {0x01, 0x03, 0x90, 0x00} passes the status check, is not 0x10, and if the
        		// subscriber is not yet migrated it stores passcode on and calls the API.
        		byte[] walletPinResponse = wallet.getWalletPinStatus();
        		
        		if (walletPinResponse != null && walletPinResponse.length >= 4) {        		
        			byte pinStatus = walletPinResponse[0];
            		byte pinCounter = walletPinResponse[1];
            		
            		// status word follows the data bytes
        			byte sw1 = walletPinResponse[2];
            		byte sw2 = walletPinResponse[3];
        		
        			// 0x90 0x00 is the ISO 7816 success status word; any other pair sends the user
        			// to the incompatible-device dialog.
        			if (sw1 != (byte)0x90 || sw2 != (byte)0x00) {        			
        				Log.w(TAG, "failure.......");        			
        				incompatibleHandler.sendEmptyMessage(0);
        			} else {     
        				// A pin status of 0x10 goes to passcode setup through setupHandler, with
        				// no migration check.
        				if (pinStatus == (byte) 0x10) {
        					setupHandler.sendEmptyMessage(0);
        				} else {   					
        				
        					//if not yet migrated, call API again        				
        					if (!prefs.isPasscodeMigrated(subscriberId)) {
        						// Only 0x01 stores passcode on and every other value stores off;
        						// this local value is overwritten by the server's flag in
        						// onResponse on success.
        						if (pinStatus == (byte) 0x01) {
        							prefs.setPasscodeOn(true,subscriberId);
            					} else {
            						prefs.setPasscodeOn(false,subscriberId);
            					}
        					
        						// The loader is shown again because a network round trip follows.
        						loaderView.setVisibility(View.VISIBLE);
        					
        						migrationCall = M1WalletRequest.getInstance().getService().verifyMigratedStatus(subscriberId);
        					
        						// Retrofit on Android delivers onResponse or onFailure on the main
        						// thread, so those methods can touch views directly.
        						migrationCall.enqueue(this);
        					} else {
        						Intent intent;
        						// Already migrated: the stored flag alone picks passcode login,
        						// tagged with LOGIN_TYPE "MW", or the card list.
        						if (prefs.isPasscodeOn(subscriberId)) {
        							intent = new Intent(this, PasscodeLoginActivity.class);
        							intent.putExtra("LOGIN_TYPE", "MW");
                				} else {
                					intent = new Intent(this, MyCardsActivity.class);
                				}
        						startActivity(intent);
        						// Transition animations are switched off and this screen is
        						// finished so it does not stay in the back stack.
        						overridePendingTransition(0, 0);
        						finish();
        					}        			
        				}
        			}
        		} else {
        			incompatibleHandler.sendEmptyMessage(0);
        		}
        	} catch (Exception e) {
        		Log.i(TAG, "Exception at notifyServiceReady! "+e);
        		// A secure-element exception is shown as dialog 1018; any other exception as an
        		// incompatible device.
        		if (e instanceof SEException) {
       				showAlertDialog(1018, null);        			
        		} else {        			
        			incompatibleHandler.sendEmptyMessage(0);
        		}
        	}
		} else {
			// A failed service connection is reported as an incompatible device.
			incompatibleHandler.sendEmptyMessage(0); 
		}
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there; it turns
	 * passcode on by default and opens the passcode setup screen.
	 */
	private final Handler setupHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			
			// Set default passcode state to True
			WalletPrefs prefs = new WalletPrefs(getApplicationContext());
			prefs.enablePasscode();
			
			Intent intent = new Intent(MainActivity.this, SetupPasscodeActivity.class);
			MainActivity.this.startActivity(intent);
			overridePendingTransition(0, 0);
			MainActivity.this.finish();
		}
	};
	
	private final Handler loginHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {

			// Set default passcode state to True
			WalletPrefs prefs = new WalletPrefs(getApplicationContext());
			prefs.enablePasscode();
			
			Intent intent = new Intent(getApplicationContext(), PasscodeLoginActivity.class);
			MainActivity.this.startActivity(intent);
			overridePendingTransition(0, 0);
			MainActivity.this.finish();
		}
	};
	
	
	private final Handler myCardsHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {

			// Set default passcode state to False
			WalletPrefs prefs = new WalletPrefs(getApplicationContext());
			prefs.disablePasscode();
			
			Intent intent = new Intent(MainActivity.this, MyCardsActivity.class);
			MainActivity.this.startActivity(intent);
			overridePendingTransition(0, 0);
			MainActivity.this.finish();
		}
	};
	
	private final Handler lockedHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			showAlertDialog(1006, null);			
		}
	};
	
	/**
	 * Only the spinner icon is hidden here, while the loader view itself stays behind dialog 1027.
	 */
	private final Handler incompatibleHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {		
			loaderIcon.setVisibility(View.GONE);
			showAlertDialog(1027, null);			
		}
	};
	
	@Override
	public void onResponse(retrofit2.Call<VerifyMigrationResponse> call,
			final Response<VerifyMigrationResponse> response) {
		
		// isSuccessful is true only for HTTP status codes in the 2xx range.
		if (response.isSuccessful()) {
			VerifyMigrationResponse migrationResponse = response.body();
			// A missing body or missing inner response counts as a general error, dialog 1035.
			if(migrationResponse != null && migrationResponse.response != null) {				
			
				//update flag persistently
				prefs.setPasscodeOn(migrationResponse.response.flag,subscriberId);							
				
				Intent intent = null;
				// A true flag opens passcode login with LOGIN_TYPE "MW" and flags that clear the
				// task so it starts a fresh one; false opens the card list.
				if (migrationResponse.response.flag) {	
					intent = new Intent(this, PasscodeLoginActivity.class);
					intent.putExtra("LOGIN_TYPE", "MW");					
			     	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				} else {
					intent = new Intent(this, MyCardsActivity.class);
				}
				
				startActivity(intent);
				overridePendingTransition(0, 0);
				MainActivity.this.finish();
			} else {
				showAlertDialog(1035, null);
			}
		} else {
			// The error text is read before the status is checked, but only the 404 branch uses
			// it.
			String errMessage = M1WalletRequest.getInstance().getVerifyMigrationResponseErrorMessage(response);			
			
			// Only response.code() == 404 shows the text from getVerifyMigrationResponseErrorMessage.
			// Every other outcome on this branch shows the fixed general message.
			if(response.code() == 404) {
				showAlertDialog(1034,errMessage);
			} else {
				showAlertDialog(1035, null);
			}
			
		}
		
		// Runs after every branch; on success the activity is already finishing.
		loaderView.setVisibility(View.GONE);
	}

	@Override
	public void onFailure(retrofit2.Call<VerifyMigrationResponse> call, Throwable throwable) {
		// Network failures and other errors raised while making the call all end in the general
		// error dialog.
		loaderView.setVisibility(View.GONE);
		showAlertDialog(1035, null);
	}
	
	@SuppressWarnings("deprecation")
    private final void showAlertDialog(int id, String message) {
    	switch(id) {    	
	    	case 1006: // passcode locked
	    		AlertDialog.Builder lockedAlert = new AlertDialog.Builder(this);
	        	lockedAlert.setMessage(R.string.lbl_passcode_locked)
	        	.setTitle(R.string.dialog_title_info)
	        	.setIcon(R.drawable.dialog_locked)
	        	.setCancelable(false)
	        	.setPositiveButton(R.string.lbl_ok,
	        		new DialogInterface.OnClickListener() {
	        			@Override
						public final void onClick(DialogInterface dialog, int id) {
	        				// Finishing and then overriding the transition closes the app's start
	        				// screen without an exit animation.
	        				MainActivity.this.finish();
	        				overridePendingTransition(0, 0);
	        			}
	        		}
	        	);
	        		        	
	        	AlertDialog locked = lockedAlert.create();
	        	locked.show();
	        	
	    		break;	    		    		    				  

	    		
	    	case 1018: // non-M1 subscriber
	        	AlertDialog.Builder nonM1Alert = new AlertDialog.Builder(this);
	    		nonM1Alert.setMessage(R.string.err_non_m1_subscriber)
	        	.setTitle(R.string.dialog_title_info)
	        	.setIcon(R.drawable.dialog_info)
	        	.setCancelable(false)
	        	.setPositiveButton(R.string.lbl_ok,
	        		new DialogInterface.OnClickListener() {
	        			@Override
						public final void onClick(DialogInterface dialog, int id) {
	        				MainActivity.this.finish();
	        				overridePendingTransition(0, 0);
	        			}
	        		}
	        	);
	    		
	        	AlertDialog nonM1SubscAlert = nonM1Alert.create();
	        	nonM1SubscAlert.show();
		        
	    		break;
		        
	    	case 1017: // no SIM card
	    		
	        	AlertDialog.Builder simNotDetAlert = new AlertDialog.Builder(this);
	    		simNotDetAlert.setMessage(R.string.err_no_sim_card)
	        	.setTitle(R.string.dialog_title_info)
	        	.setIcon(R.drawable.dialog_info)
	        	.setCancelable(false)
	        	.setPositiveButton(R.string.lbl_ok,
	        		new DialogInterface.OnClickListener() {
	        			@Override
						public final void onClick(DialogInterface dialog, int id) {
	        				MainActivity.this.finish();
	        				overridePendingTransition(0, 0);
	        			}
	        		}
	        	);
	    		
	        	AlertDialog simNotDetectedAlert = simNotDetAlert.create();
	        	simNotDetectedAlert.show();
		        
	    		break;
	    		
	    	case 1020: // flight mode enabled
	        	AlertDialog.Builder flightModeOnAlert = new AlertDialog.Builder(this);
	        	flightModeOnAlert.setMessage(R.string.err_flight_mode_on)
	        	.setTitle(R.string.dialog_title_flight_mode_on)
	        	.setIcon(R.drawable.dialog_airplane)
	        	.setCancelable(false)
	        	.setPositiveButton(R.string.lbl_ok,
	        		new DialogInterface.OnClickListener() {
	        			@Override
						public final void onClick(DialogInterface dialog, int id) {
	        				// Opens the system airplane-mode settings screen, then closes this
	        				// activity.
	        				Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
	        				
	        				MainActivity.this.startActivityForResult(intent, 2008);
	        	        	MainActivity.this.finish();
	        				overridePendingTransition(0, 0);
	        			}
	        		}
	        	);
	    		
	        	AlertDialog flightModeOnAlertDialog = flightModeOnAlert.create();
	        	flightModeOnAlertDialog.show();
		        
	    		break;
	    		
	    	case 1027: // incompatible device
	        	AlertDialog.Builder incompatibleDevice = new AlertDialog.Builder(this);
	        	incompatibleDevice.setMessage(R.string.err_incompatible_device)
	        	.setTitle(R.string.dialog_title_incompatible_device)
	        	.setIcon(R.drawable.dialog_info)
	        	.setCancelable(false)
	        	.setPositiveButton(R.string.lbl_learn_more,
	        		new DialogInterface.OnClickListener() {
	        			@Override
						public final void onClick(DialogInterface dialog, int id) {
	        				// "Learn more" opens a fixed web page through ACTION_VIEW and closes
	        				// this screen; "Close" only finishes.
	        				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.telco.example/personal/add-onservices/nfcservice#NFCEnabledPhones"));
	        				startActivity(intent);
	        				overridePendingTransition(0, 0);
	        				MainActivity.this.finish();
	        			}
	        		}
	        	).setNegativeButton(R.string.lbl_close,	        	
	        		new DialogInterface.OnClickListener() {
	        			@Override
						public final void onClick(DialogInterface dialog, int id) {
	        				MainActivity.this.finish();
	        			}
	        		}
	        	);	        	
	        	
	        	AlertDialog incompatibleDeviceDialog = incompatibleDevice.create();
	        	incompatibleDeviceDialog.show();
		        break;
		        
	    	case 1034: // API error: not found
	        	AlertDialog.Builder apiErrNotFound = new AlertDialog.Builder(this);
	        	Log.w(TAG,"Initiate Dialog...");
	        	// The text comes from getVerifyMigrationResponseErrorMessage in onResponse rather
	        	// than from a string resource.
	        	apiErrNotFound.setMessage(message)
	        	.setTitle(R.string.dialog_title_notification)
	        	.setIcon(R.drawable.dialog_info)
	        	.setCancelable(false)
	        	.setPositiveButton(R.string.lbl_ok_got_it,
	        		new DialogInterface.OnClickListener() {
	        			@Override
						public final void onClick(DialogInterface dialog, int id) {
	        				Intent intent = new Intent(MainActivity.this, PasscodeLoginActivity.class);
	        				// This path uses LOGIN_TYPE "PHONE" where the other paths use "MW",
	        				// and NEW_TASK with CLEAR_TASK makes the login screen the only one in
	        				// the new task.
	        				intent.putExtra("LOGIN_TYPE", "PHONE");
	        				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        				MainActivity.this.startActivity(intent);	 
	        				overridePendingTransition(0, 0);
	        				MainActivity.this.finish();	        				
	        			}
	        		}
	        	);	        	
	        	
	        	AlertDialog apiErrDialog = apiErrNotFound.create();
	        	apiErrDialog.show();
		        break;
		        			        			        	    		
	    	case 1035: // API general error
	        	AlertDialog.Builder apiGeneralError = new AlertDialog.Builder(this);
	    		apiGeneralError.setMessage(R.string.api_error_general_message)
	        	.setTitle(R.string.dialog_title_info)
	        	.setIcon(R.drawable.dialog_info)
	        	.setCancelable(false)
	        	.setPositiveButton(R.string.lbl_ok_got_it,
	        		new DialogInterface.OnClickListener() {
	        			@Override
						public final void onClick(DialogInterface dialog, int id) {
	        				// The general error only closes the app's start screen; no other
	        				// screen is opened.
	        				MainActivity.this.finish();
	        			}
	        		}
	        	);
	    		
	        	AlertDialog generalAlert = apiGeneralError.create();
	        	generalAlert.show();
	    		break;
	    	
	    	default:
	    		Log.w(TAG, "Unknown dialog ID. id="+id);	    		
	    	break;
    	}
    }
    
    
}
