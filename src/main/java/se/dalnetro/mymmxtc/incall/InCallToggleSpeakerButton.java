/*
 * Turns the speakerphone on and off through Core; the button is enabled only when audio has been
 * agreed. Each click flips isSpeakerActive, then picks speaker_on or speaker_off from the state
 * Core reports afterwards.
 */
package se.dalnetro.mymmxtc.incall;

import android.view.View;
import android.widget.ImageButton;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;

public class InCallToggleSpeakerButton extends InCallButton {

	public InCallToggleSpeakerButton(int resourceId) {
		super(resourceId);
	}
	
	@Override
	public void onCreate(InCallActivity activity) {
		imageButton = (ImageButton) activity.findViewById(getResourceId());
		imageButton.setVisibility(View.VISIBLE);
    	
    	if (Core.getInstance().isAudioAgreed())
    		enableButton(imageButton);
    	else
    		disableButton(imageButton);

		imageButton.setImageResource(Core.getInstance().isSpeakerActive() ? R.drawable.speaker_on : R.drawable.speaker_off);

		imageButton.setOnClickListener(new MMXClickListener() {
			public void onClicked() {
				Core.getInstance().enableSpeaker(!Core.getInstance().isSpeakerActive());
				imageButton.setImageResource(Core.getInstance().isSpeakerActive() ? R.drawable.speaker_on : R.drawable.speaker_off);
			}
		});
	}

	@Override
	public void onResume(InCallActivity activity) {
	}
}
