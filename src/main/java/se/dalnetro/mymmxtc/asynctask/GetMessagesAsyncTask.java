/*
 * Fetches all stored messages with userInterface.getAllMessages in the background, then on the UI
 * thread turns the reply into Message objects sorted newest first and hands them to Core. The same
 * reply map also carries the absence-message switch and its text, which are written to Core's
 * settings. A failed call yields null and leaves Core unchanged.
 */
package se.dalnetro.mymmxtc.asynctask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlrpc.android.XMLRPCClient;

import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Message;
import se.dalnetro.mymmxtc.base.Settings;

public class GetMessagesAsyncTask extends BaseAsyncTask {

	@Override
	protected HashMap<?, ?> doInBackground(Void... p) {
		HashMap<?, ?> hm = null;
		try {
			XMLRPCClient client = createClient();
			HashMap<String, String> params = getDefaultParameters();
			// Any failure, including a reply that is not a map, is printed and yields null.
			hm = (HashMap<?, ?>) client.call("userInterface.getAllMessages", params);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hm;
	}

	@Override
	protected void onPostExecute(HashMap<?, ?> result) {
		if(result != null) {
			Settings settings = Core.getInstance().getSettings();
			List<Message> messages = new ArrayList<Message>();
			for (@SuppressWarnings("rawtypes") Map.Entry entry : result.entrySet()) {
				if (entry.getKey().toString().equalsIgnoreCase("answeringMessageEnabled")) {
					String answeringMessageEnabled = (String)entry.getValue();
					boolean bAnsweringMessageEnabled = false;
					// Null, empty or the text "null" count as off; otherwise only "1" switches it
					// on, so "0" or "true" give false.
					if (answeringMessageEnabled != null && answeringMessageEnabled.length() > 0 && !answeringMessageEnabled.equalsIgnoreCase("null")) {
						bAnsweringMessageEnabled = answeringMessageEnabled.equalsIgnoreCase("1");
					}
					settings.setUseAbsenceMessage(bAnsweringMessageEnabled);
				}
				else if (entry.getKey().toString().equalsIgnoreCase("answeringMessage")) {
					try {
						settings.setMediaMessage(URLDecoder.decode((String)entry.getValue(), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else {
					// Every other key is taken to hold the field map of one message.
					try {
						HashMap<String, Object> messageData = (HashMap<String, Object>) entry.getValue();
						Integer isRead = (Integer) messageData.get("isRead");
						String sender = (String) messageData.get("sender");
						String text = URLDecoder.decode((String) messageData.get("text"), "UTF-8");
						String messageId = (String) messageData.get("messageId");
						String mediaUrl = (String) messageData.get("mediaUrl");
						String mediaAddress = (String) messageData.get("mediaAddress");
						Date timestamp = (Date) messageData.get("timestamp");
						// Any isRead above 0 marks the message as read.
						messages.add(new Message(isRead > 0, sender, text, messageId, mediaUrl, mediaAddress, timestamp));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
			
			Collections.sort(messages, new Comparator<Message>() {
				public int compare(Message first, Message second) {
					// Comparing the second timestamp to the first sorts in descending order, e.g.
					// an 11:00 message comes before a 10:00 one.
					return second.getTimestamp().compareTo(first.getTimestamp());
				}
			});
			
			Core.getInstance().setMessages(messages);
			// The icons are refreshed after the list is replaced, so they reflect the new
			// messages.
			Core.getInstance().updateMainTabIcons();
		}
	}
}
