/*
 * Adds outgoing-call handling on top of BaseActivity. onCreate installs a listener that forwards
 * declined and answered events from Core to overridable hooks, and BaseActivity registers it on
 * resume. call normalises the address, bumps the matching contact's call counter and starts
 * CallingActivity for a result; abortCall ends the call through Core and runs onCallAborted. The
 * hooks do nothing here and are meant for subclasses.
 */
package se.dalnetro.mymmxtc.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import org.linphone.mediastream.Log;

import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreEventListener;

public class CallBaseActivity extends BaseActivity {
	
	private AlertDialog ringingDialog;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		
		// Assigned after super.onCreate but before onResume, which is when BaseActivity registers
		// it with the core.
		listener = new CoreEventListener () {
			@Override
			public void onOutgoingCallDeclined (int status) {
				CallBaseActivity.this.onCallDeclined (status);
			}

			@Override
			public void onOutgoingCallAnswered () {
				CallBaseActivity.this.onCallAnswered ();
			}
		};
	}

	public void call (String address) {
		Core core = getCore ();
		// canCall blocks overlapping calls; it is cleared below before CallingActivity starts, and
		// CallingActivity re-enables it when Core.call returns false.
		if (!core.canCall ()) {
			Log.d ("myMMXtc", "treid to call while already handling a call");
			return;
		}
		
		if (address == null || address.isEmpty ()) {
			Log.d ("myMMXtc", "tried to call empty address");
			return;
		}

		core.setCanCall (false);
		
		String prefix = core.getSipPrefix ();
		int pos = Contacts.getContactWithQuickDialNumber (address);
		// A quick-dial number is replaced by the contact's SIP address and given the prefix, but
		// no domain is appended on this path.
		if (pos >= 0) {	// Address is quick dial position
			ContactItem c = Contacts.getContact (pos);
			c.setCallCounter (c.getCallCounter () + 1);
			address = c.getSipAddress ();
			if (!address.startsWith (prefix))
				address = prefix + address;
		} else {
			// Example: with prefix p and domain d, "1234" becomes "p1234@d" before it is looked up
			// among the contacts.
			if (!address.startsWith (prefix))
				address = prefix+address;
			if (!address.contains ("@"))
				address = address + "@" + Core.getInstance().getDomain();
			
			pos =  Contacts.containsAddress (address);
			if (pos >= 0) {
				ContactItem c = Contacts.getContact (pos);
				c.setCallCounter (c.getCallCounter () + 1);
				
			}
		}

		Intent intent = new Intent ( ).setClass (this, CallingActivity.class);
		intent.putExtra ("address", address);

		// CallingActivity answers request 100 with RESULT_OK when the call is answered and
		// RESULT_CANCELED otherwise.
		startActivityForResult (intent, 100);
	}

	public void abortCall () {
		Core.getInstance ().terminateCall ();
		onCallAborted ();
	}
	
	public void onCallAnswered () {

	}
	
	public void onCallAborted () {

	}

	public void onCallDeclined (int status) {

	}

	
}
