/*
 * Hosts the contacts section as a nested TabView inside contacts_tabcontent. When Core reports the
 * service as bound, only the services sub-tab is registered and the all-contacts button, favorites
 * view and tab strip are hidden. Otherwise both all-contacts and services are registered, and only
 * favorites is hidden.
 */
package se.dalnetro.mymmxtc.tabview;

import android.view.View;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.Core;

public class ContactsTabView extends BaseTabView {
	public int getLayoutId() {
        return R.layout.contacts_tabview;
    }

    public void onCreate() {
    	super.onCreate();

        subTab = new TabView(activity, activity.findViewById(R.id.contacts_tabcontent), tab);

        if (Core.getInstance().isServiceBound()) {
        	activity.findViewById(R.id.contacts_favorites_view).setVisibility(View.GONE);
        	activity.findViewById(R.id.image_contacts_all).setVisibility(View.GONE);
        	activity.findViewById(R.id.view_contacts_tabs).setVisibility(View.GONE);
        	subTab.addTabViewButton(R.id.image_contacts_services, new ServicesTabView(), true);
        } else {
        	subTab.addTabViewButton(R.id.image_contacts_all, new AllContactsTabView(), false);
        	subTab.addTabViewButton(R.id.image_contacts_services, new ServicesTabView(), true);
        	activity.findViewById(R.id.contacts_favorites_view).setVisibility(View.GONE);
        }
    }
}
