/*
 * Base class for the in-call screen buttons. It stores the view's resource id, and each subclass
 * looks up its ImageButton in onCreate and wires its click action there; the base onCreate and
 * onResume only log a warning.
 */
package se.dalnetro.mymmxtc.incall;

import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;

import se.dalnetro.mymmxtc.activity.InCallActivity;

public class InCallButton {
	private int resourceId;
	protected ImageButton imageButton;
	
	public InCallButton(int resourceId) {
		this.resourceId = resourceId;
	}
	
	public void onCreate(InCallActivity activity) {
		Log.w("myMMXtc", "onCreate called on unimplemented button");
	}
	
	public void onResume(InCallActivity activity) {
		Log.w("myMMXtc", "onResume called on unimplemented button");
	}
	
	protected int getResourceId() {
		return resourceId;
	}
	
	protected void disableButton(ImageButton button) {
		button.setEnabled(false);
		setAlphaAnimation(0.3f, 0.3f);
	}
	
	protected void enableButton(ImageButton button) {
		button.setEnabled(true);
		setAlphaAnimation(1.0f, 1.0f);
	}
	
	/**
	 * Applies to the imageButton field, not the button argument, so a subclass must assign
	 * imageButton before enabling or disabling it; the 1 ms duration with fill-after makes the
	 * alpha change at once and keeps it, such as 0.3 while disabled.
	 */
	private void setAlphaAnimation(float fromAlpha, float toAlpha) {
		AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
		animation.setDuration(1);
		animation.setFillAfter(true);
		imageButton.setAnimation(animation);
	}
}
