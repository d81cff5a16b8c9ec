/*
 * Checks the Contacts rules on Core's live contact list, together with how adds, edits and deletes
 * reach the account server. setUp initialises the application and sets the server's domain and the
 * user anna before taking the list. Contacts changes the list at once and the server's copy in the
 * background, so the tests wait for server ids and calls. The local server starts with three
 * contacts, ids 1 to 3.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;
import se.dalnetro.mymmxtc.host.AccountServer;
import se.dalnetro.mymmxtc.host.Host;

/** The rules of the app's contact list (Contacts) and how it keeps the account server's copy. */
@RunWith(RobolectricTestRunner.class)
public class ContactsRulesTest {
	private AccountServer server;
	/**
	 * The live list that Contacts changes, so it can be checked directly.
	 */
	private List<ContactItem> list;

	@Before
	public void setUp() throws Exception {
		AppRun.fresh();
		server = AccountServer.start();
		((myMMXtcApplication) RuntimeEnvironment.getApplication()).init();
		Core.getInstance().setDomain(server.getDomain());
		Core.getInstance().setUserInfo("anna", "secret");
		list = Core.getInstance().getContactsList();
	}

	@After
	public void tearDown() throws Exception {
		AppRun.fresh();
		server.stop();
	}

	private static ContactItem contact(int id, String name, String address, String quickDial) {
		ContactItem contact = new ContactItem();
		contact.setId(id);
		contact.setDisplayName(name);
		contact.setSipAddress(address);
		contact.setQuickDial(quickDial);
		return contact;
	}

	private List<String> serverNames() {
		return server.contacts("anna").stream().map(c -> c.get("id") + " " + c.get("name") + " " + c.get("address"))
				.collect(Collectors.toList());
	}

	@Test
	public void newContactsGetTheServersIdsAndEditsAndDeletesReachTheServer() {
		// An id of -1 marks a new contact, and add removes the "sip:" prefix from the address.
		ContactItem erik = contact(-1, "Erik Ek", "sip:1005@127.0.0.1", "5");
		ContactItem frida = contact(-1, "Frida Fors", "1006@127.0.0.1", "");
		Contacts.add(erik);
		Contacts.add(frida);
		assertEquals(Arrays.asList(erik, frida), list);
		assertEquals("1005@127.0.0.1", erik.getSipAddress());
		// New contacts get their ids only once the server answers.
		assertTrue(Host.waitFor(() -> erik.getId() > 0 && frida.getId() > 0, 5000));
		assertEquals(Arrays.asList("1 Bertil Berg 1002@127.0.0.1", "2 Cecilia Carlsson 1003@127.0.0.1", "3 David Dahl 1004@127.0.0.1",
				erik.getId() + " Erik Ek 1005@127.0.0.1", frida.getId() + " Frida Fors 1006@127.0.0.1"), serverNames());

		// Adding with an existing id replaces that entry in place.
		ContactItem edited = contact(erik.getId(), "Erik Eklund", "1005@127.0.0.1", "7");
		Contacts.add(edited);
		assertEquals(Arrays.asList(edited, frida), list);
		Contacts.add(contact(99, "Nobody", "1099@127.0.0.1", ""));	// an id the list does not hold: nothing happens
		// A contact with a negative id is not on the server, and deleting it changes nothing.
		Contacts.delete(contact(-8, "Unsaved", "1098@127.0.0.1", ""));
		Contacts.delete(frida);
		assertEquals(Arrays.asList(edited), list);
		assertTrue(Host.waitFor(() -> server.contacts("anna").size() == 4 && serverNames().contains(erik.getId() + " Erik Eklund 1005@127.0.0.1"), 5000));
		// The extra 500 ms lets any further server call arrive before the list of calls is
		// checked. There are only three add-or-edit calls (two adds and one edit) and one delete,
		// so neither the unknown id nor the unsaved contact reached the server.
		Host.waitFor(() -> false, 500);
		assertEquals(Arrays.asList("userInterface.addEditContact", "userInterface.addEditContact", "userInterface.addEditContact",
				"userInterface.deleteContact"), server.calls());
		// Index 3 of the server's list is Erik, whose quick dial is now 7.
		assertEquals("7", server.contacts("anna").get(3).get("quickDial"));
	}

	@Test
	public void addressesAndQuickDialsAreMatchedLooselyAndFavoritesAreLimited() {
		// Filled directly, so nothing here goes to the server.
		list.add(contact(1, "Bertil Berg", "1002@127.0.0.1", "2"));
		list.add(contact(2, "Cecilia Carlsson", "sip:Cecilia@example.org", "a"));
		list.add(contact(3, "David Dahl", "1004", ""));
		Core.getInstance().setDomain("127.0.0.1");

		assertEquals(0, Contacts.containsAddress("SIP:1002@127.0.0.1"));
		assertEquals(0, Contacts.containsAddress("1002"));
		assertEquals(1, Contacts.containsAddress("cecilia@EXAMPLE.org"));
		assertEquals(2, Contacts.containsAddress("sip:1004@127.0.0.1"));
		assertEquals(-1, Contacts.containsAddress("1002@example.org"));

		// Quick-dial keys match regardless of case, and an empty key finds nothing.
		assertEquals(1, Contacts.getContactWithQuickDialNumber("A"));
		assertEquals(0, Contacts.getContactWithQuickDialNumber("2"));
		assertEquals(-1, Contacts.getContactWithQuickDialNumber(""));

		// F0 is unmarked with no calls, while F1 to F4 are marked with call counts 1 to 4. After
		// each add, canAddFavorite is still true.
		for (int i = 0; i < 5; i++) {
			ContactItem contact = contact(10 + i, "F" + i, "20" + i, "");
			contact.setCallCounter(i);
			contact.setFavorite(i > 0);
			list.add(contact);
			assertTrue(Contacts.canAddFavorite());
		}
		list.get(0).setCallCounter(9);
		list.get(1).setFavorite(true);
		// With Cecilia marked as well, and Bertil called nine times, canAddFavorite turns false.
		assertFalse(Contacts.canAddFavorite());
		// marked favourites first, then the called ones, each by call count, highest first
		assertEquals(Arrays.asList("F4", "F3", "F2", "F1", "Cecilia Carlsson", "Bertil Berg"),
				Contacts.getFavorites().stream().map(ContactItem::getDisplayName).collect(Collectors.toList()));
	}
}
