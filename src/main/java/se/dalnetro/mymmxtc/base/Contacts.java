package se.dalnetro.mymmxtc.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import se.dalnetro.mymmxtc.asynctask.MmxAddEditContactAsyncTask;
import se.dalnetro.mymmxtc.asynctask.MmxDeleteContactAsyncTask;

public class Contacts {
	/*
	 * Adds a contact to the list, or replaces the contact with the same id
	 */
	public static void add(ContactItem contact) {
		// The address is stored with its prefix trimmed before either branch, so list entries and
		// the upload task both see the trimmed form.
		String address = Core.trimAddressPrefix(contact.getSipAddress());
		contact.setSipAddress(address);

		// An id above -1 only replaces an existing entry; if no entry has that id, nothing is
		// added and no task runs.
		if (contact.getId() > -1) {
			ListIterator<ContactItem> iter = Core.getInstance().getContactsList().listIterator();
			ContactItem item;
			while (iter.hasNext()) {
				item = iter.next();
				if (item.getId() == contact.getId()) {
					iter.set(contact);
					new MmxAddEditContactAsyncTask(contact).execute();
					return;
				}
			}
		} else {
			// Every new contact gets the same id -8, so several unsynced contacts can share it
			// until updateIdOnContact changes them one at a time.
			contact.setId(-8);
			Core.getInstance().getContactsList().add(contact);
			new MmxAddEditContactAsyncTask(contact).execute();
		}
	}

	/*
	 * Deletes a contact from the list
	 */
	public static void delete(ContactItem contact) {
		// Contacts with an id of -1 or below are never removed here and no delete task runs for
		// them.
		if (contact.getId() > -1) {
			ListIterator<ContactItem> iter = Core.getInstance().getContactsList().listIterator();
			ContactItem item;
			while (iter.hasNext()) {
				item = iter.next();
				if (item.getId() == contact.getId()) {
					iter.remove();
					new MmxDeleteContactAsyncTask(contact.getId()).execute();
					return;
				}
			}
		}
	}

	/*
	 * Replaces the temporary id of a contact with a new id.
	 */
	public static void updateIdOnContact(int tmp_contact_id, int contact_id) {
		// Ids of 0 or below are ignored, and only the first contact in list order carrying
		// tmp_contact_id is changed.
		if (contact_id > 0) {
			ListIterator<ContactItem> iter = Core.getInstance().getContactsList().listIterator();
			ContactItem item;
			while (iter.hasNext()) {
				item = iter.next();
				if (item.getId() == tmp_contact_id) {
					item.setId(contact_id);
					return;
				}
			}
		}
	}

	/*
	 * Gets a contact from the list depending on index position
	 */
	public static ContactItem getContact(int index) {
		List<ContactItem> contacts = Core.getInstance().getContactsList();
		return index >= contacts.size() ? null : contacts.get(index);
	}

	/*
	 * Gets a list of contacts which are favorites
	 */
	public static List<ContactItem> getFavorites() {
		// First get the manually marked favorites
		List<ContactItem> staticFavList = new ArrayList<ContactItem>();
		for (ContactItem s : Core.getInstance().getContactsList()) {
			if (s.isFavorite())
				staticFavList.add(s);
		}

		// Second get the dynamic favorites (based on call counter). If there already is added static favorites, these should be ignored
		List<ContactItem> dynamicFavList = new ArrayList<ContactItem>();
		for (ContactItem s : Core.getInstance().getContactsList()) {
			// Marked favorites are left out so no contact appears in both lists.
			if (s.getCallCounter() > 0 && s.isFavorite() == false)
				dynamicFavList.add(s);
		}

		// Sort based on call counters in the two lists
		Comparator<ContactItem> comparator = new Comparator<ContactItem>() {
			@Override
			public int compare(ContactItem c1, ContactItem c2) {
				// Sorts by call counter, highest first; Collections.sort is stable, so ties keep
				// list order. Example: counters 3, 7, 7 become 7, 7, 3.
				return c1.getCallCounter() == c2.getCallCounter() ? 0 : (c1.getCallCounter() > c2.getCallCounter() ? -1 : 1);
			}
		};
		Collections.sort(staticFavList, comparator);
		Collections.sort(dynamicFavList, comparator);

		// Join the two lists to one
		staticFavList.addAll(dynamicFavList);

		return staticFavList;
	}

	/*
	 * Gets the index of the contact with the given sip address. Returns -1 if not found
	 */
	public static int containsAddress(String sip_address) {
		// Both sides are lowercased, prefix-trimmed and given "@" plus the domain when they lack
		// one, so a bare user part matches the full address. The first match wins.
		sip_address = Core.trimAddressPrefix(sip_address.toLowerCase());
		if (sip_address.contains("@") == false)
			sip_address = sip_address + "@" + Core.getInstance().getDomain();
			
		int index = 0;
		for (ContactItem contact : Core.getInstance().getContactsList()) {
			String contactAddress = Core.trimAddressPrefix(contact.getSipAddress().toLowerCase());
			if (contactAddress.contains("@") == false)
				contactAddress = contactAddress + "@" + Core.getInstance().getDomain();

			if (contactAddress.equals(sip_address))
				return index;
			index++;
		}
		return -1;
	}

	/*
	 * Gets the index of the contact which matches the quickDialNumber. Returns -1 if not found
	 */
	public static int getContactWithQuickDialNumber(String quickDialNumber) {
		quickDialNumber = quickDialNumber.toLowerCase();
		int index = 0;
		for (ContactItem contact : Core.getInstance().getContactsList()) {
			String qd = contact.getQuickDial();
			// A null or empty quick dial never matches, so empty input always returns -1.
			if (qd != null && qd.isEmpty() == false && qd.equalsIgnoreCase(quickDialNumber))
				return index;
			index++;
		}
		return -1;
	}
	
	public static boolean canAddFavorite() {
		int numberOfFavorites = 0;
		for (ContactItem contact : Core.getInstance().getContactsList()) {
			if (contact.isFavorite())
				numberOfFavorites++;
		}
		// At most 5 contacts may be marked favorite; this is true while fewer than 5 are.
		return numberOfFavorites < 5;
	}

}
