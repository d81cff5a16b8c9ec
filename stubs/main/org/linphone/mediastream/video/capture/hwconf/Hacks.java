// Stand-in for linphone mediastreamer's Hacks: the Samsung Galaxy S audio workaround check, from
// Build.MODEL.
package org.linphone.mediastream.video.capture.hwconf;

import android.os.Build;

public class Hacks {

	public static boolean needGalaxySAudioHack() {
		String model = Build.MODEL;
		return model != null && (model.startsWith("GT-I9000") || model.startsWith("SGH-T959")
				|| model.startsWith("SGH-I897") || model.startsWith("SCH-I500"));
	}
}
