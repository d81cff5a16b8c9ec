/*
 * A LinearLayout holding the DTMF layout. hideMenu and showMenu switch the child view with id
 * ui_dialer_menu between GONE, which frees its space, and VISIBLE.
 */
package se.dalnetro.mymmxtc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import se.dalnetro.mymmx.mobile.caag4.R;

public class Dtmf extends LinearLayout {
    public Dtmf(Context context) {
        super(context);

        // The layout is inflated into this view, so the menu lookup searches its children.
        LayoutInflater.from(context).inflate(R.layout.ui_dtmf, this);
        this.onFinishInflate();
    }

    public Dtmf(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.ui_dtmf, this);
        this.onFinishInflate();
    }

    public void hideMenu() {
        findViewById(R.id.ui_dialer_menu).setVisibility(GONE);
    }

    public void showMenu() {
        findViewById(R.id.ui_dialer_menu).setVisibility(VISIBLE);
    }

}
