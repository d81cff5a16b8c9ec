/*
 * Holds a codec name, fixed when the item is made, and an enabled flag that only setChecked can
 * change afterwards.
 */
package se.dalnetro.mymmxtc.base;

/**
 * A codec by name and whether it is enabled.
 */
public class CodecSettingItem {
	private String name;
	private boolean checked;

	public CodecSettingItem(String name, boolean checked) {
		this.name = name;
		this.checked = checked;
	}

	public String getName() {
		return name;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
