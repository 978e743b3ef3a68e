/*
 * Opens the UICC link to the cross-border CEPAS application by overriding init. It takes the first
 * reader from the inherited seService, opens a session on it, then opens a logical channel to a
 * fixed 8-byte AID and stores that channel in the inherited channel field. init returns true only
 * once the channel is open. With no readers it returns false and opens nothing, and on any
 * exception it closes whatever channel or session is held and returns false.
 */
package com.talritix.nfc.se;

import android.util.Log;

import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.Session;

public class CrossBorderUICCAccess extends UICCAccess
{
  final String LOG_TAG = "CrossBorderUICCAccess";
  
  public CrossBorderUICCAccess(Object context, boolean debug)
  {
    super(context,debug);
  }
  
  protected boolean init()
  {
    boolean opened = false;
    Session session = null;
    try
    {
      if(isDebug) Log.d(LOG_TAG, "Getting available reader...");
      Reader[] readers = this.seService.getReaders();
      if(isDebug)Log.d(LOG_TAG, "readers.length = " + readers.length);
      if (readers.length >= 1) {
        if(isDebug)Log.d(LOG_TAG, "Getting Session from the first reader...");
        
        session = readers[0].openSession();
        if(isDebug) Log.d(LOG_TAG, "Getting logical channel from the session...");
        readers[0].isSecureElementPresent();
        // AID of the cross-border CEPAS application
        byte[] data = new byte[8];
        data[0] = (byte)160;
        data[3] = (byte)3;
        data[4] = (byte)65;
        data[6] = (byte)1;
        data[7] = (byte)1;
        // Opening the channel with an AID also selects that application, so no separate SELECT
        // APDU follows, and the session stays open for the channel's use.
        channel = session.openLogicalChannel(data);
        if(isDebug) Log.d(LOG_TAG, "select Cross-border CEPAS application on logical channel...");

        opened = true;
      }
    }
    catch (Exception e)
    {
      Log.e(LOG_TAG, "Error occured:", e);
      if (channel != null) {
        channel.close();
      }
      if (session != null) {
        session.close();
      }
    }
    return opened;
  }
}
