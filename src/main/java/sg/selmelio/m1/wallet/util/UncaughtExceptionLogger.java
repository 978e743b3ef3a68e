package sg.selmelio.m1.wallet.util;

import android.content.Context;
import android.util.Log;

public class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {

    private static final String TAG = UncaughtExceptionLogger.class.getSimpleName();

    private final Context context;

    public UncaughtExceptionLogger(Context context) {
        this.context = context;
    }

    /**
     * Only the throwable's toString is logged, with no stack trace and no call to another handler.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "ExceptionHandlerUtils: " + ex);

    }
}
