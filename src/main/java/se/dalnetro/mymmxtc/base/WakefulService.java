/*
 * Handles each delivered intent on the IntentService worker thread by asking the Core's connection
 * manager to try registering, a step skipped when no Core exists, then passes the intent to
 * IntentListener.completeWakefulIntent in either case.
 */
package se.dalnetro.mymmxtc.base;

import android.app.IntentService;
import android.content.Intent;

public class WakefulService extends IntentService {
    public WakefulService() {
        super("WakefulService");
    }
 
    @Override
    protected void onHandleIntent(Intent intent) {
    	if(Core.getInstance() != null) {
    		Core.getInstance().getConnectionManager().tryToRegister(true);
    	}
    	
        IntentListener.completeWakefulIntent(intent);
    }
}
