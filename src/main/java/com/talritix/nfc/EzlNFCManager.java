/*
 * Runs card operations on a secure element chosen from configuration, through one shared manager.
 * The handlers, the secure element, the auth server connection and the debug and production flags
 * are all set by init or initWithTag. Most operations set isBusy and point handler at the handler
 * that does the work, then delegate to it. An NFCMException is passed on unchanged, and any other
 * exception becomes ERROR_UNKNOWN. The finally block clears handler and isBusy, so getProgress and
 * getCurrentOperation only report while a call is running. The call order is getInstance, then
 * init, then getConvenientFee before each topup or makeOutstanding, because those two use the
 * stored fee and reset it.
 */
package com.talritix.nfc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.tech.IsoDep;
import android.util.Log;

import com.talritix.nfc.authserver.AuthServerConnection;
import com.talritix.nfc.payment.GenericPayment;
import com.talritix.nfc.payment.PaymentMode;
import com.talritix.nfc.se.GangnamUICCAccess;
import com.talritix.nfc.se.ReaderModeAccess;
import com.talritix.nfc.se.SecureElementAccess;
import com.talritix.nfc.se.UICCAccess;
import com.talritix.nfc.se.WDSDAccess;

import java.util.concurrent.Callable;

public class EzlNFCManager implements PaymentMode 
{
	/**
	 * The single manager, created lazily by getInstance; every operation reads and writes its
	 * fields through this reference.
	 */
	private static EzlNFCManager instance = null;
	/**
	 * True from the start of a wrapped operation until its finally block; isBusy() reports it and
	 * getProgress checks it.
	 */
	boolean isBusy;
	/**
	 * Chosen by init or initWithTag from the configured SE type. It is null before a successful
	 * init and after close, and several operations throw ERROR_CONFIG in that case.
	 */
	public SecureElementAccess se;
	Context context;
	/**
	 * Handler of the operation in progress, to which getProgress and getCurrentOperation delegate;
	 * null between operations.
	 */
	NFCManagerHandler handler;
	OTPCallable otpPage;
	FevocardHandler fevoHandler;
	boolean isProdMode;
	Card card;
	boolean isDebug;
	TopupHandler topupHandler;
	CardInfoHandler cardInfoHandler;
	CrossBorderHandler crossBorderHandler;
	CepasHandler cepasHandler;
	AuthServerConnection conn;
	/**
	 * Fee from the last successful getConvenientFee; zero means none is held. topup and
	 * makeOutstanding consume it and reset it to zero, whether they succeed or fail.
	 */
	private int convenientFee;

	/**
	 * Run by LongTaskProcessor in getConvenientFee. It reads context and modes from the singleton,
	 * so init must already have run.
	 */
	class ConvenientFeeTask implements Callable<String>
	{
		String result;
		String appID;
		String amount;
		ConvenientFeeTask(String amt)
		{
			this.appID = Integer.toString(GenericPayment.APPL_ID);
			this.amount = amt;
		}
	
		@Override
		public String call() throws NFCMException
		{
			if(instance.isDebug)
				Log.d("NFCM", "Convenient Fee task Started...");
			
			result = null;
			// A null amount throws; getConvenientFee always passes Integer.toString of its
			// argument, so from there it is never null.
			if(null != amount){
				GenericPayment pay = new GenericPayment(instance.context, instance.isDebug, instance.isProdMode);
				// The raw reply string, which getConvenientFee splits on '&'.
				result = pay.processConvenientFee(amount);
			}else{
				throw new NFCMException("Convenient Fee Input Error", null, 0);
			}
			
			System.out.println("Convenient Fee task finished");
			return result;
		}
	}
	
	
	private EzlNFCManager ()
	{

	}
	
	public static synchronized EzlNFCManager getInstance()
	{
		if (instance == null)
		{
			instance = new EzlNFCManager();
		}
		return instance;
	}
	
	/**
	 * Passes cfee unchanged to fevoHandler; the stored convenientFee is neither read nor reset
	 * here.
	 */
	public void activatePay(int cfee) throws NFCMException
	{
		instance.isBusy = true;
		instance.handler = fevoHandler;
		try {
			fevoHandler.activatePay(cfee);
		}catch (NFCMException e){//check whether it is my exception or subclass exception
			e.printStackTrace();
			throw e;
		}catch (Exception e){
			e.printStackTrace();
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null,  NFCMException.ERROR_UNKNOWN);
		}
		finally{
			// Runs after a return or throw too, so the manager always reads as idle once the call
			// ends.
			instance.handler = null;
			instance.isBusy = false;
		}
		
	}
	
	/**
	 * Requires se; asks cardInfoHandler for the CARD_DETAILS view, passing this manager for SE
	 * access.
	 */
	public CardDetails cardDetails() throws NFCMException
	{
		instance.isBusy = true;
		instance.handler = cardInfoHandler;
		
		try {
			//check SE access object first
			if(instance.se == null)
			{
				throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CONFIG], null , NFCMException.ERROR_CONFIG);
			}
			return cardInfoHandler.getCardDetails(NFCManagerHandler.CARD_DETAILS, instance);
		}catch (NFCMException e){//check whether it is my exception or subclass exception
			// Unlike most wrappers here, stack traces are printed only in debug mode.
			if(instance.isDebug) e.printStackTrace();
			throw e;
		}catch (Exception e){
			if(instance.isDebug) e.printStackTrace();
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null,  NFCMException.ERROR_UNKNOWN);
		}
		finally{
			instance.handler = null;
			instance.isBusy = false;

		}
	}
	
	/**
	 * cntx must be an android Context, or the cast throws ClassCastException. Nothing in init
	 * catches exceptions, so every failure reaches the caller.
	 */
	public void init(Object cntx,  ConfigObj cfgObj, OTPCallable otpPage) 
				throws NFCMException
	{
		context = (Context) cntx;
		this.otpPage = otpPage;
		// Handlers are rebuilt on each init and given this manager, so they see whatever se the
		// switch below picks.
		topupHandler = new TopupHandler(this);
		cardInfoHandler = new CardInfoHandler(this);
		fevoHandler = new FevocardHandler(this);
		crossBorderHandler = new CrossBorderHandler(this);
		cepasHandler = new CepasHandler(this);

		// The flags are set before the switch because the SE constructors receive
		// instance.isDebug.
		isDebug = cfgObj.debugMode;
		isProdMode = cfgObj.prodMode;

		//check what kind of SE is there
		se = null;
		switch(cfgObj.seType){
		case ConfigObj.SE_UICC:
			// Surrounding spaces and letter case in seVendor are ignored. GMT and WD both give
			// UICCAccess, and any other vendor leaves se null for the check below. A null seVendor
			// throws NullPointerException.
			if(cfgObj.seVendor.trim().compareToIgnoreCase(ConfigObj.SE_VENDOR_GMT) == 0)
			{
				se = new UICCAccess(cntx, instance.isDebug);
			}
			if(cfgObj.seVendor.trim().compareToIgnoreCase(ConfigObj.SE_VENDOR_WD) == 0)
			{
				se = new UICCAccess(cntx, instance.isDebug);
			}
		break;
		// SD access exists only for the WD vendor; other vendors end in ERROR_CONFIG.
		case ConfigObj.SE_SD:// WD SD
			if(cfgObj.seVendor.trim().compareToIgnoreCase(ConfigObj.SE_VENDOR_WD) == 0)
			{
				se = new WDSDAccess(cntx, instance.isDebug);
			}
		break;
		// No vendor check for this type.
		case ConfigObj.SE_KOREAN:// gangnam
			se = new GangnamUICCAccess(cntx,
					instance.isDebug);
			break;
		case ConfigObj.SE_READERMODE:
			// No tag is available here; initWithTag is the path that hands ReaderModeAccess an
			// IsoDep.
			se = new ReaderModeAccess(cntx, instance.isDebug, null);
			break;
		// An unknown seType fails with ERROR_SE_NOT_SUPPORTED before the null check is reached.
		default:
			Log.e("NFCM", NFCMException.desc[NFCMException.ERROR_SE_NOT_SUPPORTED]);
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_SE_NOT_SUPPORTED], null , NFCMException.ERROR_SE_NOT_SUPPORTED);
		}

		// init requires an OTP page as well as an SE; initWithTag does not.
		if(se == null || otpPage == null){
			Log.e("NFCM", NFCMException.desc[NFCMException.ERROR_CONFIG]);
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CONFIG], null , NFCMException.ERROR_CONFIG);
		}
		// Built only after the checks pass, so a failed init keeps the previous connection.
		conn = new AuthServerConnection(instance.isDebug, instance.isProdMode);

		
	}	
	
	/**
	 * Same setup as init, except it passes etTag to ReaderModeAccess and accepts a null otpPage.
	 * It has no SE_KOREAN case, so that type fails here with ERROR_SE_NOT_SUPPORTED.
	 */
	public void initWithTag(Object cntx,  ConfigObj cfgObj, OTPCallable otpPage,  IsoDep etTag) 
			throws NFCMException
{
context = (Context) cntx;
this.otpPage = otpPage;
topupHandler = new TopupHandler(this);
cardInfoHandler = new CardInfoHandler(this);
fevoHandler = new FevocardHandler(this);
crossBorderHandler = new CrossBorderHandler(this);
cepasHandler = new CepasHandler(this);

isDebug = cfgObj.debugMode;
isProdMode = cfgObj.prodMode;

//check what kind of SE is there
se = null;
switch(cfgObj.seType){
case ConfigObj.SE_UICC:
	if(cfgObj.seVendor.trim().compareToIgnoreCase(ConfigObj.SE_VENDOR_GMT) == 0)
	{
		se = new UICCAccess(cntx, instance.isDebug);
	}
	if(cfgObj.seVendor.trim().compareToIgnoreCase(ConfigObj.SE_VENDOR_WD) == 0)
	{
		se = new UICCAccess(cntx, instance.isDebug);
	}
break;
case ConfigObj.SE_SD:// WD SD
	if(cfgObj.seVendor.trim().compareToIgnoreCase(ConfigObj.SE_VENDOR_WD) == 0)
	{
		se = new WDSDAccess(cntx, instance.isDebug);
	}
break;
case ConfigObj.SE_READERMODE:
	se = new ReaderModeAccess(cntx, instance.isDebug, etTag);
	break;
default:
	Log.e("NFCM", NFCMException.desc[NFCMException.ERROR_SE_NOT_SUPPORTED]);
	throw new NFCMException(NFCMException.desc[NFCMException.ERROR_SE_NOT_SUPPORTED], null , NFCMException.ERROR_SE_NOT_SUPPORTED);
}

if(se == null){
	Log.e("NFCM", NFCMException.desc[NFCMException.ERROR_CONFIG]);
	throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CONFIG], null , NFCMException.ERROR_CONFIG);
}
conn = new AuthServerConnection(instance.isDebug, instance.isProdMode);


}	

	/*
	 * Make outstanding call, using the previously retrieved convenient fee.
	 * */
	public void makeOutstanding(PaymentInfo payInfo) 
			throws NFCMException
	{
		// Needs network and a stored fee. Progress is set to 3 at the start and to 100 only on
		// success.
		instance.isBusy = true;
		instance.handler = topupHandler;

		try {
			topupHandler.setProgress(3);
			if(!isConnected()){
				throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_NOT_AVAILABLE] , null ,  NFCMException.ERROR_NETWORK_NOT_AVAILABLE);
			}else{
				Log.i("NFCM", "network is available");
			}
			// Zero means getConvenientFee was not called, or its fee was already consumed by an
			// earlier topup or makeOutstanding.
			if(instance.convenientFee == 0)
			{
				Log.e("NFCM", "Error: please retrieve convenient fee first!");
				throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CONVENIENCE_FEE],null,NFCMException.ERROR_CONVENIENCE_FEE);
			}
			payInfo.setConvenientFee(instance.convenientFee);
			topupHandler.makeOutstanding(payInfo, false);
			
			topupHandler.setProgress(100);
		}catch (NFCMException e){//check whether it is my exception or subclass exception
			e.printStackTrace();
			throw e;
		}catch (Exception e){
			e.printStackTrace();
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null,  NFCMException.ERROR_UNKNOWN);
		}
		finally{
			// Reset even on failure, so each retrieved fee serves exactly one attempt; a retry
			// needs a fresh getConvenientFee.
			instance.convenientFee = 0;
			instance.handler = null;
			instance.isBusy = false;

		}
	}
	
	
	/*
	 * Update outstanding call. topup a card with outstanding amount.
	 * Returns the topup result.
	 */
	public int update() throws NFCMException
	{
		// Tops up the outstanding amount, with no PaymentInfo and no stored fee needed.
		instance.isBusy = true;
		instance.handler = topupHandler;
		int responseCode;
		
		try {
			topupHandler.setProgress(3);
			if(!isConnected()){
				// Reported with code 0 and a plain message, not ERROR_NETWORK_NOT_AVAILABLE.
				throw new NFCMException("Network not available!" , null ,  0);
			}
			
			//check SE access object first
			if(instance.se == null)
			{
				throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CONFIG], null , NFCMException.ERROR_CONFIG);
			}
			Log.i("NFCM", "network is available");
			// null PaymentInfo with true selects the outstanding-update path in topupHandler.
			responseCode = topupHandler.topup(null, true);
			topupHandler.setProgress(100);
		}catch (NFCMException e){//check whether it is my exception or subclass exception
			e.printStackTrace();
			throw e;
		}catch (Exception e){
			e.printStackTrace();
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null,   NFCMException.ERROR_UNKNOWN);
		}
		finally{
			instance.handler = null;
			instance.isBusy = false;

		}
		return responseCode;
	}
	
	
	/*
	 * topup a card (no outstanding).
	 * Returns the topup result.
	 */
	public int topup(PaymentInfo payInfo) throws NFCMException
	{
		// Checks run in order: network, then se, then fee. With no network and no SE, the caller
		// gets the network error.
		instance.isBusy = true;
		instance.handler = topupHandler;
		int responseCode;
		
		try {
			topupHandler.setProgress(3);
			if(!isConnected()){
				throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_NOT_AVAILABLE] , null ,  NFCMException.ERROR_NETWORK_NOT_AVAILABLE);
			}
			
			Log.i("NFCM", "network is available");
			
			
			//check SE access object first
			if(instance.se == null)
			{
				throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CONFIG], null , NFCMException.ERROR_CONFIG);
			}
			if(instance.convenientFee == 0)
			{
				Log.e("NFCM", "Error: please retrieve convenient fee first!");
				throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CONVENIENCE_FEE],null,NFCMException.ERROR_CONVENIENCE_FEE);
			}
			// A null payInfo throws NullPointerException here, which the generic catch turns into
			// ERROR_UNKNOWN.
			payInfo.setConvenientFee(instance.convenientFee);
			responseCode = topupHandler.topup(payInfo, false);	
			
			topupHandler.setProgress(100);
		}catch (NFCMException e){//check whether it is my exception or subclass exception
			e.printStackTrace();
			throw e;
		}catch (Exception e){
			e.printStackTrace();
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null ,  NFCMException.ERROR_UNKNOWN);
		}
		finally{
			instance.convenientFee = 0;
			instance.handler = null;
			instance.isBusy = false;

		}
		
		return responseCode;
	}
	
	/**
	 * The three CEPAS wrappers only set the busy state around cepasHandler; none of them checks se
	 * or the network.
	 */
	public void cepasClose() throws NFCMException
	{
		instance.isBusy = true;
		instance.handler = cepasHandler;
		
		try {
			cepasHandler.cepasClose();	
		}catch (NFCMException e){//check whether it is my exception or subclass exception
			e.printStackTrace();
			throw e;
		}catch (Exception e){
			e.printStackTrace();
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null,  NFCMException.ERROR_UNKNOWN);
		}
		finally{
			instance.handler = null;
			instance.isBusy = false;

		}
	}
	
	public byte[] cepasCmd(byte[] tx) throws NFCMException
	{
		instance.isBusy = true;
		instance.handler = cepasHandler;
		
		try {
		// The finally block still runs after this return, so busy state is cleared before the
		// caller gets the reply bytes.
		return cepasHandler.cepasCmd(tx);	
		}catch (NFCMException e){//check whether it is my exception or subclass exception
			e.printStackTrace();
			throw e;
		}catch (Exception e){
			e.printStackTrace();
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null,  NFCMException.ERROR_UNKNOWN);
		}
		finally{
			instance.handler = null;
			instance.isBusy = false;

		}
	}
	
	public void cepasSelect() throws NFCMException
	{
		instance.isBusy = true;
		instance.handler = cepasHandler;
		
		try {
			cepasHandler.cepasSelect();	
		}catch (NFCMException e){//check whether it is my exception or subclass exception
			e.printStackTrace();
			throw e;
		}catch (Exception e){
			e.printStackTrace();
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null,  NFCMException.ERROR_UNKNOWN);
		}
		finally{
			instance.handler = null;
			instance.isBusy = false;

		}
	}
	
	
	
	/*
	 * close the card connection and release the SE access object
	 */
	public void close()
	{
		// se must be non-null, so this is called once after a successful init. Afterwards the
		// se-checking operations throw ERROR_CONFIG until init runs again.
		se.cardClose();
		se = null;
	}
	
	/*
	 * return true if network connectivity is good. otherwise false
	 */
	public boolean isConnected(){
		boolean isConnected = false;
		// context comes from init, so this throws NullPointerException before init.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (null != connectivityManager) {
	        // get all network info
	        NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
	        // Scans every network entry. Any WIFI or MOBILE entry that is both connected and
	        // available makes the result true; other type names are ignored.
	        for (NetworkInfo netInfo : info) {
	            if ((netInfo.getTypeName().equalsIgnoreCase("WIFI") || netInfo.getTypeName().equalsIgnoreCase("MOBILE")) &&
	           	 netInfo.isConnected() && netInfo.isAvailable()) {
	           	isConnected = true;	                   
	            }
	        }
	         
	         return isConnected;
	    }
	    // No ConnectivityManager means no network.
	    return false;
	}
	
	/*
	 * isBusy method.
	 * Returns true while an operation is in progress
	 */
	public boolean isBusy(){
	    return isBusy;
	}

	/*
	 * isSEServiceConnected method
	 * Returns true if SEService is Connected
	 */
	public boolean isSEServiceConnected(){
		// False before init and after close.
		if(instance.se == null){
			return false;
		}
		return instance.se.isConnected();
	}
	
	/*
	 * returns the current operation state based on the handler class NFCHandler class
	 *  */
	public int getCurrentOperation()
	{
		// 0 means idle.
		if(handler == null)return 0;
		return handler.getCurrentOperation();
	}
	
	/*
	 * 
	 * txnLog method, to retrieve the transaction log
	 * 
	 * */
	public CardDetails getTxnLog() throws NFCMException
	{
		// Same flow as cardDetails, but asks for the TXN_HISTORY view.
		instance.isBusy = true;
		instance.handler = cardInfoHandler;
		
		try {
			//check SE access object first
			if(instance.se == null)
			{
				throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CONFIG], null , NFCMException.ERROR_CONFIG);
			}
			return cardInfoHandler.getCardDetails(NFCManagerHandler.TXN_HISTORY, instance);
		}catch (NFCMException e){//check whether it is my exception or subclass exception
			e.printStackTrace();
			throw e;
		}catch (Exception e){
			e.printStackTrace();
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null,  NFCMException.ERROR_UNKNOWN);
		}
		finally{
			instance.handler = null;
			instance.isBusy = false;

		}
	}

	
	/*
	 * get outstanding amount
	 * */
	public int getOutstandingAmt() throws NFCMException
	{
		// Needs network only; se is not checked here.
		instance.isBusy = true;
		instance.handler = topupHandler;
		int outstanding;
		
		try {
			topupHandler.setProgress(3);
			if(!isConnected()){
				// Like update, reports no network with code 0.
				throw new NFCMException("Network not available!" , null , 0);
			}
			
			Log.i("NFCM", "network is available");
			
			outstanding = topupHandler.getOutstanding();
			topupHandler.setProgress(100);
		}catch (NFCMException e){//check whether it is my exception or subclass exception
			e.printStackTrace();
			throw e;
		}catch (Exception e){
			e.printStackTrace();
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null, NFCMException.ERROR_UNKNOWN);
		}
		finally{
			instance.handler = null;
			instance.isBusy = false;

		}
		return outstanding;
	}


	/**
	 * Sets neither isBusy nor handler, so getProgress returns 0 while it runs. Non-NFCM errors
	 * keep their message but get code 0.
	 */
	public void testLoyalty() throws NFCMException
	{
		
		try {
			
			topupHandler.loyaltyAreaAccess(instance);
			
		}catch (NFCMException e){//check whether it is my exception or subclass exception
			e.printStackTrace();
			throw e;
		}catch (Exception e){
			e.printStackTrace();
			throw new NFCMException("unknown error: " + e.getMessage() , null , 0);
		}
			
	}

	/**
	 * Needs neither se nor network here; fevoHandler builds the FevoDetails.
	 */
	public FevoDetails getFevoDetails()  throws NFCMException
	{
		instance.isBusy = true;
		instance.handler = fevoHandler;
		
		try {
			return fevoHandler.getFevoDetails();
		}catch (NFCMException e){//check whether it is my exception or subclass exception
			e.printStackTrace();
			throw e;
		}catch (Exception e){
			e.printStackTrace();
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null,  NFCMException.ERROR_UNKNOWN);
		}
		finally{
			instance.handler = null;
			instance.isBusy = false;
		}
		
	}
	
	public int getProgress()
	{
		// Both checks are needed: getConvenientFee sets isBusy without a handler, and calling a
		// null handler would throw.
		if(!isBusy || handler == null)
		{
			return 0;
		}
		return handler.getProgress();
	}
	
	
	/*
	 * cross border operations
	 * 
	 * 
	 * */
	public void crossBorderSetCLType(int cltype) throws NFCMException
	{
		// cltype is passed unchanged to SetCLMode.
		instance.isBusy = true;
		instance.handler = crossBorderHandler;
		
		try {
			
			crossBorderHandler.SetCLMode(cltype);	
		}catch (NFCMException e){//check whether it is my exception or subclass exception
			e.printStackTrace();
			throw e;
		}catch (Exception e){
			e.printStackTrace();
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null, NFCMException.ERROR_UNKNOWN);
		}
		finally{
			instance.handler = null;
			instance.isBusy = false;

		}
	}


	/**
	 * Returns the CEPAS version bytes exactly as crossBorderHandler supplies them.
	 */
	public byte[] getCrossBorderCepasVer() throws NFCMException
	{
		instance.isBusy = true;
		instance.handler = crossBorderHandler;
		
		try {
			return crossBorderHandler.getCEPASVer();	
		}catch (NFCMException e){//check whether it is my exception or subclass exception
			e.printStackTrace();
			throw e;
		}catch (Exception e){
			e.printStackTrace();
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null, NFCMException.ERROR_UNKNOWN);
		}
		finally{
			instance.handler = null;
			instance.isBusy = false;

		}
	}
	
	/**
	 * Returns the CSN bytes exactly as crossBorderHandler supplies them.
	 */
	public byte[] getCrossBorderCsn() throws NFCMException
	{
		instance.isBusy = true;
		instance.handler = crossBorderHandler;
		
		try {
			return crossBorderHandler.getCSN();	
		}catch (NFCMException e){//check whether it is my exception or subclass exception
			e.printStackTrace();
			throw e;
		}catch (Exception e){
			e.printStackTrace();
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null,  NFCMException.ERROR_UNKNOWN);
		}
		finally{
			instance.handler = null;
			instance.isBusy = false;
		}
	}
	
	/**
	 * Fetches the fee for nAmt and stores it for the next topup or makeOutstanding. It sets isBusy
	 * but not handler, so getProgress returns 0 throughout.
	 */
	public int getConvenientFee(int nAmt)throws NFCMException
	{	
		instance.isBusy = true;
		try{
			//check connectivity
			if (!isConnected()) {
				throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_NOT_AVAILABLE], null, NFCMException.ERROR_NETWORK_NOT_AVAILABLE);
			}
			
			//retrieve convenient fee from server
			LongTaskProcessor conLongTask = new LongTaskProcessor();
			Callable<String> convenientFeeTask = new ConvenientFeeTask(Integer.toString(nAmt));
			StringBuilder feeResponse = new StringBuilder();
			// LongTask returns true when the task did not finish within 20000; otherwise the reply
			// has been written into feeResponse.
			if(conLongTask.LongTask(convenientFeeTask, 20000, feeResponse))
			{//timed out
				throw new NFCMException("convenient fee time out", null, 0);
			}else{
				Log.d("getConvenientFee", "convenient fee result is: " + feeResponse.toString());
			}
			
			//parsing the '&'-separated response
			String [] convenientFeeRes = feeResponse.toString().split("&");
			// A reply with fewer than two fields fails. For example, an empty reply splits into
			// one empty field.
			if(null == convenientFeeRes || convenientFeeRes.length < 2)
				throw new NFCMException("Fail to Get Convenient Fee", null, 0);

			// Any status other than "1" makes the second field an error code. For example,
			// "0&9050" gives "Invalid topup amount", "0&9051" gives "Invalid Application", and any
			// other code gives the generic failure. A non-numeric code throws
			// NumberFormatException, which becomes ERROR_UNKNOWN.
			if(!convenientFeeRes[0].equalsIgnoreCase("1")){//check response status
				switch(Integer.parseInt(convenientFeeRes[1]))
				{
				case 9050:
					Log.e("getConvenientFee", "Invalid topu amount exception!" );
					throw new NFCMException("Invalid topup amount", null, 0);
				
				case 9051:
					Log.e("getConvenientFee", "Invalid Application exception!");
					throw new NFCMException("Invalid Application", null, 0);
					
				default:
					Log.e("getConvenientFee", "Invalid topup amount excep!");
					throw new NFCMException("Fail to Get Convenient Fee", null, 0);
				}
			}
			
			// For example, "1&150" stores and returns 150. "1&0" stores zero, so topup will still
			// demand a fee.
			instance.convenientFee = Integer.parseInt(convenientFeeRes[1]);
			return instance.convenientFee;
		}
		
		
		
		catch (NFCMException e) {// check whether it is my exception or subclass
									// exception
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null, NFCMException.ERROR_UNKNOWN);
		} finally {
			// handler is never set in this method; clearing it only matches the other wrappers.
			instance.handler = null;
			instance.isBusy = false;
		}
	}
}
