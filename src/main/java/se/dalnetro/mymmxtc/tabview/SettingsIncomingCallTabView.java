/*
 * Settings tab with one checkbox for using the flash on incoming calls, written into Settings by
 * its onSave.
 */
package se.dalnetro.mymmxtc.tabview;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Settings;

public class SettingsIncomingCallTabView extends BaseSettingsTabView {

	@Override
	public int getLayoutId() {
		return R.layout.settings_incoming_call_tabview;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	
		// This is captured by the checkbox's onSave callback below.
		Settings settings = Core.getInstance().getSettings();
		addSettingsValue(new SettingsCheckBoxValue(
				R.id.check_settings_incoming_call_use_flash,
				settings.isUseFlash()) {
			@Override
			public void onSave(boolean newValue) {
				settings.setUseFlash(newValue);
			}
		});
	}
}
