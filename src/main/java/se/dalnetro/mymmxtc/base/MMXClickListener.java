/*
 * Click handler base that makes the clicked view unclickable and waits 100 ms on a Timer thread.
 * It then runs onClicked through the UI handler and makes the view clickable again, so the view
 * ignores taps until that has run.
 */
package se.dalnetro.mymmxtc.base;

import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public abstract class MMXClickListener implements View.OnClickListener {
	private View view;
	
	public void onClick(View v) {
		view = v;
		view.setClickable(false);
		
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// its one task has run: the timer's thread ends
				timer.cancel();
				Core.getInstance().getUiHandler().post(new Runnable() {
					@Override
					public void run() {
						onClicked();
						view.setClickable(true);
					}
				});
			}
		}, 100);
	}

	public abstract void onClicked();
}
