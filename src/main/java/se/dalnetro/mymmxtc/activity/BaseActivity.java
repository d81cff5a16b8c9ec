/*
 * Common base activity that keeps the shared Core singleton's background state in step with the
 * Android lifecycle. onCreate and onResume clear the background flag and tell CoreService to leave
 * background, while onPause sets the flag, records whether the screen went off and tells the
 * service to enter background. A subclass must assign the protected listener before onResume runs;
 * onResume then registers it with the core and onPause removes it, unless the pause came from the
 * screen turning off. Lifecycle methods return early when there is no core, but onKeyDown and
 * applyDeviceSpecificOrientation call Core without that check.
 */
package se.dalnetro.mymmxtc.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreEventListener;
import se.dalnetro.mymmxtc.base.CoreService;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

public class BaseActivity extends Activity {

    protected CoreEventListener listener;
	
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

        // An activity being created means the application is in the foreground
		if ( getCore( ) != null ) {
			Log.d ("myMMXtc", "BaseActivity.onCreate(): setIsBackground(false)");
			getCore( ).setIsBackground(false);

			CoreService service = CoreService.getInstance();
			if (service != null) {
				service.leaveBackground();
			}
		}
		
		// enable automatic screen rotation
		Settings.System.putInt (getContentResolver( ), Settings.System.ACCELEROMETER_ROTATION, 1);
	}
	
	protected void onResume ( ) {
		// Update in the Android Application the Current Activity
        myMMXtcApplication app = ( myMMXtcApplication ) getApplicationContext( );
		// The cast above throws ClassCastException unless the application object is a
		// myMMXtcApplication.
		if ( app != null ) {
			app.setCurrentActivity( this );
        }

		// without a core there is nothing to resume
		Core core = getCore();
		if (core == null) {
			super.onResume ( );
			return;
		}

        // If the device was in background
		if ( core.isBackground( ) ) {

			Log.d ("myMMXtc", "BaseActivity.onResume(): setIsBackground(false)");
			// The connection manager is told about the foreground only on a real transition out of
			// background, not on every resume.
			core.setIsBackground( false );
			core.getConnectionManager( ).onEnterForeground( );
		}
		core.setScreenIsInactive(false);

		//Add the current event listener from the derived activity
		if ( listener != null ) {
			core.addEventListener( listener );
        }

		//Restore displayed dialog if the activity was paused and resumed
		if( !core.isDialogDismissed( ) ) {
			core.restoreProgressDialog( );
        }

		CoreService service = CoreService.getInstance();
		if (service != null) {
			service.leaveBackground();
		}
		super.onResume ( );
	}
	
	protected void onPause ( ) {
		// remember whether the screen was turned off
		PowerManager pm = ( PowerManager ) getSystemService( Context.POWER_SERVICE );
		Core core = getCore( );
		// without a core there is nothing to pause
		if (core == null) {
			super.onPause ( );
			return;
		}
		// The screen state saved here decides below whether the listener is kept registered during
		// this pause.
		core.setScreenIsInactive( !pm.isScreenOn( ) );

		Log.d ("myMMXtc", "BaseActivity.onPause(): setIsBackground(true)");
		core.setIsBackground( true );
		//Closes displayed dialog before pause activity
		if( !core.isDialogDismissed( ) )
			 core.dismissProgressDialog( );

		//inverse operation of onResume
        CoreService service = CoreService.getInstance();
		if (service != null) {
			service.enterBackground();
		}

		//Delete the current event listener from the derived activity
		if ( listener != null && !core.isScreenInactive( )) {
			core.removeEventListener( listener );
		}
		super.onPause ( );
	}

	protected void onDestroy () {
		super.onDestroy();
		if (getCore () != null && getCore ().isBackground ())
			Log.d ("myMMXtc", "BaseActivity.onDestroy()");

	}
	
	/**
	 * Volume keys are consumed (return true) and change the core volume by +1 or -1; all other
	 * keys go to the default handling.
	 */
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// the hardware volume buttons adjust the volume of the core
		if ( keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN )
			Core.getInstance ().adjustVolume (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
		else
			return super.onKeyDown (keyCode, event);
		return true;
	}
	
	public Core getCore () {
		return Core.getInstance();
	}
	
	// Phones are locked to portrait mode, tablets to landscape mode.
	// Returns true if the orientation is going to change.
	protected boolean applyDeviceSpecificOrientation		() {
		boolean changingOrientation = false;
		// A tablet needs a rotation when it is not yet landscape; a phone needs one when it is
		// currently landscape.
		if ( getCore ().isTablet ()) {
			if ( !getCore ().isLandscape ()) {
				changingOrientation = true;
			}
			// landscape mode on tablet
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			changingOrientation = getCore ().isLandscape ();
			// portrait mode on android devices
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		return changingOrientation;
	}
}
