/*
 * Media settings tab with max resolution and framerate choices, three audio checkboxes, and a CPU
 * test with its score. onCreate registers each value with an onSave that writes it into Settings,
 * hides the video or audio controls when Core reports that media type unavailable, and wires the
 * CPU test button. save then applies the audio setting to Core after the base save.
 */
package se.dalnetro.mymmxtc.tabview;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Preferences;
import se.dalnetro.mymmxtc.base.Settings;

public class SettingsMediaTabView extends BaseSettingsTabView {
	/**
	 * These are kept as fields because addChoiceButton takes them after registration.
	 */
	SettingsUnknownValue<Integer> resolution;
	SettingsUnknownValue<Integer> framerate;

	@Override
	public int getLayoutId() {
		return R.layout.settings_media_tabview;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Settings settings = Core.getInstance().getSettings();
		resolution = new SettingsUnknownValue<Integer>(
				settings.getMaxResolution()) {

			@Override
			public void onSave(Integer newValue) {
				// A null choice is stored as 0, since unboxing null into value would throw.
				int value = newValue == null ? 0 : newValue;
				settings.setMaxResolution(value);
			}
		};
		framerate = new SettingsUnknownValue<Integer>(
				settings.getMaxFramerate()) {

			@Override
			public void onSave(Integer newValue) {
				int value = newValue == null ? 0 : newValue;
				settings.setMaxFramerate(value);
			}
		};
		addSettingsValue(resolution);
		addSettingsValue(framerate);
		addSettingsValue(new SettingsCheckBoxValue(
				R.id.check_settings_media_use_audio, settings.isUseAudio()) {
			@Override
			public void onSave(boolean newValue) {
				settings.setUseAudio(newValue);
			}
		});
		addSettingsValue(new SettingsCheckBoxValue(
				R.id.check_settings_media_echo_cancelation, settings
						.isEchoCancelation()) {
			@Override
			public void onSave(boolean newValue) {
				settings.setEchoCancelation(newValue);
			}
		});
		addSettingsValue(new SettingsCheckBoxValue(
				R.id.check_settings_media_gain_control, settings
						.isAutomaticGainControl()) {
			@Override
			public void onSave(boolean newValue) {
				settings.setAutomaticGainControl(newValue);
			}
		});
		// These are the display labels passed to addChoiceButton; how a pick maps to the Integer
		// value is decided there.
		List<String> maxResolutionChoices = new ArrayList<String>();
		maxResolutionChoices.add("CIF (352x288)");
		maxResolutionChoices.add("VGA (640x480)");
		maxResolutionChoices.add("SVGA (800x600)");
		maxResolutionChoices.add("XGA (1024x768)");
		maxResolutionChoices.add("720p (1280x720)");


		List<String> maxFramerateChoices = new ArrayList<String>();
		maxFramerateChoices.add("15");
		maxFramerateChoices.add("20");
		maxFramerateChoices.add("25");
		maxFramerateChoices.add("30");
		addChoiceButton(R.id.btn_settings_media_max_resolution,
				"Max resolution", maxResolutionChoices, resolution);
		addChoiceButton(R.id.btn_settings_media_max_framerate,
				"Max framerate", maxFramerateChoices, framerate);
		Core core = Core.getInstance();

		// With no video, both choice buttons are hidden; with no audio, all three audio checkboxes
		// are hidden.
		if(!core.isVideoAvailable())
		{
			setViewVisibility(R.id.btn_settings_media_max_resolution, View.GONE);
			setViewVisibility(R.id.btn_settings_media_max_framerate, View.GONE);
		}
		if(!core.isAudioAvailable())
		{
			setViewVisibility(R.id.check_settings_media_use_audio, View.GONE);
			setViewVisibility(R.id.check_settings_media_echo_cancelation, View.GONE);
			setViewVisibility(R.id.check_settings_media_gain_control, View.GONE);
		}
		// Resolution and framerate options are always hidden
		setViewVisibility(R.id.btn_settings_media_max_resolution, View.GONE);
		setViewVisibility(R.id.btn_settings_media_max_framerate, View.GONE);

		activity.findViewById(R.id.btn_settings_media_run_cpu_test)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						runCpuTest();
					}
				});

		// A score of 0 or less shows a blank label instead of a number.
		setLabel(R.id.text_settings_cpu_score, ""
				+ (core.getCpuScore() > 0 ? core.getCpuScore() : ""));
	}

	public void runCpuTest() {
		Core core = Core.getInstance();
		core.runCpuTest();
		// The label and preferences read the score from Core right after runCpuTest returns.
		// validCpuScore marks the stored cpuScore as set, and both are saved together.
		setLabel(R.id.text_settings_cpu_score, "" + core.getCpuScore());
		Preferences.put("validCpuScore", true);
		Preferences.put("cpuScore", Integer.valueOf(core.getCpuScore()));
		Preferences.save();
	}
	@Override
	public void save(){
		super.save();
		Core core = Core.getInstance();
		boolean useAudio = core.getSettings().isUseAudio();
		// Core uses audio only when audio is available and the setting is on; for example,
		// available false with the setting true gives false.
		core.setUseAudio(core.isAudioAvailable() && useAudio);
	}
}
