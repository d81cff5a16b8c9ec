/*
 * A selectable list of 15 radio buttons or checkboxes held in a RadioGroup. init rebuilds the 15
 * buttons in the chosen mode and registers each with an ActionManager, and add hands actions to
 * that manager. The select button reports to one of two callbacks. With a DialogListCallback set,
 * it gets the selected indices. Otherwise a DialogCodecListCallback gets one label and
 * checked-state item per visible checkbox.
 */
package se.dalnetro.mymmxtc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.Action;
import se.dalnetro.mymmxtc.base.ActionManager;
import se.dalnetro.mymmxtc.base.CodecSettingItem;

public class DialogList extends LinearLayout {
    /**
     * Each button created in init is registered here as a slot.
     */
    ActionManager actions = new ActionManager();
    /**
     * Buttons in the same order as the RadioGroup's children; reported indices refer to this
     * order.
     */
    List<View> items = new ArrayList<View>();
    DialogListCallback callback;
    DialogCodecListCallback codecListCallback;
    Context context;
    RadioGroup radioGroup = null;
    /**
     * Set by init; it decides how getSelectedIndices reads the buttons.
     */
    boolean isUsingRadioButtons = false;

    public DialogList(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.ui_dialoglist, this);

        this.onFinishInflate();
    }

    public DialogList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Outside edit mode, onFinishInflate replaces this group with the one in the layout.
        radioGroup = new RadioGroup(context);
        LayoutInflater.from(context).inflate(R.layout.ui_dialoglist, this);

        this.onFinishInflate();
    }

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();

        if (!isInEditMode()) {
            // The group comes from the inflated layout, so the buttons that init adds show up on
            // screen.
            radioGroup = (RadioGroup)findViewById(R.id.dialoglist_radiogroup);

            findViewById(R.id.btn_dialoglist_select).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The plain callback takes precedence; the codec callback runs only when no
                    // plain callback is set.
                    if (callback != null) {
                        callback.selected(getSelectedIndices());
                    } else if (codecListCallback != null) {
                        codecListCallback.selected(getCodecItems());
                    }
                }
            });
        }
    }

    private List<Integer> getSelectedIndices() {
        List<Integer> result = new ArrayList<Integer>();
        CheckBox checkbox;

        // In radio mode the scan stops at the first checked button, so the result holds at most
        // one index, and visibility is not checked.
        if (isUsingRadioButtons) {
            RadioButton radio;

            for (int i = 0; i < items.size(); i++) {
                radio = (RadioButton)items.get(i);

                if (radio.isChecked()) {
                    result.add(i);
                    break;
                }
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                checkbox = (CheckBox) items.get(i);
                // In checkbox mode only visible, checked boxes count: if boxes 0 and 3 are checked
                // but 3 is hidden, the result is [0].
                if ((checkbox.getVisibility() == VISIBLE) && (checkbox.isChecked())) {
                    result.add(i);
                }
            }
        }

        return result;
    }

    private List<CodecSettingItem> getCodecItems() {
        List<CodecSettingItem> result = new ArrayList<CodecSettingItem>();
        CheckBox checkbox;

        for (int i = 0; i < items.size(); i++) {
            checkbox = (CheckBox)items.get(i);
            // Each visible checkbox gives an item whether or not it is checked; hidden boxes are
            // left out.
            if (checkbox.getVisibility() == VISIBLE) {
                CodecSettingItem item = new CodecSettingItem(checkbox.getText().toString(), checkbox.isChecked());
                result.add(item);
            }
        }

        return result;
    }

    /**
     * The live list is returned, not a copy.
     */
    public List<View> getItems() {
        return items;
    }

    public void setCallback(DialogListCallback callback) {
        this.callback = callback;
    }

    public void setCallback(DialogCodecListCallback callback) {
        codecListCallback = callback;
    }

    public void init(boolean isRadioButton) {
        isUsingRadioButtons = isRadioButton;
        // Everything is cleared first, so calling init again switches modes without leftover
        // buttons.
        actions.clear();
        items.clear();
        radioGroup.removeAllViews();
        CompoundButton button;

        // There are always 15 buttons, each added to the action slots, to items and to the group
        // in the same order.
        for (int i = 0; i < 15; i++) {
            if (isRadioButton) {
                button = new RadioButton(context);
            } else {
                button = new CheckBox(context);
            }

            actions.addSlot(button);
            items.add(button);
            // RadioGroup makes only RadioButton children exclusive, so checkboxes in it can be
            // checked independently.
            radioGroup.addView(button);
        }
    }

    public void add(Action action) {
        actions.addAction(action);
    }
}
