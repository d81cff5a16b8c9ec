/*
 * Stops or resumes the user's video, with a reinvite when the incall_use_video_reinvite string is
 * "1" and otherwise by muting the camera. The button is enabled only when video has been agreed.
 * It also sets the no-webcam preview image, and it shows mute_video while video is flowing and
 * unmute_video otherwise.
 */
package se.dalnetro.mymmxtc.incall;

import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;

public class InCallToggleMuteVideoButton extends InCallButton {

	/**
	 * Whether video is toggled with a reinvite instead of muting the camera.
	 */
	private boolean usingReinvite = false;
	
	public InCallToggleMuteVideoButton(int resourceId) {
		super(resourceId);
	}

	/**
	 * True while video is flowing: in reinvite mode the call uses video, and otherwise the camera
	 * is not muted.
	 */
	private boolean isActionActive() {
		Core core = Core.getInstance();
		return usingReinvite ? core.isCallUsingVideo() : !core.isCameraMuted();
	}
	
	@Override
	public void onCreate(final InCallActivity activity) {
		imageButton = (ImageButton) activity.findViewById(getResourceId());
		final Core core = Core.getInstance();

		usingReinvite = activity.getString(R.string.incall_use_video_reinvite).equals("1");
		imageButton.setVisibility(View.VISIBLE);
    	
    	if (core.isVideoAgreed())
    		enableButton(imageButton);
    	else
    		disableButton(imageButton);

    	ImageView nowebcam = (ImageView)activity.findViewById(R.id.image_incall_nowebcam_preview);
    	nowebcam.setImageDrawable(core.getNoWebCamDrawable());
		imageButton.setImageResource(isActionActive() ? R.drawable.mute_video : R.drawable.unmute_video);

		imageButton.setOnClickListener(new MMXClickListener() {
			public void onClicked() {
				if (usingReinvite) {
					core.reinvite(!core.isCallUsingVideo(), core.isCallUsingAudio(), core.isCallUsingText());
					// Posted so the text and video views are rebuilt after the click handler
					// returns, on the looper of the thread that handles the click.
					new Handler().post(new Runnable() {
						public void run() {
							activity.setupTextAndVideoViews(true);
						}
					});
				}
				else {
					core.muteCamera(!core.isCameraMuted());
					// Camera muting needs only the preview refreshed, not a rebuild of the views.
					activity.updatePreviewView();
				}
				
				imageButton.setImageResource(isActionActive() ? R.drawable.mute_video : R.drawable.unmute_video);
			}
		});
	}
	
	@Override
	public void onResume(InCallActivity activity) {
	}
}
