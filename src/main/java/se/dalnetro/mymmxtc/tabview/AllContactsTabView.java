/*
 * Lists every contact from Core except the service contacts, with the search field and add button
 * visible.
 */
package se.dalnetro.mymmxtc.tabview;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Core;

public class AllContactsTabView extends BaseContactsTabView {

	@Override
	public List<ContactItem> createList() {
		List<ContactItem> allContacts = new ArrayList<ContactItem>();
		// Copied into a new list so removeAll below changes only this copy; removeAll matches by
		// equals and drops each occurrence.
		allContacts.addAll(Core.getInstance().getContactsList());
		allContacts.removeAll(Core.getInstance().getServiceContacts());
		return allContacts;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The base onCreate hides these two views, so they are shown again after calling it.
		setViewVisibility(R.id.edit_contacts_base_search, View.VISIBLE);
		setViewVisibility(R.id.btn_contacts_base_add_contcat, View.VISIBLE);
	}
}
