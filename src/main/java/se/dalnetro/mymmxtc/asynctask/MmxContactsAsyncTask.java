/*
 * Calls the server's getUsersContactList with the default parameters only. The reply is discarded
 * and doInBackground always returns null.
 */
package se.dalnetro.mymmxtc.asynctask;

import java.util.HashMap;

import org.xmlrpc.android.XMLRPCClient;

public class MmxContactsAsyncTask extends BaseAsyncTask {

	public MmxContactsAsyncTask() {
	}

	protected HashMap<?, ?> doInBackground(Void... params) {

		try {
			XMLRPCClient client = createClient();
			HashMap<String, String> servicePostParameters = getDefaultParameters();

			client.call("userInterface.getUsersContactList", servicePostParameters);
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return null;
	}
}
