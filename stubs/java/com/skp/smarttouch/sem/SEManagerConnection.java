/*
 * Stand-in for the SK Planet SmartTouch SDK's SEManagerConnection: the listener that SEIO tells
 * about its service. Only the members the project calls.
 */
package com.skp.smarttouch.sem;

import com.skp.smarttouch.sem.tools.dao.SEMDispatchData;
import com.skp.smarttouch.sem.tools.dao.SEMResultData;

public interface SEManagerConnection {

    void onServiceConnected(String componentId);

    void onServiceDisconnected(String componentId, int reason);

    void onResultAPI(SEMResultData data);

    void onDispatchAPI(SEMDispatchData data);
}
