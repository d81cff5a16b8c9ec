// Stand-in for the Android system's part that Robolectric only records (see the class comment).
package se.dalnetro.mymmxtc.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part: what Android's system does for the app on a device, played on Robolectric,
 * which only records startActivity, startService and stopService. It creates the activities and
 * services the app starts, keeps the activity stack (pause, stop, finish, results, CLEAR_TOP),
 * runs posted work, and writes PNGs of the screens to target/.
 */
public final class Host {
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	private Host() {
	}

	public static void reset() {
		stack.clear();
		paused.clear();
		callers.clear();
		services.clear();
	}

	/** Launches an activity as the launcher or another app would. */
	public static Activity launch(Intent intent) {
		// A connected device holds the sticky connectivity broadcast, which a receiver gets on registering.
		// Only at the app's start: sent again, it would reach the app's receiver as a network change.
		if (stack.isEmpty()) {
			application().sendStickyBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		}
		start(intent, -1, null);
		return current();
	}

	/** The user leaves the app (Home): its top activity pauses and stops. */
	public static void home() {
		ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
		pause(top);
		// Only pause and stop run here. Android also calls onSaveInstanceState when the user
		// leaves for Home, and this stub never does.
		top.stop();
	}

	/** The user returns to the app: its top activity restarts and resumes. */
	public static void returnToApp() {
		paused.remove(current());
		stack.get(stack.size() - 1).restart().resume();
	}

	public static Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		return controller == null ? null : (T) controller.get();
	}

	/** Runs the system until nothing more is pending: posted work, started components, finishes. */
	public static void run() {
		ShadowApplication app = Shadows.shadowOf(application());
		// After 50 rounds this stops, even if work is still pending. Android's system keeps
		// running with no such cap.
		for (int round = 0; round < 50; round++) {
			// The system's clock keeps the time of day, as on a device: Robolectric's stands still, and
			// the app's System.currentTimeMillis() reads it as uptimeMillis().
			long lag = System.currentTimeMillis() - android.os.SystemClock.uptimeMillis();
			if (lag > 0) {
				org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(lag));
			}
			ShadowLooper.idleMainLooper();
			boolean changed = false;
			Intent intent;
			while ((intent = app.getNextStartedService()) != null) {
				startService(intent);
				changed = true;
			}
			while ((intent = app.getNextStoppedService()) != null) {
				stopService(intent.getComponent().getClassName());
				changed = true;
			}
			for (String name : new ArrayList<>(services.keySet())) {
				if (Shadows.shadowOf(services.get(name).get()).isStoppedBySelf()) {
					stopService(name);
					changed = true;
				}
			}
			// Robolectric logs each start twice (with its request code, and without), newest last; only
			// the first log is read. Clearing the other could drop a start that another thread (Core's
			// timer) logs meanwhile.
			List<org.robolectric.shadows.ShadowActivity.IntentForResult> started = new ArrayList<>();
			org.robolectric.shadows.ShadowActivity.IntentForResult next;
			while ((next = app.getNextStartedActivityForResult()) != null) {
				started.add(0, next);
			}
			Activity caller = current();
			for (org.robolectric.shadows.ShadowActivity.IntentForResult start : started) {
				start(start.intent, start.requestCode, start.requestCode >= 0 ? caller : null);
				changed = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					finish(i);
					changed = true;
				}
			}
			if (!changed) {
				return;
			}
		}
	}

	/** Runs the system until the condition holds (work on other threads is waited for). */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			run();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public static boolean waitForActivity(Class<? extends Activity> type, long millis) {
		return waitFor(() -> type.isInstance(current()), millis);
	}

	/** Writes a PNG of the current screen, and of the dialogs showing over it, to target/NAME.png. */
	public static File screenshot(String name) {
		View view = current().getWindow().getDecorView();
		if (view.isLayoutRequested()) {
			// Lays out what changed since the last frame, as the frame before drawing does.
			view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
			view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!dialog.isShowing()) {
				continue;
			}
			View dialogView = dialog.getWindow().getDecorView();
			canvas.save();
			canvas.translate((view.getWidth() - dialogView.getWidth()) / 2f, (view.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
			canvas.restore();
		}
		File file = new File("target", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return file;
	}

	private static Application application() {
		return RuntimeEnvironment.getApplication();
	}

	@SuppressWarnings("unchecked")
	private static void start(Intent intent, int requestCode, Activity caller) {
		// An intent without a component starts nothing here. Android resolves such an intent
		// through intent filters, and throws ActivityNotFoundException when none matches.
		if (intent.getComponent() == null) {
			return;
		}
		Class<? extends Activity> type;
		try {
			type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return;
		}
		// The activity that is found is always kept, and it gets the intent through newIntent. In
		// Android, a standard launch mode activity started without FLAG_ACTIVITY_SINGLE_TOP is
		// instead finished and created again.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (type.isInstance(stack.get(i).get())) {
					while (stack.size() - 1 > i) {
						finish(stack.size() - 1);
					}
					stack.get(i).newIntent(intent);
					if (paused.remove(current())) {
						stack.get(i).restart().resume();
					}
					return;
				}
			}
		}
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null) {
			pause(below);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		stack.add(controller);
		if (caller != null) {
			callers.put(controller.get(), new Object[] { caller, intent });
		}
		controller.setup();
		if (below != null && !below.get().isFinishing()) {
			below.stop();
		}
	}

	private static final java.util.Set<Activity> paused = new java.util.HashSet<>();

	/** Android pauses the activity below before the next one resumes, once. */
	private static void pause(ActivityController<? extends Activity> controller) {
		if (paused.add(controller.get())) {
			controller.pause();
		}
	}

	private static final Map<Activity, Object[]> callers = new HashMap<>();

	private static void finish(int index) {
		ActivityController<? extends Activity> controller = stack.remove(index);
		Activity activity = controller.get();
		boolean top = index == stack.size();
		pause(controller);
		controller.stop().destroy();
		paused.remove(activity);
		Object[] caller = callers.remove(activity);
		if (caller != null) {
			org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(activity);
			Shadows.shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], shadow.getResultCode(), shadow.getResultIntent());
		}
		if (top && !stack.isEmpty() && !current().isFinishing()) {
			paused.remove(current());
			stack.get(stack.size() - 1).restart().resume();
		}
	}

	@SuppressWarnings("unchecked")
	private static void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				return;
			}
			services.put(name, controller);
		}
		// Every start passes flags 0 and startId 1. Android gives each start of a service a new,
		// rising startId.
		controller.withIntent(intent).startCommand(0, 1);
	}

	private static void stopService(String name) {
		ServiceController<? extends Service> controller = services.remove(name);
		if (controller != null) {
			controller.destroy();
		}
	}
}
