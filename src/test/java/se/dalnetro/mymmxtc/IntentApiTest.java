/*
 * Drives the app's request-serving activity the way another app would, through Robolectric,
 * against a local AccountServer started fresh for each test. The request helper builds an explicit
 * intent with a "request" extra plus key/value extras, launches it through Host, drains pending
 * work, and returns the activity once it has finished itself, so a test can read its result code
 * and result intent. The tests cover contact and user queries, a request that picks the main
 * menu's next tab while only the background service runs, sensor data sent into a live call, and
 * log files written on request and on a crash.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import java.io.File;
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
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.activity.IncomingCallActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.activity.dalneTroCare;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.ImageList;
import se.dalnetro.mymmxtc.host.AccountServer;
import se.dalnetro.mymmxtc.host.Host;
import se.dalnetro.mymmxtc.host.ShadowCore;
import se.dalnetro.mymmxtc.tabview.ContactsTabView;
import se.dalnetro.mymmxtc.tabview.DialerTabView;

/** The intent API: activity dalneTroCare, started for result by another app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntentApiTest {
	private AccountServer server;

	@Before
	public void setUp() throws Exception {
		// The app is reset before the server starts and the network is chosen last, so every test
		// begins from an empty app that already has a network.
		AppRun.fresh();
		server = AccountServer.start();
		AppRun.network("home");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Another app's request; returns the finished activity, whose result it reads. */
	static Activity request(String request, Object... extras) {
		// An explicit component name sends the intent straight to the activity class, as another
		// app targeting it by name would.
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), dalneTroCare.class.getName());
		intent.putExtra("request", request);
		// The extras must come in pairs, key then value, so their length must be even; for example
		// ("index", 0) becomes the int extra index=0.
		for (int i = 0; i < extras.length; i += 2) {
			// Integer values go in as int extras; any other value is cast to String, so a value of
			// another type throws ClassCastException.
			if (extras[i + 1] instanceof Integer) {
				intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
			} else {
				intent.putExtra((String) extras[i], (String) extras[i + 1]);
			}
		}
		Activity activity = Host.launch(intent);
		// Host.run drains the queued work so the activity can handle the request; the assertion
		// then fails any request that did not end with the activity finishing itself.
		Host.run();
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void contactsAndUserInfo() throws Exception {
		AppRun.login(server);
		String green = "https://" + server.getDomain() + "/images/green.png";
		// Waits up to 10 seconds for the contact image to be cached, because the icon returned by
		// getContact is compared with the bitmap ImageList holds.
		assertTrue(Host.waitFor(() -> ImageList.getImage(green) != null, 10000));

		Activity a = request("getContacts");
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
		// The logged-in account has five contacts, so valid indexes run from 0 to 4.
		assertEquals(5, Shadows.shadowOf(a).getResultIntent().getIntExtra("count", -1));

		a = request("getContact", "index", 0);
		Intent result = Shadows.shadowOf(a).getResultIntent();
		assertEquals("Bertil Berg,1002@127.0.0.1", result.getStringExtra("info"));
		byte[] png = result.getByteArrayExtra("icon");
		// Read as ISO-8859-1, the first four bytes must be the PNG signature's start; decoding the
		// bytes must then give back the cached bitmap pixel for pixel.
		assertEquals("\u0089PNG", new String(png, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1));
		assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length).sameAs(ImageList.getImage(green)));

		// Index 5 is one past the last contact: the request is canceled and sets no result intent,
		// rather than failing.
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
		assertTrue(AppRun.login(server).getTab().getActiveView() instanceof DialerTabView);
		// the app runs in the background only, logged in by its service; another app asks for contacts
		BackgroundTest.wipeAndRestartService();
		assertTrue(Host.waitFor(() -> "online".equals(BackgroundTest.status()), 20000));
		request("activity", "target", "contacts");
		// The request's activity has finished and none replaced it, so the app stays in the
		// background.
		assertNull(Host.current());
		// the user opens the app from its notification
		BackgroundTest.tap();
		Host.screenshot("issue5-intent-activity-contacts");
		assertTrue(((MainMenuActivity) Host.current()).getTab().getActiveView() instanceof ContactsTabView);
	}

	@Test
	public void sensorDataDuringCallGoesToFarEnd() throws Exception {
		AppRun.login(server);
		// A simulated incoming call; answering it must bring up InCallActivity within 5 seconds.
		ShadowCore.incomingCall("<sip:1002@127.0.0.1>", 1, 1, 1);
		assertTrue(Host.waitForActivity(IncomingCallActivity.class, 5000));
		Host.current().findViewById(R.id.btn_incomingcall_answer).performClick();
		assertTrue(Host.waitForActivity(InCallActivity.class, 5000));
		Activity call = Host.current();
		request("sensor_data", "pulse", 72, "spo2", 98);
		// The int extras pulse=72 and spo2=98 reach the far end as the text "[DEMO] 72 98\n" on
		// the call, and the same call activity stays in front.
		assertEquals("[DEMO] 72 98\n", ShadowCore.engine().call.sentText.toString());
		assertTrue(Host.current() == call);
		Host.screenshot("issue5-intent-sensor-data");
	}

	/** The newest file in the app's external files folder whose name ends with suffix. */
	static File logFile(String suffix) {
		// Keeps the newest match; since the comparison is >=, a later file in listing order wins
		// when two share a timestamp.
		File newest = null;
		// listFiles gives null when the folder cannot be listed; that case is treated as an empty
		// folder, so the result is null.
		File[] files = RuntimeEnvironment.getApplication().getExternalFilesDir(null).listFiles();
		for (File f : files == null ? new File[0] : files) {
			// A name must be eight digits, an underscore, six digits, the suffix and ".txt"; the
			// suffix goes into the regex as it is, so it must hold no regex metacharacters.
			if (f.getName().matches("\\d{8}_\\d{6}" + suffix + "\\.txt") && (newest == null || f.lastModified() >= newest.lastModified())) {
				newest = f;
			}
		}
		return newest;
	}

	@Test
	public void logdumpAndCrashWriteLogFiles() throws Exception {
		AppRun.login(server);
		request("logdump");
		File dump = logFile("_dump");
		assertTrue(dump != null);
		assertTrue(new String(java.nio.file.Files.readAllBytes(dump.toPath())).contains("executing request: logdump"));

		// an uncaught exception: the crash handler dumps the log and the app exits
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("sensor thread broke");
		});
		crashing.start();
		crashing.join();
		Host.run();
		File crash = logFile("_crash");
		assertTrue(crash != null);
		assertTrue(new String(java.nio.file.Files.readAllBytes(crash.toPath())).contains("sensor thread broke"));
		// After the crash dump, Core reports the app as exited and no activity is left.
		assertTrue(Core.isExited());
		assertNull(Host.current());
	}
}
