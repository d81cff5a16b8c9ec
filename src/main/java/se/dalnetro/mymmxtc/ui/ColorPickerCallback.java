/*
 * Receives the colour a picker settles on, as an int.
 */
package se.dalnetro.mymmxtc.ui;

/**
 * Told by ColorPicker the colour chosen when select is pressed.
 */
public interface ColorPickerCallback {
    public void colorSelected(int color);
}
