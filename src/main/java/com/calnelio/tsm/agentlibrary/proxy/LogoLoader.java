/*
 * Downloads image bytes from a URL and decodes them into a Bitmap lazily on the first getLogo call
 * after loading. download can run on the caller's thread, or through run on another thread. loaded
 * becomes true after any attempt, successful or failed, so getLogo returns null both before a
 * download and after a failed one. The read is sized by the server's Content-Length.
 */
package com.calnelio.tsm.agentlibrary.proxy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calnelio.tsm.common.utils.debug.Logs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A logo loader.
 */

final class LogoLoader implements Runnable {

	/** The search location. */
	private String url;
	/** The loaded flag. */
	private boolean loaded;
	/** The byte buffer. */
	private byte[] logoBytes;
	/** The bitmap. */
	private Bitmap logo;
	/** The configuration */
    private Configuration configuration = null;
	/** The logs */
    private Logs logger;    

	/**
	 * Constructor.
	 *
	 * @param srcLoc the source location
	 */
	public LogoLoader(final String srcLoc) {
		this.url = srcLoc;
		this.loaded = false;
		this.logo = null;
		this.logoBytes = null;
		this.logger     = Logs.getInstance();
		// The logging flag is read from SessionManager's configuration at construction.
		this.configuration = SessionManager.getInstance().configuration;
	}

	/**
	 * Gets the image.
	 *
	 * @return the bitmap
	 */
	public final Bitmap getLogo()
	{
		// Without a Content-Length, logoBytes stays null. The NullPointerException from
		// logoBytes.length is caught below, so the result is null, and the decode is tried again
		// on each call.
		if ((logo == null) && this.loaded)
		{
			try{
				logo = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
			}catch (Exception ex)
			{
				logo = null;
			}
		}

		return logo;
	}

	/**
	 * Downloads the logo.
	 */
	public final void download()
	{
		 
			try
			{
				URL urlObj = new URL(url);
				URLConnection connection = urlObj.openConnection();
				DataInputStream dataInput = new DataInputStream(connection.getInputStream());

				// -1 when the server sends no length; then no bytes are read, but loaded still
				// becomes true.
				int fileSize = connection.getContentLength();
				if (configuration.isLogUsed()){ logger.appendln("--> pal <-- ", "logo size:" + fileSize); }

				if (fileSize != -1)
				{
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] chunk = new byte[4096];
					int remaining = fileSize;
					// Example: 10000 bytes are read as chunks of up to 4096, 4096 and 1808, never
					// asking for more than remains.
					while (remaining > 0)
					{
						int count = dataInput.read(chunk, 0, Math.min(chunk.length, remaining));
						if (count == -1)
						{
							// The stream ended before fileSize bytes; the catch below turns this
							// into a loaded but empty result.
							throw new EOFException();
						}
						bytes.write(chunk, 0, count);
						remaining -= count;
					}
					logoBytes = bytes.toByteArray();
				}

				this.loaded = true;
			}
			catch (Exception ex)
			{
				// Clears partial state so getLogo returns null rather than decoding truncated
				// data.
				logoBytes = null;
				logo = null;
				
				this.loaded = true;
				
				if (configuration.isLogUsed()){ logger.appendln("--> pal <-- ", "Exception during logo loading: " + ex.toString());}
			}
		 
	}

	/**
	 * Downloads the logo.
	 */
	@Override
	public final void run()
	{
		
		download();
	}
}
