/*
 * Holds a divider label and an index, both set once by the constructor and only read afterwards.
 */
package se.dalnetro.mymmxtc.base;

/**
 * Represents a sectioned list item.
 *
 */
public class SectionedListItem {
	
	private String dividerLabel = "";
	private int index = -1;

	public SectionedListItem(String dividerLabel, int index) {
		this.dividerLabel = dividerLabel;
		this.index = index;
	}
	
	public String getDividerLabel() {
		return dividerLabel;
	}
	
	public int getIndex() {
		return index;
	}
	
}
