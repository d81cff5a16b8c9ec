/*
 * A LinearLayout panel of 16 color swatches, a preview view and a select button. setColors
 * supplies the palette. show hands colors out to the swatches in order and makes the panel
 * visible. Clicking a swatch stores that color and paints the preview, and the select button
 * passes the stored color to the callback.
 */
package se.dalnetro.mymmxtc.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import se.dalnetro.mymmx.mobile.caag4.R;

public class ColorPicker extends LinearLayout {
    /**
     * It must be set before the select button is clicked.
     */
    ColorPickerCallback callback = null;
    List<Integer> colors = null;
    /**
     * Cursor into colors; show resets it so each call starts from the first entry.
     */
    int nextColor = 0;
    /**
     * Stays 0 until a swatch is clicked or setSelectedColor is called.
     */
    int selectedColor = 0;

    public ColorPicker(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.ui_colorpicker, this);
        // Each constructor inflates into this layout and then runs onFinishInflate itself to wire
        // the select button.
        this.onFinishInflate();
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.ui_colorpicker, this);
        this.onFinishInflate();
    }

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();

        // The layout editor preview skips listener wiring.
        if (!isInEditMode()) {
            findViewById(R.id.btn_colorpicker_select).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.colorSelected(selectedColor);
                }
            });
        }
    }

    private void setupColor(int id) {
        // Each swatch's final color is captured by its own listener, so a click selects that
        // swatch's color.
        final int color = getColor();
        View view = findViewById(id);
        view.setBackgroundColor(color);

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedColor(color);
                invalidate();
            }
        });
    }

    private int getColor() {
        int color;

        // colors must be set before show. Past the end of the list, swatches turn white: with 10
        // colors, swatches 10 to 15 are white.
        if (nextColor < colors.size()) {
            color = colors.get(nextColor);
            nextColor++;
        } else {
            color = Color.WHITE;
        }

        return color;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        findViewById(R.id.colorpicker_selected).setBackgroundColor(color);
    }

    public void setCallback(ColorPickerCallback callback) {
        this.callback = callback;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public void show() {
        nextColor = 0;

        // The swatches take palette entries in this id order.
        setupColor(R.id.colorpicker_color_0);
        setupColor(R.id.colorpicker_color_1);
        setupColor(R.id.colorpicker_color_2);
        setupColor(R.id.colorpicker_color_3);
        setupColor(R.id.colorpicker_color_4);
        setupColor(R.id.colorpicker_color_5);
        setupColor(R.id.colorpicker_color_6);
        setupColor(R.id.colorpicker_color_7);
        setupColor(R.id.colorpicker_color_8);
        setupColor(R.id.colorpicker_color_9);
        setupColor(R.id.colorpicker_color_10);
        setupColor(R.id.colorpicker_color_11);
        setupColor(R.id.colorpicker_color_12);
        setupColor(R.id.colorpicker_color_13);
        setupColor(R.id.colorpicker_color_14);
        setupColor(R.id.colorpicker_color_15);
        this.setVisibility(View.VISIBLE);
    }

}
