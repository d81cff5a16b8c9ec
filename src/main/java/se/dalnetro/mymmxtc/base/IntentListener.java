/*
 * Broadcast receiver that dispatches on intent extras. A status-notification click, marked by
 * fromCoreService, opens the login screen or the main menu depending on whether the user is logged
 * out. A keepAlive broadcast starts WakefulService while holding a wake lock. Broadcasts without
 * extras, or arriving while Core has no instance, are ignored.
 */
package se.dalnetro.mymmxtc.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;

public class IntentListener extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && Core.getInstance() != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// fromCoreService is tested first, so an intent carrying both keys is handled as a
				// notification click.
				if (extras.containsKey("fromCoreService")) {
					serviceIntent(context, extras);
				} else if (extras.containsKey("keepAlive")) {
					keepAlive(context, extras);
				} 
			}
		}
	}
	
	private void serviceIntent(Context context, Bundle extras) {
		// A missing clickable key counts as clickable; only an explicit false, which CoreService
		// sets when Core already existed at its creation, ignores the click.
		if (extras.containsKey("clickable") && extras.getBoolean("clickable") == false) {
			Log.d("myMMXtc", "IntentListener: not clickable");
		} else {
			Intent mainIntent = null;
			if (Core.getInstance().getConnectionManager().isLoggedOut()) {
				Log.d("myMMXtc", "IntentListener: starting login activity");
				// CoreService's instance serves as the context for the intent and startActivity,
				// so this path needs the service to have been created.
				mainIntent = new Intent(CoreService.getInstance(), LoginActivity.class);
			} else {
				Log.d("myMMXtc", "IntentListener: starting mainmenu activity");
				mainIntent = new Intent(CoreService.getInstance(), MainMenuActivity.class);
			}

			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mainIntent.setAction(Intent.ACTION_MAIN);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			CoreService.getInstance().startActivity(mainIntent);
		}
	}
	
	// Starts the wakeful service on keep-alive broadcasts
	private void keepAlive(Context context, Bundle extras) {
		Intent service = new Intent(context, WakefulService.class);
		// The wake lock taken here stays held until completeWakefulIntent is called for this
		// intent.
		startWakefulService(context, service);
	}		
}
