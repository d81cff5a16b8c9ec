/*
 * Shows the ringing screen for an incoming call. It takes the caller's name and picture from the
 * intent's "address" extra, then plays a ring signal, pulses the vibrator and flashes the camera
 * torch. This runs until the user answers or declines, the call is cancelled, or the ringing
 * timeout fires. onCreate wires the buttons, the cancel listener and the timeout timer, and
 * onResume either starts the alert or closes at once when the core has no call. Every exit path
 * goes through cleanup, which sets the static aborted flag, cancels the timeout and calls
 * stopAlert to release the camera, vibrator and player. The alert tick and stopAlert share the
 * activity's monitor.
 */
package se.dalnetro.mymmxtc.activity;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreEventListener;
import se.dalnetro.mymmxtc.base.ImageList;
import se.dalnetro.mymmxtc.base.Settings;

public class IncomingCallActivity extends BaseActivity {

	private Camera camera = null;
	/**
	 * Static, so it is shared by every instance. onCreate resets it to false and cleanup sets it
	 * to true; the alert tick and flashTick check it so they stop using the camera once the call
	 * is over.
	 */
	static private boolean aborted = false;
	private Timer alertTimer = null;
	private Timer timeoutTimer = null;
	private Vibrator vibrator = null;
	/**
	 * Flipped on every 500 ms alert tick, so vibration starts on one tick and is cancelled on the
	 * next.
	 */
	private boolean vibratorSwitch = false;
	/**
	 * True when applyDeviceSpecificOrientation reported a change; onCreate and onResume then skip
	 * all call setup and alerting in this instance.
	 */
	private boolean didChangeOrientation = false;
	private MediaPlayer player = null;
	/**
	 * Shared by both buttons so only the first tap answers or declines; later taps, including
	 * double taps, are ignored.
	 */
	private boolean actionPerformed = false;
	
	/**
	 * Created during field initialisation on the UI thread, so runnables posted from timer threads
	 * run decline there.
	 */
	private Handler timeoutHandler = new Handler();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incomingcall_activity);
		aborted = false;

		// turn the screen on if required
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// The window flags are added only while the keyguard is active, so the screen can appear
		// over the lock screen and wake the device.
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		didChangeOrientation = applyDeviceSpecificOrientation();
		if (!didChangeOrientation)
		{
			TextView callerTextView = (TextView) findViewById(R.id.label_incomingcall_from);
			// parseIncomingAddress expects this to hold the SIP address in angle brackets,
			// optionally preceded by a quoted display name.
			String address = (String) getIntent().getExtras().get("address");
			String callerName = parseIncomingAddress(address);
			
			callerTextView.setText(callerName);

			View btnAnswer = findViewById(R.id.btn_incomingcall_answer);
			btnAnswer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!actionPerformed)
					{
						actionPerformed = true;
						answer();
					}
				}
			});

			View btnDecline = findViewById(R.id.btn_incomingcall_decline);
			btnDecline.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!actionPerformed)
					{
						actionPerformed = true;
						decline();
					}
				}
			});

			// The listener field comes from the base class; stopAlert removes it from the core, so
			// no cancel event reaches a closed screen.
			listener = new CoreEventListener() {
				public void onIncomingCallCancelled() {
					incomingCallCancelled();
				}
			};
			timeoutTimer = new Timer();
			
			// decline the call once the ringing timeout has passed
			timeoutTimer.scheduleAtFixedRate(new TimerTask() {
				
				@Override
				public void run() {
					timeoutHandler.post(new Runnable() {
						
						@Override
						public void run() {
							decline();
						}
					});
					
					
				}
			}, getCore().getRingingTimeout() * 1000, 1000);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!didChangeOrientation)
		{
			// If the call already ended while the screen was not in front, close instead of
			// starting to ring.
			if (getCore().isCallNull())
			{
				incomingCallCancelled();
			}
			else
			{
				startAlert();
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		cleanup();
	}
	
	/**
	 * Not calling super keeps Back from finishing the screen, so the call can only leave through
	 * answer, decline, cancel or timeout.
	 */
	public void onBackPressed() {
		// Do nothing, this activity should not back
	}

	/** Finds a display name for the caller, looking up the contact list for that SIP address. */
	public String parseIncomingAddress(String caller)
	{
		String callerName = null;

		// parse out a name within citation marks if there are any
		if (caller.contains("\"")) {
			// For "\"Desk\" <sip:desk@host>" firstQuote is 0 and lastQuote is 5, giving the name
			// "Desk". The length check rejects empty quotes "".
			int firstQuote = caller.indexOf('"');
			int lastQuote = caller.indexOf('"', firstQuote + 1);
			if (firstQuote >= 0 && lastQuote > 0 && (lastQuote - firstQuote) > 1) {
				callerName = caller.subSequence(firstQuote + 1, lastQuote).toString();
			}
		}

		// then parse out the SIP address
		String callerSIP = caller.substring(caller.indexOf('<') + 1, caller.indexOf('>'));
		
		// A negative position means no contact matched. A matched contact supplies the picture,
		// and its name is used only when the quotes gave none.
		int pos = Contacts.containsAddress(callerSIP);
		if (pos >= 0) {
			ContactItem contact = Contacts.getContact(pos);
			Bitmap bitmap = ImageList.getImage(contact.getImageUrl());
			if (bitmap != null) {
				ImageView imageView = (ImageView) findViewById(R.id.image_incomingcall_image);
				imageView.setImageBitmap(bitmap);
			}
			if (callerName == null) {
				callerName = contact.getDisplayName();
			}
		}
		
		String prefix = Core.getInstance().getSipPrefix();
		// Last fallback: take the text after the core's SIP prefix, e.g. prefix "sip:" turns
		// "sip:desk@host" into "desk@host". The result may still be null when nothing matched.
		if (callerName == null && callerSIP.contains(prefix))
			callerName = callerSIP.split(prefix)[1];
		
		return callerName;
	}

	/**
	 * Synchronized with the alert tick. Each resource is null-checked, released and nulled, so
	 * later calls skip anything already released.
	 */
	public synchronized void stopAlert() {
		// Clean up our listeners
		if(listener != null)
			Core.getInstance().removeEventListener(listener);
		// attempt to stop bling
		if (alertTimer != null) {
			alertTimer.cancel();
			alertTimer.purge();
			alertTimer = null;
		}

		// shut down the camera, if necessary
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}

		// quiet the phone, if necessary
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
		// stop the ring signal, if necessary
		if (player != null) {
			player.stop();
			player.reset();
			player.release();
			player = null;
		}
		
	}

	/**
	 * Called from the alert tick under the activity lock. Each 500 ms tick toggles the torch, and
	 * the preview is started with the torch on and stopped with it off.
	 */
	public void flashTick() {
		if (!aborted && camera != null) {
			// standard flasher is on, so flash it
			Camera.Parameters p = camera.getParameters();
			if (p.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
				// the flash is currently ON, so TURN IT OFF
				p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(p);
				camera.stopPreview();
			} else {
				// the flash is currently OFF, so TURN IT ON
				p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(p);
				camera.startPreview();
			}
		}
		else if (camera != null) {
			// alert was aborted, so remove camera
			camera.release();
			camera = null;
		}
	}

	public void startAlert() {
		final Settings settings = Core.getInstance().getSettings();

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Only normal ringer mode plays the looping ring signal. The vibrator obtained above is
		// pulsed in every mode.
		switch (audioManager.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			Log.d("myMMXtc", "Device is in silent mode, don't play ringsignal.");
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			Log.d("myMMXtc", "Device is in vibrate mode, don't play ringsignal.");
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			// onResume can call startAlert more than once, so a player left from an earlier call
			// is released before a new one is created.
			if (player != null){
				player.stop();
				player.reset();
				player.release();
			}
			player = MediaPlayer.create(this, R.raw.ringsignal);
			player.setLooping(true);
			player.start();
			break;
		default:
			break;
		}
		
		// Any earlier alert timer is cancelled so only one tick task runs at a time.
		if (alertTimer != null) {
			// Cancel the old timer
			alertTimer.cancel();
			alertTimer.purge();
		}
		// begin a periodic timer task to flash the flash and toggle the vibrator
		alertTimer = new Timer();
		alertTimer.schedule(new TimerTask() {
			public void run() {
				// the same lock as stopAlert, which releases the camera and vibrator
				synchronized (IncomingCallActivity.this) {
					// Checked inside the lock so no tick touches the camera or vibrator after
					// cleanup has started.
					if (aborted) return;
				
					Camera.Parameters p = null;
					boolean canFlash = true;
					// The camera is opened only when the settings ask for flash and the device has
					// one. It is opened once and kept until stopAlert or an aborted flashTick
					// releases it.
					if (settings.isUseFlash() && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
						// first make sure camera is instantiated
						try {
							if (camera == null)
								camera = Camera.open();
						} catch (Exception e) {
							Log.w("myMMXtc", "Caught exception when opening camera: ", e);
						}
					}

					if (camera != null) {
						p = camera.getParameters();
					}
					if (p != null && p.getFlashMode() != null) {
						List<String> modes = p.getSupportedFlashModes();
						// Flashing is ruled out when no camera or parameters are available, or
						// when no flash modes are reported, or when "off" is the only mode.
						if (modes == null || modes.isEmpty() || (modes.size() == 1 && modes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)))
							canFlash = false;
					}
					else
					{
						canFlash = false;
					}
					if (canFlash) {
						// optionally, flash the camera light for incoming requests
						flashTick();
					}
					if (vibrator != null) {
						// vibrate on every other tick
						if (vibratorSwitch) {
							vibratorSwitch = false;
							vibrator.cancel();
						} else {
							vibratorSwitch = true;
							// Because this happens only on every other 500 ms tick, the result is
							// one 250 ms pulse per second.
							vibrator.vibrate(new long []{0/* delay */, 250/* start */, 250/* stop */}, -1/* don't repeat */);
						}
					}
				}
			}
		}, 0, 500);
	}

	/**
	 * aborted is set first so a tick waiting on the lock returns at once. The timeout is cancelled
	 * before stopAlert releases the alert resources.
	 */
	public void cleanup()
	{
		aborted = true;

		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}

		stopAlert(); // Make sure we've stopped the alarms
	}
	
	public void incomingCallCancelled() {
		cleanup();

		finish();
	}

	/**
	 * cleanup runs before answerCall so ringing stops first; the in-call screen is opened and this
	 * one is finished.
	 */
	public void answer()
	{
		cleanup();

		Core.getInstance().answerCall();

		Intent intent = new Intent().setClass(this, InCallActivity.class);
		startActivity(intent);
		
		finish();
	}

	/**
	 * Used by the Decline button and by the timeout task. Ringing is stopped before the core is
	 * told to decline.
	 */
	public void decline()
	{		
		cleanup();

		Core.getInstance().declineCall();
		
		finish();
	}
}
