/*
 * Turns the call's audio on or off with a reinvite; the button is enabled only when audio has been
 * agreed.
 */
package se.dalnetro.mymmxtc.incall;

import android.view.View;
import android.widget.ImageButton;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;

public class InCallToggleAudioButton extends InCallButton {
	
	public InCallToggleAudioButton(int resourceId) {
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
    	
    	imageButton.setImageResource(Core.getInstance().isCallUsingAudio() ? R.drawable.audio_on : R.drawable.audio_off);
		
		imageButton.setOnClickListener(new MMXClickListener() {
			public void onClicked() {
				Core core = Core.getInstance();				
				// Flips only audio; the video and text flags are passed back unchanged. The icon
				// is then chosen from the state Core reports right after the call.
				core.reinvite(core.isCallUsingVideo(), !core.isCallUsingAudio(), core.isCallUsingText());
            	imageButton.setImageResource(core.isCallUsingAudio() ? R.drawable.audio_on : R.drawable.audio_off);				
			}
		});
	}
	
	@Override
	public void onResume(InCallActivity activity) {
	}
}
