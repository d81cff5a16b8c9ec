/*
 * Screen shown while an outgoing call is set up. onCreate shows the callee, then starts
 * java.util.Timer tasks for a 60-second timeout, animated dots, the actual Core.call after 250 ms,
 * and a ringback tone toggled every 1250 ms. Timer tasks run on timer threads, so view changes and
 * the MediaPlayer go through handler to the main thread. An answer finishes with RESULT_OK and
 * opens InCallActivity; a decline, abort or timeout shows a blinking status and finishes with
 * RESULT_CANCELED. onDestroy cancels every timer and unregisters ringingListener.
 */
package se.dalnetro.mymmxtc.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreEventListener;
import se.dalnetro.mymmxtc.base.ImageList;

public class CallingActivity extends CallBaseActivity {

	private Timer statusTimer = null;
	private Timer timeoutTimer = null;
	private Timer dotTimer = null;
	private Timer callTimer = null;
	private Timer ringbackTimer = null;
	private MediaPlayer player = null;
	private String statusText = "";
	/**
	 * Counts down once per 500 ms tick in startStatusDisplay; the activity finishes when it
	 * reaches zero.
	 */
	private int statusBlinkCounter = 0;
	private int numberOfDots = 1;
	/**
	 * Set by the timeout task so that startStatusDisplay shows the no-answer text instead of its
	 * null status argument.
	 */
	private boolean didTimeout = false;

	private CoreEventListener ringingListener;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		setContentView (R.layout.calling_activity);
		if (getCore ().isTablet ()) {	// Landscape mode on tablet
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {	// Portrait mode on android devices and smart phones
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		View btnHangup = findViewById (R.id.btn_calling_hangup);
		btnHangup.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				abortCall ();
			}
		});

		String prefix = Core.getInstance().getSipPrefix();
		
		ImageView imageView = (ImageView)findViewById(R.id.image_calling_image);
		TextView addressText = (TextView)findViewById(R.id.label_calling_address);
		String address = this.getIntent ().getStringExtra ("address");
		
		int pos = Contacts.containsAddress (address);
		if (pos >= 0) {
			ContactItem contact = Contacts.getContact (pos);
			
			Bitmap image = ImageList.getImage (contact.getImageUrl());
			if (image != null)
				imageView.setImageBitmap (image);

			addressText.setText (contact.getDisplayName ());
		} else {
			
			// Strips the prefix for display, e.g. "p1234@d" becomes "1234@d"; split treats prefix
			// as a regular expression.
			if (address.contains (prefix))
				address = address.split (prefix) [1];
			
			// A media mail message shows the mailbox's address; the message's own address is dialled.
			if (Core.getInstance ().isCallToMediaMail (address))
				addressText.setText (Core.getInstance ().getMediaMailAdminAddress ());
			else
				addressText.setText (address);
		}

		// Cancelled by ringingListener once the remote side rings and by startStatusDisplay, so it
		// fires only if nothing happened within a minute.
		timeoutTimer = new Timer ();
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				didTimeout = true;
				Core.getInstance ().terminateCall ();
				startStatusDisplay (null);
			}
		}, 60000);	// Time out after 1 Min.
		
		dotTimer = new Timer ();
		dotTimer.scheduleAtFixedRate (new TimerTask () {
			public void run () {
				String s = "";
				// numberOfDots cycles 1, 2, 3, 0, so the label shows ".", "..", "...", then empty,
				// every 350 ms.
				for (int i=0; i<numberOfDots; i++)
					s+= ".";
				updateTextStatus (s, Color.BLACK);
				numberOfDots++;
				if (numberOfDots >= 4)
					numberOfDots = 0;
			}
		}, 350, 350);

		// The prefix is added back here because the display step above may have removed it from
		// address.
		if (!address.startsWith (prefix))
			address = prefix + address;
		
		if (!address.contains ("@"))
			address = address + "@" + Core.getInstance().getDomain();
		
		final String finAddress = address;
		callTimer = new Timer ();
		callTimer.schedule (new TimerTask() {
			@Override
			public void run() {
				// Core.call returning false re-enables calling and reports a decline with status
				// -1, which maps to the generic failure text.
				if (!getCore ().call (finAddress)) {
					getCore ().enableCanCall ();
					// on the main thread, where the ringback player is made
					handler.post (new Runnable () {
						public void run () {
							onCallDeclined (-1);
						}
					});
				}
			}
		}, 250);

		ringbackTimer = new Timer ();
		// The first tick at 250 ms creates and starts a player and the next one releases it, so
		// the tone plays 1250 ms on and 1250 ms off, with a new MediaPlayer each time.
		ringbackTimer.schedule (new TimerTask () {
			@Override
			public void run () {
				handler.post (new Runnable( ) {
					@Override
					public void run() {
						// Start or Stop ringing
						if (player == null) {
							player = MediaPlayer.create (CallingActivity.this, R.raw.ringback);
							player.start ();
						} else {
							stopRingback ();
						}
					}
				});
			}
		}, 250, 1250);

		ringingListener = new CoreEventListener () {
			public void onOutgoingCallRinging() {
				// Once the remote side rings, the one-minute timeout no longer ends the call.
				timeoutTimer.cancel ();
			}
		};
		getCore ().addEventListener (ringingListener);
	}

	@Override
	protected void onDestroy () {
		super.onDestroy ();

		// Timer.cancel has no effect on a timer that was already cancelled, so this is harmless
		// after the answer, abort or status paths.
		ringbackTimer.cancel ();
		callTimer.cancel ();
		timeoutTimer.cancel ();
		dotTimer.cancel ();
		
		stopRingback ();

		if (ringingListener != null) {
			getCore ().removeEventListener (ringingListener);
			ringingListener = null;
		}
	}

	/**
	 * Back presses are ignored, so leaving this screen goes through the hang-up button or a call
	 * outcome.
	 */
	public void onBackPressed () {
	}

	/**
	 * The null check lets this run repeatedly; each call fully releases the current player.
	 */
	public void stopRingback () {
		// Stop Ringing
		if (player != null) {
			player.stop ();
			player.reset ();
			player.release ();
			player = null;
		}
	}
	
	/**
	 * Places the call directly on the calling thread, without the 250 ms delay or the failure
	 * handling of the timer path in onCreate.
	 */
	public void call () {
		
		String prefix = Core.getInstance().getSipPrefix();
		String address = this.getIntent ().getStringExtra ("address");
		if (!address.startsWith (prefix))
			address = prefix + address;
		
		if (!address.contains ("@"))
			address = address + "@" + Core.getInstance().getDomain();
		getCore ().call (address);
	}
	
	public void onCallAnswered () {
		// Ringback is stopped on the main thread because this callback may arrive on another
		// thread.
		getCore ().setIsInsideCallView (true);
		// on the main thread, where the ringback player is made
		handler.post (new Runnable () {
			public void run () {
				ringbackTimer.cancel ();
				stopRingback ();
			}
		});

		// The result is set before finish so that the caller receives RESULT_OK; InCallActivity
		// then takes over the call.
		setResult (RESULT_OK);
		finish ();

		Intent intent = new Intent ( ).setClass (this, InCallActivity.class);

		startActivity (intent);
	}
	
	/**
	 * Clears any status display as well, so its timer cannot call finish a second time.
	 */
	public void onCallAborted () {
		ringbackTimer.cancel ();
		ringbackTimer.purge ();
		stopRingback ();
		
		if (statusTimer != null) {
			statusTimer.cancel ();
			statusTimer = null;
			statusText = "";
		}

		setResult (RESULT_CANCELED);
		finish ();
	}
	
	public void startStatusDisplay (String status) {
		timeoutTimer.cancel ();
		dotTimer.cancel ();

		// This assigns the field; the local statusText in onCallDeclined is a separate variable
		// passed in as status.
		statusText = (didTimeout) ? getString (R.string.code_call_no_answer) : status;
		// Trace: ticks at 0, 500 … 5000 ms alternate black and almost transparent black (alpha
		// 0x11) from 10 down to 4, stay black for 3 to 0, and finish at 0, after about 5 seconds.
		statusBlinkCounter = 10;	// Set counter to 10 
		statusTimer = new Timer ();
		statusTimer.scheduleAtFixedRate (new TimerTask () {
			public void run () {
				// blink the status text, then close the activity
				if (statusBlinkCounter < 4) {
					updateTextStatus (statusText, Color.BLACK);
				} else {
					if ( (statusBlinkCounter % 2) == 0) {
						updateTextStatus (statusText, Color.BLACK);
					} else {
						updateTextStatus (statusText, 0x11000000);						
					}
				}
				if (statusBlinkCounter <= 0) {
					// statusTimer is also nulled by onCallAborted, so this check stops both paths
					// from finishing twice.
					if (statusTimer != null) {
						statusTimer.cancel ();
						statusTimer = null;
						statusText = "";
						setResult (RESULT_CANCELED);
						finish ();
					}
				}
				statusBlinkCounter--;
			}
		}, 0, 500);
	}
	
	public void onCallDeclined (int status) {
		ringbackTimer.cancel ();
		ringbackTimer.purge ();
		stopRingback ();

		// map the SIP status code to a message
		String statusText = getString (R.string.code_call_failed);
		// Any other code, including -1 from a failed Core.call, keeps the generic call-failed
		// text.
		switch (status) {
			case 404:
				statusText = getString (R.string.code_call_not_found);
				break;
			case 486:
				statusText = getString (R.string.code_call_busy);
				break;
			case 501:
				statusText = getString (R.string.code_call_not_implemented);
				break;
			case 503:
				statusText = getString (R.string.code_call_service_unavailable);
				break;
			case 480:
				statusText = getString (R.string.code_call_unavailable);
				break;
			case 484:
				statusText = getString (R.string.code_call_address_incomplete);
				break;
			case 408:
				statusText = getString (R.string.code_call_no_answer);
				break;
		}
		startStatusDisplay (statusText);
	}

	public void updateTextStatus (final String text, final int textColor) {
		handler.post( new Runnable( ) {
			@Override
			public void run() {
				// The view is looked up on the main thread each time, inside the posted runnable.
				TextView description = (TextView) findViewById(R.id.label_calling_status);
				description.setTextColor(textColor);
				description.setText(text);
			}
		});
	}
}
