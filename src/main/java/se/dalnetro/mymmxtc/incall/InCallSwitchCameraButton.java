/*
 * Moves video capture to another camera; the button is enabled only when video has been agreed.
 */
package se.dalnetro.mymmxtc.incall;

import android.view.View;
import android.widget.ImageButton;

import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;

public class InCallSwitchCameraButton extends InCallButton {

	public InCallSwitchCameraButton(int resourceId) {
		super(resourceId);
	}

	@Override
	public void onCreate(InCallActivity activity) {
		imageButton = (ImageButton) activity.findViewById(getResourceId());
		imageButton.setVisibility(View.VISIBLE);
    	
    	if (Core.getInstance().isVideoAgreed())
    		enableButton(imageButton);
    	else
    		disableButton(imageButton);

		imageButton.setImageResource(R.drawable.toggle_camera);

		imageButton.setOnClickListener(new MMXClickListener() {
			public void onClicked() {
				int currentCameraId = Core.getInstance().getCameraDeviceId();
				AndroidCameraConfiguration.AndroidCamera[] cameras;
				cameras = AndroidCameraConfiguration.retrieveCameras();

				// Picks the first camera whose id differs from the current one: with ids 0 and 1
				// and a current id of 1, it selects 0; with a single camera nothing changes.
				for (AndroidCameraConfiguration.AndroidCamera androidCamera : cameras) {
					if (androidCamera.id != currentCameraId) {
						Core.getInstance().setCameraDevice(androidCamera.id);
						break;
					}
				}
			}
		});
	}

	@Override
	public void onResume(InCallActivity activity) {
	}
}
