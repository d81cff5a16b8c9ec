package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.activity.dalneTroCare;
import se.dalnetro.mymmxtc.base.ImageList;
import se.dalnetro.mymmxtc.host.AccountServer;
import se.dalnetro.mymmxtc.host.Host;
import se.dalnetro.mymmxtc.tabview.ContactsTabView;
import se.dalnetro.mymmxtc.tabview.DialerTabView;

/** The intent API: activity dalneTroCare, started for result by another app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntentApiTest {
	private AccountServer server;

	@Before
	public void setUp() throws Exception {
		AppRun.fresh();
		server = AccountServer.start();
		SettingsTest.sounds();
		SettingsTest.network("home");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Another app's request; returns the finished activity, whose result it reads. */
	static Activity request(String request, Object... extras) {
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), dalneTroCare.class.getName());
		intent.putExtra("request", request);
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Integer) {
				intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
			} else {
				intent.putExtra((String) extras[i], (String) extras[i + 1]);
			}
		}
		Activity activity = Host.launch(intent);
		Host.run();
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void contactsAndUserInfo() throws Exception {
		AppRun.login(server);
		String green = "https://" + server.getDomain() + "/images/green.png";
		assertTrue(Host.waitFor(() -> ImageList.getImage(green) != null, 10000));

		Activity a = request("getContacts");
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
		assertEquals(5, Shadows.shadowOf(a).getResultIntent().getIntExtra("count", -1));

		a = request("getContact", "index", 0);
		Intent result = Shadows.shadowOf(a).getResultIntent();
		assertEquals("Bertil Berg,1002@127.0.0.1", result.getStringExtra("info"));
		byte[] png = result.getByteArrayExtra("icon");
		assertEquals("\u0089PNG", new String(png, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1));
		assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length).sameAs(ImageList.getImage(green)));

		a = request("getContact", "index", 5);
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(a).getResultCode());
		assertNull(Shadows.shadowOf(a).getResultIntent());

		a = request("getUserInfo");
		result = Shadows.shadowOf(a).getResultIntent();
		assertEquals("anna", result.getStringExtra("username"));
		assertEquals("1001@127.0.0.1", result.getStringExtra("sip"));
		assertEquals("Anna Andersson", result.getStringExtra("displayname"));
		assertTrue(Host.current() instanceof MainMenuActivity);
	}

	@Test
	public void activityContactsOpensMainMenuOnContactsNextTime() throws Exception {
		server.login("anna").put("defaultTab", "dialer");
		MainMenuActivity main = AppRun.login(server);
		assertTrue(main.getTab().getActiveView() instanceof DialerTabView);
		// the network goes: the login screen shows; meanwhile another app asks for contacts
		SettingsTest.network(null);
		assertTrue(Host.waitForActivity(LoginActivity.class, 5000));
		request("activity", "target", "contacts");
		assertTrue(Host.current() instanceof LoginActivity);
		// the network comes back: registered again, the main menu opens on contacts
		SettingsTest.network("home");
		assertTrue(Host.waitForActivity(MainMenuActivity.class, 10000));
		Host.screenshot("issue5-intent-activity-contacts");
		assertTrue(((MainMenuActivity) Host.current()).getTab().getActiveView() instanceof ContactsTabView);
	}
}
