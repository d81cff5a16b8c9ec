package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.CallingActivity;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.ImageList;
import se.dalnetro.mymmxtc.host.AccountServer;
import se.dalnetro.mymmxtc.host.Host;
import se.dalnetro.mymmxtc.host.ShadowCore;

/** The call jobs, each from the app's start: dial, ring, answer, talk and text, hang up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallsTest {
	private AccountServer server;

	@Before
	public void setUp() throws Exception {
		AppRun.fresh();
		server = AccountServer.start();
		// The host plays the app's two raw sounds.
		for (int sound : new int[] { R.raw.ringback, R.raw.ringsignal }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
					+ RuntimeEnvironment.getApplication().getPackageName() + "/" + sound),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		// A back and a front camera.
		for (int facing : new int[] { Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT }) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
	}

	/** From the start to an answered outgoing call with all media on the in-call screen. */
	private InCallActivity inCall() {
		MainMenuActivity menu = dialer();
		dial(menu, R.id.btn_ui_dialer_1, R.id.btn_ui_dialer_0, R.id.btn_ui_dialer_0, R.id.btn_ui_dialer_5);
		ShadowCore.farEndAnswers(1, 1, 1);
		until("in-call screen", () -> Host.current() instanceof InCallActivity);
		return (InCallActivity) Host.current();
	}

	/** The message of the alert dialog showing, or null. */
	static String alert() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				return shadowOf((AlertDialog) dialog).getMessage().toString();
			}
		}
		return null;
	}

	static boolean progressShowing() {
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private MainMenuActivity dialer() {
		MainMenuActivity menu = AppRun.login(server);
		menu.findViewById(R.id.image_mainmenu_dialer).performClick();
		return menu;
	}

	private static void press(Activity a, int... keys) {
		for (int key : keys) {
			a.findViewById(key).performClick();
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void until(String what, java.util.function.BooleanSupplier condition) {
		assertTrue(what + ", at " + Host.current(), Host.waitFor(condition, 20000));
	}

	/** Presses the keys and Call on the dialer tab; returns the calling screen once the engine has the call. */
	private static Activity dial(Activity menu, int... keys) {
		press(menu, keys);
		press(menu, R.id.btn_ui_dialer_call);
		until("calling screen", () -> Host.current() instanceof CallingActivity && ShadowCore.engine().call != null);
		return Host.current();
	}

	@Test
	public void dialerCallsTypedAddressAndFarEndDeclinesOrAnswers() {
		MainMenuActivity menu = dialer();
		String domain = server.getDomain();
		// Types 10055, erases one, then video off and audio off and on again.
		press(menu, R.id.btn_ui_dialer_1, R.id.btn_ui_dialer_0, R.id.btn_ui_dialer_0, R.id.btn_ui_dialer_5,
				R.id.btn_ui_dialer_5, R.id.btn_ui_dialer_erase);
		assertEquals("1005", text(menu, R.id.edit_dialer_address));
		press(menu, R.id.btn_ui_dialer_video_toggle, R.id.btn_ui_dialer_audio_toggle, R.id.btn_ui_dialer_audio_toggle);
		Host.screenshot("issue4-1-dialer");
		Activity calling = dial(menu);
		assertEquals("1005@" + domain, text(calling, R.id.label_calling_address));
		ShadowCore.Call call = ShadowCore.engine().call;
		assertEquals("sip:1005@" + domain, call.address);
		assertTrue(call.audio && call.text);
		assertFalse(call.video);
		Host.screenshot("issue4-1-calling");

		ShadowCore.farEndDeclines(486);
		until("busy shown", () -> "Busy".equals(text(calling, R.id.label_calling_status)));
		Host.screenshot("issue4-1-busy");
		until("back to the tabs", () -> Host.current() == menu);
	}

	@Test
	public void calledCodesShowTheirTextAndHangUpReturnsToTabs() {
		MainMenuActivity menu = dialer();
		for (int code : new int[] { 404, 480 }) {
			Activity calling = dial(menu, R.id.btn_ui_dialer_7);
			ShadowCore.farEndDeclines(code);
			String shown = code == 404 ? "Not found" : "Unavailable";
			until(code + " shown", () -> shown.equals(text(calling, R.id.label_calling_status)));
			until("back to the tabs", () -> Host.current() == menu);
		}
		Activity calling = dial(menu, R.id.btn_ui_dialer_7);
		press(calling, R.id.btn_calling_hangup);
		until("back to the tabs", () -> Host.current() == menu);
		assertNull(ShadowCore.engine().call);
		assertEquals("closed", ShadowCore.engine().lastCall.state);
	}

	@Test
	public void quickDialCallsItsContactAndAnswerOpensInCallScreen() {
		MainMenuActivity menu = dialer();
		String green = "https://" + server.getDomain() + "/images/green.png";
		until("contact pictures loaded", () -> ImageList.getImage(green) != null);
		Activity calling = dial(menu, R.id.btn_ui_dialer_2);
		assertEquals("Bertil Berg", text(calling, R.id.label_calling_address));
		ImageView picture = (ImageView) calling.findViewById(R.id.image_calling_image);
		assertTrue(((BitmapDrawable) picture.getDrawable()).getBitmap().sameAs(ImageList.getImage(green)));
		ShadowCore.Call call = ShadowCore.engine().call;
		assertEquals("sip:1002@127.0.0.1", call.address);
		assertTrue(call.video && call.audio && call.text);
		Host.screenshot("issue4-1-calling-contact");

		ShadowCore.farEndAnswers(1, 1, 1);
		until("in-call screen", () -> Host.current() instanceof InCallActivity);
		assertEquals("active", call.state);
		Host.screenshot("issue4-1-incall");
	}

	@Test
	public void inCallScreenSendsTextAndDtmfAndItsButtonsWork() {
		InCallActivity screen = inCall();
		ShadowCore.Call call = ShadowCore.engine().call;
		EditText sent = (EditText) screen.findViewById(R.id.edit_incall_sent_text);
		for (String c : new String[] { "H", "e", "j", "\u00e4" }) {
			sent.append(c);
		}
		sent.getText().delete(3, 4);
		sent.append("!");
		assertEquals("Hej\u00e4\b!", call.sentText.toString());
		ShadowCore.receiveText("Hello\b\bp you");
		until("received text shown", () -> "Help you".equals(text(screen, R.id.edit_incall_received_text)));
		Host.screenshot("issue4-3-text");

		press(screen, R.id.btn_incall_number_3);
		until("DTMF pad", () -> screen.findViewById(R.id.dialer_incall_dtmf).isShown());
		for (int key : new int[] { R.id.btn_ui_dialer_1, R.id.btn_ui_dialer_star }) {
			screen.findViewById(key).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		}
		assertEquals("1*", call.dtmf.toString());
		Host.screenshot("issue4-3-dtmf");
		press(screen, R.id.btn_incall_number_3);
		until("DTMF pad closed", () -> !screen.findViewById(R.id.dialer_incall_dtmf).isShown());

		AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		int front = ShadowCore.engine().cameraId;
		// Mute mic, speaker, switch camera, mute camera, text background.
		press(screen, R.id.btn_incall_number_1, R.id.btn_incall_number_2, R.id.btn_incall_number_4,
				R.id.btn_incall_number_5, R.id.btn_incall_number_6);
		until("buttons done", () -> screen.findViewById(R.id.image_incall_textbackground).isShown());
		assertTrue(call.micMuted && call.cameraMuted && audio.isSpeakerphoneOn());
		assertEquals(1, front);
		assertEquals(0, ShadowCore.engine().cameraId);
		assertTrue(screen.findViewById(R.id.image_incall_nowebcam_preview).isShown());
		Host.screenshot("issue4-3-buttons");

		ShadowCore.reInvite(0, 1, 1);
		until("video gone", () -> !screen.findViewById(R.id.video_surface).isShown());
		assertFalse(screen.findViewById(R.id.btn_incall_number_5).isEnabled());
		assertTrue(screen.findViewById(R.id.btn_incall_number_1).isEnabled());
		Host.screenshot("issue4-3-reinvite");

		press(screen, R.id.btn_incall_hangup);
		until("main menu asks to keep the text", () -> Host.current() instanceof MainMenuActivity
				&& "Keep the text of this call in the history?".equals(alert()) && !progressShowing());
		Host.screenshot("issue4-3-keep-text");
		assertEquals("closed", call.state);
	}
}
