/*
 * Builds the chat text settings tab: six settings values hold the sent and received text colors,
 * background colors and font sizes, and each one writes back to Settings in its onSave. Font sizes
 * are bound to choice buttons, while colors use addColorPickerButton. That method turns a choice
 * button into a color swatch and opens the shared ColorPicker view through openColorPicker. When a
 * color is picked, the callback updates the value and swatch, marks the tab modified and closes
 * the dialog. On phones with video, the background color buttons are hidden.
 */
package se.dalnetro.mymmxtc.tabview;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Settings;
import se.dalnetro.mymmxtc.ui.ColorPicker;
import se.dalnetro.mymmxtc.ui.ColorPickerCallback;

public class SettingsTextTabView extends BaseSettingsTabView {

	// This stores reference to the settings values	
	BaseSettingsTabView.SettingsUnknownValue<Integer> sentTextColor;
	BaseSettingsTabView.SettingsUnknownValue<Integer> receivedTextColor;
	BaseSettingsTabView.SettingsUnknownValue<Integer> sentBackgroundColor;
	BaseSettingsTabView.SettingsUnknownValue<Integer> receivedBackgroundColor;
	BaseSettingsTabView.SettingsUnknownValue<Integer> sentFontSize;
	BaseSettingsTabView.SettingsUnknownValue<Integer> receivedFontSize;

	@Override
	public int getLayoutId() {
		return R.layout.settings_text_tabview;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		final Settings settings = Core.getInstance().getSettings();

		sentTextColor = new BaseSettingsTabView.SettingsUnknownValue<Integer>(settings.getSentTextColor()) {

			@Override
			public void onSave(Integer newValue) {		
				// A null color falls back to white for text and black for backgrounds, and a null
				// font size falls back to index 0, the first entry in fontSizes.
				int value = (newValue == null ? Color.WHITE : newValue);
				settings.setSentTextColor(value);
			}		
		};
		addSettingsValue(sentTextColor);

		receivedTextColor = new BaseSettingsTabView.SettingsUnknownValue<Integer>(settings.getReceivedTextColor()) {

			@Override
			public void onSave(Integer newValue) {		
				int value = (newValue == null ? Color.WHITE : newValue);
				settings.setReceivedTextColor(value);
			}		
		};
		addSettingsValue(receivedTextColor);

		sentBackgroundColor = new BaseSettingsTabView.SettingsUnknownValue<Integer>(settings.getSentBackgroundColor()) {

			@Override
			public void onSave(Integer newValue) {		
				int value = (newValue == null ? Color.BLACK : newValue);
				settings.setSentBackgroundColor(value);
			}		
		};
		addSettingsValue(sentBackgroundColor);

		receivedBackgroundColor = new BaseSettingsTabView.SettingsUnknownValue<Integer>(settings.getReceivedBackgroundColor()) {

			@Override
			public void onSave(Integer newValue) {		
				int value = (newValue == null ? Color.BLACK : newValue);
				settings.setReceivedBackgroundColor(value);
			}		
		};
		addSettingsValue(receivedBackgroundColor);

		sentFontSize = new BaseSettingsTabView.SettingsUnknownValue<Integer>(settings.getSentTextSize()) {
			@Override
			public void onSave(Integer newValue) {
				int value = (newValue == null ? 0 : newValue);
				settings.setSentTextSize(value);
			}    		
		};
		addSettingsValue(sentFontSize);

		receivedFontSize = new BaseSettingsTabView.SettingsUnknownValue<Integer>(settings.getReceivedTextSize()) {
			@Override
			public void onSave(Integer newValue) {
				int value = (newValue == null ? 0 : newValue);
				settings.setReceivedTextSize(value);
			}    		
		};
		addSettingsValue(receivedFontSize);
		
		// This is just to make sure not to press anything on backrond....
		activity.findViewById(R.id.settings_colorpicker).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {			
			}
		});
		activity.findViewById(R.id.settings_choice_dialog_list).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {			
			}
		});


		// Values used for choise buttons
		List<String> fontSizes = new ArrayList<String>();
		fontSizes.add(activity.getString(R.string.button_settings_text_size_small));
		fontSizes.add(activity.getString(R.string.button_settings_text_size_medium));
		fontSizes.add(activity.getString(R.string.button_settings_text_size_large));
		fontSizes.add(activity.getString(R.string.button_settings_text_size_extra_large));

		// Text and background colors come from separate Settings palettes, so each color picker
		// only offers the palette for its kind of color.
		List<Integer> backgroundColors = settings.getBackgroundColors();
		List<Integer> textColors = settings.getTextColors();

		addColorPickerButton(R.id.btn_settings_text_sent_color, activity.getString(R.string.button_settings_text_sent_text_color), textColors, sentTextColor);
		addColorPickerButton(R.id.btn_settings_text_received_color, activity.getString(R.string.button_settings_text_received_text_color), textColors, receivedTextColor);
		addColorPickerButton(R.id.btn_settings_text_sent_backgroundcolor, activity.getString(R.string.button_settings_text_sent_background_color), backgroundColors, sentBackgroundColor);
		addColorPickerButton(R.id.btn_settings_text_received_backgroundcolor, activity.getString(R.string.button_settings_text_received_background_color), backgroundColors, receivedBackgroundColor);
		addChoiceButton(R.id.btn_settings_text_sent_size, activity.getString(R.string.button_settings_text_sent_text_size), fontSizes, sentFontSize);
		addChoiceButton(R.id.btn_settings_text_received_size, activity.getString(R.string.button_settings_text_received_text_size), fontSizes, receivedFontSize);

		// On phones with video, hide these
		if (!Core.getInstance().isTablet()) {
			if (Core.getInstance().isVideoAvailable()) {
				setViewVisibility(R.id.btn_settings_text_sent_backgroundcolor, View.GONE);
				setViewVisibility(R.id.btn_settings_text_received_backgroundcolor, View.GONE);
			}
		}
	}

	/**
	 * Reuses the choice-button layout. It hides the text label, shows the color swatch, and fills
	 * the swatch from the setting's pending new value, not from the saved one.
	 */
	protected void addColorPickerButton(int id, String title, final List<Integer> choices, final SettingsUnknownValue<Integer> setting) {
		View rootView = activity.findViewById(id);		
		TextView textView = (TextView) rootView.findViewById(R.id.label_setting_choice_text);
		textView.setVisibility(View.GONE);		
		TextView labelView = (TextView) rootView.findViewById(R.id.label_setting_text);
		labelView.setText(title);
		final ImageView imageView = (ImageView) rootView.findViewById(R.id.image_setting_color);
		imageView.setVisibility(View.VISIBLE);
		imageView.setBackgroundColor(setting.getNewValue());
		View button = rootView.findViewById(R.id.btn_setting_button);
		button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {		
				// The current pending value is read at click time, so a color picked earlier shows
				// as selected.
				openColorPicker(choices, setting.getNewValue(), new ColorPickerCallback() {

					@Override
					public void colorSelected(int color) {					
						setting.setNewValue(color);
						imageView.setBackgroundColor(setting.getNewValue());
						// postModifyValue marks the tab as changed; the value only reaches
						// Settings when the tab is saved and onSave runs.
						postModifyValue();
						hideDialog();
					}
				});
			}
		});		
	}


	/**
	 * Points the shared ColorPicker view at the given palette and callback, selects the current
	 * color, shows it, and then shows the dialog layer.
	 */
	public void openColorPicker(List<Integer> colors, int currentSelectedColor, ColorPickerCallback callback) {

		final ColorPicker colorPicker = (ColorPicker) activity.findViewById(R.id.settings_colorpicker);
		colorPicker.setColors(colors);
		colorPicker.setCallback(callback);
		colorPicker.setSelectedColor(currentSelectedColor);
		colorPicker.show();
		showDialog();		
	}


}
