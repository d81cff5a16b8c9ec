/*
 * Publishes a static instance and context and drives the Core lifecycle. init does its setup once:
 * it creates and initialises a Core, starts CoreService, loads Preferences and settings, and
 * restores a saved CPU score. If this instance already holds a Core, or Core reports that it has
 * exited, init instead stops the service and ends the process. exit marks Core as exited, calls
 * sipRegister(0) when still registered, closes the Core, finishes the current activity and stops
 * the service. getContext returns null until init has run.
 */
package se.dalnetro.mymmxtc.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import se.dalnetro.mymmx.mobile.caag4.R;

public class myMMXtcApplication extends Application {
	private static myMMXtcApplication instance;
	private static Context context;
	private static boolean initCalled = false;
		
	private Core core;
	private boolean createService = true;
	private Activity activity = null;
	public static boolean exitCalled = false;
	
	private NetworkManager networkListener = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
	
	public void init() {
		if (initCalled) {
			Log.d("myMMXtc", "application init already called");
		}
		else {
			context = getApplicationContext();
	        // Process-wide handler: it logs the full stack trace and calls core.onCrash, but only
	        // once this instance has a Core; before that it does nothing.
	        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread thread, Throwable ex) {
					if (core != null) {
						//dump the stack trace
						final StringWriter sw = new StringWriter();
						final PrintWriter pw = new PrintWriter(sw);
						ex.printStackTrace(pw);
						Log.d("myMMXtc", sw.toString());
						
						core.onCrash();
					}
				}
	        });	
			
			instance = this;
			
			String versionName = "";
			
			try {
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException nnfe) {
				Log.w("myMMXtc", "Falied to get version name from manifest", nnfe);
			}
			
			Log.d("myMMXtc", "myMMXtcApplication starting core = " + core + ", Core.isExited()=" + Core.isExited() + ", initCalled=" + initCalled);

			// Reached only when initCalled is false; an existing or exited Core leads to tearing
			// the process down instead of creating a second Core.
			if (core != null || Core.isExited() || initCalled == true) {
				if (networkListener != null) {
					unregisterReceiver(networkListener);
				}
				
				if (CoreService.getInstance() != null) {
					CoreService.getInstance().clearStatusIcon();
					CoreService.getInstance().stopSelf();
				}
				
				System.exit(0);	
			}
			else {
				core = new Core();
				
				core.init(context);
				core.setVersion(versionName);
				
				if (createService == true)
					startService(new Intent().setClass(this, CoreService.class));
				
				setTheme(R.style.AppTheme);
				
				// Both loads need the context stored above, and the CPU score check below reads
				// the Preferences loaded here.
				Preferences.load();	//load old preferences
				core.getSettings().load();	//load old preferences
				
				// The stored score is applied only when validCpuScore is "true"; a missing
				// cpuScore then gives -1.
				if (Preferences.get("validCpuScore", false))
					core.setCpuScore(Preferences.get("cpuScore", -1));

				//enable auto rotation
				android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 1);
				
				initCalled = true;
			}
		}
	}
	
	/**
	 * Clears the once-only guard and turns off starting CoreService, then runs init again; init
	 * still ends the process if this instance already holds a Core.
	 */
	public void reinit() {
		initCalled = false;
		createService = false;
		init();	
	}
	
	public Activity getCurrentActivity() {
		return activity;
	}
	
	public void setCurrentActivity(Activity currentActivity) {
		activity = currentActivity;
		
		if (currentActivity != null) {
			Log.d("myMMXtc", "--- Entered activity " + currentActivity.getLocalClassName());
		}
	}
	
	public static myMMXtcApplication getInstance() {
		return instance;
	}
	
	public static Context getContext() {
	    return context;
	}
	
	public void exit() {
		// exitCalled is never reset here, so the body runs at most once per process and later
		// calls only log.
		if (exitCalled == false) {
			Log.d("myMMXtc", "--- Application exiting");
			exitCalled = true;
			initCalled = false;
			// Marked before the cleanup so that a later init takes the teardown branch.
			Core.setExited();
			
			Core core = Core.getInstance();
			
			if (core.getConnectionManager().isLoggedOut() == false && core.getConnectionManager().isRegistered()) {
				core.sipRegister(0);
			}
			
			core.close();
	
			// activity must have been set through setCurrentActivity before exit is called.
			if (!activity.isFinishing()) {
				Log.d("myMMXtc", "--- Application finishing current activity");
				activity.finish();
			}
			
	
			// The process is exited here only when no CoreService is running; otherwise the
			// service is told to stop.
			if (CoreService.getInstance() != null) {
				CoreService.getInstance().clearStatusIcon();
				CoreService.getInstance().stopSelf();
			}
			else {
				System.exit(0);
			}
		}
		else {
			Log.d("myMMXtc", "--- Application already exiting");
		}
	}
}
