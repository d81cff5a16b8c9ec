// Stand-in for linphone mediastreamer's AndroidCameraConfiguration: lists the cameras that
// android.hardware.Camera reports.
package org.linphone.mediastream.video.capture.hwconf;

import android.hardware.Camera;

public class AndroidCameraConfiguration {

	/**
	 * Unlike mediastreamer's class, which also gives each camera its orientation and resolutions,
	 * only the id and facing are filled in here.
	 */
	public static class AndroidCamera {
		public int id;
		public boolean frontFacing;
	}

	public static AndroidCamera[] retrieveCameras() {
		AndroidCamera[] cameras = new AndroidCamera[Camera.getNumberOfCameras()];
		for (int i = 0; i < cameras.length; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			cameras[i] = new AndroidCamera();
			cameras[i].id = i;
			cameras[i].frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		}
		return cameras;
	}
}
