/*
 * Stand-in for the SK Planet SmartTouch SDK's SEUtility. The stand-in talks to no server, so the
 * choice of the SDK's production or test server changes nothing.
 */
package com.skp.smarttouch.sem.telco;

import android.content.Context;

public class SEUtility {

    public static void setServerType(Context context, boolean isProduction) {
    }
}
