package se.dalnetro.mymmxtc.tabview;

import java.util.List;

import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Core;

/**
 * Handles the view displaying the service contacts
 */

public class ServicesTabView extends BaseContactsTabView {
	@Override
	public List<ContactItem> createList()
	{
		// Shows only the service contacts held by Core.
		return Core.getInstance().getServiceContacts();
	}
}
