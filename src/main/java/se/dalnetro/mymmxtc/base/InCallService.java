/*
 * Shows call video in a small floating window over other apps for as long as the call lasts.
 * onCreate builds a GL view and an invisible preview surface and wraps them in
 * AndroidVideoWindowImpl. As its surfaces become ready it hands them to Core; it then starts media
 * streams, updates the call and adds the view to the window manager. A CoreEventListener stops the
 * service when the call closes, and onDestroy unsubscribes it and removes the view.
 */
package se.dalnetro.mymmxtc.base;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.display.GL2JNIView;

public class InCallService extends Service {

	private SurfaceView view;
	private WindowManager windowManager;
	private AndroidVideoWindowImpl androidVideoImpl;
	private CoreEventListener callListener;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		view = new GL2JNIView(this);
		
		SurfaceView preview = new SurfaceView(this); // we do not use it so make it invisible
		preview.setVisibility(View.INVISIBLE);
		
		// TYPE_PHONE places the window above applications, and FLAG_NOT_FOCUSABLE leaves key input
		// with whatever screen is underneath.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			    WindowManager.LayoutParams.WRAP_CONTENT, //width 
			    WindowManager.LayoutParams.WRAP_CONTENT, //height
			    WindowManager.LayoutParams.TYPE_PHONE, // type
			    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,  // flags
			    PixelFormat.TRANSLUCENT); //format
		
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = 10;
		params.y = 100;
	    // Fixed size of 320 x 280 pixels replaces the WRAP_CONTENT given above, placed 10 px from
	    // the left and 100 px from the top.
	    params.width = 320;
	    params.height = 280;


		androidVideoImpl = new AndroidVideoWindowImpl(view, preview);
		androidVideoImpl.setListener(new AndroidVideoWindowImpl.VideoWindowListener() {
			@Override
			public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
				Core.getInstance().setVideoWindow(vw);
			}

			@Override
			public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
			}

			@Override
			public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
				Core.getInstance().setVideoPreviewWindow(surface);
				// Streams are started again here, once the preview surface exists, in addition to
				// the start right after init.
				Core.getInstance().startMediaStreams();
			}

			@Override
			public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
			}
		});

		androidVideoImpl.init();

	    Core.getInstance().startMediaStreams();
	    Core.getInstance().updateCall();
	    
		windowManager.addView(view, params);

		// The floating video belongs to the call: it ends with it, whichever screen shows.
		callListener = new CoreEventListener() {
			public void onCallClosed() {
				stopSelf();
			}
		};
		Core.getInstance().addEventListener(callListener);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unsubscribing keeps a stopped service from reacting to later call events.
		Core.getInstance().removeEventListener(callListener);

		if (view != null)
			windowManager.removeView(view);
	}
}
