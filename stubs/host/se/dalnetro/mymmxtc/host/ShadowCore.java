// Stand-in for the native engine libmymmx (SIP, audio, video, real-time text): a Robolectric shadow
// of Core's native methods. The engine is a device and a SIP stack, not rebuilt here.
package se.dalnetro.mymmxtc.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import se.dalnetro.mymmxtc.base.Core;

/**
 * Keeps the engine's state per handle (each coreAllocate makes one) and delivers Core's callbacks
 * from coreIterate, as the engine does: events are queued, and each coreIterate (Core's timer
 * thread every 100 ms, or a test calling Core.getInstance().iterateCore()) delivers those queued
 * before it, on its own thread. An event looks at the call when delivered; one that no longer fits
 * is dropped with a line on stderr.
 *
 * What the engine does by itself:
 * - sipRegister, sipRefreshRegister: onRegistrationSuccess(expires), or onRegistrationFailure(code)
 *   while registrarRefuses(code) holds.
 * - coreDetectNetworkSettings: registers and reports onNetworkSettingsDetectionSuccess, or
 *   onNetworkSettingsDetectionFailure(code) after networkDetectionFails(code) or while the
 *   registrar refuses.
 * - coreCall: false while a call exists; else the call starts ringing and reports
 *   onOutgoingCallProceeding, then onOutgoingCallRinging.
 * - coreCallAnswer: the incoming call becomes active. coreCallTerminate, coreCallDecline: the call
 *   ends. coreCallReinvite: the call's media change. coreLogout: unregistered. None of these calls
 *   back: Core does that work itself (onReInvite and onCallClosed are the far end's).
 * - coreCpuTest: 100 per core given to coreInit. coreSetCameraDevice: 1 (done).
 *   supportsCodec: CODECS, ignoring case. coreGetLocalIp: "127.0.0.1". coreNetworkTestUseMediaProxy:
 *   false (loopback needs no media proxy). Natives not shadowed (video windows, network test order
 *   and abort, wifi, local IP search, media restart, sipAnswer) return Robolectric's defaults.
 *
 * The registrar and the far end, played by a run or test (they act on engine(), the newest one):
 * - registrarRefuses(code), registrarAccepts(), networkDetectionFails(code),
 *   networkDetectionSucceeds(): the world's answers, kept until reset().
 * - incomingCall(from, video, audio, text): onIncomingCall(from, agreed media), if registered and idle.
 * - farEndAnswers(video, audio, text): onOutgoingCallAnswered(agreed media), to a ringing outgoing call.
 * - farEndDeclines(sipCode): onOutgoingCallDeclined(sipCode), to a ringing outgoing call.
 * - incomingCallCancelled(): onIncomingCallCancelled(), to a ringing incoming call.
 * - farEndHangsUp(): onCallClosed(), to any call.
 * - reInvite / slowStart(video, audio, text): onReInvite / onSlowStart(agreed media), active call.
 * - receiveText(text): onReceivedText(code point) per character ('\b' is 8), active call.
 * - receiveSafeText(text, id): onReceivedSafeText(text, id), active call.
 * - crash(): onCrash().
 * Agreed media: the far end's flags (1 or 0) and-ed with the engine's use video/audio/text.
 * engine() is the newest engine's state (public fields of Engine and Call); hasPendingEvents()
 * tells whether its events still wait for a coreIterate; reset() forgets everything.
 */
@Implements(value = Core.class, isInAndroidSdk = false)
public class ShadowCore {

	/** Codec names the engine supports: video, audio, then text. */
	public static final List<String> CODECS = Arrays.asList("H264", "H263", "H263-1998", "MP4V-ES", "VP8",
			"PCMU", "PCMA", "speex", "G722", "GSM", "opus", "t140", "red", "SafeText");

	/** The state of one engine (handle). codecs by type: 0 video, 1 audio, 2 text. */
	public static class Engine {
		public final long handle;
		public volatile int cpuCores, cpuScore, protocol, cameraId, rotation, portMin, portMax, encryption;
		public volatile boolean useAudio, useVideo, useText, useStun, useTls, doubleRoute, agc, echoCancellation;
		public volatile boolean registered, closed;
		/** The expires of the newest sipRegister (0 unregisters); -1 before the first. */
		public volatile int expires = -1;
		/** sipRegister and sipRefreshRegister calls so far. */
		public volatile int registrations;
		public volatile String stunServer, userAgent, displayAddress, server, route, sipAddress;
		public volatile String tlsKeystore, noWebcamImage, detectionAddress;
		public final List<List<String>> codecs = Arrays.asList(new CopyOnWriteArrayList<String>(),
				new CopyOnWriteArrayList<String>(), new CopyOnWriteArrayList<String>());
		/** The call going on (null when none), and the newest call, kept after it ends. */
		public volatile Call call, lastCall;
		final Queue<Consumer<Core>> events = new ConcurrentLinkedQueue<>();

		Engine(long handle) {
			this.handle = handle;
		}
	}

	/** One call. state: "ringing" (until answered), "active", "closed". */
	public static class Call {
		public final String address;
		public final boolean incoming;
		public volatile String state = "ringing";
		public volatile boolean video, audio, text, micMuted, cameraMuted, streams;
		/** Code points sent over t140 ('\b' kept as 8), DTMF tones sent, SafeText messages sent. */
		public final StringBuffer sentText = new StringBuffer(), dtmf = new StringBuffer();
		public final List<String> sentSafeTexts = new CopyOnWriteArrayList<>();

		Call(String address, boolean incoming) {
			this.address = address;
			this.incoming = incoming;
		}
	}

	private static final Map<Long, Engine> engines = new ConcurrentHashMap<>();
	private static final AtomicLong handles = new AtomicLong(0x1000);
	private static volatile long newest;
	private static volatile int refuseCode, detectionFailCode;

	@RealObject
	private Core core;

	// ---- The run's or test's side ----

	public static Engine engine() {
		Engine e = engines.get(newest);
		if (e == null) {
			throw new IllegalStateException("no engine: Core.init has not run since reset()");
		}
		return e;
	}

	public static boolean hasPendingEvents() {
		return !engine().events.isEmpty();
	}

	public static void reset() {
		engines.clear();
		newest = 0;
		refuseCode = 0;
		detectionFailCode = 0;
	}

	public static void registrarRefuses(int code) { refuseCode = code; }
	public static void registrarAccepts() { refuseCode = 0; }
	public static void networkDetectionFails(int code) { detectionFailCode = code; }
	public static void networkDetectionSucceeds() { detectionFailCode = 0; }

	public static void incomingCall(final String from, final int useVideo, final int useAudio, final int useText) {
		final Engine e = engine();
		e.events.add(c -> {
			if (e.call != null || !e.registered) {
				dropped("incomingCall", e.call != null ? "busy" : "not registered");
				return;
			}
			Call call = new Call(from, true);
			agree(e, call, useVideo, useAudio, useText);
			e.call = e.lastCall = call;
			c.onIncomingCall(from, flag(call.video), flag(call.audio), flag(call.text));
		});
	}

	public static void farEndAnswers(final int useVideo, final int useAudio, final int useText) {
		onCall("farEndAnswers", false, "ringing", (e, call, c) -> {
			agree(e, call, useVideo, useAudio, useText);
			call.state = "active";
			c.onOutgoingCallAnswered(flag(call.video), flag(call.audio), flag(call.text));
		});
	}

	public static void farEndDeclines(final int sipCode) {
		onCall("farEndDeclines", false, "ringing", (e, call, c) -> { end(e); c.onOutgoingCallDeclined(sipCode); });
	}

	public static void incomingCallCancelled() {
		onCall("incomingCallCancelled", true, "ringing", (e, call, c) -> { end(e); c.onIncomingCallCancelled(); });
	}

	public static void farEndHangsUp() {
		onCall("farEndHangsUp", null, null, (e, call, c) -> { end(e); c.onCallClosed(); });
	}

	public static void reInvite(final int useVideo, final int useAudio, final int useText) {
		onCall("reInvite", null, "active", (e, call, c) -> {
			agree(e, call, useVideo, useAudio, useText);
			c.onReInvite(flag(call.video), flag(call.audio), flag(call.text));
		});
	}

	public static void slowStart(final int useVideo, final int useAudio, final int useText) {
		onCall("slowStart", null, "active", (e, call, c) -> {
			agree(e, call, useVideo, useAudio, useText);
			c.onSlowStart(flag(call.video), flag(call.audio), flag(call.text));
		});
	}

	public static void receiveText(String text) {
		text.codePoints().forEach(cp -> onCall("receiveText", null, "active", (e, call, c) -> c.onReceivedText(cp)));
	}

	public static void receiveSafeText(final String text, final int id) {
		onCall("receiveSafeText", null, "active", (e, call, c) -> c.onReceivedSafeText(text, id));
	}

	public static void crash() {
		engine().events.add(c -> c.onCrash());
	}

	private interface CallEvent {
		void deliver(Engine e, Call call, Core c);
	}

	/** Queues ev; when delivered, it needs a call of that direction and state (null: any). */
	private static void onCall(final String what, final Boolean incoming, final String state, final CallEvent ev) {
		final Engine e = engine();
		e.events.add(c -> {
			Call call = e.call;
			if (call == null || (incoming != null && call.incoming != incoming)
					|| (state != null && !state.equals(call.state))) {
				dropped(what, call == null ? "no call" : (call.incoming ? "incoming" : "outgoing") + " call " + call.state);
				return;
			}
			ev.deliver(e, call, c);
		});
	}

	private static void dropped(String what, String why) {
		System.err.println("ShadowCore: " + what + " dropped: " + why);
	}

	private static void agree(Engine e, Call call, int useVideo, int useAudio, int useText) {
		call.video = useVideo == 1 && e.useVideo;
		call.audio = useAudio == 1 && e.useAudio;
		call.text = useText == 1 && e.useText;
	}

	private static int flag(boolean b) {
		return b ? 1 : 0;
	}

	private static void end(Engine e) {
		Call call = e.call;
		if (call != null) {
			call.state = "closed";
			call.streams = false;
			e.call = null;
		}
	}

	private static Engine engine(long id) {
		return engines.computeIfAbsent(id, Engine::new);
	}

	/** The call going on, or a detached one so that its setters change nothing. */
	private static Call call(long id) {
		Call call = engine(id).call;
		return call != null ? call : new Call(null, false);
	}

	// ---- Core's native methods: engine and registration ----

	@Implementation
	protected long coreAllocate() {
		long id = handles.incrementAndGet();
		engines.put(id, new Engine(id));
		newest = id;
		return id;
	}

	@Implementation
	protected void coreIterate(long id) {
		Engine e = engine(id);
		List<Consumer<Core>> due = new ArrayList<>();
		for (Consumer<Core> ev = e.events.poll(); ev != null; ev = e.events.poll()) {
			due.add(ev);
		}
		for (Consumer<Core> ev : due) {
			ev.accept(core);
		}
	}

	@Implementation
	protected void coreClose(long id) {
		Engine e = engine(id);
		e.closed = true;
		e.registered = false;
		e.events.clear();
	}

	@Implementation
	protected void sipRegister(long id, int expires) {
		engine(id).expires = expires;
		register(engine(id), expires);
	}

	@Implementation
	protected void sipRefreshRegister(long id, int expires) {
		register(engine(id), expires);
	}

	private static void register(final Engine e, final int expires) {
		e.registrations++;
		final int refuse = refuseCode;
		e.events.add(c -> {
			e.registered = refuse == 0;
			if (refuse == 0) {
				c.onRegistrationSuccess(expires);
			} else {
				c.onRegistrationFailure(refuse);
			}
		});
	}

	@Implementation
	protected void coreDetectNetworkSettings(long id, String sipAddress, int expires) {
		final Engine e = engine(id);
		e.detectionAddress = sipAddress;
		final int fail = detectionFailCode != 0 ? detectionFailCode : refuseCode;
		e.events.add(c -> {
			if (fail != 0) {
				c.onNetworkSettingsDetectionFailure(fail);
			} else {
				e.registered = true;
				c.onNetworkSettingsDetectionSuccess();
			}
		});
	}

	@Implementation
	protected boolean supportsCodec(long id, String mime) {
		return CODECS.stream().anyMatch(name -> name.equalsIgnoreCase(mime));
	}

	@Implementation
	protected void coreCpuTest(long id) {
		engine(id).cpuScore = 100 * Math.max(1, engine(id).cpuCores);
	}

	@Implementation
	protected void coreSetMediaPortRange(long id, int min, int max) {
		engine(id).portMin = min;
		engine(id).portMax = max;
	}

	@Implementation
	protected void coreSetSipCredentials(long id, String serverAddress, String route, String sipAddress) {
		Engine e = engine(id);
		e.server = serverAddress;
		e.route = route;
		e.sipAddress = sipAddress;
	}

	// Settings kept as they are given, and their read-backs.
	@Implementation protected void coreInit(long id, int availableCores) { engine(id).cpuCores = availableCores; }
	@Implementation protected void coreLogout(long id) { engine(id).registered = false; }
	@Implementation protected boolean coreNetworkTestUseMediaProxy(long id) { return false; }
	@Implementation protected String coreGetLocalIp(long id) { return "127.0.0.1"; }
	@Implementation protected void addCodec(long id, String name, int type) { engine(id).codecs.get(type).add(name); }
	@Implementation protected void clearCodecs(long id, int type) { engine(id).codecs.get(type).clear(); }
	@Implementation protected int coreGetCpuScore(long id) { return engine(id).cpuScore; }
	@Implementation protected void coreSetCpuScore(long id, int score) { engine(id).cpuScore = score; }
	@Implementation protected void coreSetProtocol(long id, int protocol) { engine(id).protocol = protocol; }
	@Implementation protected int coreGetProtocol(long id) { return engine(id).protocol; }
	@Implementation protected int coreGetCameraDeviceId(long id) { return engine(id).cameraId; }
	@Implementation protected void coreSetDeviceRotation(long id, int rotation) { engine(id).rotation = rotation; }
	@Implementation protected void coreSetUseStun(long id, boolean use) { engine(id).useStun = use; }
	@Implementation protected boolean coreIsUsingStun(long id) { return engine(id).useStun; }
	@Implementation protected void coreSetStunServer(long id, String server) { engine(id).stunServer = server; }
	@Implementation protected void coreSetUserAgent(long id, String ua) { engine(id).userAgent = ua; }
	@Implementation protected void coreSetDisplayAddress(long id, String address) { engine(id).displayAddress = address; }
	@Implementation protected void coreSetRoute(long id, String route) { engine(id).route = route; }
	@Implementation protected boolean coreIsUsingTls(long id) { return engine(id).useTls; }
	@Implementation protected void coreUseDoubleRoute(long id, boolean use) { engine(id).doubleRoute = use; }
	@Implementation protected void coreSetUseAudio(long id, int use) { engine(id).useAudio = use != 0; }
	@Implementation protected void coreSetUseVideo(long id, int use) { engine(id).useVideo = use != 0; }
	@Implementation protected void coreSetUseText(long id, int use) { engine(id).useText = use != 0; }
	@Implementation protected void coreSetEncryption(long id, int enabled) { engine(id).encryption = enabled; }
	@Implementation protected void coreSetUseAutomaticGainControl(long id, int on) { engine(id).agc = on != 0; }
	@Implementation protected void coreSetUseEchoCancellation(long id, int on) { engine(id).echoCancellation = on != 0; }
	@Implementation protected void coreSetNoWebCamImage(long id, String path) { engine(id).noWebcamImage = path; }

	@Implementation
	protected boolean coreSetUseTls(long id, boolean use) {
		engine(id).useTls = use;
		return true;
	}

	@Implementation
	protected boolean coreSetTlsKeystore(long id, String keystorePath) {
		engine(id).tlsKeystore = keystorePath;
		return true;
	}

	@Implementation
	protected int coreSetCameraDevice(long id, int cameraDeviceId) {
		engine(id).cameraId = cameraDeviceId;
		return 1;
	}

	// ---- Core's native methods: the call ----

	@Implementation
	protected boolean coreCall(long id, String to) {
		final Engine e = engine(id);
		if (e.call != null) {
			return false;
		}
		final Call call = new Call(to, false);
		call.video = e.useVideo;
		call.audio = e.useAudio;
		call.text = e.useText;
		e.call = e.lastCall = call;
		e.events.add(c -> { if (e.call == call) c.onOutgoingCallProceeding(); });
		e.events.add(c -> { if (e.call == call) c.onOutgoingCallRinging(); });
		return true;
	}

	@Implementation
	protected void coreCallAnswer(long id) {
		Call call = call(id);
		if (call.incoming) {
			call.state = "active";
		}
	}

	@Implementation
	protected void coreCallReinvite(long id, int useVideo, int useAudio, int useText) {
		Call call = call(id);
		call.video = useVideo == 1;
		call.audio = useAudio == 1;
		call.text = useText == 1;
	}

	/** True for an active call that agreed this media type (0 video, 1 audio, 2 text) with mime enabled. */
	@Implementation
	protected boolean coreIsCallUsingPayload(long id, int index, String mime) {
		Call call = call(id);
		boolean uses = index == 0 ? call.video : index == 1 ? call.audio : call.text;
		return "active".equals(call.state) && uses
				&& engine(id).codecs.get(index).stream().anyMatch(name -> name.equalsIgnoreCase(mime));
	}

	/** text is one character as the hex of its UTF-32BE bytes, e.g. "00000041" for 'A'. */
	@Implementation
	protected void sendText(long id, String text) {
		call(id).sentText.appendCodePoint(Integer.parseInt(text, 16));
	}

	@Implementation protected void coreCallTerminate(long id) { end(engine(id)); }
	@Implementation protected void coreCallDecline(long id) { end(engine(id)); }
	@Implementation protected boolean coreIsCallNull(long id) { return engine(id).call == null; }
	@Implementation protected boolean coreIsCallUsingSafeText(long id) { return coreIsCallUsingPayload(id, 2, "SafeText"); }
	@Implementation protected void coreCallMuteMic(long id, boolean muted) { call(id).micMuted = muted; }
	@Implementation protected void coreCallMuteCamera(long id, boolean muted) { call(id).cameraMuted = muted; }
	@Implementation protected void initOutgoingStream(long id) { call(id).streams = true; }
	@Implementation protected void startMediaStreams(long id) { call(id).streams = true; }
	@Implementation protected void stopMediaStreams(long id) { call(id).streams = false; }
	@Implementation protected boolean coreCallIsStreamsInitialized(long id) { return call(id).streams; }
	@Implementation protected void sendSafeText(long id, String text, int textId) { call(id).sentSafeTexts.add(text); }
	@Implementation protected void sendDtmf(long id, String dtmf) { call(id).dtmf.append(dtmf); }
}
