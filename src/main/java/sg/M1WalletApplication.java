/*
 * Keeps the application context in a static field when the process's Application is created, so
 * classes without a Context can fetch it through getAppContext.
 */
package sg;

import android.app.Application;
import android.content.Context;

public class M1WalletApplication extends Application{
    private static Context appContext;
    
    public static Context getAppContext(){
        return M1WalletApplication.appContext; 
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		M1WalletApplication.appContext = getApplicationContext();
	}
}
