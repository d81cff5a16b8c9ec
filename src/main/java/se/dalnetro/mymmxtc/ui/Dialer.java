/*
 * A LinearLayout holding the dialer layout. hideMenu and showMenu switch the menu view between
 * GONE, which frees its space, and VISIBLE.
 */
package se.dalnetro.mymmxtc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import se.dalnetro.mymmx.mobile.caag4.R;

public class Dialer extends LinearLayout {
    public Dialer(Context context) {
        super(context);
        // The layout is inflated into this view, so the menu lookups find its children.
        LayoutInflater.from(context).inflate(R.layout.ui_dialer, this);
        this.onFinishInflate();
    }

    public Dialer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.ui_dialer, this);
        this.onFinishInflate();
    }

    public void hideMenu() {
        findViewById(R.id.ui_dialer_menu).setVisibility(GONE);
    }

    public void showMenu() {
        findViewById(R.id.ui_dialer_menu).setVisibility(VISIBLE);
    }
}
