/*
 * Drives the settings screens end to end under Robolectric. Each test starts from a fresh app
 * state, with a newly started in-memory account server and a network named home. It logs in, opens
 * the settings tab and one category, changes controls and saves. It then checks the shadow engine,
 * Core's Settings and the stored Preferences, often again after restart, which simulates a new
 * process. The static helpers find category rows by their label, click only views that are shown
 * and enabled, pick list choices and colour swatches, and answer the latest alert dialog; most of
 * them follow each click with Host.run. setUp must run before any helper, since logging in needs
 * the server it starts.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.CallingActivity;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.activity.IncomingCallActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreService;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;
import se.dalnetro.mymmxtc.base.Preferences;
import se.dalnetro.mymmxtc.base.Settings;
import se.dalnetro.mymmxtc.host.AccountServer;
import se.dalnetro.mymmxtc.tabview.DialerTabView;
import se.dalnetro.mymmxtc.host.Host;
import se.dalnetro.mymmxtc.host.ShadowCore;
import se.dalnetro.mymmxtc.ui.DialogList;

/** The settings screens, from the main menu's settings tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	/**
	 * Created anew by setUp for every test and stopped in tearDown; open and AppRun.login take it
	 * so the app logs in against its accounts.
	 */
	private AccountServer server;

	@Before
	public void setUp() throws Exception {
		AppRun.fresh();
		server = AccountServer.start();
		// The network name matters: protocolSavedForTheNetworkIsUsedAfterNewLogin finds the saved
		// protocol under the key home_tcp, so the two must agree.
		AppRun.network("home");
	}

	@After
	public void tearDown() {
		// Runs after a failed test as well. In
		// networkTestGoesOnWhenTheAccountServerCannotBeReached the server has already been stopped
		// by the test body before this runs.
		server.stop();
	}

	/** Logs in, opens the settings tab and the category named name. */
	static Activity open(AccountServer server, int name) {
		MainMenuActivity main = AppRun.login(server);
		main.findViewById(R.id.image_mainmenu_settings).performClick();
		// The run after the click lets the settings list fill before category looks at its rows.
		Host.run();
		category(main, name);
		return main;
	}

	/**
	 * Searches only the list's current child views for an exact match of the resolved label and
	 * clicks the first match. A row that has no child view at the moment is not found, and the
	 * method then fails with an AssertionError naming the label.
	 */
	static void category(Activity a, int name) {
		ListView list = (ListView) a.findViewById(R.id.list_settings_list);
		String text = a.getString(name);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (text.equals(((TextView) row.findViewById(R.id.label_category_text)).getText().toString())) {
				row.performClick();
				Host.run();
				return;
			}
		}
		throw new AssertionError("no category " + text);
	}

	/**
	 * Presses button, a DialogInterface.BUTTON_ constant, on the dialog Robolectric recorded last.
	 * The dialog is returned so the caller can read its message after the press. This fails if
	 * that dialog is no longer showing, and the cast fails if the latest dialog is not an
	 * AlertDialog.
	 */
	static AlertDialog answer(int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		Host.run();
		return dialog;
	}

	/**
	 * Reads the message from the Robolectric shadow rather than from the view; general calls this
	 * on the dialog that answer has just pressed.
	 */
	static String message(AlertDialog dialog) {
		return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void general() throws Exception {
		// a missed call to fill the history
		MainMenuActivity main = AppRun.login(server);
		// The call is cancelled before it is answered, which leaves exactly one history entry; the
		// clear-history step below needs a non-empty history so that the drop to zero shows.
		ShadowCore.incomingCall("<sip:1002@127.0.0.1>", 1, 1, 1);
		assertTrue(Host.waitForActivity(IncomingCallActivity.class, 5000));
		ShadowCore.incomingCallCancelled();
		assertTrue(Host.waitForActivity(MainMenuActivity.class, 5000));
		assertEquals(1, Core.getInstance().getCallHistoryList().size());

		main.findViewById(R.id.image_mainmenu_settings).performClick();
		Host.run();
		Host.screenshot("issue5-1-settings-list");
		category(main, R.string.button_settings_general);
		CheckBox save = (CheckBox) main.findViewById(R.id.check_settings_general_always_save_text_conversations);
		assertTrue(save.isShown());
		// The box starts unticked; after No, and after the category is reopened, it must still
		// read unticked.
		assertFalse(save.isChecked());
		save.performClick();
		Host.run();
		// The enabled Save button shows the screen counts the tick as a change, which is what
		// makes Back ask before leaving.
		assertTrue(main.findViewById(R.id.btn_settings_save).isEnabled());
		Host.screenshot("issue5-1-general");

		// Back with the change unsaved asks first; No leaves without saving
		main.findViewById(R.id.btn_settings_back).performClick();
		Host.run();
		Host.screenshot("issue5-1-unsaved-question");
		// answer presses No and returns the dialog, whose message must be the unsaved-settings
		// question. The list showing again and the value still false prove that No left without
		// saving.
		assertEquals(main.getString(R.string.label_settings_message_unsaved_settings_question), message(answer(DialogInterface.BUTTON_NEGATIVE)));
		assertTrue(main.findViewById(R.id.list_settings_list).isShown());
		assertFalse(Core.getInstance().getSettings().isAlwaysSaveTextConversations());

		// Save stores it
		category(main, R.string.button_settings_general);
		save = (CheckBox) main.findViewById(R.id.check_settings_general_always_save_text_conversations);
		assertFalse(save.isChecked());
		save.performClick();
		// No Host.run follows the tick; the run after Save settles both clicks.
		main.findViewById(R.id.btn_settings_save).performClick();
		Host.run();
		assertTrue(main.findViewById(R.id.list_settings_list).isShown());
		assertTrue(Core.getInstance().getSettings().isAlwaysSaveTextConversations());
		// The value reaches the persisted preferences as text, not only the in-memory Settings.
		assertEquals("true", Preferences.get("alwaysSaveTextConversations", ""));

		// Clear history asks, then empties it
		category(main, R.string.button_settings_general);
		assertTrue(((CheckBox) main.findViewById(R.id.check_settings_general_always_save_text_conversations)).isChecked());
		main.findViewById(R.id.btn_settings_general_clear_history).performClick();
		Host.run();
		Host.screenshot("issue5-1-clear-history-question");
		assertEquals(main.getString(R.string.label_settings_general_clear_history_question), message(answer(DialogInterface.BUTTON_POSITIVE)));
		assertEquals(0, Core.getInstance().getCallHistoryList().size());
		// Back with no unsaved change leaves the category; the history tab is then opened for the
		// screenshot of the emptied list.
		main.findViewById(R.id.btn_settings_back).performClick();
		Host.run();
		main.findViewById(R.id.image_mainmenu_history).performClick();
		Host.run();
		Host.screenshot("issue5-1-history-empty");
	}

	/** Picks choice index of the choice button id through its list. */
	static void choose(Activity a, int id, int index) {
		View button = a.findViewById(id).findViewById(R.id.btn_setting_button);
		assertTrue(button.isShown() && button.isEnabled());
		button.performClick();
		DialogList list = (DialogList) a.findViewById(R.id.settings_choice_dialog_list);
		assertTrue(list.isShown());
		list.getItems().get(index).performClick();
		list.findViewById(R.id.btn_dialoglist_select).performClick();
		Host.run();
		assertFalse(list.isShown());
	}

	/**
	 * Sets the text directly, with no shown or enabled check and no Host.run; in network the typed
	 * values are applied only through the later Save.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Checks shown and enabled at once, with no Host.run beforehand as Ui.click has, then clicks
	 * and runs.
	 */
	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue(v.isShown() && v.isEnabled());
		v.performClick();
		Host.run();
	}

	@Test
	public void network() throws Exception {
		// Changes the test account's live login answer before open logs in, so this login reads
		// enableSrtp as 1.
		server.login("anna").put("enableSrtp", 1);
		Activity main = open(server, R.string.button_settings_network);
		ShadowCore.Engine engine = ShadowCore.engine();
		// automatic settings take over STUN, media proxy and protocol
		CheckBox automatic = (CheckBox) main.findViewById(R.id.check_settings_network_use_automatic_settings);
		// Automatic settings start ticked and keep the STUN box disabled, so STUN can only be
		// clicked after automatic is unticked, because click asserts enabled.
		assertTrue(automatic.isChecked());
		assertFalse(main.findViewById(R.id.check_settings_network_use_stun).isEnabled());
		Host.screenshot("issue5-2-network-automatic");

		// The minimum is out of range and larger than the maximum on purpose; the checks after the
		// save show both corrected.
		type(main, R.id.edit_settings_network_media_port_interval_min, "70000");
		type(main, R.id.edit_settings_network_media_port_interval_max, "2005");
		// Typed without a scheme; the engine receives it with sip: in front, as checked below.
		type(main, R.id.edit_settings_network_sip_route, "proxy.example.net");
		// Unticking automatic enables the STUN, media proxy and protocol controls clicked next;
		// click would fail on any of them still disabled.
		click(main, R.id.check_settings_network_use_automatic_settings);
		click(main, R.id.check_settings_network_use_stun);
		click(main, R.id.check_settings_network_use_media_proxy);
		choose(main, R.id.btn_settings_protocol, 1);
		choose(main, R.id.btn_settings_encryption, 1);
		Host.screenshot("issue5-2-network-manual");
		// Registration count before Save. Waiting for two more, and for registered to be true,
		// shows the engine registered again after the change.
		int registrations = engine.registrations;
		click(main, R.id.btn_settings_save);
		// The media-proxy flag reaches the account server through its setUseMediaProxy call, so
		// this wait also covers that HTTPS round trip.
		assertTrue(Host.waitFor(() -> server.useMediaProxy("anna") && engine.registrations >= registrations + 2 && engine.registered, 5000));

		// 70000 wraps to 6024, then min and max swap
		assertEquals(2005, engine.portMin);
		assertEquals(6024, engine.portMax);
		assertEquals("sip:proxy.example.net", engine.route);
		assertTrue(engine.useStun);
		assertEquals(1, engine.protocol);
		assertEquals(1, engine.encryption);
		// Manual mode stores the protocol under this custom key, unlike the per-network key that
		// protocolSavedForTheNetworkIsUsedAfterNewLogin checks.
		assertEquals("true", Preferences.get("__CUSTOM_PROTOCOL__tcp", ""));
		assertTrue(main.findViewById(R.id.list_settings_list).isShown());

		// the corrected range is shown; automatic settings run the network test
		category(main, R.string.button_settings_network);
		assertEquals("2005", ((TextView) main.findViewById(R.id.edit_settings_network_media_port_interval_min)).getText().toString());
		assertEquals("6024", ((TextView) main.findViewById(R.id.edit_settings_network_media_port_interval_max)).getText().toString());
		assertEquals("TCP", ((TextView) main.findViewById(R.id.btn_settings_protocol).findViewById(R.id.label_setting_choice_text)).getText().toString());
		// Ticking automatic again and saving runs the network test; the detection address is
		// cleared first, so the wait can only pass once the test sets it anew.
		click(main, R.id.check_settings_network_use_automatic_settings);
		engine.detectionAddress = null;
		click(main, R.id.btn_settings_save);
		Host.screenshot("issue5-2-network-testing");
		// The wait also requires Core to report its dialog dismissed, so the test has finished
		// before the checks below.
		assertTrue(Host.waitFor(() -> engine.detectionAddress != null && Core.getInstance().isDialogDismissed(), 5000));
		// The network test addressed the autodetect user at the account server's host.
		assertEquals("sip:autodetect@127.0.0.1", engine.detectionAddress);
		// Going back to automatic settings turned the media proxy off again at the server.
		assertFalse(server.useMediaProxy("anna"));
		assertTrue(engine.registered);
		Host.screenshot("issue5-2-network-tested");

		// the saved range reaches the engine at the next start
		restart();
		assertEquals(2005, ShadowCore.engine().portMin);
		assertEquals(6024, ShadowCore.engine().portMax);
	}

	@Test
	public void networkTestGoesOnWhenTheAccountServerCannotBeReached() throws Exception {
		Activity main = open(server, R.string.button_settings_network);
		ShadowCore.Engine engine = ShadowCore.engine();
		// The first round unticks automatic and saves, so the later tick is a change that starts
		// the network test.
		click(main, R.id.check_settings_network_use_automatic_settings);
		click(main, R.id.btn_settings_save);
		assertTrue(Host.waitFor(() -> engine.registered && Core.getInstance().isDialogDismissed(), 5000));
		category(main, R.string.button_settings_network);
		click(main, R.id.check_settings_network_use_automatic_settings);
		// The server stops only after login and the first save. The network test must still end
		// with a registered engine and a closed dialog within the longer 10 s wait.
		server.stop();
		engine.detectionAddress = null;
		click(main, R.id.btn_settings_save);
		assertTrue(Host.waitFor(() -> engine.detectionAddress != null && Core.getInstance().isDialogDismissed(), 10000));
		assertTrue(engine.registered);
	}

	/** The app's process ends and starts again (memory gone, files kept); it logs in as stored. */
	static MainMenuActivity restart() throws Exception {
		AppRun.fresh();
		java.lang.reflect.Field core = myMMXtcApplication.class.getDeclaredField("core");
		core.setAccessible(true);
		core.set(RuntimeEnvironment.getApplication(), null);
		AppRun.setStatic(CoreService.class, "instance", null);
		Context context = RuntimeEnvironment.getApplication();
		Host.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		assertTrue(Host.waitForActivity(MainMenuActivity.class, 20000));
		return (MainMenuActivity) Host.current();
	}

	@Test
	public void protocolSavedForTheNetworkIsUsedAfterNewLogin() throws Exception {
		Activity main = open(server, R.string.button_settings_network);
		ShadowCore.Engine engine = ShadowCore.engine();
		// Protocol 0 at first; the choice picked below is index 1, read back as TCP.
		assertEquals(0, engine.protocol);
		// a protocol change in automatic mode tests the network again (gap 6)
		click(main, R.id.check_settings_network_use_automatic_settings);
		choose(main, R.id.btn_settings_protocol, 1);
		click(main, R.id.check_settings_network_use_automatic_settings);
		engine.detectionAddress = null;
		click(main, R.id.btn_settings_save);
		assertTrue(Host.waitFor(() -> engine.detectionAddress != null && engine.registered && Core.getInstance().isDialogDismissed(), 5000));
		assertEquals(1, engine.protocol);
		// The key joins the network name from setUp with the protocol name: home plus _tcp.
		assertEquals("true", Preferences.get("home_tcp", ""));

		main = restart();
		// After restart on the same network, Settings and the engine both come back with protocol
		// 1.
		assertEquals(1, Core.getInstance().getSettings().getProtocol());
		assertEquals(1, ShadowCore.engine().protocol);
		main.findViewById(R.id.image_mainmenu_settings).performClick();
		Host.run();
		category(main, R.string.button_settings_network);
		assertEquals("TCP", ((TextView) main.findViewById(R.id.btn_settings_protocol).findViewById(R.id.label_setting_choice_text)).getText().toString());
		Host.screenshot("issue5-2-network-after-new-login");
	}

	/** Picks swatch index in the colour picker of the colour button id. */
	static void pickColor(Activity a, int id, int index) {
		a.findViewById(id).findViewById(R.id.btn_setting_button).performClick();
		View picker = a.findViewById(R.id.settings_colorpicker);
		assertTrue(picker.isShown());
		// The swatch is looked up by the resource name colorpicker_color_ followed by index, so
		// index must match a swatch defined in the app's resources.
		a.findViewById(a.getResources().getIdentifier("colorpicker_color_" + index, "id", a.getPackageName())).performClick();
		Host.run();
		Host.screenshot("issue5-3-text-colorpicker-" + index);
		a.findViewById(R.id.btn_colorpicker_select).performClick();
		Host.run();
		assertFalse(picker.isShown());
		// Select must close both the picker and the settings dialog around it.
		assertFalse(a.findViewById(R.id.settings_dialog).isShown());
	}

	@Test
	public void text() throws Exception {
		server.login("anna").put("availableMedia", "3");
		Activity main = open(server, R.string.button_settings_text);
		Settings settings = Core.getInstance().getSettings();
		// with no video, white text on the white default background was made black at login
		assertEquals(Color.BLACK, settings.getSentTextColor());
		// The colours that swatches 3 and 6 are expected to give; swatch 9 is expected to give
		// black, as the checks after Save show.
		int light = Color.rgb(241, 241, 241), yellow = Color.rgb(255, 218, 3);
		pickColor(main, R.id.btn_settings_text_sent_color, 3);
		pickColor(main, R.id.btn_settings_text_received_color, 6);
		pickColor(main, R.id.btn_settings_text_received_backgroundcolor, 9);
		// Size choices at index 2 and 3 come out as 26 and 32 scaled pixels in the call below.
		choose(main, R.id.btn_settings_text_sent_size, 2);
		choose(main, R.id.btn_settings_text_received_size, 3);
		Host.screenshot("issue5-3-text");
		click(main, R.id.btn_settings_save);
		assertEquals(light, settings.getSentTextColor());
		assertEquals(yellow, settings.getReceivedTextColor());
		assertEquals(Color.BLACK, settings.getReceivedBackgroundColor());
		// Stored as the decimal text of the colour's int, which is negative because its alpha byte
		// is full: Color.rgb sets alpha to 255, so the sign bit is set.
		assertEquals("" + yellow, Preferences.get("receivedTextColor", ""));

		// at the next login the light grey on white is made black; yellow on black is clear enough
		restart();
		settings = Core.getInstance().getSettings();
		assertEquals(Color.BLACK, settings.getSentTextColor());
		assertEquals(yellow, settings.getReceivedTextColor());
		// The call is answered so the in-call screen, where the saved colours and sizes apply, is
		// shown.
		ShadowCore.incomingCall("<sip:1002@127.0.0.1>", 0, 1, 1);
		assertTrue(Host.waitForActivity(IncomingCallActivity.class, 5000));
		click(Host.current(), R.id.btn_incomingcall_answer);
		assertTrue(Host.waitForActivity(InCallActivity.class, 5000));
		ShadowCore.receiveText("Hello");
		Activity call = Host.current();
		TextView sent = (TextView) call.findViewById(R.id.edit_incall_sent_text);
		TextView received = (TextView) call.findViewById(R.id.edit_incall_received_text);
		assertTrue(Host.waitFor(() -> received.getText().toString().contains("Hello"), 5000));
		sent.append("Hi");
		Host.run();
		Host.screenshot("issue5-3-incall-text");
		assertEquals(Color.BLACK, sent.getCurrentTextColor());
		assertEquals(Color.WHITE, ((ColorDrawable) sent.getBackground()).getColor());
		assertEquals(yellow, received.getCurrentTextColor());
		assertEquals(Color.BLACK, ((ColorDrawable) received.getBackground()).getColor());
		// Text sizes are compared in pixels: sp times scaledDensity. For example, 26 sp at a
		// density of 1.5 gives 39.0 px; the 0.01 allows for float rounding.
		float px = call.getResources().getDisplayMetrics().scaledDensity;
		assertEquals(26 * px, sent.getTextSize(), 0.01);
		assertEquals(32 * px, received.getTextSize(), 0.01);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void media() throws Exception {
		Activity main = open(server, R.string.button_settings_media);
		ShadowCore.Engine engine = ShadowCore.engine();
		assertTrue(engine.useAudio);
		// Each click flips a box from its starting state; the engine only sees the changes after
		// Save.
		click(main, R.id.check_settings_media_use_audio);
		click(main, R.id.check_settings_media_echo_cancelation);
		click(main, R.id.check_settings_media_gain_control);
		click(main, R.id.btn_settings_save);
		assertFalse(engine.useAudio);
		assertFalse(engine.echoCancellation);
		assertFalse(engine.agc);

		category(main, R.string.button_settings_media);
		click(main, R.id.check_settings_media_echo_cancelation);
		click(main, R.id.check_settings_media_gain_control);
		// The 300 asserted next is the score the shadow engine gives for this core count.
		engine.cpuCores = 3;
		click(main, R.id.btn_settings_media_run_cpu_test);
		assertEquals("300", text(main, R.id.text_settings_cpu_score));
		Host.screenshot("issue5-4-media");
		// The score is saved together with the two boxes; after restart the engine must start with
		// 300.
		click(main, R.id.btn_settings_save);
		assertTrue(engine.echoCancellation);
		assertTrue(engine.agc);

		// all kept for the next start
		main = restart();
		engine = ShadowCore.engine();
		assertFalse(engine.useAudio);
		assertTrue(engine.echoCancellation && engine.agc);
		assertEquals(300, engine.cpuScore);
		main.findViewById(R.id.image_mainmenu_settings).performClick();
		Host.run();
		category(main, R.string.button_settings_media);
		assertFalse(((CheckBox) main.findViewById(R.id.check_settings_media_use_audio)).isChecked());
		assertEquals("300", text(main, R.id.text_settings_cpu_score));
		Host.screenshot("issue5-4-media-after-restart");
	}

	@Test
	public void incomingCallFlash() throws Exception {
		// the device has a camera with a torch
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		// The test relies on the app reading this same Parameters object, because it later watches
		// torch.getFlashMode to see the torch switch.
		Camera camera = Camera.open();
		Camera.Parameters torch = camera.getParameters();
		torch.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		// The device now offers both off and torch modes.
		Shadows.shadowOf(torch).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		camera.release();

		Activity main = open(server, R.string.button_settings_incoming_call);
		CheckBox flash = (CheckBox) main.findViewById(R.id.check_settings_incoming_call_use_flash);
		// With a torch present, the flash box starts ticked.
		assertTrue(flash.isChecked());
		Host.screenshot("issue5-5-incoming-call");
		click(main, R.id.btn_settings_back);

		// the torch goes on and off while the call rings
		ShadowCore.incomingCall("<sip:1002@127.0.0.1>", 1, 1, 1);
		assertTrue(Host.waitForActivity(IncomingCallActivity.class, 5000));
		// The torch must be on, then off, then on again, each within 3 s, which shows blinking
		// rather than a single switch.
		assertTrue(Host.waitFor(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(torch.getFlashMode()), 3000));
		Host.screenshot("issue5-5-ringing-flash");
		assertTrue(Host.waitFor(() -> Camera.Parameters.FLASH_MODE_OFF.equals(torch.getFlashMode()), 3000));
		assertTrue(Host.waitFor(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(torch.getFlashMode()), 3000));
		click(Host.current(), R.id.btn_incomingcall_decline);
		assertTrue(Host.waitForActivity(MainMenuActivity.class, 5000));
		// Resets the watched mode, so the no-flash check starts from dark even if the decline left
		// the torch on.
		torch.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

		// without flash it stays dark
		category(main, R.string.button_settings_incoming_call);
		click(main, R.id.check_settings_incoming_call_use_flash);
		click(main, R.id.btn_settings_save);
		assertFalse(Core.getInstance().getSettings().isUseFlash());
		assertEquals("false", Preferences.get("useFlash", ""));
		ShadowCore.incomingCall("<sip:1002@127.0.0.1>", 1, 1, 1);
		assertTrue(Host.waitForActivity(IncomingCallActivity.class, 5000));
		// A condition that is never true just lets 1.5 s pass while the call rings, time in which
		// a blink would have shown.
		Host.waitFor(() -> false, 1500);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, torch.getFlashMode());
	}

	@Test
	public void mediaMailCallButtonCallsTheBox() throws Exception {
		Activity main = open(server, R.string.button_settings_media_mail);
		Host.screenshot("issue5-6-media-mail");
		click(main, R.id.btn_settings_media_mail_call);
		// The media-mail call button must open the calling screen with an outgoing call in the
		// engine.
		assertTrue(Host.waitFor(() -> Host.current() instanceof CallingActivity && ShadowCore.engine().call != null, 5000));
		assertEquals("sip:mediamail@127.0.0.1", ShadowCore.engine().call.address);
		Host.screenshot("issue5-6-calling-media-mail");
	}

	/** Opens the codec list of button id; returns its rows' names and checks. */
	static String codecList(Activity a, int id) {
		click(a, id);
		DialogList list = (DialogList) a.findViewById(R.id.settings_network_dialog_list);
		assertTrue(list.isShown());
		StringBuilder rows = new StringBuilder();
		for (View item : list.getItems()) {
			// Hidden rows are skipped, so only the codecs the list offers are read.
			if (item.getVisibility() == View.VISIBLE) {
				// Each row adds its name, then + when ticked or - when not, then a space, for
				// example "t140+ red+ "; trim drops the last space.
				rows.append(((CheckBox) item).getText()).append(((CheckBox) item).isChecked() ? "+ " : "- ");
			}
		}
		return rows.toString().trim();
	}

	@Test
	public void codecs() throws Exception {
		// The account offers four audio codecs, but AMR does not reach the engine's audio list
		// asserted below, and the /8000 suffix is gone from PCMU.
		server.login("anna").put("audioCodecs", "PCMU/8000,PCMA,AMR,speex");
		Activity main = open(server, R.string.button_settings_codecs);
		ShadowCore.Engine engine = ShadowCore.engine();
		assertEquals("[H264, H263]", engine.codecs.get(0).toString());
		assertEquals("[PCMU, PCMA, speex]", engine.codecs.get(1).toString());
		assertEquals("[t140, red]", engine.codecs.get(2).toString());
		assertEquals("t140+ red+", codecList(main, R.id.btn_settings_codecs_text));
		main.findViewById(R.id.settings_dialog).performClick();
		assertEquals("PCMU+ PCMA+ speex+", codecList(main, R.id.btn_settings_codecs_audio));
		DialogList list = (DialogList) main.findViewById(R.id.settings_network_dialog_list);
		// Item 1 is PCMA; clicking it unticks it, so after select and save the engine keeps PCMU
		// and speex.
		list.getItems().get(1).performClick();
		Host.run();
		Host.screenshot("issue5-7-codecs-audio");
		list.findViewById(R.id.btn_dialoglist_select).performClick();
		Host.run();
		assertFalse(list.isShown());
		click(main, R.id.btn_settings_save);
		assertEquals("[PCMU, speex]", engine.codecs.get(1).toString());
		// Changing the audio list leaves the video list untouched.
		assertEquals("[H264, H263]", engine.codecs.get(0).toString());

		main = restart();
		assertEquals("[PCMU, speex]", ShadowCore.engine().codecs.get(1).toString());
		main.findViewById(R.id.image_mainmenu_settings).performClick();
		Host.run();
		category(main, R.string.button_settings_codecs);
		// After restart PCMA still appears, now unticked: the codec stays as a row but leaves the
		// engine's list.
		assertEquals("PCMU+ PCMA- speex+", codecList(main, R.id.btn_settings_codecs_audio));
		Host.screenshot("issue5-7-codecs-after-restart");
	}

	@Test
	public void about() throws Exception {
		Activity main = open(server, R.string.button_settings_about);
		Host.screenshot("issue5-8-about");
		assertEquals("anna", text(main, R.id.label_about_username));
		assertEquals("Anna Andersson", text(main, R.id.label_about_displayname));
		assertEquals("1001@127.0.0.1", text(main, R.id.label_about_sipaddress));
		// The registrar shown is the domain typed at login, host and port.
		assertEquals(server.getDomain(), text(main, R.id.label_about_registrar));
		assertEquals(main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName, text(main, R.id.label_about_version));
		String[] pages = { "copying.txt", "readme.txt" };
		int[] links = { R.id.label_about_licence, R.id.label_about_copyright };
		// For each link, the web view must load the matching asset, the asset must exist (open
		// throws otherwise), and the back button must return to the about details.
		for (int i = 0; i < 2; i++) {
			click(main, links[i]);
			WebView web = (WebView) main.findViewById(R.id.web_about_web);
			assertTrue(web.isShown());
			assertEquals("file:///android_asset/" + pages[i], Shadows.shadowOf(web).getLastLoadedUrl());
			main.getAssets().open(pages[i]).close();
			Host.screenshot("issue5-8-about-" + pages[i]);
			click(main, R.id.btn_about_web_back);
			assertEquals("anna", text(main, R.id.label_about_username));
		}
		// Back returns to the settings list
		main.onBackPressed();
		Host.run();
		assertTrue(main.findViewById(R.id.list_settings_list).isShown());
	}

	@Test
	public void defaultTabOpensWhateverTabsAreVisible() throws Exception {
		// Both values go into the live login answer before logging in, so the main menu is built
		// from them.
		server.login("anna").put("visibleTabs", "dialer,contacts");
		server.login("anna").put("defaultTab", "dialer");
		MainMenuActivity main = AppRun.login(server);
		Host.screenshot("issue5-9-default-tab");
		// History and messages are hidden by visibleTabs, while the dialer opens as the active
		// tab.
		assertFalse(main.findViewById(R.id.view_main_history).isShown());
		assertFalse(main.findViewById(R.id.view_main_messages).isShown());
		assertTrue(main.findViewById(R.id.view_main_contacts).isShown());
		assertTrue(main.findViewById(R.id.edit_dialer_address).isShown());
		assertTrue(main.getTab().getActiveView() instanceof DialerTabView);
	}
}
