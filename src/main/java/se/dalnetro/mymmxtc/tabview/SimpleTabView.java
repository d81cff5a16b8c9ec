/*
 * A generic tab whose layout id and label text come from the constructor; onCreate writes the text
 * into that layout's default label view, so the layout must contain that view.
 */
package se.dalnetro.mymmxtc.tabview;

import se.dalnetro.mymmx.mobile.caag4.R;

public class SimpleTabView extends BaseTabView {

	String text;
	int resourceId;
	
	public SimpleTabView(int resourceId, String text) {
		this.resourceId = resourceId;
		this.text = text;
	}
	
	@Override
	public int getLayoutId() {
		return resourceId;
	}

	@Override
	public void onCreate() {
		super.onCreate();			
		setLabel(R.id.label_tablet_default_item_view, text);
	}

}
