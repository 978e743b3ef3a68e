/*
 * Gives SecureElementAccess callers a UICC link built on the SEIO component. The constructor
 * initializes SEIO with the connection callback, and that callback sets isConnected and seState.
 * cardOpen or select then check that state, connect, obtain a logical channel and send a SELECT.
 * After that, each command method transmits one APDU through the shared rpdu buffer and returns a
 * copy of the reply. Any reply under two bytes, and any exception, becomes NFCMException
 * ERROR_SE_RETURN.
 */
package com.talritix.nfc.se;

import android.content.Context;
import android.util.Log;

import com.talritix.nfc.Generic;
import com.talritix.nfc.NFCMException;
import com.skp.smarttouch.sem.SEManagerConnection;
import com.skp.smarttouch.sem.applet.SEIO;
import com.skp.smarttouch.sem.telco.SEUtility;
import com.skp.smarttouch.sem.tools.dao.SEMDispatchData;
import com.skp.smarttouch.sem.tools.dao.SEMResultData;

import lombok.SneakyThrows;

public class GangnamUICCAccess extends Generic implements SecureElementAccess
{
  /**
   * Passed with ST_ID and the connection callback to SEIO.initialize in the constructor; neither
   * is read anywhere else.
   */
  private String APP_KEY = "YOUR_APP_KEY";
  private SEIO m_objComponent = null;
  
  private String ST_ID = "YOUR_ST_ID";
  
  
  final String LOG_TAG = "GANGNAMUICCAccess";
  
  boolean isDebug = false;
  boolean isConnected = false;
  Context context = null;
  /**
   * Receive buffer shared by the command methods and init(aid); each command method copies the
   * first rspLen bytes into a new array, so a returned reply is not overwritten by the next
   * transmit.
   */
  byte[] rpdu = new byte[256];
  /**
   * Stays 0 until a callback runs: onServiceConnected sets it to 50 and onServiceDisconnected
   * stores its reason.
   */
  int seState = 0;
  
  
  /**
   * Lets only 50 through. -10 gives ERROR_NETWORK_NOT_AVAILABLE, 0 and -30 give
   * ERROR_GANGNAM_NOT_KOREAN_HANDSET, and -1, -2 and -99 give ERROR_UNKNOWN. Any other value
   * leaves the switch without throwing. Because seState starts at 0, a cardOpen made before
   * onServiceConnected reports ERROR_GANGNAM_NOT_KOREAN_HANDSET.
   */
  private void validateSEState() throws NFCMException{
  	switch (this.seState) {
      case 50:
      	return;
      case -10:
      	throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_NOT_AVAILABLE], null,
                  NFCMException.ERROR_NETWORK_NOT_AVAILABLE);
      case 0:
      case -30:
      	throw new NFCMException(NFCMException.desc[NFCMException.ERROR_GANGNAM_NOT_KOREAN_HANDSET], null,
              NFCMException.ERROR_GANGNAM_NOT_KOREAN_HANDSET);
      case -1:
      case -2:
      case -99:
      	throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null,
                  NFCMException.ERROR_UNKNOWN);
  	}
  }
  
  
  
  @SneakyThrows
  public GangnamUICCAccess(Object contextObject, boolean debugOn){  
  	context = (Context) contextObject;
  	isDebug = debugOn;
  	try {
      if (!isConnected) {
      	Log.i(LOG_TAG, "creating new korean UICC Connection Service");
         SEUtility.setServerType(this.context, true);
         this.m_objComponent = SEIO.getInstance(this.context);
         this.m_objComponent.initialize(APP_KEY, ST_ID, this.connection);
      }
  	}
    catch (Exception e) {
    	Log.e(LOG_TAG, "Exception: " + e.getMessage());
    	throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NOT_NFC_HANDSET], null,
                NFCMException.ERROR_NOT_NFC_HANDSET);
    }
  }
  
  
  
  /**
   * Callback handed to SEIO.initialize. After construction, its connected and disconnected methods
   * are the only writers of isConnected and seState, so later cardOpen and select calls depend on
   * them.
   */
  private SEManagerConnection connection  = new SEManagerConnection() {
      
      @Override
      public void onResultAPI(SEMResultData data) {
          Log.i(LOG_TAG, "the result is: " + data.getResultCode().name());
      }
      
      @Override
      public void onServiceDisconnected(String componentId, int reason) {
      	isConnected = false;
      	Log.i(LOG_TAG, "connection error is: " + reason + " " + componentId);
      	seState = reason;
      }
      
      @Override
      public void onServiceConnected(String component) {
          Log.i(LOG_TAG, "on Service connected! compId is "+component);
          isConnected = true;
          seState = 50;
      }
      
      @Override
      public void onDispatchAPI(SEMDispatchData data) {
          Log.i(LOG_TAG, "on DispatchAPI: " + data.getMessage());
      }
  };
  
  
  
  /**
   * Disconnects SEIO but leaves isConnected and seState unchanged, so isConnected can still report
   * true afterwards; always returns 0.
   */
  public int cardClose(){
    if (this.m_objComponent != null) {
      this.m_objComponent.disconnect();
    }
    return 0;
  }
  
  
  
  /**
   * Checks seState first, then runs init(). A false result from init, such as no logical channel
   * or a SELECT reply under two bytes, becomes ERROR_CARD_NOT_PRESENTED.
   */
  public int cardOpen() throws NFCMException{
  	validateSEState();
    if (!init()) {
    	Log.e(LOG_TAG, NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED]);
    	throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED], null,
                NFCMException.ERROR_CARD_NOT_PRESENTED);
    }
    return 0;
  }
  
  
  
  public int cardReset() {
    return 0;
  }
  
  
  
  /**
   * Sends the caller's credit APDU unchanged. A reply shorter than two bytes cannot hold a status
   * word, so it throws inside the try and, like any transmit error, is rethrown as
   * ERROR_SE_RETURN.
   */
  @SneakyThrows
  public byte[] credit(byte[] command)
  {
  	if(isDebug) Log.d(LOG_TAG, "CREDIT COMMAND IS: " + getHexString(command));
    try {
      int rspLen = this.m_objComponent.transmit(command, this.rpdu);
      if (rspLen < 2) {
        throw new Exception();
      }
      byte[] rsp = new byte[rspLen];
      for (int index = 0; index < rspLen; index++) {
        rsp[index] = this.rpdu[index];
      }
      if(isDebug) Log.d(LOG_TAG, "credit command rsp is " + getHexString(rsp));
      
      return rsp;
    } catch (Exception e) {
    	Log.e(LOG_TAG, "Error occured:", e);
    	throw new NFCMException(NFCMException.desc[NFCMException.ERROR_SE_RETURN], null,
                NFCMException.ERROR_SE_RETURN);
    }
  }
  
  
  
  /**
   * Calls the superclass finalize first, then the SEIO component's finalize when one exists.
   */
  @Override
  @SneakyThrows
  public void finalize()
  {
    super.finalize();
    if(isDebug) Log.d(LOG_TAG, "destroy uicc access class...");
    if (this.m_objComponent != null) {
      this.m_objComponent.finalize();
    }
  }
  
  
  
  public byte[] getCSN() {
    return new byte[8];
  }
  
  
  
  /**
   * Builds the same five bytes as CEPASCommandSet.GetChallenge, since (byte)-124 is 0x84, with 8
   * as the expected response length.
   */
  @SneakyThrows
  public byte[] getChallenge() {
    byte[] DATA_GETCHALLENGE = new byte[5];
    DATA_GETCHALLENGE[1] = (byte)-124;
    DATA_GETCHALLENGE[4] = 8;
    try {
      int rspLen = this.m_objComponent.transmit(DATA_GETCHALLENGE, this.rpdu);
      if (rspLen < 2) {
        throw new Exception();
      }
      byte[] rsp = new byte[rspLen];
      for (int index = 0; index < rspLen; index++) {
        rsp[index] = this.rpdu[index];
      }
      if(isDebug) Log.d(LOG_TAG, "get challenge command IS: " + getHexString(rsp));
      return rsp;
    } catch (Exception e) {
    	Log.e(LOG_TAG, "Error occured:", e);
    	throw new NFCMException(NFCMException.desc[NFCMException.ERROR_SE_RETURN], null,
                NFCMException.ERROR_SE_RETURN);
    }
  }
  
  
  
  public int getSEType() {
    return 6;
  }
  
  
  
  /**
   * Needs onServiceConnected to have run, then connects SEIO and requires a channel number above
   * zero. It then sends a fixed SELECT whose 8 AID bytes match those CrossBorderUICCAccess opens.
   * Any reply of two or more bytes counts as success, whatever its status word. The reply goes to
   * a local buffer rather than rpdu, and an exception disconnects SEIO and returns false.
   */
  protected boolean init() {
    boolean result = false;
    byte[] SELECT_CMD = { 0, -92, 4, 0, 8, -96, 0, 0,
                              3, 65, 0, 1, 1 };
    byte[] response = new byte[256];
    
    try {
    	if (!isConnected) {
        Log.e(LOG_TAG, "UICC Service not connected!");
        return result;
      }
    	
      this.m_objComponent.connect();
      Log.i(LOG_TAG, "get logic channel!");
      int channel = this.m_objComponent.getChannel();
      if(isDebug) Log.i(LOG_TAG, "Logic channel # is: " + channel);
      if (channel <= 0) {
        Log.e(LOG_TAG, "failed to establish logic channel!");
        return result;
      }
      int rspLen = this.m_objComponent.transmit(SELECT_CMD, response);
      if (rspLen < 2) {
        Log.e(LOG_TAG, "select CEPAS command fails");
        return result;
      }
      result = true;
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error occured:", e);
      if (this.m_objComponent != null) {
        this.m_objComponent.disconnect();
      }
    }
    return result;
  }
  
  
  
	/**
	 * Follows the same sequence as init() for a caller-chosen AID, sent as the 5-byte header
	 * followed by the AID. A 9-byte AID gives Lc 9 and a 14-byte command. Lc keeps only the low 8
	 * bits of aid.length, so a 256-byte AID puts 0 there. A null AID or a missing connection
	 * returns false before SEIO is touched.
	 */
	protected boolean init(byte[] aid) {
    boolean result = false;
    try {
      if (!isConnected) {
        Log.e(LOG_TAG, "UICC Service not connected!");
        return result;
      }
      if (aid == null) {
        Log.e(LOG_TAG, "AID can NOT be null!");
        return result;
      }
      // SELECT by name header, Lc is the AID length
      byte[] SELECT_CMD = { 0, -92, 4, 0, (byte)aid.length };
      byte[] cmd = new byte[SELECT_CMD.length + aid.length];
      for (int index = 0; index < cmd.length; index++) {
        if (index < SELECT_CMD.length) {
          cmd[index] = SELECT_CMD[index];
        } else {
          cmd[index] = aid[(index - SELECT_CMD.length)];
        }
      }
      
      this.m_objComponent.connect();
      Log.i(LOG_TAG, "get logic channel!");
      int channel = this.m_objComponent.getChannel();
      if(isDebug) Log.i(LOG_TAG, "Logic channel # is: " + channel);
      if (channel <= 0) {
        Log.e(LOG_TAG, "failed to establish logic channel!");
        return result;
      }
      int rspLen = this.m_objComponent.transmit(cmd, this.rpdu);
      if (rspLen < 2) {
        Log.e(LOG_TAG, "select aid command fails");
        return result;
      }
      return true;
    } catch (Exception e) {
    	Log.e(LOG_TAG, "Error occured:", e);
      if (this.m_objComponent != null) {
        this.m_objComponent.disconnect();
      }
    }
    return result;
  }
  
  
  public boolean isCardAvailable()
  {
    return true;
  }
  
  
  /**
   * Reports the flag that only the callbacks change, logging it when debug is on.
   */
  public boolean isConnected(){
  	if(isDebug) Log.d(LOG_TAG, "isConnected is " + isConnected );
    return isConnected;
  }
  
  
  
  /**
   * The template equals CEPASCommandSet.CEPAS_ReadLog. Byte 5 is replaced by the low 8 bits of
   * logIndex, so 1 gives CEPAS_ReadLog2 and 300 gives 44. The debug line is built before that
   * change, so it always shows 0 at byte 5.
   */
  @SneakyThrows
  public byte[] readLog(int logIndex)
  {
    byte[] DATA_READLOG_PRE = { -112, 50, 3, 
                                    0x0, 1, 0x0, 16 };
    String hexStr = getHexString(DATA_READLOG_PRE);
    if(isDebug) Log.d(LOG_TAG, "READ LOG COMMAND IS: " + hexStr);
    DATA_READLOG_PRE[5] = ((byte)logIndex);
    try {
      int rspLen = this.m_objComponent.transmit(DATA_READLOG_PRE, this.rpdu);
      if (rspLen < 2) {
        throw new Exception();
      }
      byte[] rsp = new byte[rspLen];
      for (int index = 0; index < rspLen; index++) {
        rsp[index] = this.rpdu[index];
      }
      if(isDebug) Log.d(LOG_TAG, "read Log length for index " + logIndex + " is " + rsp.length);
      return rsp;
    } catch (Exception e) {
    	Log.e(LOG_TAG, "Error occured:", e);
    	throw new NFCMException(NFCMException.desc[NFCMException.ERROR_SE_RETURN], null,
                NFCMException.ERROR_SE_RETURN);
    }
  }
  
  
  /**
   * Sends only the first five bytes of CEPASCommandSet.CEPAS_ReadPurse, then copies the reply out
   * of rpdu like the other command methods.
   */
  @SneakyThrows
  public byte[] readPurse()
  {
    byte[] DATA_READPURSE = { -112, 50, 3, 0, 0 };
    try
    {
      int rspLen = this.m_objComponent.transmit(DATA_READPURSE, this.rpdu);
      if (rspLen < 2) {
        throw new Exception();
      }
      byte[] rsp = new byte[rspLen];
      for (int index = 0; index < rspLen; index++) {
        rsp[index] = this.rpdu[index];
      }
      if(isDebug) Log.d(LOG_TAG, "read purse command IS: " + getHexString(rsp));
      return rsp;
    }
    catch (Exception e) {
    	Log.e(LOG_TAG, "Error occured:", e);
    	throw new NFCMException(NFCMException.desc[NFCMException.ERROR_SE_RETURN], null,
                NFCMException.ERROR_SE_RETURN);
    }
  }
  
  
  
  /**
   * Passes the caller's command through unchanged and, in debug mode, logs the reply rather than
   * the command.
   */
  @SneakyThrows
  public byte[] secureReadPurse(byte[] command) {
    try {
      int rspLen = this.m_objComponent.transmit(command, this.rpdu);
      if (rspLen < 2) {
        throw new Exception();
      }
      byte[] rsp = new byte[rspLen];
      for (int index = 0; index < rspLen; index++) {
        rsp[index] = this.rpdu[index];
      }
      if(isDebug) Log.d(LOG_TAG, "secure read command IS: " + getHexString(rsp));
      return rsp;
    } catch (Exception e) {
    	Log.e(LOG_TAG, "Error occured:", e);
    	throw new NFCMException(NFCMException.desc[NFCMException.ERROR_SE_RETURN], null,
                NFCMException.ERROR_SE_RETURN);
    }
  }


	/**
	 * Same gate as cardOpen, but selects the given AID through init(aid); a null AID ends in
	 * ERROR_CARD_NOT_PRESENTED.
	 */
	@Override
	public int select(byte[] aid) throws NFCMException {
		validateSEState();
    if (!init(aid)) {
    	Log.e(LOG_TAG, NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED]);
    	throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CARD_NOT_PRESENTED], null,
                NFCMException.ERROR_CARD_NOT_PRESENTED);
    }
    return 0;
	}


	/**
	 * Raw pass-through with the same length check and ERROR_SE_RETURN mapping as the CEPAS
	 * methods, but without debug logging.
	 */
	@Override
	@SneakyThrows
	public byte[] sendAPDU(byte[] apdu) {
    try {
      int rspLen = this.m_objComponent.transmit(apdu, this.rpdu);
      if (rspLen < 2) {
        throw new Exception();
      }
      byte[] rsp = new byte[rspLen];
      for (int index = 0; index < rspLen; index++) {
        rsp[index] = this.rpdu[index];
      }
      return rsp;
    } catch (Exception e) {
    	Log.e(LOG_TAG, "Error occured:", e);
    	throw new NFCMException(NFCMException.desc[NFCMException.ERROR_SE_RETURN], null,
                NFCMException.ERROR_SE_RETURN);
    }
	}
}
