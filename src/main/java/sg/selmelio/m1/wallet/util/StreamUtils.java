/*
 * Null-tolerant stream closing that logs IOExceptions instead of throwing them, plus a buffered
 * copy between streams.
 */
package sg.selmelio.m1.wallet.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    private static final String TAG = StreamUtils.class.getSimpleName();

    /**
     * A null stream is ignored, and a close failure is only logged at warning level, so this can
     * be called from finally blocks.
     */
    public static final void closeInputStream(final InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Error closing InputStream. e=" + e);
        }
    }

    public static final void closeOutputStream(final OutputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Error closing OutputStream. e=" + e);
        }
    }

    /**
     * The copy reads in 4096-byte chunks until read returns -1, writing only the bytes read each
     * time. It flushes the output at the end but closes neither stream. Read and write failures
     * propagate to the caller.
     */
    public static final void copyStream(final InputStream from, final OutputStream to) throws IOException {
        final byte[] buf = new byte[4096];
        int bytesRead;

        while ((bytesRead = from.read(buf)) != -1) {
            to.write(buf, 0, bytesRead);
        }

        to.flush();
    }
}
