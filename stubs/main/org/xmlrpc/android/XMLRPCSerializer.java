// Stand-in for android-xmlrpc's XMLRPCSerializer: the XML-RPC value codec, shared by XMLRPCClient
// and the account-server stand-in.
package org.xmlrpc.android;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLRPCSerializer {

	private static final String DATE_FORMAT = "yyyyMMdd'T'HH:mm:ss";

	/** Appends value as a <value> element. A null value goes as an empty string. */
	public static void serialize(StringBuilder out, Object value) {
		out.append("<value>");
		if (value == null) {
			out.append("<string></string>");
		} else if (value instanceof String) {
			out.append("<string>").append(escape((String) value)).append("</string>");
		} else if (value instanceof Integer) {
			out.append("<int>").append(value).append("</int>");
		} else if (value instanceof Boolean) {
			out.append("<boolean>").append((Boolean) value ? "1" : "0").append("</boolean>");
		} else if (value instanceof Double) {
			out.append("<double>").append(value).append("</double>");
		} else if (value instanceof Date) {
			out.append("<dateTime.iso8601>").append(new SimpleDateFormat(DATE_FORMAT).format((Date) value)).append("</dateTime.iso8601>");
		} else if (value instanceof byte[]) {
			out.append("<base64>").append(Base64.getEncoder().encodeToString((byte[]) value)).append("</base64>");
		} else if (value instanceof Map) {
			out.append("<struct>");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				out.append("<member><name>").append(escape(String.valueOf(entry.getKey()))).append("</name>");
				serialize(out, entry.getValue());
				out.append("</member>");
			}
			out.append("</struct>");
		} else if (value instanceof Object[] || value instanceof List) {
			out.append("<array><data>");
			for (Object item : value instanceof List ? ((List<?>) value).toArray() : (Object[]) value) {
				serialize(out, item);
			}
			out.append("</data></array>");
		} else {
			throw new IllegalArgumentException("Cannot serialize " + value.getClass().getName());
		}
		out.append("</value>");
	}

	/** Reads a <value> element. */
	public static Object deserialize(Element valueElement) throws XMLRPCException {
		Element typed = firstElement(valueElement);
		if (typed == null) return valueElement.getTextContent();
		String type = typed.getNodeName();
		String text = typed.getTextContent();
		try {
			if (type.equals("string")) return text;
			if (type.equals("int") || type.equals("i4")) return Integer.valueOf(text.trim());
			if (type.equals("boolean")) return text.trim().equals("1");
			if (type.equals("double")) return Double.valueOf(text.trim());
			if (type.equals("dateTime.iso8601")) return new SimpleDateFormat(DATE_FORMAT).parse(text.trim());
			if (type.equals("base64")) return Base64.getMimeDecoder().decode(text.trim());
		} catch (NumberFormatException | ParseException e) {
			throw new XMLRPCException(e);
		}
		if (type.equals("struct")) {
			HashMap<String, Object> struct = new HashMap<String, Object>();
			for (Element member = firstElement(typed); member != null; member = nextElement(member)) {
				struct.put(child(member, "name").getTextContent(), deserialize(child(member, "value")));
			}
			return struct;
		}
		if (type.equals("array")) {
			List<Object> array = new ArrayList<Object>();
			for (Element item = firstElement(child(typed, "data")); item != null; item = nextElement(item)) {
				array.add(deserialize(item));
			}
			return array.toArray();
		}
		throw new XMLRPCException("Unknown XML-RPC type: " + type);
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
	}

	/** The first child element of parent with the given name; a missing one is a bad message. */
	static Element child(Element parent, String name) throws XMLRPCException {
		for (Element e = firstElement(parent); e != null; e = nextElement(e)) {
			if (e.getNodeName().equals(name)) return e;
		}
		throw new XMLRPCException("Missing <" + name + "> in <" + parent.getNodeName() + ">");
	}

	static Element firstElement(Element parent) {
		Node node = parent.getFirstChild();
		while (node != null && !(node instanceof Element)) node = node.getNextSibling();
		return (Element) node;
	}

	private static Element nextElement(Element element) {
		Node node = element.getNextSibling();
		while (node != null && !(node instanceof Element)) node = node.getNextSibling();
		return (Element) node;
	}
}
