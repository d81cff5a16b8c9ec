/*
 * Edits the absence answer message: a checkbox for whether to use it and a text field for the
 * message, both written into Settings on save. A call button dials Core's media mail admin address
 * and is hidden when video is unavailable.
 */
package se.dalnetro.mymmxtc.tabview;

import android.view.View;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.asynctask.SetAnswerMessageAsyncTask;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Settings;

public class SettingsMediaMailTabView extends BaseSettingsTabView {

	@Override
	public int getLayoutId() {
		return R.layout.settings_media_mail_tabview;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Settings settings = Core.getInstance().getSettings();

		addSettingsValue(new SettingsCheckBoxValue(
				R.id.check_settings_media_mail_use_answer, settings
						.isUseAbsenceMessage()) {
			@Override
			public void onSave(boolean newValue) {
				settings.setUseAbsenceMessage(newValue);
			}
		});
		addSettingsValue(new SettingsEditFieldValue(
				R.id.edit_settings_media_mail_message, settings
						.getMediaMessage()) {

			@Override
			public void onSave(String newValue) {
				// A cleared field is stored as an empty message rather than null.
				if (newValue == null)
					newValue = "";
				
				settings.setMediaMessage(newValue);
			}
		});
		activity.findViewById(R.id.btn_settings_media_mail_call)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						call(Core.getInstance().getMediaMailAdminAddress());
					}
				});
		if(!Core.getInstance().isVideoAvailable())
		{
			setViewVisibility(R.id.btn_settings_media_mail_call, View.GONE);
		}
	}

	@Override
	public void save() {

		super.save();

		Settings settings = Core.getInstance().getSettings();
		// Both values are read back from Settings after the base save and sent by an async task.
		new SetAnswerMessageAsyncTask(settings.getMediaMessage(), settings
				.isUseAbsenceMessage()).execute();
	}
}
