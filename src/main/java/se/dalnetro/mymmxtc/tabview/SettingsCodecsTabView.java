/*
 * Lets the user choose which video, audio and text codecs are enabled and stores each choice back
 * into Settings. onCreate wraps each saved codec list in a SettingsCodecsValue whose onSave writes
 * that list back, registers it with the base tab, and wires one button per media type to a
 * checkbox list dialog. A pick in the dialog replaces the value, calls postModifyValue and closes
 * the dialog. save runs the base save and then has Core apply the codec settings.
 */
package se.dalnetro.mymmxtc.tabview;

import android.view.View;

import java.util.List;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.CodecSettingItem;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Settings;
import se.dalnetro.mymmxtc.ui.DialogCodecListCallback;
import se.dalnetro.mymmxtc.ui.DialogList;

public class SettingsCodecsTabView extends BaseSettingsTabView {
	SettingsCodecsValue video;
	SettingsCodecsValue audio;
	SettingsCodecsValue text;

	@Override
	public int getLayoutId() {
		return R.layout.settings_codecs_tabview;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		final Core core = Core.getInstance();
		final Settings settings = core.getSettings();
		video = new SettingsCodecsValue(settings.getSavedVideoCodecs()) {
			@Override
			public void onSave(List<CodecSettingItem> codecs) {
				settings.setSavedVideoCodecs(codecs);
			}
		};
		addSettingsValue(video);
		audio = new SettingsCodecsValue(settings.getSavedAudioCodecs()) {
			@Override
			public void onSave(List<CodecSettingItem> codecs) {
				settings.setSavedAudioCodecs(codecs);
			}
		};
		addSettingsValue(audio);
		text = new SettingsCodecsValue(settings.getSavedTextCodecs()) {
			@Override
			public void onSave(List<CodecSettingItem> codecs) {
				settings.setSavedTextCodecs(codecs);
			}
		};
		addSettingsValue(text);
		// A button is hidden when Core offers no codecs of that kind or that media type is
		// unavailable. INVISIBLE keeps the button's place in the layout, and setupCodecButton
		// below still attaches its click listener.
		if(core.getVideoCodecs().size() == 0||!Core.getInstance().isVideoAvailable())
		{
			setViewVisibility(R.id.btn_settings_codecs_video, View.INVISIBLE);
		}
		if(core.getAudioCodecs().size()==0||!Core.getInstance().isAudioAvailable())
		{
			setViewVisibility(R.id.btn_settings_codecs_audio, View.INVISIBLE);
		}
		if(core.getTextCodecs().size()==0 || !Core.getInstance().isTextAvailable())
		{
			setViewVisibility(R.id.btn_settings_codecs_text, View.INVISIBLE);
		}
		setupCodecButton(R.id.btn_settings_codecs_video, core.getVideoCodecs(),
				video);
		setupCodecButton(R.id.btn_settings_codecs_audio, core.getAudioCodecs(),
				audio);
		setupCodecButton(R.id.btn_settings_codecs_text, core.getTextCodecs(), text);
		
	}

	@Override
	public void save() {
		super.save();
		// The base save runs first, and Core applies the codec settings only after this tab's save
		// step.
		Core.getInstance().applyCodecSettings();
	}

	public void setupCodecButton(int id,
			final List<String> codecs, final SettingsCodecsValue value) {
		activity.findViewById(id).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openCodecPicker(codecs, value.getValue(),
								new DialogCodecListCallback() {

									@Override
									public void selected(
											List<CodecSettingItem> selectedCodecs) {
										value.setNewValue(selectedCodecs);
										postModifyValue();
										hideDialog();
									}
								});

			}
		});
	}

	public void openCodecPicker(List<String> codecs,
			List<CodecSettingItem> selected, DialogCodecListCallback callback) {
		DialogList list = (DialogList) activity
				.findViewById(R.id.settings_network_dialog_list);
		list.setCallback(callback);
		list.setVisibility(View.VISIBLE);
		list.init(false);
		// Rows come from Core's codec names, but a name with no entry in the saved list gets no
		// row. For example, with offered names a and b and only a saved, one row appears, checked
		// according to a's saved flag.
		for (int i = 0; i < codecs.size(); i++) {
			CodecSettingItem item = getCodecItemWithName(selected,
					codecs.get(i));
			if (item != null)
				list.add(new CheckboxAction(codecs.get(i), item.isChecked()));
		}
		list.invalidate();
		showDialog();
	}

	public boolean isSelected(int index, List<Integer> indices) {
		for (Integer i : indices) {
			if (i.equals(index))
				return true;
		}
		return false;
	}
	private CodecSettingItem getCodecItemWithName(List<CodecSettingItem> list, String name)
	{
		// This is a linear search in which the first item whose name matches wins; null means the
		// name is not in the list.
		for(CodecSettingItem item: list)
		{
			if(item.getName().equals(name)) return item;
		}
		return null;
	}
}
