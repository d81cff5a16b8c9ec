// Stand-in for Redstone XML-RPC's XmlRpcMessages: the message lookup used by redstone.xmlrpc.util.Base64.
package redstone.xmlrpc;

public class XmlRpcMessages {

	public static String getString(String key) {
		// Only this key gets text in this stub, while Redstone reads its messages from a resource
		// bundle.
		if (key.equals("Base64.InvalidDataLength")) return "Invalid Base64 data length";
		return key;
	}
}
