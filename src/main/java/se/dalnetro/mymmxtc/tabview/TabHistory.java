/*
 * Immutable record of which tab button was active and which view it was swapped to, used by
 * TabHistoryManager to replay navigation.
 */
package se.dalnetro.mymmxtc.tabview;

public class TabHistory {

	private int buttonIndex;
	private BaseTabView swappedTo;
	private int childIndex;
	
	public TabHistory(int index, BaseTabView view) {
		buttonIndex = index;
		swappedTo = view;
	}

	public int getButtonIndex() {
		return buttonIndex;
	}

	public BaseTabView getSwappedTo() {
		return swappedTo;
	}	
}
