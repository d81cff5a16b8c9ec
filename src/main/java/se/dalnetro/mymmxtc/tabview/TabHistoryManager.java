/*
 * Keeps one static navigation snapshot for the main tab and one for its sub tab; each save
 * replaces the previous snapshot. rebuild replays them on a new TabView by clicking the stored
 * button and swapping to the stored view's leaf. The sub tab snapshot is applied only after, and
 * only if, a main snapshot exists.
 */
package se.dalnetro.mymmxtc.tabview;

public class TabHistoryManager {

	private static TabHistory history = null;
	private static TabHistory subTabHistory = null;

	public static boolean haveHistory() {
		return (history != null);
	}

	public static void clear() {
		history = null;
		subTabHistory = null;
	}
	
	public static void save(int index, BaseTabView view) {
		history = new TabHistory(index, view);		
	}
	
	public static void saveSubTab(int index, BaseTabView view) {
		subTabHistory = new TabHistory(index, view);		
	}
	
	/**
	 * Does nothing when the tab is null or the index has no button. The click makes that button's
	 * view active, and the swap is then applied to it.
	 */
	private static void applyHistory(TabHistory loadHistory, TabView tab) {
		if (tab != null) {
			TabViewButton button = tab.getButton(loadHistory.getButtonIndex());
			if (button != null) {
				button.onClickEvent();
				
				BaseTabView swappedTo = loadHistory.getSwappedTo();
				BaseTabView view = tab.getActiveView();
				if (swappedTo != null) {
					view.setSwappedTo(swappedTo);				
					BaseTabView leaf = swappedTo.getLeafView();
					// The leaf's swappedFrom is read before swapTo and set again afterwards,
					// together with the active view's swappedTo, so the links point to the stored
					// views rather than to whatever swapTo assigned.
					BaseTabView leafFrom = leaf.getSwappedFrom();
					view.swapTo(leaf);
					view.setSwappedTo(swappedTo);
					leaf.setSwappedFrom(leafFrom);
				}
			}
		}
	}
	
	public static void rebuild(TabView tab) {
		if (history != null) {
			applyHistory(history, tab);
			if (subTabHistory != null) {
				// Sub tab history is applied to the sub tab of the view that is active after the
				// main replay.
				applyHistory(subTabHistory, tab.getActiveView().getSubTab());
			}						
		}
	}		
	
}
