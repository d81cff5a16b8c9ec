/*
 * Walks the app from its launch through login, a stored login on the next start, logout and exit,
 * with a local AccountServer supplying each account's answers. AppRun.fresh resets the app before
 * and after every test, ending the simulated process while keeping its stored files, so a later
 * start inside a test sees what the earlier run saved. The server's per-user map shapes what a
 * login returns, and server.calls records each request so a test can show that nothing was sent or
 * which call came first. Engine flags on ShadowCore show registration and closing.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.activity.SplashScreenActivity;
import se.dalnetro.mymmxtc.base.CoreService;
import se.dalnetro.mymmxtc.host.AccountServer;
import se.dalnetro.mymmxtc.host.Host;
import se.dalnetro.mymmxtc.host.ShadowCore;
import se.dalnetro.mymmxtc.tabview.MessagesTabView;

/** Log in, a stored login, log out and exit, from the app's start (issue 3, jobs 1-3). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LoginTest {
	private AccountServer server;

	@Before
	public void setUp() throws Exception {
		AppRun.fresh();
		server = AccountServer.start();
	}

	@After
	public void tearDown() throws Exception {
		AppRun.fresh();	// closes the app while its application is the current one
		server.stop();
	}

	@Test
	public void loginOpensTheServersTabsOnItsDefaultTabWithItsListsAndCategories() {
		// These entries make the login return only the messages and contacts tabs, messages as the
		// start tab, and three setting groups.
		server.login("anna").put("visibleTabs", "messages,contacts");
		server.login("anna").put("defaultTab", "messages");
		server.login("anna").put("settingGroups", "general,network,media_mail");

		MainMenuActivity main = AppRun.login(server);

		// History and dialer are hidden; settings stays visible although visibleTabs leaves it
		// out.
		assertEquals(View.GONE, main.findViewById(R.id.view_main_history).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.view_main_contacts).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.view_main_dialer).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.view_main_messages).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.view_main_settings).getVisibility());
		assertTrue(main.getTab().getActiveView() instanceof MessagesTabView);
		ListView messages = main.findViewById(R.id.list_sectioned_list);
		// The wait's result is ignored; if it times out, the next assertion fails and prints the
		// rows.
		Host.waitFor(() -> Ui.rows(messages).toString().contains("David Dahl"), 5000);
		assertTrue(Ui.rows(messages).toString(), Ui.rows(messages).toString().contains("Cecilia Carlsson"));
		Host.screenshot("issue3-1-mainmenu-messages");

		Ui.click(main.findViewById(R.id.image_mainmenu_settings));
		// The three groups give these rows, with About and Exit following them.
		assertEquals(Arrays.asList("General", "Network", "Audio and video", "Video mail", "About", "Exit"),
				Ui.rows((ListView) main.findViewById(R.id.list_settings_list)));
		Host.screenshot("issue3-1-settings");

		Ui.click(main.findViewById(R.id.image_mainmenu_contacts));
		// The all-contacts view lists the account's three contacts, sorted by name.
		Ui.click(main.findViewById(R.id.image_contacts_all));
		assertEquals(Arrays.asList("Bertil Berg", "Cecilia Carlsson", "David Dahl"),
				Ui.rows((ListView) main.findViewById(R.id.list_contacts_base_list)));
	}

	@Test
	public void wrongPasswordIsToldOnTheLoginScreen() {
		LoginActivity login = AppRun.start();
		AppRun.typeLogin(login, server.getDomain(), "anna", "wrong");
		TextView message = login.findViewById(R.id.label_login_message);
		// Waits up to 10 seconds for any text in the message label, which the server's rejection
		// fills.
		Host.waitFor(() -> message.getText().length() > 0, 10000);
		Host.screenshot("issue3-1-wrong-password");
		assertEquals("Wrong username or password.", message.getText().toString());
		assertTrue(Host.current() instanceof LoginActivity);
	}

	@Test
	public void unreachableServerIsANetworkError() throws Exception {
		int closedPort;
		// Binding port 0 yields a free port, and closing the socket at once leaves it very likely
		// closed, so the login meets a refused connection rather than an answer from a server.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		LoginActivity login = AppRun.start();
		AppRun.typeLogin(login, "127.0.0.1:" + closedPort, "anna", "secret");
		TextView message = login.findViewById(R.id.label_login_message);
		Host.waitFor(() -> message.getText().length() > 0, 10000);
		Host.screenshot("issue3-1-unreachable");
		assertEquals("Network error. Check your connection and try again.", message.getText().toString());
	}

	@Test
	public void anEmptyFieldSendsNothing() {
		LoginActivity login = AppRun.start();
		// Each attempt leaves exactly one field empty.
		AppRun.typeLogin(login, "", "anna", "secret");
		AppRun.typeLogin(login, server.getDomain(), "", "secret");
		AppRun.typeLogin(login, server.getDomain(), "anna", "");
		// A 1.5 second pause gives any request that did go out time to reach the server before its
		// log is checked.
		Host.waitFor(() -> false, 1500);
		assertEquals(Collections.emptyList(), server.calls());
		assertTrue(Host.current() instanceof LoginActivity);
	}

	@Test
	public void aStoredLoginLogsInByItselfAtTheNextStart() throws Exception {
		AppRun.login(server);
		AppRun.fresh();	// the process ends; the app's stored files stay
		// Clearing the log makes calls().get(0) below the first call of the new start.
		server.calls().clear();

		Host.launch(launchIntent());
		Host.run();
		Host.screenshot("issue3-2-splash");
		// A one-element array lets the lambda record whether the login screen appeared, even
		// briefly, while polling; the exact class comparison leaves subclasses out.
		boolean[] sawLogin = { false };
		assertTrue(Host.waitFor(() -> {
			sawLogin[0] |= Host.current() != null && Host.current().getClass() == LoginActivity.class;
			return Host.current() instanceof MainMenuActivity;
		}, 20000));
		// Half a second more catches a late switch to the login screen after the main menu shows.
		Host.waitFor(() -> false, 500);
		Host.screenshot("issue3-2-mainmenu");
		assertFalse(sawLogin[0]);
		// The stored login starts with userInterface.getLoginCredentials and leaves the engine
		// registered.
		assertEquals("userInterface.getLoginCredentials", server.calls().get(0));
		assertTrue(ShadowCore.engine().registered);
	}

	@Test
	public void logoutOpensTheLoginScreenAndTheNextStartDoesNotLogIn() throws Exception {
		MainMenuActivity main = AppRun.login(server);
		Ui.click(main.findViewById(R.id.image_mainmenu_settings));
		Ui.click(Ui.row((ListView) main.findViewById(R.id.list_settings_list), "General"));
		Ui.click(main.findViewById(R.id.btn_settings_general_logout));
		// Ui.alert gives the message of the dialog now showing.
		assertEquals("Log out?", Ui.alert());
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(Host.waitFor(() -> Host.current() != null && Host.current().getClass() == LoginActivity.class, 5000));
		Host.screenshot("issue3-3-logged-out");
		assertFalse(ShadowCore.engine().registered);

		AppRun.fresh();
		server.calls().clear();
		LoginActivity login = AppRun.start();
		Host.screenshot("issue3-3-next-start");
		// After logout the domain is kept, the password field is empty and no call goes out, so
		// the next start does not log in.
		assertEquals(server.getDomain(), ((TextView) login.findViewById(R.id.edit_login_domain)).getText().toString());
		assertEquals("", ((TextView) login.findViewById(R.id.edit_login_password)).getText().toString());
		assertEquals(Collections.emptyList(), server.calls());
	}

	@Test
	public void exitFromTheLoginScreenClosesTheApp() {
		LoginActivity login = AppRun.start();
		Ui.click(login.findViewById(R.id.btn_login_exit));
		// Exit from the login screen closes the engine and leaves neither an activity nor a
		// CoreService.
		assertTrue(ShadowCore.engine().closed);
		assertNull(Host.current());
		assertNull(Host.service(CoreService.class));
	}

	@Test
	public void exitFromTheSettingsListUnregistersAndClosesTheApp() {
		MainMenuActivity main = AppRun.login(server);
		Ui.click(main.findViewById(R.id.image_mainmenu_settings));
		Ui.click(Ui.row((ListView) main.findViewById(R.id.list_settings_list), "Exit"));
		Host.screenshot("issue3-3-exit-question");
		assertEquals("Exit the application?", Ui.alert());
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		// An expiry of 0 on the engine is what the test name calls unregistering, done before the
		// engine closes.
		assertEquals(0, ShadowCore.engine().expires);
		assertTrue(ShadowCore.engine().closed);
		assertNull(Host.current());
		assertNull(Host.service(CoreService.class));
	}

	private static Intent launchIntent() {
		// The package manager's launch intent starts the app as the home screen would, through its
		// launcher activity.
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}
}
