/*
 * Checks the first start with nothing stored. The launcher intent must name the splash screen, and
 * starting the app must end on the login screen, showing the domain field and the login button,
 * with CoreService running.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.SplashScreenActivity;
import se.dalnetro.mymmxtc.base.CoreService;
import se.dalnetro.mymmxtc.host.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		AppRun.fresh();
	}

	@Test
	public void launcherShowsSplashThenLoginScreenWhenNoLoginIsStored() {
		android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
		android.content.Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The component is read from the package manager, so this checks what the app declares as
		// its launcher entry.
		assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());

		LoginActivity login = AppRun.start();

		assertNotNull(Host.service(CoreService.class));
		assertTrue(login.findViewById(R.id.edit_login_domain).isShown());
		assertTrue(login.findViewById(R.id.btn_login_login).isShown());
	}
}
