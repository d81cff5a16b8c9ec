/*
 * Drives the in-call camera button, which asks Core to renegotiate the call with video switched on
 * or off while keeping audio and text as they are. The click updates the button image and then
 * posts a rebuild of the activity's text and video views; onResume does nothing.
 */
package se.dalnetro.mymmxtc.incall;

import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;

public class InCallToggleVideoButton extends InCallButton {

	public InCallToggleVideoButton(int id) {
		super(id);
	}
	
	@Override
	public void onCreate(final InCallActivity activity) {
		imageButton = (ImageButton) activity.findViewById(this.getResourceId());
		imageButton.setVisibility(View.VISIBLE);
		// Without agreed video the button is shown but disabled.
		if(Core.getInstance().isVideoAgreed()){
			enableButton(imageButton);
		}else{
			disableButton(imageButton);
		}
		
		// The starting image follows whether the call is using video, as after a click.
		imageButton.setImageResource(Core.getInstance().isCallUsingVideo() ? R.drawable.mute_camera : R.drawable.unmute_camera);
		imageButton.setOnClickListener(new MMXClickListener() {
			@Override
			public void onClicked() {
				Core core = Core.getInstance();
    			
    			core.reinvite(!core.isCallUsingVideo(), core.isCallUsingAudio(), core.isCallUsingText());
    			
    			// The image is chosen from Core's video state as read after reinvite returns, so
    			// it reflects whatever state that call leaves behind.
    			imageButton.setImageResource(core.isCallUsingVideo() ? R.drawable.mute_camera : R.drawable.unmute_camera);
    			
    			new Handler().post(new Runnable() {
    	            public void run() {
    	            	activity.setupTextAndVideoViews(true);
    	            }
                });
			}
		});
	}

	@Override
	public void onResume(InCallActivity activity) {
		
	}
}
