// Stand-in for the account server: the XML-RPC service https://<domain>/user-xmlrpc-interface/userInterface
// that the app's asynctask/ classes call, on 127.0.0.1 at a free port (domain "127.0.0.1:<port>"),
// with accounts, contacts and messages held in memory and loaded from accountserver-seed.xml. It also
// serves the contact images at /images/<file>. Its key store accountserver.p12 is the app's trust store.
package se.dalnetro.mymmxtc.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xmlrpc.android.XMLRPCSerializer;

import se.fennozo.mmx.util.Encrypt;

public class AccountServer {

	private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

	/** One account of the seed and everything the server holds for it. */
	private static class Account {
		String password;
		/** The answer of getLoginCredentials without the contact lists; also holds useMediaProxy. */
		Map<String, Object> login = new HashMap<String, Object>();
		List<Map<String, Object>> serviceContacts = new ArrayList<Map<String, Object>>();
		/** Contacts as their XML-RPC structs: id (Integer), name, address, quickDial, imageUrl, info. */
		List<Map<String, Object>> contacts = new ArrayList<Map<String, Object>>();
		/** By messageId; text held decoded, isRead an Integer, timestamp a Date. */
		Map<String, Map<String, Object>> messages = new LinkedHashMap<String, Map<String, Object>>();
		String absenceMessage;
		boolean absenceEnabled;
	}

	/** An XML-RPC fault to answer. */
	private static class Fault extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Fault(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** The methods called and the images fetched ("GET /images/<file>"), in order. */
	private final List<String> calls = new ArrayList<String>();
	private HttpsServer server;
	private int nextContactId = 1;

	public static AccountServer start() throws Exception {
		AccountServer accountServer = new AccountServer();
		accountServer.startServer();
		return accountServer;
	}

	private void startServer() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = AccountServer.class.getResourceAsStream("/accountserver.p12")) {
			keyStore.load(in, KEY_STORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEY_STORE_PASSWORD);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/user-xmlrpc-interface/userInterface", this::handleCall);
		server.createContext("/images/", this::handleImage);
		loadSeed();
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The domain the user types in the app: "127.0.0.1:<port>". */
	public String getDomain() {
		return "127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The seed's first account. */
	public synchronized String getUsername() {
		return accounts.keySet().iterator().next();
	}

	public synchronized String getPassword() {
		return accounts.get(getUsername()).password;
	}

	// Read accessors of the state, for tests. Each gives copies, except login.

	/** The live list of the methods called and images fetched so far, in order: a test may clear it. */
	public synchronized List<String> calls() {
		return calls;
	}

	/** The live answer of getLoginCredentials (without contacts): a test may change its values. */
	public synchronized Map<String, Object> login(String user) {
		return accounts.get(user).login;
	}

	public synchronized List<Map<String, Object>> contacts(String user) {
		List<Map<String, Object>> copy = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> contact : accounts.get(user).contacts) copy.add(new HashMap<String, Object>(contact));
		return copy;
	}

	/** Messages in seed order, text decoded. */
	public synchronized List<Map<String, Object>> messages(String user) {
		List<Map<String, Object>> copy = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> message : accounts.get(user).messages.values()) copy.add(new HashMap<String, Object>(message));
		return copy;
	}

	public synchronized String absenceMessage(String user) {
		return accounts.get(user).absenceMessage;
	}

	public synchronized boolean absenceEnabled(String user) {
		return accounts.get(user).absenceEnabled;
	}

	public synchronized boolean useMediaProxy(String user) {
		return "1".equals(accounts.get(user).login.get("useMediaProxy"));
	}

	private void loadSeed() throws Exception {
		Element root;
		try (InputStream in = AccountServer.class.getResourceAsStream("/accountserver-seed.xml")) {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		NodeList accountElements = root.getElementsByTagName("account");
		for (int i = 0; i < accountElements.getLength(); i++) {
			Element accountElement = (Element) accountElements.item(i);
			Account account = new Account();
			account.password = accountElement.getAttribute("password");
			account.absenceMessage = accountElement.getAttribute("absenceMessage");
			account.absenceEnabled = accountElement.getAttribute("absenceEnabled").equals("1");
			account.login = attributes((Element) accountElement.getElementsByTagName("login").item(0));
			for (String key : new String[] { "saveCallEnabled", "enableSrtp" }) {
				if (account.login.containsKey(key)) account.login.put(key, Integer.valueOf((String) account.login.get(key)));
			}
			NodeList list = accountElement.getElementsByTagName("serviceContact");
			for (int j = 0; j < list.getLength(); j++) account.serviceContacts.add(attributes((Element) list.item(j)));
			list = accountElement.getElementsByTagName("contact");
			for (int j = 0; j < list.getLength(); j++) {
				Map<String, Object> contact = attributes((Element) list.item(j));
				int id = Integer.parseInt((String) contact.get("id"));
				contact.put("id", id);
				nextContactId = Math.max(nextContactId, id + 1);
				account.contacts.add(contact);
			}
			list = accountElement.getElementsByTagName("message");
			for (int j = 0; j < list.getLength(); j++) {
				Map<String, Object> message = attributes((Element) list.item(j));
				message.put("isRead", Integer.valueOf((String) message.get("isRead")));
				message.put("timestamp", timestampFormat.parse((String) message.get("timestamp")));
				account.messages.put((String) message.get("messageId"), message);
			}
			accounts.put(accountElement.getAttribute("username"), account);
		}
	}

	/** An element's attributes as a map of strings, with "{base}" replaced by this server's URL. */
	private Map<String, Object> attributes(Element element) {
		Map<String, Object> map = new HashMap<String, Object>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			String value = attributes.item(i).getNodeValue().replace("{base}", "https://" + getDomain());
			map.put(attributes.item(i).getNodeName(), value);
		}
		return map;
	}

	private void handleCall(HttpExchange exchange) throws IOException {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse>");
		try {
			Element call;
			try (InputStream in = exchange.getRequestBody()) {
				call = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			}
			String method = call.getElementsByTagName("methodName").item(0).getTextContent().trim();
			Element param = (Element) call.getElementsByTagName("param").item(0);
			@SuppressWarnings("unchecked")
			Map<String, Object> params = (Map<String, Object>) XMLRPCSerializer.deserialize((Element) param.getElementsByTagName("value").item(0));
			synchronized (this) {
				calls.add(method);
				Object result = answer(method, params);
				out.append("<params><param>");
				XMLRPCSerializer.serialize(out, result);
				out.append("</param></params>");
			}
		} catch (Exception e) {
			Map<String, Object> fault = new HashMap<String, Object>();
			fault.put("faultCode", e instanceof Fault ? ((Fault) e).code : 0);
			fault.put("faultString", e.getMessage() != null ? e.getMessage() : e.toString());
			out.append("<fault>");
			XMLRPCSerializer.serialize(out, fault);
			out.append("</fault>");
		}
		out.append("</methodResponse>");
		send(exchange, "text/xml", out.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void handleImage(HttpExchange exchange) throws IOException {
		String file = exchange.getRequestURI().getPath().substring("/images/".length());
		synchronized (this) {
			calls.add("GET /images/" + file);
		}
		try (InputStream in = AccountServer.class.getResourceAsStream("/accountserver-images/" + file)) {
			if (in == null) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			} else {
				send(exchange, "image/png", in.readAllBytes());
			}
		}
	}

	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Runs one userInterface method for the account whose encoded username and password came. */
	private Object answer(String method, Map<String, Object> params) throws Exception {
		Account account = accounts.get(decrypt(params.get("username")));
		if (account == null || !account.password.equals(decrypt(params.get("password")))) {
			throw new Fault(1, "Wrong username or password");
		}
		Map<String, Object> result = new HashMap<String, Object>();
		switch (method) {
		case "userInterface.getLoginCredentials":
			result.putAll(account.login);
			result.put("serviceContacts", account.serviceContacts);
			result.put("userContacts", account.contacts);
			return result;
		case "userInterface.getUsersContactList":
			result.put("userContacts", account.contacts);
			return result;
		case "userInterface.addEditContact":
			Map<String, Object> contact;
			if (params.get("contact_id") == null) {
				contact = new HashMap<String, Object>();
				contact.put("id", nextContactId++);
				account.contacts.add(contact);
			} else {
				contact = findContact(account, (String) params.get("contact_id"));
			}
			for (String key : new String[] { "name", "address", "imageUrl", "info", "quickDial" }) {
				if (params.containsKey("contact_" + key)) contact.put(key, params.get("contact_" + key));
			}
			result.put("contact_id", "" + contact.get("id"));
			return result;
		case "userInterface.deleteContact":
			account.contacts.remove(findContact(account, (String) params.get("contact_id")));
			break;
		case "userInterface.getAllMessages":
			for (Map<String, Object> message : account.messages.values()) {
				Map<String, Object> answered = new HashMap<String, Object>(message);
				answered.put("text", URLEncoder.encode((String) message.get("text"), "UTF-8"));
				result.put((String) message.get("messageId"), answered);
			}
			result.put("answeringMessageEnabled", account.absenceEnabled ? "1" : "0");
			result.put("answeringMessage", URLEncoder.encode(account.absenceMessage, "UTF-8"));
			return result;
		case "userInterface.updateMessage":
			Map<String, Object> message = account.messages.get(params.get("messageId"));
			if (message == null) throw new Fault(3, "No such message: " + params.get("messageId"));
			if ("markAsRead".equals(params.get("action"))) {
				message.put("isRead", 1);
			} else if ("delete".equals(params.get("action"))) {
				account.messages.remove(params.get("messageId"));
			} else {
				throw new Fault(4, "Unknown action: " + params.get("action"));
			}
			break;
		case "userInterface.setAnswerMessage":
			account.absenceEnabled = "1".equals(params.get("answerMessageEnabled"));
			account.absenceMessage = URLDecoder.decode((String) params.get("answerMessage"), "UTF-8");
			break;
		case "userInterface.setUseMediaProxy":
			account.login.put("useMediaProxy", "1".equals(params.get("useMediaProxy")) ? "1" : "0");
			break;
		default:
			throw new Fault(5, "Unknown method: " + method);
		}
		result.put("result", "OK");
		return result;
	}

	private static Map<String, Object> findContact(Account account, String id) throws Fault {
		for (Map<String, Object> contact : account.contacts) {
			if (("" + contact.get("id")).equals(id)) return contact;
		}
		throw new Fault(2, "No such contact: " + id);
	}

	/** Encrypt.decrypt of a parameter; null when it is missing or not an encoding. */
	private static String decrypt(Object encoded) {
		try {
			return Encrypt.decrypt((String) encoded);
		} catch (Exception e) {
			return null;
		}
	}
}
