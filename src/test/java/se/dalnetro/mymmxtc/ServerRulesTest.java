/*
 * Checks the app's XML-RPC layer against a canned HTTPS server on loopback that answers every call
 * with the XML held in answer and logs each request body. setUp resets and initializes the app,
 * starts the server with a key from a PKCS12 resource, and points Core's domain at it, so the
 * clients the tasks build reach it. Tests set answer before each call, then check the request text
 * that was sent, the decoded values, or which callback a task reported. The login and
 * setUseMediaProxy helpers turn a task's asynchronous callback into a string, waiting up to 20
 * seconds.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

import se.dalnetro.mymmxtc.asynctask.BaseAsyncTask;
import se.dalnetro.mymmxtc.asynctask.GetMessagesAsyncTask;
import se.dalnetro.mymmxtc.asynctask.LoginAsyncTask;
import se.dalnetro.mymmxtc.asynctask.SetUseMediaProxyAsyncTask;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Message;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;
import se.dalnetro.mymmxtc.host.Host;

/**
 * The rules the account server's answers rest on: the XML-RPC client's value mapping, how
 * LoginAsyncTask and SetUseMediaProxyAsyncTask tell a fault from an I/O error, and how
 * GetMessagesAsyncTask orders and decodes the messages. A canned server gives fixed answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {
	/**
	 * Serves only the userInterface path; its port is chosen by the system at start.
	 */
	private HttpsServer canned;
	/**
	 * volatile because the test thread writes it and the server's handler thread reads it.
	 */
	private volatile String answer;
	/**
	 * Guarded by its own lock, since the handler adds to it on the server's thread.
	 */
	private final List<String> requests = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		AppRun.fresh();
		((myMMXtcApplication) RuntimeEnvironment.getApplication()).init();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = getClass().getResourceAsStream("/accountserver.p12")) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Only key managers are given; null trust managers and random source take the defaults.
		ssl.init(keys.getKeyManagers(), null, null);
		// Port 0 takes a free port and backlog 0 takes the system default.
		canned = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		canned.setHttpsConfigurator(new HttpsConfigurator(ssl));
		canned.createContext("/user-xmlrpc-interface/userInterface", exchange -> {
			synchronized (requests) {
				requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
			// answer is either a params block built by result or the FAULT block.
			byte[] body = ("<?xml version=\"1.0\"?><methodResponse>" + answer + "</methodResponse>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		canned.start();
		// The domain is host:port of the canned server, so every client built from it reaches the
		// handler above.
		Core.getInstance().setDomain("127.0.0.1:" + canned.getAddress().getPort());
		Core.getInstance().setUserInfo("anna", "secret");
	}

	@After
	public void tearDown() throws Exception {
		canned.stop(0);
		AppRun.fresh();
	}

	/**
	 * Wraps one XML-RPC value as the single parameter of a normal response.
	 */
	private static String result(String value) {
		return "<params><param><value>" + value + "</value></param></params>";
	}

	/**
	 * A fault with code 1; the client's exception message joins its string and code as "Wrong
	 * username or password (fault code 1)".
	 */
	private static final String FAULT = "<fault><value><struct><member><name>faultCode</name><value><int>1</int></value></member>"
			+ "<member><name>faultString</name><value><string>Wrong username or password</string></value></member></struct></value></fault>";

	@Test
	public void theClientWritesAndReadsEachXmlRpcType() throws Exception {
		// One member per type: an escaped string, an untyped value read as a string, an i4 with
		// spaces that must parse to 42, boolean 1, a double, a dateTime with no zone, base64, and
		// an array holding a nested struct.
		answer = result("<struct><member><name>s</name><value><string>a &amp; b</string></value></member>"
				+ "<member><name>plain</name><value>untyped</value></member>"
				+ "<member><name>i</name><value><i4> 42 </i4></value></member>"
				+ "<member><name>n</name><value><int>-7</int></value></member>"
				+ "<member><name>yes</name><value><boolean>1</boolean></value></member>"
				+ "<member><name>d</name><value><double>2.5</double></value></member>"
				+ "<member><name>t</name><value><dateTime.iso8601>20240503T14:05:00</dateTime.iso8601></value></member>"
				+ "<member><name>b</name><value><base64>AQID</base64></value></member>"
				+ "<member><name>list</name><value><array><data><value><string>x</string></value>"
				+ "<value><struct><member><name>id</name><value><int>1</int></value></member></struct></value></data></array></value></member>"
				+ "</struct>");
		// Parsed in the default time zone; equality after the round trip shows the client writes
		// and reads dateTime values in local time with no zone.
		Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-03 14:05:00");
		Map<String, Object> param = new HashMap<>();
		param.put("s", "x < y & z");
		param.put("i", 7);
		param.put("yes", false);
		param.put("t", date);
		param.put("b", new byte[] { 1, 2, 3 });
		param.put("list", new Object[] { "x", 2 });
		XMLRPCClient client = new AppClient().create();

		Map<?, ?> got = (Map<?, ?>) client.call("userInterface.test", param);

		String sent = requests.get(0);
		assertTrue(sent, sent.contains("<methodName>userInterface.test</methodName>"));
		// Each member must appear exactly as written: markup characters escaped, Integer as int,
		// false as 0, byte[] as base64, Object[] as an array; members are checked one by one
		// because HashMap order varies.
		for (String member : new String[] { "<name>s</name><value><string>x &lt; y &amp; z</string></value>",
				"<name>i</name><value><int>7</int></value>", "<name>yes</name><value><boolean>0</boolean></value>",
				"<name>t</name><value><dateTime.iso8601>20240503T14:05:00</dateTime.iso8601></value>",
				"<name>b</name><value><base64>AQID</base64></value>",
				"<name>list</name><value><array><data><value><string>x</string></value><value><int>2</int></value></data></array></value>" }) {
			assertTrue(sent, sent.contains("<member>" + member + "</member>"));
		}
		assertEquals("a & b", got.get("s"));
		assertEquals("untyped", got.get("plain"));
		assertEquals(42, got.get("i"));
		assertEquals(-7, got.get("n"));
		assertEquals(true, got.get("yes"));
		assertEquals(2.5, got.get("d"));
		assertEquals(date, got.get("t"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) got.get("b"));
		Object[] list = (Object[]) got.get("list");
		assertEquals("x", list[0]);
		// A struct nested in an array also comes back as a HashMap.
		assertEquals(1, ((HashMap<?, ?>) list[1]).get("id"));
	}

	@Test
	public void aFaultIsALoginFailureAndAnIoErrorANetworkErrorForBothTasks() throws Exception {
		answer = FAULT;
		// On a fault LoginAsyncTask reports loginFailure only after a second request; login clears
		// the log first, so the count is the task's own.
		assertEquals("loginFailure", login());
		assertEquals("two attempts", 2, requests.size());
		// SetUseMediaProxyAsyncTask reports a fault as result false, not as connectionFailed.
		assertEquals("result false", setUseMediaProxy());
		try {
			new AppClient().create().call("userInterface.getLoginCredentials", new HashMap<String, String>());
			throw new AssertionError("no fault");
		} catch (XMLRPCException e) {
			assertEquals("Wrong username or password (fault code 1)", e.getMessage());
			assertEquals(null, e.getCause());
		}

		answer = result("<struct><member><name>result</name><value><string>OK</string></value></member></struct>");
		// A result member of "OK" gives true; any other string, such as "ERROR", gives false.
		assertEquals("result true", setUseMediaProxy());
		answer = result("<struct><member><name>result</name><value><string>ERROR</string></value></member></struct>");
		assertEquals("result false", setUseMediaProxy());

		// The socket is closed when the block ends, leaving the domain on a port that refuses
		// connections, so both tasks report connectionFailed.
		try (ServerSocket socket = new ServerSocket(0)) {
			Core.getInstance().setDomain("127.0.0.1:" + socket.getLocalPort());
		}
		assertEquals("connectionFailed", login());
		assertEquals("connectionFailed", setUseMediaProxy());
	}

	@Test
	public void messagesAreSortedNewestFirstAndTheirTextsDecoded() {
		// Three messages out of time order, with URL-form-encoded texts where + is a space and %XX
		// a UTF-8 byte; answeringMessageEnabled "0" must override the local setting switched on
		// below.
		answer = result("<struct>"
				+ message("7", 0, "2024-01-02T10:00:00", "Hej+p%C3%A5+dig+%26+1%2B1%3D2", null)
				+ message("8", 1, "2024-03-01T08:00:00", "Video", "https://127.0.0.1/media/8.mp4")
				+ message("9", 0, "2023-12-31T23:59:59", "Gott+nytt+%C3%A5r", null)
				+ "<member><name>answeringMessageEnabled</name><value><string>0</string></value></member>"
				+ "<member><name>answeringMessage</name><value><string>Borta+till+m%C3%A5ndag</string></value></member></struct>");
		Core.getInstance().getSettings().setUseAbsenceMessage(true);

		new GetMessagesAsyncTask().execute();
		// The task runs asynchronously, so the test waits up to 5 seconds for the three messages.
		assertTrue(Host.waitFor(() -> Core.getInstance().getMessages() != null && Core.getInstance().getMessages().size() == 3, 5000));

		List<Message> messages = Core.getInstance().getMessages();
		// Sorted newest first by timestamp: 8 is the newest, then 7, then 9.
		assertEquals(Arrays.asList("8", "7", "9"), messages.stream().map(Message::getId).collect(Collectors.toList()));
		assertEquals(Arrays.asList("Video", "Hej på dig & 1+1=2", "Gott nytt år"),
				messages.stream().map(Message::getText).collect(Collectors.toList()));
		// isRead 1 becomes true and 0 false.
		assertEquals(Arrays.asList(true, false, false), messages.stream().map(Message::isRead).collect(Collectors.toList()));
		assertEquals("https://127.0.0.1/media/8.mp4", messages.get(0).getMediaUrl());
		// mediaAddress is filled only for the message that has a mediaUrl.
		assertEquals("sip:8@127.0.0.1", messages.get(0).getMediaAddress());
		assertEquals("7@127.0.0.1", messages.get(1).getSender());
		// The server's "0" switched the absence message off, and its decoded answeringMessage
		// became the media message.
		assertFalse(Core.getInstance().getSettings().isUseAbsenceMessage());
		assertEquals("Borta till måndag", Core.getInstance().getSettings().getMediaMessage());
	}

	/**
	 * Builds one struct member named by id; dashes are removed from timestamp, so
	 * "yyyy-MM-ddTHH:mm:ss" becomes the basic "yyyyMMddTHH:mm:ss" form, and the media members
	 * appear only when mediaUrl is not null.
	 */
	private static String message(String id, int isRead, String timestamp, String text, String mediaUrl) {
		return "<member><name>" + id + "</name><value><struct>"
				+ "<member><name>messageId</name><value><string>" + id + "</string></value></member>"
				+ "<member><name>isRead</name><value><int>" + isRead + "</int></value></member>"
				+ "<member><name>sender</name><value><string>" + id + "@127.0.0.1</string></value></member>"
				+ "<member><name>text</name><value><string>" + text + "</string></value></member>"
				+ "<member><name>timestamp</name><value><dateTime.iso8601>" + timestamp.replace("-", "") + "</dateTime.iso8601></value></member>"
				+ (mediaUrl == null ? "" : "<member><name>mediaUrl</name><value><string>" + mediaUrl + "</string></value></member>"
						+ "<member><name>mediaAddress</name><value><string>sip:" + id + "@127.0.0.1</string></value></member>")
				+ "</struct></value></member>";
	}

	/** The XML-RPC client as the app's tasks make it. */
	private static class AppClient extends BaseAsyncTask {
		XMLRPCClient create() {
			return createClient();
		}
	}

	/** Runs a LoginAsyncTask and tells which of its callbacks it reported. */
	private String login() {
		// Clears the log so the caller can count only this login's requests.
		requests.clear();
		String[] reported = { null };
		new LoginAsyncTask() {
			public void loginSuccess() { reported[0] = "loginSuccess"; }
			public void connectionFailed() { reported[0] = "connectionFailed"; }
			public void loginFailure() { reported[0] = "loginFailure"; }
		}.execute();
		// The wait's result is ignored; after a 20 second timeout the method returns null.
		Host.waitFor(() -> reported[0] != null, 20000);
		return reported[0];
	}

	private String setUseMediaProxy() {
		String[] reported = { null };
		new SetUseMediaProxyAsyncTask(true) {
			public void setUseMediaProxyResult(boolean success) { reported[0] = "result " + success; }
			public void connectionFailed() { reported[0] = "connectionFailed"; }
		}.execute();
		Host.waitFor(() -> reported[0] != null, 20000);
		return reported[0];
	}
}
