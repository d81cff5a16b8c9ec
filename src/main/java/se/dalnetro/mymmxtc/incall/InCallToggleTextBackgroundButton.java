/*
 * Drives the in-call button that chooses how call text is shown, stored as a text setting of 0, 1
 * or 2 in the shared Core instance. onCreate wires the click, which advances the setting and then
 * posts a refresh that rebuilds the activity's text and video views, sets the button image for the
 * new setting and shows or hides the text background and text view. onResume only reapplies the
 * image for the stored setting.
 */
package se.dalnetro.mymmxtc.incall;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;

public class InCallToggleTextBackgroundButton extends InCallButton {

	public InCallToggleTextBackgroundButton(int id) {
		super(id);
	}

	@Override
	public void onCreate(final InCallActivity activity) {
		imageButton = (ImageButton) activity.findViewById(this.getResourceId());
		imageButton.setVisibility(View.VISIBLE);
		// The button is enabled only when both text and video have been agreed; otherwise it stays
		// visible but disabled.
		if(Core.getInstance().isTextAgreed()&& Core.getInstance().isVideoAgreed()){
			enableButton(imageButton);
		}else{
			disableButton(imageButton);
		}

		imageButton.setImageResource(R.drawable.text_background_on);
		imageButton.setOnClickListener(new MMXClickListener() {
			@Override
			public void onClicked() {
				Core core = Core.getInstance();
				int setting = core.getTextSetting();
				// The text-only layout is recognised by whether its view exists in the activity,
				// not by a flag.
				boolean isTextOnly = (activity.findViewById(R.id.incall_text_view_no_video) != null);
				
				// Without a video view only toggle between 0 and 2, otherwise cycle through 0..2
				if (isTextOnly || !core.isCallUsingVideo()) {
					// Any nonzero setting, including 1 left over from the cycling mode below, goes
					// to 0 here.
					if(setting == 0){
						setting = 2;
					}else{
						setting = 0;
					}
					core.setTextSetting(setting);
				}else{
					// Cycles 0, 1, 2, 0: from 2, ++setting gives 3, which is above 2 and wraps to
					// 0.
					core.setTextSetting(++setting > 2 ? 0 : setting);
				}
					
				// Posting defers the view updates until the click has been handled, running them
				// on the thread this handler was created on.
				new Handler().post(new Runnable() {
					public void run() {
						activity.setupTextAndVideoViews(false);
						setupTextToggleButton(activity);
						updateTextBackground(activity);
					}
				});
			}
		});
	}

	@Override
	public void onResume(InCallActivity activity) {
		setupTextToggleButton(activity);
	}

	private void setupTextToggleButton(Activity activity) {
		ImageView toggleTextBackground = (ImageView) activity.findViewById(this.getResourceId());
		// Values other than 0, 1 and 2 leave the current image unchanged.
		switch (Core.getInstance().getTextSetting()) {
		case 0:
			toggleTextBackground.setImageResource(R.drawable.incall_button_text_default);
			break;
		case 1:
			toggleTextBackground.setImageResource(R.drawable.text_background_on);
			break;
		case 2:
			toggleTextBackground.setImageResource(R.drawable.text_disabled);
			break;
		}
	}

	private void updateTextBackground(Activity activity) {
		int setting = Core.getInstance().getTextSetting();
		    	
    	View textBackground = activity.findViewById(R.id.image_incall_textbackground);
    	View textUserText = activity.findViewById(R.id.incall_text_view);

		// The background shows only at setting 1 and the user text is hidden only at setting 2, so
		// setting 0 shows the text without a background.
		textBackground.setVisibility(setting == 1 ? View.VISIBLE : View.GONE);
		textUserText.setVisibility(setting == 2 ? View.GONE : View.VISIBLE);
	}
}
