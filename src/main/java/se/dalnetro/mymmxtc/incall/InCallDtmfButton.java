/*
 * Shows or hides the in-call DTMF dialer according to a toggle flag held in Core. A click flips
 * the flag and posts updateDtmfDialer to Core's UI handler. onCreate and onResume also call
 * updateDtmfDialer, so the dialer, the call options menu and the top menu are brought in line with
 * the flag.
 */
package se.dalnetro.mymmxtc.incall;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.MMXClickListener;
import se.dalnetro.mymmxtc.ui.Dtmf;

public class InCallDtmfButton extends InCallButton {

	public InCallDtmfButton(int resourceId) {
		super(resourceId);
	}

	@Override
	public void onCreate(final InCallActivity activity) {
		Log.w("myMMXtc", "onCreate on DtmfButton");
		imageButton = (ImageButton) activity.findViewById(getResourceId());
		imageButton.setVisibility(View.VISIBLE);
		imageButton.setImageResource(R.drawable.incall_dialer);
		imageButton.setOnClickListener(new MMXClickListener() {
			public void onClicked() {
				Core core = Core.getInstance();
				core.setIsCallDtmfActive(!Core.getInstance().isCallDtmfActive());

				core.getUiHandler().post(new Runnable() {
					public void run() {
						updateDtmfDialer(activity);
					}
				});
			}
		});
		updateDtmfDialer(activity);
	}

	@Override
	public void onResume(InCallActivity activity) {
		Log.w("myMMXtc", "onResume on DtmfButton");
		if (Core.getInstance().isCallDtmfActive()) {
			// Returning to the screen starts with the dialer closed: an active flag is cleared and
			// the views are updated.
			Core.getInstance().setIsCallDtmfActive(false);
			updateDtmfDialer(activity);
		}
	}

	/**
	 * Hides the dialer's menu first, then sets the dialer's visibility from the flag. When shown,
	 * it hides the options menu and clears the options flag if that view exists, and in landscape
	 * it also hides the top menu. When hidden, it clears the options flag and shows the top menu
	 * again.
	 */
	private void updateDtmfDialer(Activity activity) {
		Dtmf dtmfDialer = (Dtmf) activity.findViewById(R.id.dialer_incall_dtmf);
		dtmfDialer.hideMenu();
		dtmfDialer.setVisibility(Core.getInstance().isCallDtmfActive() ? View.VISIBLE : View.GONE);

		if (dtmfDialer.getVisibility() == View.VISIBLE) {
			View optionsView = activity.findViewById(R.id.incall_options_menu);
			if (optionsView != null) {
				optionsView.setVisibility(View.GONE);
				Core.getInstance().setIsShowingCallOptions(false);
			}

            if (Core.getInstance().isLandscape()) {
            	View topMenu = activity.findViewById(R.id.incall_top_menu);
	            if (topMenu != null) {
	            	topMenu.setVisibility(View.GONE);
	            }
            }
		}
		else {
            Core.getInstance().setIsShowingCallOptions(false);

            View topMenu = activity.findViewById(R.id.incall_top_menu);
            if (topMenu != null) {
            	topMenu.setVisibility(View.VISIBLE);
            }
		}
	}
}
