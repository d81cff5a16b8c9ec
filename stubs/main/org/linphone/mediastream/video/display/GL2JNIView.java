// Stand-in for linphone mediastreamer's GL2JNIView: the GLSurfaceView the native engine renders
// the far end's video into. Here no renderer draws on it.
package org.linphone.mediastream.video.display;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GL2JNIView extends GLSurfaceView {

	public GL2JNIView(Context context) {
		super(context);
	}

	public GL2JNIView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
