// Stand-in for android-xmlrpc's XMLRPCException: a fault, a bad response, or (as its cause) an
// I/O failure.
package org.xmlrpc.android;

public class XMLRPCException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLRPCException(String message) {
		super(message);
	}

	public XMLRPCException(Exception cause) {
		super(cause);
	}
}
