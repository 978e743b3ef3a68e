package sg.selmelio.m1.wallet.util;

import android.content.Context;
import android.util.Log;

public class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {

    private static final String TAG = UncaughtExceptionLogger.class.getSimpleName();

    private final Context context;

    private final Thread.UncaughtExceptionHandler defaultHandler;

    public UncaughtExceptionLogger(Context context) {
        this.context = context;
        // The handler this one replaces; a logger installed again passes on the one it replaced.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        this.defaultHandler = (handler instanceof UncaughtExceptionLogger) ? ((UncaughtExceptionLogger) handler).defaultHandler : handler;
    }

    /**
     * The throwable's toString is logged, then the replaced default handler gets it.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "ExceptionHandlerUtils: " + ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
