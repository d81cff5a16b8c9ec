/*
 * Sends a contact's fields to the server to add or edit it, then applies the id the server returns
 * to the locally stored contact. Fields without a value are left out of the request.
 */
package se.dalnetro.mymmxtc.asynctask;

import java.util.HashMap;

import org.linphone.mediastream.Log;
import org.xmlrpc.android.XMLRPCClient;

import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;

public class MmxAddEditContactAsyncTask extends BaseAsyncTask {

	private ContactItem contact;

	public MmxAddEditContactAsyncTask(ContactItem contact) {
		this.contact = contact;
	}

	protected HashMap<?, ?> doInBackground(Void... params) {
		try {
			XMLRPCClient client = createClient();
			HashMap<String, String> servicePostParameters = getDefaultParameters();
			// An id of -1 or lower is not sent.
			if (contact.getId() > -1) {
				servicePostParameters.put("contact_id", "" + contact.getId());
			}

			// Name and address are sent only when non-empty. Image URL, info and quick dial are
			// sent whenever they are non-null, even if empty.
			if (contact.getDisplayName() != null &&
                !contact.getDisplayName().isEmpty()) {
				servicePostParameters.put("contact_name", contact.getDisplayName());
			}

			if (contact.getSipAddress() != null &&
                !contact.getSipAddress().isEmpty()) {
				servicePostParameters.put("contact_address", contact.getSipAddress());
			}

			if (contact.getImageUrl() != null) {
				servicePostParameters.put("contact_imageUrl", contact.getImageUrl());
			}

			if (contact.getInfo() != null) {
				servicePostParameters.put("contact_info", contact.getInfo());
			}

			if (contact.getQuickDial() != null) {
				servicePostParameters.put("contact_quickDial", contact.getQuickDial());
			}

			return (HashMap<?,?>)client.call("userInterface.addEditContact", servicePostParameters);
		} catch (Exception exception) {
			Log.d("myMMXtc", "Caught exception when adding/editing contact", exception);
		} 

		return null;
	}

	protected void onPostExecute(HashMap<?, ?> result) {
		if (result != null) {
			String contactId = (String)result.get("contact_id");
			// The text "null" is treated the same as a missing id.
			if (contactId != null &&
				contactId.equalsIgnoreCase("null") == false)
			{
				// Passes the fixed value -8 together with the returned id. A non-numeric id throws
				// NumberFormatException.
				Contacts.updateIdOnContact(-8, Integer.parseInt(contactId));
			}
		}
	}
}
