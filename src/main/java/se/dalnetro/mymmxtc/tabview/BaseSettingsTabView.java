/*
 * Builds a settings screen whose editable values each remember a saved baseline and report whether
 * the value on screen differs from it. Subclasses register SettingsValue objects through
 * addSettingsValue. Every edit calls postModifyValue, which asks settingsChanged over the whole
 * list and then enables or dims the save button. Saving writes only the changed values, persists
 * the shared settings from Core and resets each baseline. Leaving the screen returns to the view
 * recorded in swappedFrom, and asks first when changes are unsaved. Choice settings open a
 * DialogList of RadioAction rows inside a dimmed overlay, and a tap on the overlay closes it.
 */
package se.dalnetro.mymmxtc.tabview;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.Action;
import se.dalnetro.mymmxtc.base.CodecSettingItem;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.ui.DialogList;
import se.dalnetro.mymmxtc.ui.DialogListCallback;

public class BaseSettingsTabView extends BaseTabView {

    /**
     * Every value that the save button and the back prompt consider; a value that is not added
     * here is never saved by save() and never counts as a change.
     */
    List<SettingsValue> settings = new ArrayList<SettingsValue>();
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this view.
     */
    Handler handler = new Handler();

    public void onCreate() {
        super.onCreate();

        // The overlay is optional in a layout. When it is present it starts hidden, and a tap on
        // its background closes it together with any picker shown inside it.
        View dialog = activity.findViewById(R.id.settings_dialog);
        if (dialog != null) {
            dialog.setBackgroundColor(0xcc000000);
            dialog.setVisibility(View.GONE);
            dialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideDialog();
                }
            });
            hideDialog();
        }

        // Tablets get no separate back button. On phones the button goes through back(), so
        // unsaved changes are asked about before leaving.
        if (Core.getInstance().isTablet()) {
            activity.findViewById(R.id.btn_settings_back).setVisibility(View.GONE);
        } else {
            activity.findViewById(R.id.btn_settings_back).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    back();
                }
            });
        }

        // save button
        enableSaveButton(false);
        // The button starts disabled because nothing has been edited yet. On phones a save also
        // leaves the screen without a prompt, since nothing is unsaved afterwards; tablets stay on
        // the screen.
        activity.findViewById(R.id.btn_settings_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
                if (!Core.getInstance().isTablet()) {
                    returnToPrevious();
                }
            }
        });
    }

    /**
     * Always returns false, which by BaseTabView's convention means default back handling should
     * not run. Phones go through back(), and tablets ignore the key here.
     */
    @Override
    public boolean onBackPressed() {
        // move back to previous tab on phones
        if (!Core.getInstance().isTablet()) {
            back();
        }
        return false;
    }

    public void removeSetting(SettingsValue setting) {
        settings.remove(setting);
    }

    /**
     * With unsaved changes the user chooses: Yes saves and then leaves, and No leaves without
     * saving. Without changes it leaves at once. Leaving does nothing when swappedFrom is null.
     */
    public void back() {
        if (settingsChanged()) {
            showConfirmationDialog(activity.getString(R.string.label_settings_message_unsaved_settings_question),
                    activity.getString(R.string.button_yes),
                    activity.getString(R.string.button_no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            save();
                            returnToPrevious();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            returnToPrevious();
                        }
                    });
        } else {
            returnToPrevious();
        }
    }

    public void showDialog() {
        activity.findViewById(R.id.settings_dialog).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the overlay and both pickers that may sit in it. Each picker is optional in the layout
     * and is null-checked, but settings_dialog itself must exist or the first line throws.
     */
    public void hideDialog() {
        activity.findViewById(R.id.settings_dialog).setVisibility(View.GONE);
        View dialog = activity.findViewById(R.id.settings_choice_dialog_list);
        if (dialog != null) {
            dialog.setVisibility(View.GONE);
        }
        View colorPicker = activity.findViewById(R.id.settings_colorpicker);
        if (colorPicker != null) {
            colorPicker.setVisibility(View.GONE);
        }
    }

    /**
     * Runs later on the handler's thread and pins the button's opacity with a zero-change alpha
     * animation. Example: enabled=false animates from 0.25 to 0.25, and fillAfter holds 0.25 after
     * the 1 ms run; enabled=true animates from 1.0 to 1.0.
     */
    private void enableSaveButton(final boolean enabled) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                View saveButton = activity.findViewById(R.id.btn_settings_save);
                if (saveButton != null) {
                    saveButton.setEnabled(enabled);
                    AlphaAnimation aa = new AlphaAnimation(enabled ? 1.0f : 0.25f, !enabled ? 0.25f : 1.0f);
                    aa.setDuration(1);
                    aa.setFillAfter(true);
                    saveButton.startAnimation(aa);
                }
            }
        });
    }

    /**
     * Shows the view this screen was swapped from in this view's tab, then destroys this screen,
     * which dismisses any open confirmation dialog. Without a swappedFrom nothing happens.
     */
    private void returnToPrevious() {
        if (swappedFrom != null) {
            swapTo(swappedFrom);
            onDestroy();
        }
    }

    public void addSettingsValue(SettingsValue value) {
        settings.add(value);
    }

    /**
     * Returns true as soon as any registered value reports a change; an empty list gives false.
     */
    public boolean settingsChanged() {
        for (SettingsValue value : settings) {
            if (value.isChanged()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Values are saved before the shared settings store is persisted, so each onSave can update
     * the store first. postModifyValue then recomputes the button. It ends disabled for the value
     * types here, because save copies the current value into the baseline.
     */
    public void save() {
        for (SettingsValue value : settings) {
            if (value.isChanged()) {
                value.save();
            }
        }
        Core.getInstance().getSettings().save();
        postModifyValue();
    }

    /**
     * Call this after any edit so the save button follows settingsChanged().
     */
    public void postModifyValue() {
        enableSaveButton(settingsChanged());
    }

    /**
     * The setting holds an index into choices, so getNewValue() must be non-null and within
     * 0..choices.size()-1, or choices.get throws. The row with this id must contain the choice
     * label, title label, color image and button views used below. Example: with choices [Low,
     * High] and value 1 the label shows High.
     */
    protected void addChoiceButton(int id, String title, final List<String> choices, final SettingsUnknownValue<Integer> setting) {
        View rootView = activity.findViewById(id);

        final TextView choiceView = (TextView) rootView.findViewById(R.id.label_setting_choice_text);
        choiceView.setVisibility(View.VISIBLE);
        choiceView.setText(choices.get(setting.getNewValue()));

        // set title
        TextView titleView = (TextView) rootView.findViewById(R.id.label_setting_text);
        titleView.setText(title);

        ((ImageView) rootView.findViewById(R.id.image_setting_color)).setVisibility(View.GONE);

        // Takes the first selected index as the new value, refreshes the label, updates the save
        // button and closes the overlay. An empty selection list would throw.
        final DialogListCallback callback = new DialogListCallback() {
            @Override
            public void selected(List<Integer> indices) {
                // set change value
                setting.setNewValue(indices.get(0));
                choiceView.setText(choices.get(setting.getNewValue()));
                postModifyValue();

                hideDialog();
            }
        };

        View button = rootView.findViewById(R.id.btn_setting_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the pending value rather than the saved one, so the picker marks the
                // choice made most recently.
                openChoicePicker(choices, setting.getNewValue(), callback);
            }
        });
    }

    /**
     * Rows are added in choice order, so row i stands for choices[i], and the row that matches
     * currentSelectedChoice starts checked. The overlay is shown last.
     */
    public void openChoicePicker(List<String> choices, int currentSelectedChoice, DialogListCallback callback) {
        DialogList list = (DialogList) activity.findViewById(R.id.settings_choice_dialog_list);
        list.setCallback(callback);
        list.setVisibility(View.VISIBLE);
        list.init(true);

        for (int i = 0; i < choices.size(); i++) {
            // i = index of item
            list.add(new RadioAction(choices.get(i), currentSelectedChoice == i));
        }
        list.invalidate();

        showDialog();
    }

    /**
     * Contract for one editable setting: isChanged compares the shown value with the last saved
     * one, and save makes the shown value the new baseline.
     */
    public abstract class SettingsValue {
        public abstract boolean isChanged();

        public abstract void save();
    }

    /**
     * The baseline is defaultValue, and the checkbox widget itself holds the pending value.
     */
    public abstract class SettingsCheckBoxValue extends SettingsValue {

        boolean defaultValue = false;
        CheckBox checkbox = null;

        /**
         * setChecked runs before the listener is attached, so filling in the initial value neither
         * calls onCheckChanged nor touches the save button. The id must name a CheckBox in the
         * activity.
         */
        public SettingsCheckBoxValue(int id, boolean defaultValue) {
            this.defaultValue = defaultValue;
            this.checkbox = (CheckBox) activity.findViewById(id);
            this.checkbox.setChecked(defaultValue);
            this.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(
                        CompoundButton buttonView, boolean isChecked) {
                    // Subclasses can react in onCheckChanged before the save button is recomputed.
                    onCheckChanged(isChecked);
                    postModifyValue();
                }
            });
        }

        public void onCheckChanged(boolean newValue) {
        }

        public boolean isEnabled() {
            return checkbox.isEnabled();
        }

        public boolean isChecked() {
            return checkbox.isChecked();
        }

        @Override
        public boolean isChanged() {
            return checkbox.isChecked() != defaultValue;
        }

        /**
         * The baseline is updated before onSave, so isChanged is already false while onSave runs.
         */
        @Override
        public void save() {
            this.defaultValue = this.checkbox.isChecked();
            onSave(this.defaultValue);
        }

        public abstract void onSave(boolean newValue);
    }

    public abstract class SettingsEditFieldValue extends SettingsValue {

        String defaultValue = null;
        EditText edittext = null;

        /**
         * As with the checkbox, the text is set before the watcher is added, so only later edits
         * reach postModifyValue.
         */
        public SettingsEditFieldValue(int id, String defaultValue) {
            this.defaultValue = defaultValue;
            this.edittext = (EditText) activity.findViewById(id);
            this.edittext.setText(defaultValue);
            this.edittext.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                public void afterTextChanged(Editable s) {
                    postModifyValue();
                }
            });
        }

        /**
         * When both strings are non-null they are compared with equals; otherwise null and the
         * empty string count as the same value. Example: a null default with text "" is unchanged,
         * and a null default with text "abc" is changed.
         */
        @Override
        public boolean isChanged() {
            String current = edittext.getText().toString();
            if (defaultValue != null && current != null) {
                return !defaultValue.equals(current);
            } else {
                if (defaultValue == null || defaultValue.equals("")) {
                    if (current == null || current.equals("")) {
                        return false;
                    }
                } else {
                    if (current == null || current.equals("")) {
                        if (defaultValue == null || defaultValue.equals("")) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
                return true;
            }
        }

        /**
         * The baseline takes the current text before onSave receives it.
         */
        @Override
        public void save() {
            this.defaultValue = this.edittext.getText().toString();
            onSave(this.defaultValue);
        }

        public abstract void onSave(String newValue);
    }

    /**
     * Holds the pending value in memory instead of in a widget. Callers update it with setNewValue
     * and then call postModifyValue, as the choice callback does.
     */
    public abstract class SettingsUnknownValue<T> extends SettingsValue {

        protected T defaultValue = null;
        protected T newValue = null;

        /**
         * The baseline and the pending value start equal, so a freshly built value is unchanged.
         */
        public SettingsUnknownValue(T value) {
            this.defaultValue = value;
            this.newValue = value;
        }

        public void setNewValue(T value) {
            this.newValue = value;
        }

        public T getNewValue() {
            return this.newValue;
        }

        public T getDefaultValue() {
            return this.defaultValue;
        }

        /**
         * Null-aware equality: both null is unchanged, exactly one null is changed, and otherwise
         * equals decides. Example: baseline 2 with new 2 is unchanged; baseline null with new 0 is
         * changed.
         */
        @Override
        public boolean isChanged() {
            if (defaultValue != null && newValue != null) {
                return !defaultValue.equals(newValue);
            } else {
                if (defaultValue == null) {
                    return newValue != null;
                } else if (newValue == null) {
                    return defaultValue == null ? false : true;
                }
            }
            return false;
        }

        @Override
        public void save() {
            this.defaultValue = this.newValue;
            onSave(this.newValue);
        }

        public abstract void onSave(T newValue);
    }

    public abstract class SettingsCodecsValue extends SettingsValue {

        /**
         * The baseline is a separate list filled by the constructor, but it holds the same item
         * objects as the list passed in, while newValue is that passed list itself.
         */
        List<CodecSettingItem> defaultValue = new ArrayList<CodecSettingItem>();
        List<CodecSettingItem> newValue = null;

        public SettingsCodecsValue(List<CodecSettingItem> value) {
            defaultValue.addAll(value);
            newValue = value;
        }

        public List<CodecSettingItem> getValue() {
            return newValue;
        }

        public void setNewValue(List<CodecSettingItem> codecs) {
            newValue = codecs;
        }

        /**
         * Compares each pending item with the baseline item of the same name; a name missing from
         * the baseline, or a different checked state, counts as a change. Only pending items are
         * walked, so an item found only in the baseline, or a different order, does not count.
         * Example: baseline [A on, B off] and pending [A on, B on] is changed at B.
         */
        @Override
        public boolean isChanged() {
            // both unset means unchanged
            if (newValue == null && defaultValue == null) {
                return false;
            }

            // check if set or not
            if ((newValue == null && defaultValue != null) || (newValue != null && defaultValue == null)) {
                return true;
            }

            // loop through all current settings
            for (CodecSettingItem newItem : newValue) {
                CodecSettingItem item = getCodecFromList(defaultValue, newItem.getName());

                // if we couldn't find it then assume it's a new codec
                if (item == null) {
                    return true;
                }

                if (item.isChecked() != newItem.isChecked()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A linear scan that returns the first item with the given name, or null.
         */
        private CodecSettingItem getCodecFromList(List<CodecSettingItem> savedCodecs, String name) {
            for (CodecSettingItem item : savedCodecs) {
                if (item.getName().equals(name)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * The baseline list is cleared and refilled in place from newValue, and then onSave
         * receives the pending list itself.
         */
        @Override
        public void save() {
            this.defaultValue.clear();
            this.defaultValue.addAll(newValue);
            onSave(newValue);
        }

        public abstract void onSave(List<CodecSettingItem> codecs);
    }

    /**
     * A picker row. init must be given a RadioButton, and the two-argument constructor uses one
     * string as both the shown text and the value.
     */
    public class RadioAction extends Action {

        boolean selected = false;
        String displayText;
        String text;

        public RadioAction(String text, boolean selected) {
            this(text, text, selected);
        }

        public RadioAction(String displayText, String text, boolean selected) {
            this.displayText = displayText;
            this.text = text;
            this.selected = selected;
        }

        @Override
        public void init(View view) {
            RadioButton radio = ((RadioButton) view);
            radio.setText(displayText);
            radio.setTextColor(Color.WHITE);
            radio.setChecked(selected);
        }
    }

    /**
     * Works like RadioAction but for CheckBox rows, so init must be given a CheckBox.
     */
    public class CheckboxAction extends Action {

        boolean selected = false;
        String displayText;
        String text;

        public CheckboxAction(String text, boolean selected) {
            this(text, text, selected);
        }

        public CheckboxAction(String displayText, String text, boolean selected) {
            this.displayText = displayText;
            this.text = text;
            this.selected = selected;
        }

        @Override
        public void init(View view) {
            CheckBox checkbox = ((CheckBox) view);
            checkbox.setText(displayText);
            checkbox.setTextColor(Color.WHITE);
            checkbox.setChecked(selected);
        }
    }
}
