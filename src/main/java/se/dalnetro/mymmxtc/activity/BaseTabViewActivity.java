/*
 * Forwards the activity's lifecycle to its main tab and, when a started call comes back cancelled,
 * passes the abort down the tab tree. onCallAborted walks from tab through the active buttons'
 * content views, alternating between the two callAborted overloads. Only history and settings-list
 * views react; every other view just passes the walk on to its swapped-in view or its sub tab. All
 * of this does nothing while tab is null.
 */
package se.dalnetro.mymmxtc.activity;

import android.content.Intent;

import se.dalnetro.mymmxtc.tabview.BaseTabView;
import se.dalnetro.mymmxtc.tabview.HistoryTabView;
import se.dalnetro.mymmxtc.tabview.SettingsListTabView;
import se.dalnetro.mymmxtc.tabview.TabView;
import se.dalnetro.mymmxtc.tabview.TabViewButton;

/**
 * The activity of the tabs. It hands its lifecycle to the main tab (tab may be null when the
 * subclass skipped its setup). onResume reaches the tab only when allowTabResume is set, because
 * a tab shown for the first time has just had onCreate.
 */
public class BaseTabViewActivity extends CallBaseActivity {
	protected TabView tab = null;
	protected boolean allowTabResume = false;

	public TabView getTab() {
		return tab;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With allowTabResume false, the tab misses this resume but still gets every pause and
		// destroy below.
		if (tab != null && allowTabResume)
			tab.onResume();
	}

	@Override
	protected void onPause() {
		// The tab pauses before the activity's own onPause runs, and onDestroy keeps the same
		// order, so the tab stops while the activity is still fully live.
		if (tab != null)
			tab.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (tab != null)
			tab.onDestroy();
		super.onDestroy();
	}

	/**
	 * CallingActivity, started by call() for request 100, answers RESULT_CANCELED when the call
	 * did not come through.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code, or RESULT_OK for request 100, goes no further than super.
		if (requestCode == 100 && resultCode == RESULT_CANCELED)
			onCallAborted();
	}

	@Override
	public void onCallAborted() {
		if (tab != null)
			callAborted(tab);
	}

	/**
	 * Reaches the shown views the way onResume does: the active buttons' views, then each view's
	 * swapped-in view, or else its sub tab.
	 */
	private void callAborted(TabView tabView) {
		// Buttons are read from index 0 upward until getButton returns null, so a gap in the
		// numbering hides every button after it.
		for (int i = 0; tabView.getButton(i) != null; i++) {
			TabViewButton button = tabView.getButton(i);
			if (button.isActive())
				callAborted(button.getContent());
		}
	}

	private void callAborted(BaseTabView view) {
		// The same view may be both a notified view and the parent of further views, so the notice
		// comes before the descent.
		if (view instanceof HistoryTabView)
			((HistoryTabView) view).onCallAborted();
		else if (view instanceof SettingsListTabView)
			((SettingsListTabView) view).onCallAborted();

		// A swapped-in view takes precedence: when one is set, the sub tab is not visited at all.
		if (view.getSwappedTo() != null)
			callAborted(view.getSwappedTo());
		else if (view.getSubTab() != null)
			callAborted(view.getSubTab());
	}
}
