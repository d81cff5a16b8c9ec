// The start: the host's launcher of the app on Robolectric (see the class comment).
package se.dalnetro.mymmxtc.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;

/**
 * The start: runs the app on its host, Robolectric, as a device would. It starts the account
 * server stand-in, launches the app through the manifest's launcher intent, and writes a PNG of
 * each screen it reaches to target/: the splash, the login screen, then the main menu after
 * logging in with the seed account.
 */
public class Launcher {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	public static class Run {
		@Test
		public void start() throws Exception {
			ShadowLog.stream = new PrintStream(new FileOutputStream("target/logcat.log"), true);
			AccountServer server = AccountServer.start();
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			System.out.println("Launching " + launch.getComponent().getClassName());
			Host.launch(launch);
			Host.run();
			System.out.println("Screen: " + Host.screenshot("start-1-splash"));

			if (!Host.waitFor(() -> Host.current() != null && Host.current().getClass() == LoginActivity.class, 10000)) {
				throw new AssertionError("no login screen, at " + Host.current());
			}
			System.out.println("Screen: " + Host.screenshot("start-2-login"));

			Activity login = Host.current();
			((TextView) login.findViewById(R.id.edit_login_domain)).setText(server.getDomain());
			((TextView) login.findViewById(R.id.edit_login_username)).setText(server.getUsername());
			((TextView) login.findViewById(R.id.edit_login_password)).setText(server.getPassword());
			login.findViewById(R.id.btn_login_login).performClick();
			if (!Host.waitForActivity(MainMenuActivity.class, 20000)) {
				throw new AssertionError("no main menu, at " + Host.current());
			}
			Host.waitFor(() -> false, 1000);
			System.out.println("Screen: " + Host.screenshot("start-3-mainmenu"));
			server.stop();
		}
	}
}
