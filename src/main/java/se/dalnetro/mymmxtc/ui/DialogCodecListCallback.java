/*
 * Receives a list of codec items, each carrying its own checked state.
 */
package se.dalnetro.mymmxtc.ui;

import java.util.List;

import se.dalnetro.mymmxtc.base.CodecSettingItem;

/**
 * Told by DialogList the codecs it shows, each with its checked state.
 */
public interface DialogCodecListCallback {
    public void selected(List<CodecSettingItem> codecs);
}
