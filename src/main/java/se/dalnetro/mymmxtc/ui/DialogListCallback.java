/*
 * Receives the chosen indices as a list of Integer values.
 */
package se.dalnetro.mymmxtc.ui;

import java.util.List;

/**
 * Told by DialogList which slot indices are selected.
 */
public interface DialogListCallback {
    public void selected(List<Integer> indices);
}
