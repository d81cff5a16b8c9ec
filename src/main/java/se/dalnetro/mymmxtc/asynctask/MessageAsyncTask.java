/*
 * Asks the server to apply an action (markAsRead or delete) to one message by id. The reply is
 * ignored, failures are only printed, and doInBackground always returns null.
 */
package se.dalnetro.mymmxtc.asynctask;

import java.util.HashMap;

import org.xmlrpc.android.XMLRPCClient;

public class MessageAsyncTask extends BaseAsyncTask {

	public static String ACTION_MARK_AS_READ = "markAsRead";
	public static String ACTION_DELETE = "delete";

	private String id;
	private String action;

	public MessageAsyncTask(String id, String action) {
		this.id = id;
		this.action = action;
	}

	protected HashMap<?, ?> doInBackground(Void... params) {

		try {
			XMLRPCClient client = createClient();
			HashMap<String, String> servicePostParameters = getDefaultParameters();
			servicePostParameters.put("messageId", id);
			servicePostParameters.put("action", action);

			client.call("userInterface.updateMessage", servicePostParameters);
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return null;
	}
}
