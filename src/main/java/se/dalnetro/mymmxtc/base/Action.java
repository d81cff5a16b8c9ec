/*
 * Base for an entry that is handed one slot view and fills it in through init.
 */
package se.dalnetro.mymmxtc.base;

import android.view.View;

/**
 * An entry that ActionManager binds to a slot view; init fills the view in.
 */
public abstract class Action {
	public abstract void init(View view);
}
