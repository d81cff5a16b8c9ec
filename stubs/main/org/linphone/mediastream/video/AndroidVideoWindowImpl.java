// Stand-in for linphone mediastreamer's AndroidVideoWindowImpl: holds the rendering and preview
// SurfaceViews and reports their surfaces' creation and destruction to the listener.
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AndroidVideoWindowImpl {

	public interface VideoWindowListener {
		void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);
		void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);
		void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);
		void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
	}

	private final SurfaceView renderingView;
	private final SurfaceView previewView;
	private VideoWindowListener listener;

	public AndroidVideoWindowImpl(SurfaceView renderingView, SurfaceView previewView) {
		this.renderingView = renderingView;
		this.previewView = previewView;
	}

	public void setListener(VideoWindowListener listener) {
		this.listener = listener;
	}

	public void init() {
		renderingView.getHolder().addCallback(new Callback(true));
		previewView.getHolder().addCallback(new Callback(false));
	}

	private class Callback implements SurfaceHolder.Callback {
		private final boolean rendering;

		Callback(boolean rendering) {
			this.rendering = rendering;
		}

		public void surfaceCreated(SurfaceHolder holder) {
			if (listener == null) return;
			if (rendering) {
				listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, renderingView);
			} else {
				listener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, previewView);
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			if (listener == null) return;
			if (rendering) {
				listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
			} else {
				listener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
			}
		}
	}
}
