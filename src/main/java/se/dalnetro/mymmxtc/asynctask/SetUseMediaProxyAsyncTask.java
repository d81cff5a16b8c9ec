/*
 * Tells the server whether to use the media proxy, then reports the outcome through the two
 * abstract callbacks. The failure cause field is shared with onPostExecute.
 */
package se.dalnetro.mymmxtc.asynctask;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

import org.xmlrpc.android.XMLRPCClient;

public abstract class SetUseMediaProxyAsyncTask extends BaseAsyncTask {

	private Throwable cause = null;
	private boolean enabled;

	public SetUseMediaProxyAsyncTask(boolean enabled) {
		this.enabled = enabled;
	}

	protected HashMap<?, ?> doInBackground(Void... params) {
		try {
			XMLRPCClient client = createClient();
			HashMap<String, String> servicePostParameters = getDefaultParameters();

			servicePostParameters.put("useMediaProxy", this.enabled ? "1" : "0");
			return (HashMap<?, ?>)client.call("userInterface.setUseMediaProxy", servicePostParameters);

		} catch (Exception exception) {
			// Keeps the wrapped cause so that onPostExecute can tell a connection problem, meaning
			// an IOException cause, from other failures.
			cause = exception.getCause();
			Log.w("myMMXtc", "Caught exception when calling setUseMediaProxy: " + exception.getMessage(), exception);
		}
		return null;
	}

	protected void onPostExecute(HashMap<?, ?> result) {
		if (result == null) {
			if (cause instanceof IOException) {
				connectionFailed();
			} else {
				setUseMediaProxyResult(false);
			}
		} else {
			// Only an exact "OK" result counts as success. Any other value reports false.
			String resultCode = (String)result.get("result");

			if (resultCode.equals("OK")) {
				setUseMediaProxyResult(true);
			} else {
				setUseMediaProxyResult(false);
			}
		}
		super.onPostExecute(result);
	}

	public abstract void setUseMediaProxyResult(boolean success);

	public abstract void connectionFailed();
}
