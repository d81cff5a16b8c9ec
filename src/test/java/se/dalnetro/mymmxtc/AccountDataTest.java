/*
 * Drives the logged-in app through its messages, contacts and settings screens against a local
 * account server, and checks both the screens and what the server ends up storing. Every test
 * starts from a fresh app and a new server, logs in with the seed account and lets the login's own
 * requests finish before touching the UI. Server-side effects arrive asynchronously, so they are
 * checked with Host.waitFor polls that have timeouts, never right after a click. The helpers read
 * widgets on the main activity and look up the server's stored records by id or name.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.CallingActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.host.AccountServer;
import se.dalnetro.mymmxtc.host.Host;
import se.dalnetro.mymmxtc.host.ShadowCore;

/** The messages, contacts, media mail and network jobs against the account server (issue 3, jobs 4-7). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AccountDataTest {
	private AccountServer server;
	private MainMenuActivity main;

	@Before
	public void setUp() throws Exception {
		AppRun.fresh();
		server = AccountServer.start();
		main = AppRun.login(server);
		// A condition that is never true makes waitFor just run the host for the full 1000 ms.
		Host.waitFor(() -> false, 1000);	// the login's own calls (messages, media proxy) are answered
	}

	@After
	public void tearDown() throws Exception {
		AppRun.fresh();
		server.stop();
	}

	@Test
	public void messagesAreListedNewestFirstAndOpenedMarkedReadAndDeleted() {
		Ui.click(main.findViewById(R.id.image_mainmenu_messages));
		ListView list = main.findViewById(R.id.list_sectioned_list);
		// A section header row comes first, then the seeded messages with the latest timestamp at
		// the top.
		assertEquals(Arrays.asList("Earlier", "David Dahl | 2024-05-04 18:45", "Cecilia Carlsson | 2024-05-03 14:05",
				"Bertil Berg | 2024-05-02 09:30"), Ui.rows(list));
		// The overlay resource is recovered from the drawable's shadow; David's and Cecilia's rows
		// show a glow variant, and Bertil's shows the plain icon.
		assertEquals(R.drawable.messagesmallgreenglow, resource(Ui.row(list, "David"), R.id.image_messages_icon_overlay));
		assertEquals(R.drawable.videomessagesmallgreenglow, resource(Ui.row(list, "Cecilia"), R.id.image_messages_icon_overlay));
		assertEquals(R.drawable.messagemsall, resource(Ui.row(list, "Bertil"), R.id.image_messages_icon_overlay));
		Host.screenshot("issue3-4-messages");

		// Opening a message shows its sender, time and text, and the text's ampersand is shown
		// unchanged.
		Ui.click(Ui.row(list, "David").findViewById(R.id.messages_item_textcontainer));
		assertEquals("David Dahl", text(R.id.label_message_from));
		assertEquals("2024-05-04 18:45", text(R.id.label_message_time));
		assertEquals("Call me when you are home & free.", text(R.id.label_message_text));
		Host.screenshot("issue3-4-message");
		// Opening the message alone makes the server store isRead as 1; the test polls for up to 5
		// s.
		assertTrue(Host.waitFor(() -> message("103").get("isRead").equals(1), 5000));

		// Delete asks for confirmation first; the list updates at once, before the server has
		// removed the message.
		Ui.click(main.findViewById(R.id.btn_message_delete));
		assertEquals("Delete this message?", Ui.alert());
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		ListView after = main.findViewById(R.id.list_sectioned_list);
		assertEquals(Arrays.asList("Earlier", "Cecilia Carlsson | 2024-05-03 14:05", "Bertil Berg | 2024-05-02 09:30"), Ui.rows(after));
		Host.screenshot("issue3-4-deleted");
		assertTrue(Host.waitFor(() -> message("103") == null, 5000));

		// Play: the message itself is dialled; the screen and the history show the mailbox
		Ui.click(Ui.row(after, "Cecilia").findViewById(R.id.messages_item_textcontainer));
		// The address dialled is built from Cecilia's message id, 102, not from the sender's
		// address.
		Ui.click(main.findViewById(R.id.btn_message_call));
		assertTrue(Host.waitFor(() -> Host.current() instanceof CallingActivity && ShadowCore.engine().call != null, 5000));
		assertEquals("sip:mediamail_MN_102@127.0.0.1", ShadowCore.engine().call.address);
		assertEquals("mediamail@127.0.0.1", ((TextView) Host.current().findViewById(R.id.label_calling_address)).getText().toString());
		Host.screenshot("issue8-1-playing");
		// The far end answers 486, the SIP Busy Here status, which ends the call and returns the
		// app to the main menu.
		ShadowCore.farEndDeclines(486);
		assertTrue(Host.waitFor(() -> Host.current() == main, 10000));
		// The newest history entry shows the mailbox address, not the message id that was dialled.
		assertEquals("mediamail@127.0.0.1", Core.getInstance().getCallHistoryList().get(0).getDisplayAddress());
	}

	@Test
	public void contactsAreListedSearchedAddedEditedAndDeleted() {
		Ui.click(main.findViewById(R.id.image_mainmenu_contacts));
		ListView services = main.findViewById(R.id.list_contacts_base_list);
		// The contacts tab opens on the two service contacts.
		assertEquals(Arrays.asList("Customer service", "Media mail"), Ui.rows(services));
		// Customer service has a picture to download; Media mail keeps the default picture, for
		// which image returns null.
		assertTrue(Host.waitFor(() -> image(Ui.row(services, "Customer")) != null, 5000));
		assertNull(image(Ui.row(services, "Media mail")));
		Host.screenshot("issue3-5-services");

		Ui.click(main.findViewById(R.id.image_contacts_all));
		ListView all = main.findViewById(R.id.list_contacts_base_list);
		assertTrue(Host.waitFor(() -> image(Ui.row(all, "Bertil")) != null && image(Ui.row(all, "Cecilia")) != null, 5000));
		assertNull(image(Ui.row(all, "David")));
		Host.screenshot("issue3-5-all");
		// The lowercase text "ceci" matches "Cecilia Carlsson", so the match ignores case.
		type(R.id.edit_contacts_base_search, "ceci");
		assertEquals(Arrays.asList("Cecilia Carlsson"), Ui.rows(all));
		Host.screenshot("issue3-5-search");
		// Clearing the search brings back the full list before the add flow starts.
		type(R.id.edit_contacts_base_search, "");

		Ui.click(main.findViewById(R.id.btn_contacts_base_add_contcat));
		type(R.id.edit_contact_sipaddress, "1005@127.0.0.1");
		Ui.click(main.findViewById(R.id.btn_contact_save));
		// The name is checked first: a missing name is refused even though an address is typed.
		assertEquals("Please enter a name.", Ui.alert());
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		// The address is cleared here so that the second refusal is about the address alone.
		type(R.id.edit_contact_sipaddress, "");
		type(R.id.edit_contact_name, "Erik Ek");
		Ui.click(main.findViewById(R.id.btn_contact_save));
		assertEquals("Please enter an address.", Ui.alert());
		Host.screenshot("issue3-5-refused");
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		type(R.id.edit_contact_sipaddress, "1005@127.0.0.1");
		type(R.id.edit_contact_quick_dial, "5");
		// The picture URL points at the test server, so the added row can show a downloaded image.
		type(R.id.edit_contact_url, "https://" + server.getDomain() + "/images/orange.png");
		Host.screenshot("issue3-5-add");
		Ui.click(main.findViewById(R.id.btn_contact_save));
		ListView listed = main.findViewById(R.id.list_contacts_base_list);
		assertTrue(Ui.rows(listed).toString(), Ui.rows(listed).contains("Erik Ek"));
		assertTrue(Host.waitFor(() -> image(Ui.row(listed, "Erik Ek")) != null, 5000));
		Host.screenshot("issue3-5-added");
		assertTrue(Host.waitFor(() -> contact("Erik Ek") != null, 5000));
		Map<String, Object> added = contact("Erik Ek");
		assertEquals("1005@127.0.0.1", added.get("address"));
		assertEquals("5", added.get("quickDial"));
		int id = (Integer) added.get("id");
		// The app's own copy of the contact takes the id the server assigned, replacing the
		// initial -1.
		assertTrue(Host.waitFor(() -> appContact("Erik Ek").getId() == id, 5000));

		Ui.click(Ui.row(listed, "Erik Ek").findViewById(R.id.label_contacts_item_name));
		type(R.id.edit_contact_name, "Erik Eklund");
		type(R.id.edit_contact_quick_dial, "6");
		Host.screenshot("issue3-5-edit");
		// The call log is cleared so that only the save's own requests are compared below.
		server.calls().clear();
		Ui.click(main.findViewById(R.id.btn_contact_save));
		assertTrue(Host.waitFor(() -> contact("Erik Eklund") != null, 5000));
		assertEquals(id, contact("Erik Eklund").get("id"));
		assertEquals("6", contact("Erik Eklund").get("quickDial"));
		// Three seeded contacts plus Erik make 4; editing must not create a second record.
		assertEquals(4, server.contacts("anna").size());
		// Only the add-or-edit request is made, because the picture URL did not change.
		assertEquals("the image, unchanged, is not fetched again", Arrays.asList("userInterface.addEditContact"), server.calls());

		Ui.click(Ui.row((ListView) main.findViewById(R.id.list_contacts_base_list), "Erik Eklund")
				.findViewById(R.id.label_contacts_item_name));
		Ui.click(main.findViewById(R.id.btn_contact_delete));
		assertEquals("Delete this contact?", Ui.alert());
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		// The list shows the three seeded contacts again, and the server catches up within 5 s.
		assertEquals(Arrays.asList("Bertil Berg", "Cecilia Carlsson", "David Dahl"),
				Ui.rows((ListView) main.findViewById(R.id.list_contacts_base_list)));
		assertTrue(Host.waitFor(() -> server.contacts("anna").size() == 3, 5000));
		assertNull(contact("Erik Eklund"));
	}

	@Test
	public void theAbsenceMessageIsSavedOnTheServerAndComesBackAtTheNextLogin() throws Exception {
		openSettings("Video mail");
		CheckBox use = main.findViewById(R.id.check_settings_media_mail_use_answer);
		// The seed account has the absence answer switched on and the text below.
		assertTrue(use.isChecked());
		assertEquals("Hi, I am away until Monday. Leave a message!", text(R.id.edit_settings_media_mail_message));
		// Unticks the answer and types new text containing an ampersand, which must arrive on the
		// server unchanged.
		Ui.click(use);
		type(R.id.edit_settings_media_mail_message, "Back on the 12th: ring me & leave a message");
		Host.screenshot("issue3-6-mediamail");
		Ui.click(main.findViewById(R.id.btn_settings_save));
		assertTrue(Host.waitFor(() -> !server.absenceEnabled("anna"), 5000));
		assertEquals("Back on the 12th: ring me & leave a message", server.absenceMessage("anna"));

		// Clears all static app state, as a new process would; only the server still holds the
		// absence settings.
		AppRun.fresh();	// a new process, which logs in by itself: the absence message is held by the server only
		android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
		Host.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		assertTrue(Host.waitForActivity(MainMenuActivity.class, 20000));
		main = (MainMenuActivity) Host.current();
		// Gives the background login a second to fetch the settings before the screen is opened.
		Host.waitFor(() -> false, 1000);
		openSettings("Video mail");
		// Both the unticked box and the new text come back from the server.
		assertFalse(((CheckBox) main.findViewById(R.id.check_settings_media_mail_use_answer)).isChecked());
		assertEquals("Back on the 12th: ring me & leave a message", text(R.id.edit_settings_media_mail_message));
		Host.screenshot("issue3-6-mediamail-again");
	}

	@Test
	public void theMediaProxySettingReachesTheServer() {
		openSettings("Network");
		CheckBox proxy = main.findViewById(R.id.check_settings_network_use_media_proxy);
		// The media-proxy box stays disabled until automatic settings is ticked.
		assertFalse(proxy.isEnabled());
		Ui.click(main.findViewById(R.id.check_settings_network_use_automatic_settings));
		assertTrue(proxy.isEnabled());
		Ui.click(proxy);
		Host.screenshot("issue3-7-network");
		server.calls().clear();
		Ui.click(main.findViewById(R.id.btn_settings_save));
		assertTrue(Host.waitFor(() -> server.useMediaProxy("anna"), 5000));
		// Saving sends exactly one request, with no other setting resent alongside it.
		assertEquals(Arrays.asList("userInterface.setUseMediaProxy"), server.calls());

		// Reopening the screen shows the value just stored; unticking it turns the server flag off
		// again.
		openSettings("Network");
		proxy = main.findViewById(R.id.check_settings_network_use_media_proxy);
		assertTrue(proxy.isChecked());
		Ui.click(proxy);
		Ui.click(main.findViewById(R.id.btn_settings_save));
		assertTrue(Host.waitFor(() -> !server.useMediaProxy("anna"), 5000));
	}

	private void openSettings(String category) {
		Ui.click(main.findViewById(R.id.image_mainmenu_settings));
		Ui.click(Ui.row((ListView) main.findViewById(R.id.list_settings_list), category));
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Host.run lets the text watchers and any posted work run before the test reads the screen.
	 */
	private void type(int id, String text) {
		((TextView) main.findViewById(id)).setText(text);
		Host.run();
	}

	/**
	 * Reads the resource id that Robolectric recorded when the row's drawable was created.
	 */
	private static int resource(View row, int id) {
		return Shadows.shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The downloaded picture a contact row shows; null for the default one. */
	private static BitmapDrawable image(View row) {
		Object drawable = ((ImageView) row.findViewById(R.id.image_contacts_item_image)).getDrawable();
		// The default contact picture is also a BitmapDrawable, so it is told apart by its
		// resource id.
		return drawable instanceof BitmapDrawable
				&& Shadows.shadowOf((BitmapDrawable) drawable).getCreatedFromResId() != R.drawable.contact_default
				? (BitmapDrawable) drawable : null;
	}

	/**
	 * Returns null when the server no longer holds the message, which the delete check waits for.
	 */
	private Map<String, Object> message(String id) {
		return server.messages("anna").stream().filter(m -> id.equals(m.get("messageId"))).findFirst().orElse(null);
	}

	private Map<String, Object> contact(String name) {
		return server.contacts("anna").stream().filter(c -> name.equals(c.get("name"))).findFirst().orElse(null);
	}

	/**
	 * Optional.get throws NoSuchElementException when the app has no contact with that name.
	 */
	private static se.dalnetro.mymmxtc.base.ContactItem appContact(String name) {
		return se.dalnetro.mymmxtc.base.Core.getInstance().getContactsList().stream()
				.filter(c -> name.equals(c.getDisplayName())).findFirst().get();
	}
}
