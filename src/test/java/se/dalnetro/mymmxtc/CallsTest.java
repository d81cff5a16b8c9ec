/*
 * Runs the app's call screens end to end under Robolectric with native graphics. Each test starts
 * from AppRun.fresh with a local AccountServer and two fake cameras, logs in as the server's user,
 * presses real views, and plays the far end through ShadowCore. The until helper waits up to 20
 * seconds through Host.waitFor and names the current activity when a wait fails. The static
 * helpers alert, answerAlert, text and historyRows read dialogs and views without assuming which
 * screen owns them. Host.screenshot records the screen at each step, and tearDown stops the
 * server.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.CallingActivity;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.activity.IncomingCallActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.ImageList;
import se.dalnetro.mymmxtc.base.InCallService;
import se.dalnetro.mymmxtc.host.AccountServer;
import se.dalnetro.mymmxtc.host.Host;
import se.dalnetro.mymmxtc.host.ShadowCore;

/** The call jobs, each from the app's start: dial, ring, answer, talk and text, hang up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallsTest {
	/**
	 * Started anew for each test and stopped in tearDown.
	 */
	private AccountServer server;

	@Before
	public void setUp() throws Exception {
		AppRun.fresh();
		server = AccountServer.start();
		// A back and a front camera.
		for (int facing : new int[] { Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT }) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
	}

	/** From the start to an answered outgoing call with all media on the in-call screen. */
	private InCallActivity inCall() {
		// Types 1005 on the dialer tab and presses Call.
		MainMenuActivity menu = dialer();
		dial(menu, R.id.btn_ui_dialer_1, R.id.btn_ui_dialer_0, R.id.btn_ui_dialer_0, R.id.btn_ui_dialer_5);
		ShadowCore.farEndAnswers(1, 1, 1);
		until("in-call screen", () -> Host.current() instanceof InCallActivity);
		return (InCallActivity) Host.current();
	}

	/** The message of the alert dialog showing, or null. */
	static String alert() {
		// getShownDialogs also returns dialogs that were already closed, hence the isShowing
		// check. ProgressDialog is a subclass of AlertDialog, so it is ruled out by name.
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
		// login returns the main menu, and the click opens its dialer tab.
		MainMenuActivity menu = AppRun.login(server);
		menu.findViewById(R.id.image_mainmenu_dialer).performClick();
		return menu;
	}

	private static void press(Activity a, int... keys) {
		for (int key : keys) {
			a.findViewById(key).performClick();
		}
	}

	static String text(Activity a, int id) {
		// Searches the whole window through its decor view, so ids anywhere in the activity are
		// found.
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void until(String what, java.util.function.BooleanSupplier condition) {
		// On timeout the message names the current activity, which shows where the flow stopped.
		assertTrue(what + ", at " + Host.current(), Host.waitFor(condition, 20000));
	}

	/** Presses the keys and Call on the dialer tab; returns the calling screen once the engine has the call. */
	private static Activity dial(Activity menu, int... keys) {
		// Waits until the calling screen is showing and the engine holds the call, since the
		// checks that follow read both.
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
		// Traced: 1, 0, 0, 5, 5 and then erase leaves "1005".
		assertEquals("1005", text(menu, R.id.edit_dialer_address));
		// Video is toggled once, so it is off; audio is toggled twice, so it is back on. The call
		// below therefore has audio and text but no video.
		press(menu, R.id.btn_ui_dialer_video_toggle, R.id.btn_ui_dialer_audio_toggle, R.id.btn_ui_dialer_audio_toggle);
		Host.screenshot("issue4-1-dialer");
		Activity calling = dial(menu);
		// The dialer adds the server's domain, and the label shows the address without "sip:".
		assertEquals("1005@" + domain, text(calling, R.id.label_calling_address));
		ShadowCore.Call call = ShadowCore.engine().call;
		assertEquals("sip:1005@" + domain, call.address);
		assertTrue(call.audio && call.text);
		assertFalse(call.video);
		until("ringback playing", () -> {
			try {
				// Reads the calling screen's private "player" field through AppRun.get. The lambda
				// cannot throw checked exceptions, so a failure becomes an AssertionError.
				MediaPlayer ringback = (MediaPlayer) AppRun.get(calling, "player");
				return ringback != null && ringback.isPlaying();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		Host.screenshot("issue4-1-calling");

		// 486 shows "Busy", and the screen then returns to the tabs without any press.
		ShadowCore.farEndDeclines(486);
		until("busy shown", () -> "Busy".equals(text(calling, R.id.label_calling_status)));
		Host.screenshot("issue4-1-busy");
		until("back to the tabs", () -> Host.current() == menu);
	}

	@Test
	public void calledCodesShowTheirTextAndHangUpReturnsToTabs() {
		MainMenuActivity menu = dialer();
		// 404 shows "Not found" and 480 shows "Unavailable"; each must be back on the tabs before
		// the next dial.
		for (int code : new int[] { 404, 480 }) {
			Activity calling = dial(menu, R.id.btn_ui_dialer_7);
			ShadowCore.farEndDeclines(code);
			String shown = code == 404 ? "Not found" : "Unavailable";
			until(code + " shown", () -> shown.equals(text(calling, R.id.label_calling_status)));
			until("back to the tabs", () -> Host.current() == menu);
		}
		// A hang-up by the user clears the engine's current call and leaves the last call in the
		// closed state.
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
		// The calling screen takes its picture from ImageList, so the contact pictures must be
		// loaded first.
		until("contact pictures loaded", () -> ImageList.getImage(green) != null);
		Activity calling = dial(menu, R.id.btn_ui_dialer_2);
		assertEquals("Bertil Berg", text(calling, R.id.label_calling_address));
		ImageView picture = (ImageView) calling.findViewById(R.id.image_calling_image);
		// sameAs compares pixels, not object identity.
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
		// Each append reaches the engine as typed. Deleting index 3 removes "ä", which goes out as
		// "\b", and "!" follows it.
		for (String c : new String[] { "H", "e", "j", "\u00e4" }) {
			sent.append(c);
		}
		sent.getText().delete(3, 4);
		sent.append("!");
		assertEquals("Hej\u00e4\b!", call.sentText.toString());
		// Traced: "Hello" less two backspaces is "Hel", and adding "p you" gives "Help you".
		ShadowCore.receiveText("Hello\b\bp you");
		until("received text shown", () -> "Help you".equals(text(screen, R.id.edit_incall_received_text)));
		Host.screenshot("issue4-3-text");

		// Button 3 opens and closes the DTMF pad.
		press(screen, R.id.btn_incall_number_3);
		until("DTMF pad", () -> screen.findViewById(R.id.dialer_incall_dtmf).isShown());
		for (int key : new int[] { R.id.btn_ui_dialer_1, R.id.btn_ui_dialer_star }) {
			// The DTMF keys act on an ACTION_DOWN touch at point (1, 1), not on a click.
			screen.findViewById(key).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		}
		assertEquals("1*", call.dtmf.toString());
		Host.screenshot("issue4-3-dtmf");
		press(screen, R.id.btn_incall_number_3);
		until("DTMF pad closed", () -> !screen.findViewById(R.id.dialer_incall_dtmf).isShown());

		AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		// Read before the switch: the call starts on the front camera (id 1), and button 4 moves
		// it to the back camera (id 0).
		int front = ShadowCore.engine().cameraId;
		// Mute mic, speaker, switch camera, mute camera, text background.
		press(screen, R.id.btn_incall_number_1, R.id.btn_incall_number_2, R.id.btn_incall_number_4,
				R.id.btn_incall_number_5, R.id.btn_incall_number_6);
		// The text background shown by button 6, the last press, marks the end of the button
		// presses.
		until("buttons done", () -> screen.findViewById(R.id.image_incall_textbackground).isShown());
		assertTrue(call.micMuted && call.cameraMuted && audio.isSpeakerphoneOn());
		assertEquals(1, front);
		assertEquals(0, ShadowCore.engine().cameraId);
		assertTrue(screen.findViewById(R.id.image_incall_nowebcam_preview).isShown());
		Host.screenshot("issue4-3-buttons");

		// A re-invite without video hides the video surface and disables button 5, which mutes the
		// camera, while button 1, the microphone, stays enabled.
		ShadowCore.reInvite(0, 1, 1);
		until("video gone", () -> !screen.findViewById(R.id.video_surface).isShown());
		assertFalse(screen.findViewById(R.id.btn_incall_number_5).isEnabled());
		assertTrue(screen.findViewById(R.id.btn_incall_number_1).isEnabled());
		Host.screenshot("issue4-3-reinvite");

		press(screen, R.id.btn_incall_hangup);
		// After hang-up the main menu asks whether to keep the call's text, and the wait also
		// requires that no progress dialog is showing.
		until("main menu asks to keep the text", () -> Host.current() instanceof MainMenuActivity
				&& "Keep the text of this call in the history?".equals(alert()) && !progressShowing());
		Host.screenshot("issue4-3-keep-text");
		assertEquals("closed", call.state);
	}

	/** The engine reports a call from Cecilia; returns the incoming call screen. */
	private static Activity ringing() {
		// The caller has no display name, so the name shown must come from the contact list.
		ShadowCore.incomingCall("<sip:1003@127.0.0.1>", 1, 1, 1);
		until("incoming call screen", () -> Host.current() instanceof IncomingCallActivity);
		return Host.current();
	}

	@Test
	public void incomingCallFromContactRingsAndAnswerOpensInCallScreen() throws Exception {
		AppRun.login(server);
		String orange = "https://" + server.getDomain() + "/images/orange.png";
		until("contact pictures loaded", () -> ImageList.getImage(orange) != null);
		Activity incoming = ringing();
		assertEquals("Cecilia Carlsson", text(incoming, R.id.label_incomingcall_from));
		ImageView picture = (ImageView) incoming.findViewById(R.id.image_incomingcall_image);
		assertTrue(((BitmapDrawable) picture.getDrawable()).getBitmap().sameAs(ImageList.getImage(orange)));
		// The ringtone is the screen's private "player", and it plays while the call rings.
		assertTrue(((MediaPlayer) AppRun.get(incoming, "player")).isPlaying());
		Host.screenshot("issue4-2-incoming");

		press(incoming, R.id.btn_incomingcall_answer);
		until("in-call screen", () -> Host.current() instanceof InCallActivity);
		assertEquals("active", ShadowCore.engine().call.state);
		Host.screenshot("issue4-2-answered");
	}

	@Test
	public void declinedOrUnansweredIncomingCallIsAMissedCallInHistory() {
		// The login answer gives a two-second ringing timeout, so the second call, left alone, is
		// declined by the app.
		server.login("anna").put("ringingTimeout", "2");
		MainMenuActivity menu = AppRun.login(server);
		press(ringing(), R.id.btn_incomingcall_decline);
		until("back to the tabs", () -> Host.current() == menu && ShadowCore.engine().call == null);
		menu.findViewById(R.id.image_mainmenu_history).performClick();
		// The declined call is the only history entry so far.
		assertEquals(1, historyRows(menu).size());
		menu.findViewById(R.id.image_mainmenu_dialer).performClick();

		ringing();
		until("declined after the ringing timeout", () -> Host.current() == menu && ShadowCore.engine().call == null);
		ImageView historyIcon = (ImageView) menu.findViewById(R.id.btn_mainmenu_history);
		// The history tab button changes to the notification icon, checked by the resource it was
		// made from.
		until("missed-call icon", () -> shadowOf(historyIcon.getDrawable()).getCreatedFromResId() == R.drawable.ico_history_notification);
		Host.screenshot("issue4-2-missed-icon");
		menu.findViewById(R.id.image_mainmenu_history).performClick();
		List<View> rows = historyRows(menu);
		assertEquals(2, rows.size());
		for (View row : rows) {
			assertEquals("Cecilia Carlsson", text(row, R.id.label_history_subheader_text));
			// Both entries, the declined call and the timed-out one, show Cecilia's name and the
			// missed-call overlay.
			assertEquals(R.drawable.history_missed_call, shadowOf(((ImageView) row.findViewById(R.id.image_history_item_image_overlay)).getDrawable()).getCreatedFromResId());
		}
		Host.screenshot("issue4-2-history");
	}

	/** The history list's rows: its entries, each after the label of its day section ("Today: "). */
	static List<View> historyRows(Activity menu) {
		// The condition is never true, so this always waits the full 100 ms before reading the
		// list.
		Host.waitFor(() -> false, 100);
		ListView list = (ListView) menu.findViewById(R.id.list_sectioned_list);
		List<View> rows = new ArrayList<>();
		String section = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows whose list_item is visible are entries; any other row is a day divider whose
			// label becomes the section. Each entry is tagged with the divider above it, or null
			// if there is none.
			if (row.findViewById(R.id.list_item).getVisibility() == View.VISIBLE) {
				row.setTag(section);
				rows.add(row);
			} else {
				section = text(row, R.id.label_section_divider);
			}
		}
		return rows;
	}

	@Test
	public void historyShowsTheCallAndCallsBackAddsContactAndKeepsItsText() throws Exception {
		InCallActivity screen = inCall();
		((EditText) screen.findViewById(R.id.edit_incall_sent_text)).append("Hi");
		ShadowCore.receiveText("Hello");
		until("text received", () -> "Hello".equals(text(screen, R.id.edit_incall_received_text)));
		// The call lasts at least 1.2 seconds, so the duration in the info line reads between
		// 00:00:01 and 00:00:09.
		Host.waitFor(() -> false, 1200);
		press(screen, R.id.btn_incall_hangup);
		until("asks to keep the text", () -> alert() != null);
		// The positive button keeps the text, so the entry shows a preview.
		answerAlert(DialogInterface.BUTTON_POSITIVE);
		MainMenuActivity menu = (MainMenuActivity) Host.current();
		menu.findViewById(R.id.image_mainmenu_history).performClick();

		String address = "1005@" + server.getDomain();
		View row = historyRows(menu).get(0);
		assertEquals("Today", row.getTag());
		assertEquals(address, text(row, R.id.label_history_subheader_text));
		assertTrue(text(row, R.id.label_history_item_info).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d \\(00:00:0[1-9]\\)"));
		assertEquals(R.drawable.history_outgoing_call, shadowOf(((ImageView) row.findViewById(R.id.image_history_item_image_overlay)).getDrawable()).getCreatedFromResId());
		// The preview adds "..." after the received text.
		assertEquals("Hello...", text(row, R.id.label_history_text_preview_in));
		Host.screenshot("issue4-4-history");

		row.findViewById(R.id.history_item_text_preview).performClick();
		assertEquals("Hello", text(menu, R.id.edit_saved_chat_incoming_text));
		assertEquals("Hi", text(menu, R.id.edit_saved_chat_outgoing_text));
		Host.screenshot("issue4-4-saved-text");
		press(menu, R.id.btn_saved_chat_save);
		answerAlert(DialogInterface.BUTTON_POSITIVE);
		// Save writes one file, named with eight digits, an underscore and six digits, that holds
		// the address and both texts.
		File[] saved = menu.getExternalFilesDir(null).listFiles((dir, name) -> name.matches("\\d{8}_\\d{6}\\.txt"));
		assertEquals(1, saved.length);
		String file = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(file, file.startsWith("Conversation with " + address) && file.contains("Received text:\nHello\n\nSent text:\nHi\n"));
		historyRows(menu).get(0).findViewById(R.id.history_item_text_preview).performClick();
		// Deleting the saved text hides the row's preview.
		press(menu, R.id.btn_saved_chat_delete);
		answerAlert(DialogInterface.BUTTON_POSITIVE);
		row = historyRows(menu).get(0);
		assertFalse(row.findViewById(R.id.history_item_text_preview).isShown());

		// Add contact fills in the entry's address. Once the server holds the new contact, the
		// history row shows the contact's name instead of the address.
		row.findViewById(R.id.btn_history_item_add).performClick();
		assertEquals(address, text(menu, R.id.edit_contact_sipaddress));
		((EditText) menu.findViewById(R.id.edit_contact_name)).setText("Erik Ek");
		Host.screenshot("issue4-4-add-contact");
		press(menu, R.id.btn_contact_save);
		until("contact on the server", () -> server.contacts("anna").stream().anyMatch(c -> address.equals(c.get("address"))));
		menu.findViewById(R.id.image_mainmenu_history).performClick();
		row = historyRows(menu).get(0);
		assertEquals("Erik Ek", text(row, R.id.label_history_subheader_text));

		// A click on the row's text calls the address back, and hanging up adds a second entry.
		row.findViewById(R.id.history_item_textcontainer).performClick();
		until("calling back", () -> Host.current() instanceof CallingActivity && ShadowCore.engine().call != null);
		assertEquals("sip:" + address, ShadowCore.engine().call.address);
		Host.screenshot("issue4-4-call-back");
		press(Host.current(), R.id.btn_calling_hangup);
		until("back to the history", () -> Host.current() == menu && historyRows(menu).size() == 2);
		Host.screenshot("issue4-4-history-after");
	}

	/** Presses a button of the alert dialog showing. */
	static void answerAlert(int which) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				((AlertDialog) dialog).getButton(which).performClick();
				Host.run();
				return;
			}
		}
		throw new AssertionError("no alert showing");
	}

	@Test
	public void leavingTheCallScreenFloatsTheVideoUntilReturnOrCallEnd() throws Exception {
		InCallActivity screen = inCall();
		// Going home while in a call starts InCallService with a floating window, and the call
		// keeps its media streams.
		Host.home();
		until("floating call video", () -> Host.service(InCallService.class) != null);
		// Reads the service's private "view" field, which is checked again after the service
		// stops.
		View window = ((View) AppRun.get(Host.service(InCallService.class), "view"));
		assertTrue(window.isAttachedToWindow());
		assertTrue(ShadowCore.engine().call.streams);
		// Returning to the app ends the service, detaches its window and leaves the call screen in
		// place.
		Host.returnToApp();
		until("floating video ended", () -> Host.service(InCallService.class) == null);
		assertFalse(window.isAttachedToWindow());
		assertTrue(screen.findViewById(R.id.btn_incall_hangup).isShown());
		Host.screenshot("issue4-5-returned");

		Host.home();
		until("floating call video", () -> Host.service(InCallService.class) != null);
		window = ((View) AppRun.get(Host.service(InCallService.class), "view"));
		// The far end hangs up while the app is away; the floating video ends at once, and on
		// return the call screen is gone.
		ShadowCore.farEndHangsUp();
		until("video ended with the call, app still away", () -> Host.service(InCallService.class) == null);
		assertFalse(window.isAttachedToWindow());
		Host.returnToApp();
		until("call screen closed", () -> Host.current() instanceof MainMenuActivity);
	}

	@Test
	public void intentApiCallStartsTheSameCall() {
		MainMenuActivity menu = AppRun.login(server);
		// The intent API is started by class name with request=call and address=1005, and it adds
		// the domain just as the dialer does.
		Host.launch(new Intent().setClassName(menu, "se.dalnetro.mymmxtc.activity.dalneTroCare")
				.putExtra("request", "call").putExtra("address", "1005"));
		until("calling screen", () -> Host.current() instanceof CallingActivity && ShadowCore.engine().call != null);
		assertEquals("sip:1005@" + server.getDomain(), ShadowCore.engine().call.address);
		assertEquals("1005@" + server.getDomain(), text(Host.current(), R.id.label_calling_address));
		Host.screenshot("issue4-6-calling");
		ShadowCore.farEndAnswers(1, 1, 1);
		until("in-call screen", () -> Host.current() instanceof InCallActivity);
	}

	@Test
	public void inCallScreenSendsEachTypedCharacterOnceAfterPauseAndResume() {
		// After a pause and resume, each typed character must reach the engine and the sent chat
		// exactly once.
		InCallActivity screen = inCall();
		Host.home();
		Host.returnToApp();
		Host.run();
		EditText sent = (EditText) screen.findViewById(R.id.edit_incall_sent_text);
		sent.append("o");
		sent.append("k");
		assertEquals("ok", ShadowCore.engine().call.sentText.toString());
		assertEquals("ok", Core.getInstance().getCurrentSentChat());
	}
}
