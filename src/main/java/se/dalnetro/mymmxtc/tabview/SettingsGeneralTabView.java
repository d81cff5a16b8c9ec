/*
 * Builds the general settings tab: two checkboxes whose onSave callbacks write start-at-boot and
 * always-save-text-conversations into Settings, plus clear-history and logout buttons. Each button
 * action, like onExit, runs only from the yes button of a confirmation dialog, and the no choice
 * gets a null listener. onCreate ends by setting each control's visibility from Core state.
 */
package se.dalnetro.mymmxtc.tabview;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.base.CallHistory;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreService;
import se.dalnetro.mymmxtc.base.Preferences;
import se.dalnetro.mymmxtc.base.Settings;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

public class SettingsGeneralTabView extends BaseSettingsTabView {

	@Override
	public int getLayoutId() {
		return R.layout.settings_general_tabview;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Core core = Core.getInstance();
		final Settings settings = core.getSettings();
		addSettingsValue(new SettingsCheckBoxValue(
				R.id.check_settings_general_start_at_boot,
				settings.isStartAtBoot()) {

			@Override
			public void onSave(boolean newValue) {
				settings.setStartAtBoot(newValue);
			}
		});
		addSettingsValue(new SettingsCheckBoxValue(
				R.id.check_settings_general_always_save_text_conversations,
				settings.isAlwaysSaveTextConversations()) {
			@Override
			public void onSave(boolean newValue) {
				settings.setAlwaysSaveTextConversations(newValue);

			}
		});
		activity.findViewById(R.id.btn_settings_general_clear_history)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onClearHistory();
					}
				});
		activity.findViewById(R.id.btn_settings_general_logout)
				.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onLogout();
					}
				});

		// The start-at-boot checkbox is always hidden, though its value is still registered above.
		// Clear history shows only while Core reports no bound service, and the save-text checkbox
		// shows only when Core allows saving text.
		setViewVisibility(R.id.check_settings_general_start_at_boot, View.GONE);
		setViewVisibility(R.id.btn_settings_general_clear_history, (core
				.isServiceBound() ? View.INVISIBLE : View.VISIBLE));
		setViewVisibility(R.id.check_settings_general_always_save_text_conversations,
				(core.isAllowedToSaveText() ? View.VISIBLE : View.GONE));
	}

	public void onClearHistory() {
		showConfirmationDialog(
				activity.getString(R.string.label_settings_general_clear_history_question),
				activity.getString(R.string.button_yes),
				activity.getString(R.string.button_no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// This is reached only through the yes button of the confirmation.
						CallHistory.clearAll();
					}
				}, null);
	}
	public void onLogout() {
		showConfirmationDialog(
				activity.getString(R.string.label_settings_general_logout_question),
				activity.getString(R.string.button_yes),
				activity.getString(R.string.button_no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The saved password is overwritten and preferences are saved first. Then
						// the login screen is started and this activity is finished.
						Preferences.put("password", "");
						Preferences.save();
						Intent intent = new Intent().setClass(activity, LoginActivity.class);
						activity.startActivity(intent);
						activity.finish();
						// After the activity switch, Core and the service are reset: the user is
						// logged out, the login error is cleared and the start tab goes back to
						// its default. Tab history is cleared and no longer saved, the status is
						// set to offline and the icon is made unclickable.
						Core core = Core.getInstance();
						core.logout();
						core.setLoginError(0);
						core.setDesiredStartTab(core.getDefaultStartTab());
						TabHistoryManager.clear();
						tab.setSaveHistory(false);
						CoreService.getInstance().setStatus(CoreService.Status.offline);
						CoreService.getInstance().setIconClickable(false);
					}
				}, null);
	}

	public void onExit() {
		showConfirmationDialog(
				activity.getString(R.string.label_settings_general_exit_question),
				activity.getString(R.string.button_yes),
				activity.getString(R.string.button_no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The application-wide exit runs only when the user confirms.
						myMMXtcApplication.getInstance().exit();
					}
				}, null);
	}
}
