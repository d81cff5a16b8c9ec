/*
 * Asks the server to delete the contact with the given id, sent as text. Exceptions are only
 * logged, and doInBackground always returns null whether or not the call succeeded.
 */
package se.dalnetro.mymmxtc.asynctask;

import java.util.HashMap;

import org.linphone.mediastream.Log;
import org.xmlrpc.android.XMLRPCClient;

public class MmxDeleteContactAsyncTask extends BaseAsyncTask {

	private int contactId;

	public MmxDeleteContactAsyncTask(int contactId) {
		this.contactId = contactId;
	}

	protected HashMap<?, ?> doInBackground(Void... params) {
		try {
			XMLRPCClient client = createClient();
			HashMap<String, String> servicePostParameters = getDefaultParameters();
			servicePostParameters.put("contact_id", "" + contactId);

			client.call("userInterface.deleteContact", servicePostParameters);

		} catch (Exception exception) {
			Log.d("myMMXtc", "Caught exception when deleting contact", exception);
		} 
		return null;
	}

}
