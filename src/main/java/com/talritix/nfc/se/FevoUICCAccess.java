/*
 * Connects UICCAccess to a fixed 9-byte application AID by overriding init, which opens a session
 * on the first reader from seService and stores a logical channel in the inherited channel field.
 * CrsUICCAccess extends this class and replaces init with its own AID.
 */
package com.talritix.nfc.se;

import android.util.Log;

import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.Session;

public class FevoUICCAccess extends UICCAccess
{
  final String LOG_TAG = "FevoUICCAccess";

  public FevoUICCAccess(Object context, boolean debug) {
	  super(context,debug);
  }

  protected boolean init()
  {
    Session session=null;
    boolean opened = false;
    try
    {
    	if(isDebug) Log.d(LOG_TAG, "Getting available reader...");
    	Reader[] readers = this.seService.getReaders();
      if(isDebug) Log.d(LOG_TAG, "readers.length = " + readers.length);
      if (readers.length >= 1) {
        if(isDebug) Log.d(LOG_TAG, "Getting Session from the first reader...");

        session = readers[0].openSession();
        if(isDebug) Log.d(LOG_TAG, "Getting logical channel from the session...");
        readers[0].isSecureElementPresent();
        // AID of the application to open the channel to
        byte[] data = new byte[9];
        data[0] = (byte)160;
        data[4] = (byte)4;
        data[5] = (byte)16;
        data[6] = (byte)16;
        data[7] = (byte)18;
        data[8] = (byte)1;
        // The AID passed here selects the application as the channel opens; an exception from this
        // call reaches the catch below, which closes the session and returns false.
        channel = session.openLogicalChannel(data);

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
