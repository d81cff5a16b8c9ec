/*
 * Checks Core's call rules straight on the engine shadow, with no screens: how typed text goes out
 * over t140 or SafeText, how backspaces edit the sent and received chat, how the call history
 * marks, orders, caps and stores calls, and which addresses count as media mail. setUp starts the
 * app, takes the Core singleton only after AppRun.start, and sets the media and media-mail admin
 * address that later checks rely on. Every test drives ShadowCore and then calls iterate(),
 * because Core sees the engine's events only when it iterates.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.dalnetro.mymmxtc.base.CallHistory;
import se.dalnetro.mymmxtc.base.CallLogItem;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.host.ShadowCore;

/** The rules the calls rest on: Core's text, CallHistory, media mail addresses. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
	/**
	 * The Core singleton of this run, fetched after start and shared by the helpers.
	 */
	private Core core;

	@Before
	public void setUp() throws Exception {
		AppRun.fresh();
		AppRun.start();
		core = Core.getInstance();
		// What the login answer sets.
		core.setAvailableMedia(7);
		// The media-mail check takes its name part, "mediamail", from this address.
		core.setMediaMailAdminAddress("mediamail@127.0.0.1");
	}

	/** Gives the engine's events to Core, as its timer does. */
	private void iterate() {
		// A do-while so Core iterates at least once, then again while the shadow engine still
		// holds events, since one iteration can queue more.
		do {
			core.iterateCore();
		} while (ShadowCore.hasPendingEvents());
	}

	/** An outgoing call with text, answered; the account's text codecs in this order. */
	private ShadowCore.Call answeredCall(String textCodecs) {
		// The third argument sets the text codec order, and so which text protocol the call
		// prefers.
		core.setAvailableCodecs("H264", "PCMU", textCodecs);
		assertTrue(core.call("sip:1002@127.0.0.1"));
		// The answer reaches Core only through iterate, so the call is read from the engine after
		// it.
		ShadowCore.farEndAnswers(1, 1, 1);
		iterate();
		return ShadowCore.engine().call;
	}

	@Test
	public void textGoesAsT140PerCharacterUnlessSafeTextComesFirst() {
		ShadowCore.Call call = answeredCall("t140,SafeText");
		// Plain ASCII, a Latin-1 letter, the euro sign beyond Latin-1, a backspace and "!", each
		// sent in its own call.
		for (String c : new String[] { "A", "\u00e4", "\u20ac", "\b", "!" }) {
			core.sendText(c, 0);
		}
		// One UTF-32 hex character per engine call; a backspace goes as 8 and takes the last one.
		assertEquals("A\u00e4\u20ac\b!", call.sentText.toString());
		// On the wire the backspace stays as a character, but locally it removes the euro, leaving
		// "Aä!".
		assertEquals("A\u00e4!", core.getCurrentSentChat());
		assertTrue(call.sentSafeTexts.isEmpty());
		core.terminateCall();

		// With SafeText listed first, the whole string goes as one SafeText message and nothing
		// goes over t140.
		call = answeredCall("SafeText,t140");
		core.sendText("Hi", 1);
		assertEquals(Arrays.asList("Hi"), call.sentSafeTexts);
		assertEquals("", call.sentText.toString());
		core.terminateCall();

		// t140 first, but the call does not use it (not enabled in the engine): SafeText.
		core.setAvailableCodecs("H264", "PCMU", "t140,SafeText");
		// Codec list 2 is left with SafeText only, so although the account prefers t140 the call
		// falls back to SafeText.
		core.clearCodecs(2);
		core.addCodec("SafeText", 2);
		core.call("sip:1002@127.0.0.1");
		ShadowCore.farEndAnswers(1, 1, 1);
		iterate();
		core.sendText("x", 2);
		assertEquals(Arrays.asList("x"), ShadowCore.engine().call.sentSafeTexts);
		assertEquals("", ShadowCore.engine().call.sentText.toString());
	}

	@Test
	public void backspaceOnEmptySentOrReceivedTextChangesNothing() {
		answeredCall("t140");
		// A backspace with nothing sent yet leaves the sent chat empty.
		core.sendText("\b", 0);
		assertEquals("", core.getCurrentSentChat());
		// Traced: a, b, then three backspaces remove b and a and the third finds nothing; c, d,
		// and a backspace removes d, giving "c". The SafeText "ef\b" then adds "e", so the result
		// is "ce".
		ShadowCore.receiveText("ab\b\b\bcd\b");
		ShadowCore.receiveSafeText("ef\b", 1);
		iterate();
		assertEquals("ce", core.getCurrentReceivedChat());
	}

	@Test
	public void historyMarksUnansweredIncomingCallsMissedAndKeepsThirtyNewestFirst() {
		ShadowCore.engine().registered = true;
		// A caller with no display name is declined, so this call goes into the history as missed
		// and shows the bare address without "sip:" or brackets.
		ShadowCore.incomingCall("<sip:1003@127.0.0.1>", 1, 1, 1);
		iterate();
		core.declineCall();
		// The same caller with a display name is answered, so it is logged as incoming under that
		// name.
		ShadowCore.incomingCall("\"Cecilia\" <sip:1003@127.0.0.1>", 1, 1, 1);
		iterate();
		core.answerCall();
		core.terminateCall();
		// The list is newest first, so index 0 is the answered call.
		List<CallLogItem> history = core.getCallHistoryList();
		assertEquals(CallLogItem.DIRECTION_INCOMING, history.get(0).getDirection());
		assertEquals("Cecilia", history.get(0).getDisplayAddress());
		assertEquals(CallLogItem.MISSED_CALL, history.get(1).getDirection());
		assertEquals("1003@127.0.0.1", history.get(1).getDisplayAddress());
		assertTrue(core.haveMissedCalls());
		CallHistory.clearMissedCalls();
		assertFalse(CallHistory.haveMissedCalls());

		// Thirty outgoing calls on top of the two incoming ones make 32, and only the 30 newest
		// stay, from sip:30 down to sip:1. The history variable is read again after the loop, so
		// getCallHistoryList returns the live list.
		for (int i = 1; i <= 30; i++) {
			core.call("sip:" + i + "@127.0.0.1");
			core.terminateCall();
		}
		assertEquals(30, history.size());
		assertEquals("sip:30@127.0.0.1", history.get(0).getSipAddress());
		assertEquals("sip:1@127.0.0.1", history.get(29).getSipAddress());
		// Reloading from storage gives the same 30 entries, newest outgoing first, so the cap also
		// holds for what is saved.
		CallHistory.load();
		assertEquals(30, core.getCallHistoryList().size());
		assertEquals(CallLogItem.DIRECTION_OUTGOING, core.getCallHistoryList().get(0).getDirection());
	}

	@Test
	public void historyKeepsTheCallsTextOnlyWhenSavingIsAllowed() {
		// Runs once with saving refused and once with it allowed, each over a fresh answered call.
		for (boolean allowed : new boolean[] { false, true }) {
			core.setIsAllowedToSaveText(allowed);
			answeredCall("t140");
			core.sendText("Hi", 0);
			ShadowCore.receiveText("Yo");
			iterate();
			core.terminateCall();
			CallLogItem item = core.getCallHistoryList().get(0);
			assertEquals(allowed, item.hasText());
			assertEquals(allowed ? "Yo" : "", item.getIncomingText().toString());
			assertEquals(allowed ? "Hi" : "", item.getOutgoingText().toString());
			// Identity, not equality: the previous call log is the same object as the newest
			// history entry.
			assertTrue(CallHistory.getPreviousCallLog() == item);
		}
	}

	@Test
	public void mediaMailCallsAreThoseToTheAdminsNamePlusMN() {
		// The user part must start exactly with "mediamail_MN_". The scheme may be sip, sips or
		// absent, and the domain may be any, but the bare admin address and a name with something
		// in front of it do not count.
		assertTrue(core.isCallToMediaMail("sip:mediamail_MN_102@127.0.0.1"));
		assertTrue(core.isCallToMediaMail("sips:mediamail_MN_102@127.0.0.1"));
		assertTrue(core.isCallToMediaMail("mediamail_MN_7@other"));
		assertFalse(core.isCallToMediaMail("sip:mediamail@127.0.0.1"));
		assertFalse(core.isCallToMediaMail("sip:x_mediamail_MN_1@127.0.0.1"));
	}
}
