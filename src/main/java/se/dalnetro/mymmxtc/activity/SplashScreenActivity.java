/*
 * Shows a splash layout and, after four seconds or on a double tap or long press, moves on exactly
 * once to automatic login or to the login screen. The timer task and the gesture listener both
 * call execute, which uses the timer field as a run-once token. On its first run ever, execute
 * also copies the credentials and the audio, flash, text and media-port values of an older client
 * from the default shared preferences into Preferences and the Core settings.
 */
package se.dalnetro.mymmxtc.activity;

import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Preferences;
import se.dalnetro.mymmxtc.base.Settings;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

public class SplashScreenActivity extends LoginActivity {
	private Handler loginHandler = new Handler();
	
	private Timer loginTimer;
	private GestureDetector gestureDetector;
	
	/**
	 * Overridden with an empty body, so this LoginActivity hook does nothing on the splash screen.
	 */
	@Override
	public void setupErrorMessage() {
	}

	@Override
	public void initView() {
		setContentView(R.layout.splashscreen_activity);
		
		// The application is initialised before the timer is armed, so this is done before execute
		// can run.
		myMMXtcApplication.getInstance().init();
		gestureDetector = new GestureDetector(this, new GestureListener());

		loginTimer = new Timer();
		// Fires once after 4000 ms on the Timer's own background thread, not on the UI thread.
		loginTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				execute();
			}
		}, 4000);		
	}
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			execute();
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			execute();
		};
	} 
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector; only a double tap or a long press acts, and both call
        // execute.
        return gestureDetector.onTouchEvent(event);
    }    
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Nulling the timer also makes any later execute return early, so a destroyed splash never
		// navigates.
		if (loginTimer != null) {
			loginTimer.cancel();
			loginTimer.purge();
			loginTimer = null;
		}		
	}
	
	public void execute() {
		Intent intent;

		// Runs once, from the timer or a tap, whichever comes first.
		synchronized (this) {
			// Null means execute has already run or the activity was destroyed; the lock makes the
			// check and the clearing one step between the timer thread and the UI thread.
			if (loginTimer == null)
				return;
			loginTimer.cancel();
			loginTimer.purge();
			loginTimer = null;
		}		

		// The flag is set before anything is read, so the migration is tried at most once, even
		// when no old credentials exist.
		if (Preferences.get("hasCheckedOldSettings", false) == false) {
			//----- look for old settings -----
			Preferences.put("hasCheckedOldSettings", true);

			String oldUsername = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("xmlrpc_username", "");
			String oldPassword = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("xmlrpc_password", "");
			Boolean oldUseAudio = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_use_audio_key", false);
			Boolean oldUseFlashlight = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("use_flashlight", false);
			Integer oldTextColor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("pref_text_color", -1);
			String sOldFontSize = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("pref_font_size_list", "");
			// Stays -1 when the old value is empty or not a number, since parsing "" throws, and
			// then the font size is not migrated.
			Integer oldFontSize = -1;
			try {
				oldFontSize = Integer.parseInt(sOldFontSize);
			} catch (Exception e) {
				
			}
			Integer oldMinPort = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("pref_media_port_min_key", -1);
			Integer oldMaxPort = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("pref_media_port_max_key", -1);
			
			// Only a complete username and password pair is migrated and marked as a valid login;
			// otherwise nothing is copied.
			if (oldUsername.isEmpty() == false && oldPassword.isEmpty() == false) {
				Log.d("myMMXtc", "Found settings from old client: useAudio=" + oldUseAudio + ", useFlashlight=" + oldUseFlashlight + ", textColor=" + oldTextColor +
						", fontSize=" + oldFontSize + ", minMediaPort=" + oldMinPort + ", maxMediaPort=" + oldMaxPort);

				String configDomain = getString(R.string.config_domain);
				Preferences.put("domain", configDomain);
				Preferences.put("username", oldUsername);
				Preferences.put("password", oldPassword);
				Preferences.put("validLogin", true);
				
				Core core = Core.getInstance();
				core.getSettings().setUseAudio(oldUseAudio);
				core.getSettings().setUseFlash(oldUseFlashlight);

				if (oldTextColor != -1) {
					core.getSettings().setReceivedTextColor(oldTextColor);
					core.getSettings().setSentTextColor(oldTextColor);
				}
				
				if (oldFontSize != -1) {
					core.getSettings().setReceivedTextSize(Settings.getTextSizeIndex(oldFontSize));
					core.getSettings().setSentTextSize(Settings.getTextSizeIndex(oldFontSize));
				}
				
				// Ports below 1024 are privileged, so the range is copied only when both bounds
				// are at least 1024; the -1 defaults fail this test.
				if (oldMinPort >= 1024 && oldMaxPort >= 1024) {
					core.getSettings().setMediaPortIntervalMin(oldMinPort);
					core.getSettings().setMediaPortIntervalMax(oldMaxPort);
				}				

				Preferences.save();
			}
		}
		
		if (Preferences.get("validLogin", false)) {
			// Posting to the handler created with the activity runs autoLogin on that handler's
			// thread instead of the timer thread that may be running execute.
			loginHandler.post(new Runnable() {
				@Override
				public void run() {
					autoLogin();
				}				
			});
		} else {
			intent = new Intent().setClass(this, LoginActivity.class);
			startActivity(intent);
			finish();			
		}

		Core.getInstance().setIsPastSplash(true);		
	}
	
	/**
	 * Logs in with the stored domain, username and password; if login reports failure, the user
	 * goes to the login screen and this activity ends.
	 */
	public void autoLogin() {
		Intent intent;
		
		if (!login(Preferences.get("domain", ""), Preferences.get("username", ""), Preferences.get("password", ""))) {
			intent = new Intent().setClass(this, LoginActivity.class);
			startActivity(intent);
			finish();						
		}
	}
}
