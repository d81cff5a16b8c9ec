/*
 * Main tabbed screen. onCreate builds the tab buttons from the core's visible tab list and picks
 * the start tab. onResume registers a listener that opens IncomingCallActivity, applies pending
 * network changes and re-registers, and offers to drop the text of the last call's log entry after
 * a call. It opens InCallActivity when a call is going on outside the call view, and sends the
 * user to LoginActivity when logged out or unregistered. The listener and any dialog are removed
 * in onPause and recreated on the next resume.
 */
package se.dalnetro.mymmxtc.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.CallHistory;
import se.dalnetro.mymmxtc.base.CallLogItem;
import se.dalnetro.mymmxtc.base.ConnectionManager;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreEventListener;
import se.dalnetro.mymmxtc.base.EventManager;
import se.dalnetro.mymmxtc.base.NetworkManager;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;
import se.dalnetro.mymmxtc.tabview.ContactsTabView;
import se.dalnetro.mymmxtc.tabview.DialerTabView;
import se.dalnetro.mymmxtc.tabview.HistoryTabView;
import se.dalnetro.mymmxtc.tabview.MessagesTabView;
import se.dalnetro.mymmxtc.tabview.SettingsListTabView;
import se.dalnetro.mymmxtc.tabview.TabHistoryManager;
import se.dalnetro.mymmxtc.tabview.TabView;

public class MainMenuActivity extends BaseTabViewActivity {
	private CoreEventListener incomingCallListener;
	private AlertDialog dialog = null;
	/**
	 * True when applyDeviceSpecificOrientation reported a change; tab setup and all resume
	 * handling are then skipped.
	 */
	private boolean didChangeOrientation = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mainmenu_activity);
		didChangeOrientation = applyDeviceSpecificOrientation();
		
		if (!didChangeOrientation)
		{
			Core core = getCore();

			// The TabView must exist before setupTabs adds buttons to it and before the history is
			// rebuilt into it.
			tab = new TabView(this, findViewById(R.id.mainmenu_tabcontent));
			setupTabs();
			
			core.updateMainTabIcons();
	
			// Load the call history when the service isn't bound
			if (!core.isServiceBound()) CallHistory.load();
	
			// Rebuild the tab history if there is one
			if (TabHistoryManager.haveHistory()) TabHistoryManager.rebuild(tab);
	
			// The flag is set before the dialog is shown, so the network detection warning appears
			// only once.
			if (!core.isNetworkSolved())
			{
				core.setIsNetworkSolved(true);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.message_network_settings_detection_failed))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.button_ok), null);
						
				dialog = builder.create();
				dialog.show();
			}
			allowTabResume = false;
		}
	}

	@Override
	public void onBackPressed() {
		// The task is moved to the back only when the tab view reports that it did not handle Back
		// itself.
		if (tab.onBackPressed())
			moveTaskToBack(true);
	}

	@Override
	protected void onPause() {
		// The dialog is dismissed and the call listener removed while paused, so incoming calls
		// are not routed from here; onResume recreates the listener.
		if (dialog != null)	{
			dialog.dismiss();
			dialog = null;
		}
		
		if (incomingCallListener != null) {
			getCore().removeEventListener(incomingCallListener);
			incomingCallListener = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();		
		
		
		// An application exit is in progress, so this screen closes without registering anything.
		if(myMMXtcApplication.exitCalled)
		{
			Log.d("myMMXtc", "MainMenuActivity.onResume(): App is exiting!");
			finish();
		}
		else if (!didChangeOrientation)
		{
			allowTabResume = true;
			
			Core core = getCore();
			// Added once per resume; onPause nulls it, so listeners do not pile up on the core.
			if (incomingCallListener == null)
			{
				incomingCallListener = new CoreEventListener() {
					public void onIncomingCall(String address)
					{
						Intent intent = new Intent().setClass(MainMenuActivity.this, IncomingCallActivity.class);
						intent.putExtra("address", address);
						startActivity(intent);
					}
				};
				core.addEventListener(incomingCallListener);
			}
			
			if (core.canCall() || core.isInsideCallView()) // If no call is going on outside the call view
			{
				boolean registerRequested = false;
				NetworkManager nm = core.getConnectionManager().getNetworkManager();
				// Pending network changes trigger a registration attempt; registerRequested stops
				// a second attempt in the after-call branch.
				if (nm.isChangesPending())
				{
					//Something has changed - we should restart Linphone
					nm.applyChanges();
					core.getConnectionManager().tryToRegister();
					registerRequested = true;
				}
				
				if (core.isComingFromCall()) // If it is not the first time it starts
				{
					EventManager.fire("newHistoryItem");

					if (!registerRequested)
						core.getConnectionManager().tryToRegister();
					
					//Here we should ask if user wants to save its text communications at exit from call view.
					final CallLogItem item = CallHistory.getPreviousCallLog();
					// The prompt appears only when the previous call log has incoming or outgoing
					// text and the always-save setting is off. Yes keeps the text.
					if (item != null && (item.getIncomingText().length() > 0 || item.getOutgoingText().length() > 0) && !core.getSettings().isAlwaysSaveTextConversations())
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setMessage(getString(R.string.message_save_text_in_history))
						.setCancelable(true)
						.setPositiveButton(getString(R.string.button_yes), null)
						.setNegativeButton(getString(R.string.button_no), null);
		
						final DialogInterface.OnClickListener discardTextListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								item.setIncomingText("");
								item.setOutgoingText("");
								CallHistory.save();
								EventManager.fire("historyTextRemoved");
							}
						};
		
						// This replaces the negative button set with a null listener above, so No
						// clears both texts, saves the history and fires "historyTextRemoved".
						builder.setNegativeButton(getString(R.string.button_no), discardTextListener);
						dialog = builder.create();
						dialog.show();					
					}
				}
				// Reset so the history event and the save prompt happen only on the first resume
				// after a call.
				core.setIsComingFromCall(false);
			} else { //Go to call view
				startActivity(new Intent().setClass(this, InCallActivity.class));
			}
			
			ConnectionManager cm = core.getConnectionManager();
			//Make sure we are registered and logged in
			if (cm.isLoggedOut() || !cm.isRegistered())
			{
				// Go to Login Menu when logged out
				Intent intent = new Intent().setClass(this, LoginActivity.class);
				startActivity(intent);
				
				finish();
			}
		}
	}
	
	private void setupTabs() {
		Core core = getCore();
		
		int startTabIndex = getStartupTabIndex();
		List<String> visibleTabs = core.getVisibleTabs();
		//Setup tabs
		
		//Make tabs that may be disabled - invisible		
		findViewById(R.id.view_main_history).setVisibility(View.GONE);
		findViewById(R.id.view_main_contacts).setVisibility(View.GONE);
		findViewById(R.id.view_main_dialer).setVisibility(View.GONE);
		findViewById(R.id.view_main_messages).setVisibility(View.GONE);

		for (String tabName : visibleTabs) {
			// The start tab is the one whose position in the visible list equals the index from
			// getStartupTabIndex.
			int index = getIndexOfVisibleTab(tabName);
			boolean isStartTab = (startTabIndex == index);
			
			if (tabName.equalsIgnoreCase("history")) {
				findViewById(R.id.view_main_history).setVisibility(View.VISIBLE);
				tab.addTabViewButton(R.id.image_mainmenu_history, new HistoryTabView(), isStartTab);
			} else if (tabName.equalsIgnoreCase("contacts")) {
				findViewById(R.id.view_main_contacts).setVisibility(View.VISIBLE);
				tab.addTabViewButton(R.id.image_mainmenu_contacts, new ContactsTabView(), isStartTab);
			} else if (tabName.equalsIgnoreCase("dialer") && !core.isServiceBound()) { // No dialer when the service is bound
				findViewById(R.id.view_main_dialer).setVisibility(View.VISIBLE);
				tab.addTabViewButton(R.id.image_mainmenu_dialer, new DialerTabView(), isStartTab);
			} else if (tabName.equalsIgnoreCase("messages")) {
				findViewById(R.id.view_main_messages).setVisibility(View.VISIBLE);
				tab.addTabViewButton(R.id.image_mainmenu_messages, new MessagesTabView(), isStartTab);
			}
		}				
		
		//Always visible tab
		tab.addTabViewButton(R.id.image_mainmenu_settings, new SettingsListTabView(), false);

		// The history and messages button images are handed to the core so it can swap their
		// icons, as updateMainTabIcons does next.
		core.setMainTabVariableIcons((ImageView) findViewById(R.id.btn_mainmenu_history), (ImageView) findViewById(R.id.btn_mainmenu_messages));
	}
	/**
	 * The desired index maps through TABS to a name, and the result is that name's position in the
	 * visible list. For example, desired 2 ("dialer") with the service bound becomes "contacts";
	 * with the visible list [history, contacts, messages] the result is 1. If the desired tab is
	 * hidden, the dialer (or contacts when bound) is used, and 0 is used otherwise.
	 */
	private int getStartupTabIndex() {
		// Tab names in start tab index order
		final String[] TABS = new String[] { "history", "contacts", "dialer", "messages", "settings" };
		
		int desiredTab = getCore().getDesiredStartTab();
		
		String desiredTabName = TABS[desiredTab];
		
		if (desiredTabName.equals("dialer") && getCore().isServiceBound())
			desiredTabName = "contacts";
		
		int result = 0;
		if (visibleTabsContains(desiredTabName)) { 
			//desired tab visible
			result = getIndexOfVisibleTab(desiredTabName);
		}
		else if (desiredTabName.equalsIgnoreCase("dialer")) { 
			//get Index of contacts
			int index = getIndexOfVisibleTab("contacts");
			if (index != -1)
				result = index;   
		} else { //desired tab is not visible
			int index = getIndexOfVisibleTab(getCore().isServiceBound() ? "contacts" : "dialer");
			if (index != -1)
				result = index;   
		}
		
		return result;
	}
	
	/**
	 * Uses an exact, case-sensitive match against the core's list, and returns -1 when the name is
	 * absent.
	 */
	private int getIndexOfVisibleTab(String tabName) {
		List<String> visibleTabs = getCore().getVisibleTabs();
		
		for (int i = 0; i < visibleTabs.size(); i++) {
			if (visibleTabs.get(i).equals(tabName))
				return i;
		}
		
		return -1;
	}
	
	private boolean visibleTabsContains(String tabName) {
		return getIndexOfVisibleTab(tabName) != -1;
	}
}
