/*
 * Checks the app's background work with a local account server and a Wi-Fi network named "home".
 * The status notification (id 2) is read and tapped, the keep-alive alarm is fired by hand, and
 * wiping the process is simulated by clearing the static state and restarting CoreService as the
 * system would. Each test covers one path: starting from the notification, re-registering on the
 * alarm, retrying logins after the registrar refuses, incoming calls while in the background, and
 * network changes and loss.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.IncomingCallActivity;
import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreService;
import se.dalnetro.mymmxtc.base.WakefulService;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;
import se.dalnetro.mymmxtc.host.AccountServer;
import se.dalnetro.mymmxtc.host.Host;
import se.dalnetro.mymmxtc.host.ShadowCore;

/** The app's work in the background: status notification, keep-alive, calls and network changes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundTest {
	private AccountServer server;

	@Before
	public void setUp() throws Exception {
		AppRun.fresh();
		server = AccountServer.start();
		// Every test starts connected, so a network change made later in a test is a real change.
		AppRun.network("home");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The text of the status notification. */
	static String status() {
		// Returns null when no notification with id 2 is posted.
		Notification n = Shadows.shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** The user taps the status notification. */
	static void tap() throws Exception {
		Notification n = Shadows.shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
		// Sending the content intent is the tap; Host.run then lets the activity it opens start.
		n.contentIntent.send();
		Host.run();
	}

	/** The app's process is wiped from memory (files kept); the system starts its CoreService again. */
	static void wipeAndRestartService() throws Exception {
		AppRun.fresh();
		// Both the application's Core and the service instance are cleared, so the restarted
		// service must create a new Core.
		java.lang.reflect.Field core = myMMXtcApplication.class.getDeclaredField("core");
		core.setAccessible(true);
		core.set(RuntimeEnvironment.getApplication(), null);
		AppRun.setStatic(CoreService.class, "instance", null);
		context().startService(new Intent(context(), CoreService.class));
		Host.run();
	}

	@Test
	public void notificationTellsStatusAndOpensTheApp() throws Exception {
		// the system starts the service of an app that has no login stored
		wipeAndRestartService();
		// With no stored login, the service posts the offline status and stays offline.
		assertEquals("offline", status());
		tap();
		assertTrue(Host.current() instanceof LoginActivity);
		Host.screenshot("issue5-10-login-from-notification");
		AppRun.typeLogin(Host.current(), server.getDomain(), "anna", "secret");
		assertTrue(Host.waitForActivity(MainMenuActivity.class, 20000));
		assertTrue(Host.waitFor(() -> "online".equals(status()), 5000));

		// wiped again: the service logs in with the stored login in the background
		wipeAndRestartService();
		// No activity is open; the login happens entirely in the service.
		assertEquals(null, Host.current());
		assertEquals("offline", status());
		assertTrue(Host.waitFor(() -> "online".equals(status()), 20000));
		tap();
		assertTrue(Host.current() instanceof MainMenuActivity);
		Host.screenshot("issue5-10-main-menu-from-notification");
	}

	/** The alarm set last fires now (its PendingIntent is sent); returns the alarm. */
	static ShadowAlarmManager.ScheduledAlarm fireAlarm() throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		alarm.operation.send();
		Host.run();
		return alarm;
	}

	@Test
	public void keepAliveAlarmRegistersAgain() throws Exception {
		AppRun.login(server);
		ShadowCore.Engine engine = ShadowCore.engine();
		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// 80% of the registration's 750 s
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// 80% of 750 s is 600 s, so the alarm is due in at most 600000 ms; the 10 s margin allows
		// for the time since it was set.
		long in = alarm.triggerAtTime - System.currentTimeMillis();
		assertTrue(in > 590000 && in <= 600000);
		int registrations = engine.registrations;
		fireAlarm();
		// After the registration, the wakeful service has stopped and its wake lock is released.
		assertTrue(Host.waitFor(() -> engine.registrations == registrations + 1 && Host.service(WakefulService.class) == null, 5000));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// registered again: the next alarm is set
		assertTrue(Host.waitFor(() -> alarms.peekNextScheduledAlarm() != null && alarms.peekNextScheduledAlarm() != alarm, 5000));
		assertEquals("online", status());
	}

	@Test
	public void aRefusedRegistrationLogsInAgainEachHalfMinuteUntilExit() throws Exception {
		AppRun.login(server);
		ShadowCore.Engine engine = ShadowCore.engine();
		// From now on every registration is refused with 503, and the next alarm runs into it.
		ShadowCore.registrarRefuses(503);
		fireAlarm();
		assertTrue(Host.waitForActivity(LoginActivity.class, 5000));
		for (int relogin = 1; relogin <= 2; relogin++) {
			server.calls().clear();
			int registrations = engine.registrations;
			// Each retry must fetch the login credentials and register again; 40 s gives room for
			// the half-minute interval.
			assertTrue("relogin " + relogin, Host.waitFor(() -> server.calls().contains("userInterface.getLoginCredentials")
					&& engine.registrations > registrations, 40000));
			// Iterating the core by hand delivers the refusal, which starts the next retry.
			Core.getInstance().iterateCore();	// the refusal reaches the app
		}
		Ui.click(Host.current().findViewById(R.id.btn_login_exit));
		server.calls().clear();
		// 35 s is longer than one retry interval, so a retry still scheduled after exit would have
		// shown up in the calls.
		Host.waitFor(() -> false, 35000);
		assertFalse("no login after exit", server.calls().contains("userInterface.getLoginCredentials"));
	}

	/** The user presses Home: the home screen, another app's activity, comes in front. */
	static void home() {
		// A bare Activity stands for the home screen; it only has to cover the app.
		Host.launch(new Intent(Intent.ACTION_MAIN).setClassName(context(), Activity.class.getName()));
	}

	@Test
	public void incomingCallInBackgroundOpensMainMenuAndIncomingCallScreen() throws Exception {
		AppRun.login(server);
		home();
		// First with the app's process alive behind the home screen, then after a wipe with only
		// the service running.
		incomingCallOpensMainMenuAndIncomingCallScreen();
		// the app runs in the background only: its service logged in with the stored login
		wipeAndRestartService();
		assertTrue(Host.waitFor(() -> "online".equals(status()), 20000));
		assertEquals(null, Host.current());
		incomingCallOpensMainMenuAndIncomingCallScreen();
	}

	private static void incomingCallOpensMainMenuAndIncomingCallScreen() {
		ShadowCore.incomingCall("<sip:1003@127.0.0.1>", 1, 1, 1);
		assertTrue(Host.waitForActivity(IncomingCallActivity.class, 5000));
		Host.screenshot("issue5-12-incoming-call-from-background");
		// The caller's name is looked up in the contacts, since the call carries only the SIP
		// address.
		assertEquals("Cecilia Carlsson", ((TextView) Host.current().findViewById(R.id.label_incomingcall_from)).getText().toString());
		// the main menu is under it
		Host.current().findViewById(R.id.btn_incomingcall_decline).performClick();
		assertTrue(Host.waitForActivity(MainMenuActivity.class, 5000));
		// Declining leaves no call in the engine.
		assertEquals(null, ShadowCore.engine().call);
	}

	@Test
	public void networkChangeLogsInOrRegistersAgainAndLossShowsLogin() throws Exception {
		AppRun.login(server);
		ShadowCore.Engine engine = ShadowCore.engine();
		// first change, still logging in after the network test: logs in again
		server.login("anna").put("displayAddress", "Anna A.");
		AppRun.network("office");
		// The first change after login causes a new login, which picks up "Anna A.".
		assertTrue(Host.waitFor(() -> "Anna A.".equals(Core.getInstance().getDisplayAddress()) && "online".equals(status()), 10000));
		// back home, a known network: logs in and registers with its saved configuration
		AppRun.network("home");
		int registrations = engine.registrations;
		assertTrue(Host.waitFor(() -> engine.registrations > registrations && "online".equals(status()), 10000));
		// a later change only registers again
		server.login("anna").put("displayAddress", "Anna B.");
		int again = engine.registrations;
		AppRun.network("office");
		assertTrue(Host.waitFor(() -> engine.registrations > again && "online".equals(status()), 10000));
		// The name stayed "Anna A.", so this change re-registered without logging in again.
		assertEquals("Anna A.", Core.getInstance().getDisplayAddress());

		AppRun.network(null);
		// Losing the network returns the app to the login screen with the network error message.
		assertTrue(Host.waitForActivity(LoginActivity.class, 5000));
		TextView message = (TextView) Host.current().findViewById(R.id.label_login_message);
		assertTrue(Host.waitFor(() -> message.getText().toString().equals(context().getString(R.string.message_login_network_error)), 5000));
		assertEquals("offline", status());
		Host.screenshot("issue5-13-network-lost");
	}
}
