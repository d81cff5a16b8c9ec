/*
 * Silences the user's audio by toggling microphone mute or, when the incall_use_audio_reinvite
 * string is "1", by sending a reinvite that flips audio and keeps video and text as they are. The
 * button is enabled only when audio has been agreed, and after each click it reads Core's state
 * again to pick the icon.
 */
package se.dalnetro.mymmxtc.incall;

import android.view.View;
import android.widget.ImageButton;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;

public class InCallMuteMicButton extends InCallButton {

	/**
	 * Whether audio is toggled with a reinvite instead of muting the microphone.
	 */
	private boolean usingReinvite = false;

	public InCallMuteMicButton(int resourceId) {
		super(resourceId);
	}
	
	/**
	 * In reinvite mode this is audio off, otherwise isMicMuted. True picks the unmute_mic
	 * icon.
	 */
	private boolean isActionActive() {
		Core core = Core.getInstance();
		return usingReinvite ? !core.isCallUsingAudio() : core.isMicMuted();
	}
	
	@Override
	public void onCreate(InCallActivity activity) {
		imageButton = (ImageButton) activity.findViewById(getResourceId());
		final Core core = Core.getInstance();

		// Any resource value other than exactly "1" selects mic muting.
		usingReinvite = activity.getString(R.string.incall_use_audio_reinvite).equals("1");
		imageButton.setVisibility(View.VISIBLE);
    	
    	if (core.isAudioAgreed())
    		enableButton(imageButton);
    	else
    		disableButton(imageButton);

		imageButton.setImageResource(isActionActive() ? R.drawable.unmute_mic : R.drawable.mute_mic);

		imageButton.setOnClickListener(new MMXClickListener() {
			public void onClicked() {
				if (usingReinvite)
					core.reinvite(core.isCallUsingVideo(), !core.isCallUsingAudio(), core.isCallUsingText());
				else
					core.muteMic(!core.isMicMuted());

				imageButton.setImageResource(isActionActive() ? R.drawable.unmute_mic : R.drawable.mute_mic);
			}
		});
	}

	@Override
	public void onResume(InCallActivity activity) {
	}
}
