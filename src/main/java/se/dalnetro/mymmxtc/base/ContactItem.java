/*
 * A mutable record of one contact, read and written only through its getters and setters, with no
 * checks on any value. Apart from the id, which starts at -1, and the favorite flag and call
 * counter, which start at false and zero, every field starts null until it is set.
 */
package se.dalnetro.mymmxtc.base;

/**
 * A contact. A new item has id -1 until the server gives it one; service contacts get -100.
 * Equality is identity (Object.equals), which AllContactsTabView's removeAll relies on.
 */
public class ContactItem {
	/**
	 * Because equals is not overridden, two items that carry the same id are still separate
	 * entries in a list.
	 */
	private int id = -1;
	private String displayName;
	private String sipAddress;
	private String imageUrl;
	private String quickDial;
	private String info;
	/**
	 * A new contact is not a favorite until setFavorite is called.
	 */
	private boolean favorite = false;
	/**
	 * Only setCallCounter changes this; nothing here increments it.
	 */
	private int callCounter = 0;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getSipAddress() {
		return sipAddress;
	}

	public void setSipAddress(String sipAddress) {
		this.sipAddress = sipAddress;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getQuickDial() {
		return quickDial;
	}

	public void setQuickDial(String quickDial) {
		this.quickDial = quickDial;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public int getCallCounter() {
		return callCounter;
	}

	public void setCallCounter(int callCounter) {
		this.callCounter = callCounter;
	}
}
