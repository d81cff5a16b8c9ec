/*
 * Acts as an entry point with no screen: onCreate reads a request name and its arguments from the
 * launching intent's extras, carries it out against the running Core, and always finishes at once.
 * Queries for the contact count, a single contact or the user's details are answered through
 * setResult, which reaches the caller when the activity finishes. If Core is missing or has
 * exited, nothing is done. The navigation helpers post to Core's UI handler, so the next activity
 * is started from that handler's thread.
 */
package se.dalnetro.mymmxtc.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.List;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.ImageList;

public class dalneTroCare extends CallBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Core core = getCore();
		if (core != null && Core.isExited() == false) {
			// Passes false as isActive, so an activity request from here only updates the start
			// tab and opens no screen.
			onActiveEvent(core, getIntent(), false);
		}
		// Finishing delivers any result set above; if no setResult call ran, the caller gets the
		// default canceled result.
		finish();
	}

	private void enterActivity(final Class<?> nextActivity, final int intentFlags) {
		getCore().getUiHandler().post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent().setClass(dalneTroCare.this, nextActivity);
				// -1 means the new intent keeps its default flags.
				if (intentFlags != -1)
					intent.setFlags(intentFlags);
				startActivity(intent);
				finish();
			}
		});
	}

	private void enterLogin(int loginError) {
		// The error is stored in Core first, then LoginActivity is opened.
		getCore().setLoginError(loginError);
		enterActivity(LoginActivity.class, -1);
	}	

	private void onActiveEvent(Core core, Intent intent, boolean isActive) {
		Bundle extras = intent.getExtras();
		
		if (extras == null) {
			Log.d("myMMXtc", "dalneTroCare onActiveEvent: invalid extras (null)");
		}
		else {
			String request = extras.getString("request");
			if (request == null) {
				Log.d("myMMXtc", "dalneTroCare onActiveEvent: invalid request (null)");
			}
			else {
				Log.d("myMMXtc", "executing request: " + request);
				if (request.equalsIgnoreCase("activity")) {
					onRequestActivity(core, extras.getString("target"), isActive);
				} else if (request.equalsIgnoreCase("logdump")) {
					core.dumpLog("_dump");
				} else if (request.equalsIgnoreCase("call")) {
					call(extras.getString("address"));
				} else if (request.equalsIgnoreCase("getContacts")) {
					Intent result = new Intent();
					// Zero when Core has no contact list.
					int count = 0;
					if (core.getContactsList() != null) {
						count += core.getContactsList().size();
					}

					result.putExtra("count", count);
					setResult(RESULT_OK, result);
				} else if (request.equalsIgnoreCase("getContact")) {
					// Reads as 0 when no index extra is given; an index outside the list leaves no
					// result set.
					int index = extras.getInt("index");
					List<ContactItem> contacts = core.getContactsList();
					if (contacts != null && index >= 0 && index < contacts.size()) {
						ContactItem contact = contacts.get(index); 
						Intent result = new Intent();
						// Display name and SIP address joined by a single comma.
						result.putExtra("info", contact.getDisplayName() + "," + contact.getSipAddress());
						
						Bitmap bmp = ImageList.getImage(contact.getImageUrl());
						if (bmp == null) {
							bmp = BitmapFactory.decodeResource(getResources(), R.drawable.contact_default);
						}
						
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// PNG is lossless, so the quality argument of 0 has no effect.
						bmp.compress(Bitmap.CompressFormat.PNG, 0, stream);
						result.putExtra("icon", stream.toByteArray());
						setResult(RESULT_OK, result);
					}
				} else if (request.equalsIgnoreCase("getUserInfo")) {
					Intent result = new Intent();
					result.putExtra("username", core.getUsername());
					result.putExtra("sip", core.getDisplaySipAddress());
					result.putExtra("displayname", core.getDisplayAddress());
					setResult(RESULT_OK, result);
				} else if (request.equalsIgnoreCase("sensor_data")) {
					int pulse = extras.getInt("pulse");
					int spo2 = extras.getInt("spo2");
					// Sensor values are sent as text only when calling is not possible, e.g. pulse
					// 72 and spo2 98 become "[DEMO] 72 98" and a newline; missing extras read as
					// 0.
					if (core.canCall() == false) {
						Log.d("myMMXtc", "-- demo sending sensor data: " + pulse + ", " + spo2);
						getCore().sendText("[DEMO] " + pulse + " " + spo2 + "\n", 0);
					}
				}
			}
		}
	}
	
	private void onRequestActivity(Core core, String activity, boolean isActive) {
		if (activity == null) {
			Log.d("myMMXtc", "dalneTroCare onRequestActivity: invalid target (null)");
		}
		else {
			if (activity.equalsIgnoreCase("contacts")) {
				// The contacts target maps to start tab 1; any other target leaves the tab
				// unchanged.
				core.setDesiredStartTab(1);
			}
			
			if (isActive) {
				// Show myMMXtc if it's the current activity
				enterActivity(MainMenuActivity.class, -1);
			}
		}
	}
}
