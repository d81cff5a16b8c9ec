package se.dalnetro.mymmxtc.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.IncomingCallActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;

/**
 * Shows the ongoing online or offline status notification and, while in background, opens the call
 * screens on incoming calls.
 */
public class CoreService extends Service {

	public enum Status {online, offline};
	private NotificationManager notificationManager;
	private CoreEventListener listener;
	private Status status;
	private static CoreService instance;
	private PendingIntent pendingIntent;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("myMMXtc", "--- Service onCreate");

		boolean isClickable = false;
		// A null Core means the service outlived the app's memory; only then is the status icon
		// made clickable.
		if (Core.getInstance() == null) {
			/*
			 * If app has been wiped from memory but service is still running
			 * we must restart the core and reinit classes etc
			 */
			isClickable = true;
		}
		notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		// Clears status icons left over from an earlier run before the first one is posted.
		notificationManager.cancelAll(); // Removes any leftover status icons
		status = Status.offline;
		// status must already be set, because this re-posts the notification using the current
		// status.
		setIconClickable(isClickable);

		listener = new CoreEventListener() {
			public void onIncomingCall(String address) {
				Intent mainIntent = new Intent(CoreService.this, MainMenuActivity.class);
				// NEW_TASK is needed to start an activity from a Service context; the main menu is
				// brought up first so the incoming call screen opens on top of it.
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mainIntent.setAction(Intent.ACTION_MAIN);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				startActivity(mainIntent);

				Intent incomingIntent = new Intent(CoreService.this, IncomingCallActivity.class);
				incomingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				incomingIntent.setAction(Intent.ACTION_MAIN);
				incomingIntent.putExtra("address", address);
				startActivity(incomingIntent);
			}
		};

		// After the listener exists: onMemoryWipe registers it for calls in the background.
		if (isClickable) {
			onMemoryWipe();
		}

		// Set last, so getInstance returns null until onCreate has finished.
		instance = this;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;// No bindings.
	}

	/*
	 * Get instance
	 */
	public static CoreService getInstance() {
		return instance;
	}

	/*
	 * Get status
	 */
	public Status getStatus() {
		return status;
	}
	
	/*
	 * Set the status icon clickable or not
	 */
	public void setIconClickable(boolean clickable) {
		// Creates an intent for the NotificationManagers clicks
		Intent notifIntent = new Intent(Intent.ACTION_MAIN);
		notifIntent.putExtra("fromCoreService", true);
		notifIntent.putExtra("clickable", clickable);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras, so the latest clickable value wins.
		pendingIntent = PendingIntent.getBroadcast(this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		setStatus(status);
	}

	/*
	 * Sets the status icon to online or offline
	 */
	public void setStatus(Status status) {

		/*
		 * Does nothing once the application has exited.
		 */
		if (!Core.isExited()) {
			String icon_title = getString(R.string.app_name);
			String icon_text = "offline";
			int icon_ui = R.drawable.status_offline_icon;

			// The field is only updated while the app has not exited.
			this.status = status;
			if (status == Status.online) {
				icon_ui = R.drawable.status_online_icon;
				icon_text = "online";
			}

			Log.d("myMMXtc", "Service setStatus=" + icon_text);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			Notification notification = builder.setContentIntent(pendingIntent)
					.setSmallIcon(icon_ui)
					.setWhen(System.currentTimeMillis())
					.setOngoing(true)
					.setContentTitle(icon_title)
					.setContentText(icon_text).build();
			
			// The fixed id 2 makes each call replace the previous status notification instead of
			// adding another.
			notificationManager.notify(2, notification);
		}
	}

	/*
	 * Clear status icon
	 */
	public void clearStatusIcon() {
		// cancelAll removes every notification posted by the app, not only the status icon.
		notificationManager.cancelAll();
	}

	/*
	 * Add service listeners
	 */
	public void enterBackground() {
		// Incoming calls open activities from the service only while this listener is registered.
		Core.getInstance().addEventListener(listener);
	}

	/*
	 * Remove service listeners
	 */
	public void leaveBackground() {
		Core.getInstance().removeEventListener(listener);
	}

	/*
	 * If the app has been wiped from memory but the service is still running, this will reinit stuff and keep background service alive. 
	 */
	public void onMemoryWipe() {
		myMMXtcApplication.getInstance().reinit();

		Core core = Core.getInstance();
		core.setIsBackground(true);
		core.setIsPastSplash(true);
		// Logs in again only when a previous login was stored as valid; otherwise the core stays
		// logged out.
		if (Preferences.get("validLogin", false)) {
			core.setDomain(Preferences.get("domain", ""));
			core.setUserInfo(Preferences.get("username", ""), Preferences.get("password", ""));
			core.getConnectionManager().login();
		}

		enterBackground();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("myMMXtc", "--- Service destroyed");
	}

}
