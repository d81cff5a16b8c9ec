// Stand-in for android-xmlrpc's XMLRPCClient: a small XML-RPC client that POSTs the methodCall
// through the given HttpClient and parses the methodResponse.
package org.xmlrpc.android;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XMLRPCClient {

	private final URI uri;
	private final HttpClient client;

	public XMLRPCClient(URI uri, HttpClient client) {
		this.uri = uri;
		this.client = client;
	}

	/**
	 * Calls method with one parameter. A fault, or a response that is not XML-RPC, is an
	 * XMLRPCException; an I/O failure is an XMLRPCException whose cause is the IOException.
	 */
	public Object call(String method, Object param) throws XMLRPCException {
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>");
		body.append(XMLRPCSerializer.escape(method)).append("</methodName><params><param>");
		XMLRPCSerializer.serialize(body, param);
		body.append("</param></params></methodCall>");

		HttpPost post = new HttpPost(uri);
		post.setHeader("Content-Type", "text/xml");
		post.setEntity(new ByteArrayEntity(body.toString().getBytes(StandardCharsets.UTF_8)));
		byte[] content;
		try {
			HttpResponse response = client.execute(post);
			HttpEntity entity = response.getEntity();
			content = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
			int status = response.getStatusLine().getStatusCode();
			if (status != 200) throw new XMLRPCException("HTTP status code: " + status);
		} catch (IOException e) {
			throw new XMLRPCException(e);
		}

		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(content)).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new XMLRPCException(e);
		}
		Element first = XMLRPCSerializer.firstElement(root);
		// A fault reaches the caller here as a plain XMLRPCException whose message joins
		// faultString and faultCode, whereas android-xmlrpc throws its XMLRPCFault subclass, from
		// which the code and the string can be read separately.
		if (first != null && first.getNodeName().equals("fault")) {
			Map<?, ?> fault = (Map<?, ?>) XMLRPCSerializer.deserialize(XMLRPCSerializer.child(first, "value"));
			throw new XMLRPCException(fault.get("faultString") + " (fault code " + fault.get("faultCode") + ")");
		}
		Element param0 = XMLRPCSerializer.child(XMLRPCSerializer.child(root, "params"), "param");
		return XMLRPCSerializer.deserialize(XMLRPCSerializer.child(param0, "value"));
	}
}
