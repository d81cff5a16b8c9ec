/*
 * Runs the dialer screen. Digit keys and long presses add characters to the address field. The
 * erase button deletes at the cursor once per tap and again and again while it is held. The call
 * button dials the trimmed address and then clears the field. The audio and video toggle buttons
 * show and flip dialer preferences kept in Settings, and they are redrawn on both create and
 * resume so the stored values are shown again. On tablets onCreate also places a limited
 * HistoryTabView in a sub-tab. Every edit looks up the same EditText by id each time it runs.
 */
package se.dalnetro.mymmxtc.tabview;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Settings;

public class DialerTabView extends BaseTabView {

	/**
	 * Timer whose background thread fires the repeat-erase task. It is created once and reused for
	 * every press, but each press gets a new task.
	 */
	private Timer eraseTimer = new Timer();
	/**
	 * Task of the press in progress. A cancelled TimerTask cannot be scheduled again, so
	 * ACTION_DOWN builds a fresh one each time.
	 */
	private TimerTask eraseTask;
	/**
	 * Created along with this view, so it posts onto that thread's looper. The timer thread uses
	 * it to run eraseCharacter on the thread that owns the EditText.
	 */
	private Handler eraseHandler = new Handler();
	
	@Override
	public int getLayoutId() {
		return R.layout.dialer_tabview;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		activity.findViewById(R.id.btn_ui_dialer_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getAddress trims the address before it is dialed. The field is then emptied so
				// the next number starts blank.
				call(getAddress());
				setLabel(R.id.edit_dialer_address, "");
			}
		});

		activity.findViewById(R.id.btn_ui_dialer_erase).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eraseCharacter();
			}
		});
		
		// Holding erase repeats the deletion. On press down, and only if there is text, the first
		// repeat comes after 500 ms and then one every 150 ms until release or cancel. Returning
		// false lets the view still handle the touch, so the click listener above also removes one
		// character on release.
		activity.findViewById(R.id.btn_ui_dialer_erase).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					EditText address = (EditText) activity.findViewById(R.id.edit_dialer_address);
					String s = address.getText().toString();
					if (s != null && s.length() > 0) {
						// Cancels any task left from an earlier press, so the old repeater stops
						// before the new one is scheduled.
						if (eraseTask != null)
							eraseTask.cancel();
						eraseTask = new TimerTask() {
							@Override
							public void run() {
								// A TimerTask runs on the Timer's background thread, so the edit
								// is posted to the handler instead of changing the view from here.
								eraseHandler.post(new Runnable() {
									@Override
									public void run() {
										eraseCharacter();
									}
								});											
							}
						};
					eraseTimer.scheduleAtFixedRate(eraseTask, 500, 150);	
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (eraseTask != null) {
						eraseTask.cancel();
						// purge removes cancelled tasks from the timer's queue, so they do not
						// build up over many presses.
						eraseTimer.purge();
					}
				}
				return false;
			}
		});
		
		// setup the icons and text for those two buttons
		setupToggleButtons();
				
		// Hides the keyboard only when the field is empty. A field that already holds text leaves
		// the keyboard as it is.
		EditText address = (EditText) activity.findViewById(R.id.edit_dialer_address);
		if (address.getText().length() == 0) {
			Core.getInstance().hideKeyboard();
		}
		
		// Each key appends its character at the end of the text, wherever the cursor is.
		addDialerNumberKey(R.id.btn_ui_dialer_0, "0");
		addDialerNumberKey(R.id.btn_ui_dialer_1, "1");
		addDialerNumberKey(R.id.btn_ui_dialer_2, "2");
		addDialerNumberKey(R.id.btn_ui_dialer_3, "3");
		addDialerNumberKey(R.id.btn_ui_dialer_4, "4");
		addDialerNumberKey(R.id.btn_ui_dialer_5, "5");
		addDialerNumberKey(R.id.btn_ui_dialer_6, "6");
		addDialerNumberKey(R.id.btn_ui_dialer_7, "7");
		addDialerNumberKey(R.id.btn_ui_dialer_8, "8");
		addDialerNumberKey(R.id.btn_ui_dialer_9, "9");
		addDialerNumberKey(R.id.btn_ui_dialer_star, "*");
		addDialerNumberKey(R.id.btn_ui_dialer_block, "#");
		
		// Long presses on 0, * and # append a plus sign, a comma and a semicolon. The long-click
		// handler returns true, so the normal click does not also append the key's own character.
		addLongPress(R.id.btn_ui_dialer_0, "+");
		addLongPress(R.id.btn_ui_dialer_star, ",");
		addLongPress(R.id.btn_ui_dialer_block, ";");
		
		// On tablets a history list built with isLimited true fills the dialer's sub-tab area. In
		// that mode the rows leave out text previews and add-contact buttons.
		if (Core.getInstance().isTablet()) {
			subTab = new TabView(activity, activity.findViewById(R.id.dialer_tablet_subtab), tab);
			BaseTabView newTabView = new HistoryTabView(true);
			swapTo(subTab, newTabView);
			newTabView.setTab(tab);
		}
	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// setup the icons and text for those two buttons
		setupToggleButtons();
				
		EditText address = (EditText) activity.findViewById(R.id.edit_dialer_address);
		if (address.getText().length() == 0) {
			Core.getInstance().hideKeyboard();
		}
	}
	
	/*
	 * This function sets up the toggle buttons for audio and video in the dialler tab view to use the correct icons and text depending on wether 
	 * audio and video is active or not. 
	 */
	public void setupToggleButtons() {
		// Toggle state is read from Settings each time this runs, which is on both create and
		// resume.
		final Core core = Core.getInstance();
		final Settings settings = core.getSettings();
		int audioImgId = R.drawable.dialer_speaker_off;
		int videoImgId = R.drawable.dialer_unmute_video;
		int audioBackgroundResource = R.drawable.dialer_button_key;
		int videoBackgroundResource = R.drawable.dialer_button_key;
		
		// audio stuff
		final ImageButton audioToggleButton = (ImageButton) activity.findViewById(R.id.btn_ui_dialer_audio_toggle);
		// The audio button is blanked, with a transparent image and the plain key background, and
		// its listener is removed when audio is unavailable or switched off in settings.
		if (!core.isAudioAvailable() || !settings.isUseAudio()) {
			audioImgId = android.R.color.transparent;
			audioBackgroundResource = R.drawable.dialer_button_key;
			audioToggleButton.setImageResource(audioImgId);
			audioToggleButton.setBackgroundResource(audioBackgroundResource);
			audioToggleButton.setOnClickListener(null);
		} else {
			// Icon and background follow the stored dialer preference. When it is on, the
			// speaker-on icon shows on the selected background. Otherwise the speaker-off icon
			// shows on the plain key.
			if (settings.isDialerUseAudio()) {
				audioImgId = R.drawable.dialer_speaker_on;
				audioBackgroundResource = R.drawable.dialer_toggle_button_selected;
			} else {
				audioImgId = R.drawable.dialer_speaker_off;
				audioBackgroundResource = R.drawable.dialer_button_key;
			}
			audioToggleButton.setImageResource(audioImgId);
			audioToggleButton.setBackgroundResource(audioBackgroundResource);
			audioToggleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the setting at click time, not when the listener was attached. It
					// draws the opposite state, then stores and saves the flipped value. Example:
					// stored true shows speaker off on the plain key and saves false.
					boolean audio = settings.isDialerUseAudio();
					int imgId;
					int backgroundResource;
					
					if (audio) {
						imgId = R.drawable.dialer_speaker_off;
					} else {
						imgId = R.drawable.dialer_speaker_on;
					}
					if (audio) {
						backgroundResource = R.drawable.dialer_button_key;
					} else {
						backgroundResource = R.drawable.dialer_toggle_button_selected;
					}

					audioToggle(imgId, backgroundResource);
					settings.setDialerUseAudio(!audio);
					settings.save();
				}
				
				public void audioToggle(int imgId, int backgroundResource) {
					audioToggleButton.setBackgroundResource(backgroundResource);
					audioToggleButton.setImageResource(imgId);
				}
			});
		}
		
		// video stuff
		final ImageButton videoToggleButton = (ImageButton) activity.findViewById(R.id.btn_ui_dialer_video_toggle);
		// Video has no settings gate, only availability. When video is unavailable the button is
		// blanked and its listener removed, the same way as audio.
		if (!core.isVideoAvailable()) {
			videoImgId = android.R.color.transparent;
			videoBackgroundResource = R.drawable.dialer_button_key;
			videoToggleButton.setImageResource(videoImgId);
			videoToggleButton.setBackgroundResource(videoBackgroundResource);
			videoToggleButton.setOnClickListener(null);
		} else {
			if (settings.isDialerUseVideo()) {
				videoImgId = R.drawable.dialer_mute_video;
				videoBackgroundResource = R.drawable.dialer_toggle_button_selected;
			} else {
				videoImgId = R.drawable.dialer_unmute_video;
				videoBackgroundResource = R.drawable.dialer_button_key;
			}
			videoToggleButton.setImageResource(videoImgId);
			videoToggleButton.setBackgroundResource(videoBackgroundResource);
			videoToggleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same flip as audio. Stored true draws the unmute icon on the plain key and
					// saves false. Stored false draws the mute icon on the selected background and
					// saves true.
					boolean video = settings.isDialerUseVideo();
					int imgId;
					int backgroundResource;
					
					if (video) {
						imgId = R.drawable.dialer_unmute_video;
					} else {
						imgId = R.drawable.dialer_mute_video;
					}
					if (video) {
						backgroundResource = R.drawable.dialer_button_key;
					} else {
						backgroundResource = R.drawable.dialer_toggle_button_selected;
					}
					videoToggle(imgId, backgroundResource);
					
					settings.setDialerUseVideo(!video);
					settings.save();
				}
				
				public void videoToggle(int imgId, int backgroundResource) {
					videoToggleButton.setBackgroundResource(backgroundResource);
					videoToggleButton.setImageResource(imgId);
				}
			});
		}
	}
	
	/**
	 * Deletes the character before the cursor, or the whole selection if there is one, by joining
	 * the text before and after it. When both selection ends are 0, meaning the cursor is at the
	 * start, nothing changes.
	 */
	public void eraseCharacter() {
		EditText address = (EditText) activity.findViewById(R.id.edit_dialer_address);
		String text = address.getText().toString();

		int selectionEnd = address.getSelectionEnd();
		int selectionStart = address.getSelectionStart();

		int currentPosition;
		if (selectionStart > 0 || selectionEnd > 0) {
			currentPosition = selectionStart;

			if (selectionEnd > 0) {
				if (selectionStart == selectionEnd) {
					if (selectionStart <= 0) {
						currentPosition = 0;
					}
				} else {
					// With a selection, currentPosition is start plus one so that the substring
					// below keeps exactly the text before the selection. Example: selecting 0 to 2
					// in "12345" gives currentPosition 1, a before part of "", an after part of
					// "345" and the cursor at 0.
					currentPosition = selectionStart + 1;
				}
				// From here selectionStart holds the selection's end, which is where the kept tail
				// begins.
				selectionStart = selectionEnd;
			}

			if (text != null && text.length() > 0) {
				// With a plain cursor at 3 in "12345", beforeCursor is "12" and afterSelection is
				// "45", giving "1245" with the cursor at 2.
				String beforeCursor = text.substring(0, currentPosition - 1);
				String afterSelection = text.substring(selectionStart, text.length());
				text = beforeCursor + afterSelection;
				currentPosition--;
			}

			// Keeps the cursor index at 0 or above for setSelection.
			if (currentPosition < 0) {
				currentPosition = 0;
			}

			address.setText(text);
			address.setSelection(currentPosition);
		}		
	}
	
	/**
	 * Appends at the end and puts the cursor at the new end. text.length() + 1 is right only for a
	 * one-character addCharacter, and every call here passes one.
	 */
	private void addLongPress(int id, final String addCharacter) {
		activity.findViewById(id).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {				
				EditText address = (EditText) activity.findViewById(R.id.edit_dialer_address);
				String text = address.getText().toString();
				address.setText(text + addCharacter);
				address.setSelection(text.length() + 1);
				return true;
			}
		});
	}
	
	/**
	 * Short-click version of the same append. The cursor always moves to the end of the text.
	 */
	private void addDialerNumberKey(int id, final String addCharacter) {
		activity.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText address = (EditText) activity.findViewById(R.id.edit_dialer_address);
				String text = address.getText().toString();
				address.setText(text + addCharacter);
				address.setSelection(text.length() + 1);
			}
		});
	}
	
	/**
	 * Trims leading and trailing whitespace. An empty field gives an empty string.
	 */
	public String getAddress() {
		TextView address = (TextView) activity.findViewById(R.id.edit_dialer_address);
		return address.getText().toString().trim();
	}

}
