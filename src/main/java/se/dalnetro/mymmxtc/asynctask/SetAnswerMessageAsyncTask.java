/*
 * Sends the automatic answer message and its on/off flag to the server. The reply is ignored,
 * failures are only printed, and doInBackground always returns null.
 */
package se.dalnetro.mymmxtc.asynctask;

import java.net.URLEncoder;
import java.util.HashMap;

import org.xmlrpc.android.XMLRPCClient;

public class SetAnswerMessageAsyncTask extends BaseAsyncTask {

	private String message;
	private boolean enabled;

	public SetAnswerMessageAsyncTask(String message, boolean enabled) {
		this.message = message;
		this.enabled = enabled;
	}

	protected HashMap<?, ?> doInBackground(Void... params) {
		try {
			XMLRPCClient client = createClient();
			HashMap<String, String> servicePostParameters = getDefaultParameters();

			servicePostParameters.put("answerMessageEnabled", this.enabled ? "1" : "0");
			// The message is URL-encoded as UTF-8 before sending, so "Back soon" is sent as
			// "Back+soon".
			servicePostParameters.put("answerMessage", URLEncoder.encode(this.message, "UTF-8"));
			client.call("userInterface.setAnswerMessage", servicePostParameters);

		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}

}
