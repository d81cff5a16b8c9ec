/*
 * Starts the app as its launcher does, logs in and plays the system's part through Host. fresh
 * must run before every test: it stops the previous Core, resets the shadows and Host, and clears
 * the app's static fields through reflection, because one JVM runs all the tests. network, start,
 * typeLogin and login are the steps tests build on, and each start or login waits for its screen
 * and throws AssertionError if the screen does not appear. The get, getStatic and setStatic
 * helpers read and write private fields by name.
 */
package se.dalnetro.mymmxtc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.EventManager;
import se.dalnetro.mymmxtc.base.Preferences;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;
import se.dalnetro.mymmxtc.host.AccountServer;
import se.dalnetro.mymmxtc.host.Host;
import se.dalnetro.mymmxtc.host.ShadowCore;

/**
 * Starts the app as its launcher does and plays the system's part (Host). The app keeps its state
 * in static fields, which one JVM shares between tests: fresh() clears them before each test.
 */
public final class AppRun {
	private AppRun() {
	}

	public static void fresh() throws Exception {
		// Log output from every test is appended to the same file with autoflush on, so nothing is
		// lost when a test fails.
		ShadowLog.stream = new PrintStream(new FileOutputStream("target/logcat.log", true), true);
		Core core = Core.getInstance();
		if (core != null) {
			// Core's timer is cancelled through reflection; otherwise its tasks would keep running
			// into the next test.
			Field timer = Core.class.getDeclaredField("iterateTimer");
			timer.setAccessible(true);
			((java.util.Timer) timer.get(core)).cancel();
			try {
				core.close();
			} catch (IllegalArgumentException e) {
				// Its network receiver went with the last test's application.
			}
		}
		ShadowCore.reset();
		Host.reset();
		// Nulling the instance makes Core.getInstance return null until the next start creates a
		// new Core.
		setStatic(Core.class, "instance", null);
		setStatic(Core.class, "exited", false);
		setStatic(myMMXtcApplication.class, "initCalled", false);
		myMMXtcApplication.exitCalled = false;
		// If an Application from an earlier start is still alive, dropping its Core makes it build
		// a new one.
		if (myMMXtcApplication.getInstance() != null) {
			// a new process has a new Application: its Core is gone (a second start in one test)
			Field appCore = myMMXtcApplication.class.getDeclaredField("core");
			appCore.setAccessible(true);
			appCore.set(myMMXtcApplication.getInstance(), null);
		}
		((Map<?, ?>) getStatic(Preferences.class, "values")).clear();
		((List<?>) getStatic(EventManager.class, "listeners")).clear();
		// By this point the Preferences values and the EventManager listeners are empty, so no
		// value or listener carries over to the next test.
		sounds();
	}

	/** The host plays the app's two raw sounds (MediaPlayer plays only what the host registered). */
	private static void sounds() {
		// Each sound is registered with a duration of 1000 ms and no preparation delay, so a
		// player that plays it finishes after one second.
		for (int sound : new int[] { R.raw.ringback, R.raw.ringsignal }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
					+ RuntimeEnvironment.getApplication().getPackageName() + "/" + sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
	}

	/** The system's network: connected to the named one (null: none), told by CONNECTIVITY_ACTION. */
	public static void network(String name) {
		Application app = RuntimeEnvironment.getApplication();
		NetworkInfo info = null;
		if (name != null) {
			// Wi-Fi is reported as connected, and the name is stored as extra info so that the app
			// can tell one network from another.
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			Shadows.shadowOf(info).setExtraInfo(name);
		}
		Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		// A sticky broadcast also reaches receivers that register after it was sent.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Launches the app through the manifest's launcher intent and waits for the login screen. */
	public static LoginActivity start() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Host.launch(launch);
		// Waits up to 10 s and requires exactly LoginActivity, so a subclass of it would not
		// count.
		if (!Host.waitFor(() -> Host.current() != null && Host.current().getClass() == LoginActivity.class, 10000)) {
			throw new AssertionError("no login screen, at " + Host.current());
		}
		return (LoginActivity) Host.current();
	}

	/** Types the domain, user and password on the login screen and presses Log in. */
	public static void typeLogin(Activity login, String domain, String user, String password) {
		((TextView) login.findViewById(R.id.edit_login_domain)).setText(domain);
		((TextView) login.findViewById(R.id.edit_login_username)).setText(user);
		((TextView) login.findViewById(R.id.edit_login_password)).setText(password);
		// The fields are filled in before the click, so the login reads all three values.
		login.findViewById(R.id.btn_login_login).performClick();
	}

	/** From the start to the main menu, logged in with the seed account. */
	public static MainMenuActivity login(AccountServer server) {
		typeLogin(start(), server.getDomain(), server.getUsername(), server.getPassword());
		// Twenty seconds covers the network requests and the SIP registration that happen between
		// the login screen and the main menu.
		if (!Host.waitForActivity(MainMenuActivity.class, 20000)) {
			throw new AssertionError("no main menu, at " + Host.current());
		}
		return (MainMenuActivity) Host.current();
	}

	/**
	 * getDeclaredField looks only at the object's own class, so a field declared in a superclass
	 * throws NoSuchFieldException.
	 */
	public static Object get(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	public static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/**
	 * Passing null as the instance works only for static fields; for an instance field, set
	 * throws.
	 */
	public static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
