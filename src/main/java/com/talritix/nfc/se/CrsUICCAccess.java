/*
 * Reuses FevoUICCAccess but overrides init to reach the CRS application. It takes the first reader
 * from seService, opens a session on it, then opens a logical channel to a fixed 16-byte AID kept
 * in the inherited channel field. The result is true only once that channel exists. With no reader
 * nothing is opened, and on an exception the channel and session are closed before false is
 * returned.
 */
package com.talritix.nfc.se;

import android.util.Log;

import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.Session;

public class CrsUICCAccess extends FevoUICCAccess
{
  /**
   * Hides FevoUICCAccess.LOG_TAG, so init here logs as CrsUICCAccess while code declared in
   * FevoUICCAccess keeps its own tag.
   */
  final String LOG_TAG = "CrsUICCAccess";
  
  public CrsUICCAccess(Object context,boolean debug)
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
        // AID of the CRS application
        byte[] data = new byte[16];
        data[0] = (byte)160;
        data[4] = (byte)48;
        data[5] = (byte)128;
        data[9] = (byte)6;
        data[10] = (byte)58;
        data[12] = (byte)83;
        data[13] = (byte)80;
        data[14] = (byte)85;
        data[15] = (byte)73;
        channel = session.openLogicalChannel(data);
        if(isDebug) Log.d(LOG_TAG, "select CRS application on logical channel...");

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
