/*
 * Pairs slot views with actions by position: the n-th action added gets the n-th slot added.
 */
package se.dalnetro.mymmxtc.base;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds actions to slot views in the order both were added. A slot is hidden until an action is
 * bound to it; then it is shown and the action's init fills it in.
 */
public class ActionManager {
	private List<View> slots = new ArrayList<View>();
	private int nextSlot = 0;

	/**
	 * Forgets the slots without touching their visibility, so slots must be added again before any
	 * action can be shown.
	 */
	public void clear() {
		slots.clear();
		nextSlot = 0;
	}

	public void addSlot(View slot) {
		slot.setVisibility(View.GONE);
		slots.add(slot);
	}

	/**
	 * An action with no free slot left is not shown.
	 */
	public void addAction(Action action) {
		// With three slots, the fourth action and every later one are dropped until clear is
		// called.
		if (nextSlot < slots.size()) {
			View slot = slots.get(nextSlot++);
			slot.setVisibility(View.VISIBLE);
			action.init(slot);
		}
	}
}
