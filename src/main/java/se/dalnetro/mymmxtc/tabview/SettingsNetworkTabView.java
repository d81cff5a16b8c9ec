/*
 * Builds the network settings tab: each control is wrapped in a settings value registered with
 * addSettingsValue, and the base class later calls each value's onSave when the tab is saved.
 * onCreate must create automaticSettings before createAutomaticConfigurableSettings, because that
 * method reads automaticSettings.isChanged(). It must also run that method before addChoiceButton,
 * so that protocol is no longer null when its button is bound. A NetworkTestListener rebuilds the
 * protocol, STUN and media proxy values after a successful network test. The listener is attached
 * in onCreate and onResume and detached in onPause. save() then normalizes the media port range
 * and pushes it to Core.
 */
package se.dalnetro.mymmxtc.tabview;

import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.ConnectionManager;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.NetworkTestListener;
import se.dalnetro.mymmxtc.base.Preferences;
import se.dalnetro.mymmxtc.base.Settings;

public class SettingsNetworkTabView extends BaseSettingsTabView {

	// This stores reference to the settings value
	BaseSettingsTabView.SettingsCheckBoxValue mediaProxySetting;
	/**
	 * Created in createAutomaticConfigurableSettings and replaced each time that method runs
	 * again, so the same name may point to a different object after a network test.
	 */
	BaseSettingsTabView.SettingsCheckBoxValue stunSetting;
	
	// This stores reference to the settings value
	BaseSettingsTabView.SettingsUnknownValue<Integer> encryption;
	BaseSettingsTabView.SettingsUnknownValue<Integer> download;
	BaseSettingsTabView.SettingsUnknownValue<Integer> upload;
	/**
	 * Holds 0 for UDP and 1 for TCP, matching the order of protocolList and the value == 0 test in
	 * its onSave.
	 */
	BaseSettingsTabView.SettingsUnknownValue<Integer> protocol;
	BaseSettingsTabView.SettingsCheckBoxValue automaticSettings;
	
	/**
	 * Kept in a field so onResume can attach the same instance again after onPause cleared it.
	 */
	NetworkTestListener networkTestListener;	
	
	@Override
	public int getLayoutId() {
		return R.layout.settings_network_tabview;
	}

	@Override
	public void onCreate() {		
		super.onCreate();		
		Log.d("myMMXtc", "SettingsNetworkTabView onCreate() protocol=" + Core.getInstance().getSettings().getProtocol());
		
		// This is for big tabview to lay correct
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		Core core = Core.getInstance();
		final Settings settings = core.getSettings();

		boolean useAutomaticSettings = settings.getUseAutomaticNetworkSettings();

		// Wraps a value that has no view of its own; addChoiceButton binds it to a button later,
		// so construction order does not matter here.
		encryption = new BaseSettingsTabView.SettingsUnknownValue<Integer>(settings.getEncryption()) {

			@Override
			public void onSave(Integer newValue) {
				// A null choice is stored in Settings as 0, while Preferences receives newValue as
				// it was passed.
				int encryption = 0;
				if(newValue != null)
					encryption = newValue;
				settings.setEncryption(encryption);
				Preferences.put("encryption", newValue);
		    	Preferences.save();
			}    		
		};
		
		download = new BaseSettingsTabView.SettingsUnknownValue<Integer>(settings.getDownload()) {

			@Override
			public void onSave(Integer newValue) {
				int download = 0;
				if(newValue != null)
					download = newValue;
				settings.setDownload(download);			
			}    		
		};
		
		upload = new BaseSettingsTabView.SettingsUnknownValue<Integer>(settings.getUpload()) {

			@Override
			public void onSave(Integer newValue) {
				int upload = 0;
				if(newValue != null)
					upload = newValue;
				settings.setUpload(upload);	
			}    		
		};
		
		addSettingsValue(encryption);
		addSettingsValue(download);
		addSettingsValue(upload);
				
		// Media Port Interval Minimum
		SettingsEditFieldValue intervalMin = new SettingsEditFieldValue(R.id.edit_settings_network_media_port_interval_min, "" + settings.getMediaPortIntervalMin()) {
			@Override
			public void onSave(String newValue) {				
				String value = newValue;
				if (value == null || value.equals("")) {
					value = "0";
				}				
				settings.setMediaPortIntervalMin(Integer.parseInt(value));
			}		
		};
		addSettingsValue(intervalMin);
		// Only the raw value is stored here; save() later clamps and reorders the min and max pair
		// after super.save() has run every onSave.
		addSettingsValue(new SettingsEditFieldValue(R.id.edit_settings_network_media_port_interval_max, "" + settings.getMediaPortIntervalMax()) {
			@Override
			public void onSave(String newValue) {				
				String value = newValue;
				if (value == null || value.equals("")) {				
					value = "0";
				}				
				settings.setMediaPortIntervalMax(Integer.parseInt(value));
			}		
		});
		// Outbond Proxy
		addSettingsValue(new SettingsEditFieldValue(R.id.edit_settings_network_sip_route, settings.getSipRoute()) {		
			@Override
			public void onSave(String newValue) {
				settings.setSipRoute(newValue);
				
				// When user changes proxy settings, try to register using those
				ConnectionManager cm = Core.getInstance().getConnectionManager(); 
				// Registration starts as soon as the route is saved, without waiting for the rest
				// of the tab to finish saving.
				cm.tryToRegister();	
			}
		});
		// Use Automatic Settings
		automaticSettings = new SettingsCheckBoxValue(R.id.check_settings_network_use_automatic_settings, useAutomaticSettings) {
			@Override
			public void onCheckChanged(boolean value) {
				// Checking automatic mode disables the manual STUN, media proxy and protocol
				// controls, and unchecking enables them again.
				setControlsEnabled(!value);
			}
			@Override
			public void onSave(boolean value) {
				settings.setUseAutomaticNetworkSettings(value);
				if (value) {					
					ConnectionManager cm = Core.getInstance().getConnectionManager(); 
					// The network test only runs when automatic mode is saved as on; its result
					// reaches this tab through networkTestListener.
					cm.runNetworkTest();
				}
			}
		};
		addSettingsValue(automaticSettings);		
		// Without a firewall test address the automatic option is hidden and treated as off for
		// enabling the controls, although automaticSettings was already built with the stored
		// value.
		if (!core.hasFirewallSettingsTestAddress()) {
			useAutomaticSettings = false;
			View v = activity.findViewById(R.id.check_settings_network_use_automatic_settings);
			v.setVisibility(View.GONE);
		}
		setControlsEnabled(!useAutomaticSettings);				
		createAutomaticConfigurableSettings();

		
    	// Values used for choise buttons
    	List<String> encryptionList = new ArrayList<String>();
    	encryptionList.add(activity.getString(R.string.radio_button_settings_network_encryption_unencrypted));
    	encryptionList.add(activity.getString(R.string.radio_button_settings_network_encryption_encrypted));
    	encryptionList.add(activity.getString(R.string.radio_button_settings_network_encryption_prefer_encrypted));
    	
    	List<String> bandwidthList = new ArrayList<String>();
    	bandwidthList.add("1 kb");
    	bandwidthList.add("1 mb");
    	bandwidthList.add("1 gb");
    	bandwidthList.add("1 tb");    	
    	
    	List<String> protocolList = new ArrayList<String>();
    	protocolList.add("UDP");
    	protocolList.add("TCP");

		
    	// The same title strings are passed as literals here, while encryption uses localized
    	// option strings.
    	addChoiceButton(R.id.btn_settings_protocol, "Protocol", protocolList, protocol);
    	addChoiceButton(R.id.btn_settings_encryption, "Encryption", encryptionList, encryption);
    	addChoiceButton(R.id.btn_settings_download, "Download", bandwidthList, download);
    	addChoiceButton(R.id.btn_settings_upload, "Upload", bandwidthList, upload);
    	
		// SRTP		
    	setViewVisibility(R.id.btn_settings_encryption, core.isSrtpEnabled() ? View.VISIBLE : View.GONE);
		
		// Download/Upload are hidden
    	setViewVisibility(R.id.btn_settings_download, View.GONE);
    	setViewVisibility(R.id.btn_settings_upload, View.GONE);
		
		networkTestListener = new NetworkTestListener() {			
			@Override
			public void onSuccess() {
				final Core core = Core.getInstance();
				// The rebuild is posted to the UI handler because onSuccess may arrive on another
				// thread, and it is only done on tablets.
				if (core.isTablet()) {
					core.getUiHandler().post(new Runnable() {						
						@Override
						public void run() {
							createAutomaticConfigurableSettings();
						}
					});
				}
			}
			@Override
			public void onFailure() {						
			}
		};
		Core.getInstance().getConnectionManager().setNetworkTestListener(networkTestListener);		
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		Core.getInstance().getConnectionManager().setNetworkTestListener(networkTestListener); 
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the listener stops test results from rebuilding views while the tab is paused.
		Core.getInstance().getConnectionManager().setNetworkTestListener(null);
	}
	
	/**
	 * This method does additional checks to make sure values
	 * are correct.
	 */
	@Override
	public void save() {		
		super.save();
		
		Settings settings = Core.getInstance().getSettings();			
		
		// Worked example of the rules below: min 70000 and max 5005 first become 6024 (70000 -
		// 65000 + 1024) and 5005. They are swapped because max < min, giving 5005 and 6024. Since
		// the gap is at least 10, they stay as they are. Afterwards min is always at least 1024,
		// max is from 1034 to 65000, and max - min is at least 10.
		int minStart = settings.getMediaPortIntervalMin();  
		int maxStart = settings.getMediaPortIntervalMax();
		while (minStart > 65000) {
			minStart = ((minStart - 65000) + 1024);
		}
		while (maxStart > 65000) {
			maxStart = ((maxStart - 65000) + 1024);
		}
		// Equal bounds fall back to the fixed range 1024 to 1034.
		if (minStart == maxStart) {
			minStart = 1024;
			maxStart = 1034;
		}
		if (minStart < 1024) { 
			minStart = 1024;
		}		
		if (maxStart < 1034) { 
			maxStart = 1034;
		}
		if (maxStart < minStart) {
			int swapStart = minStart;
			minStart = maxStart;
			maxStart = swapStart;
 		}
		// Because max is at least 1034 here, max - 10 can never go below 1024. For example, 5000
		// and 5005 become 4995 and 5005.
		if ((maxStart - minStart) < 10) {
			minStart = maxStart - 10;
 		}			
		settings.setMediaPortIntervalMin(minStart);
		settings.setMediaPortIntervalMax(maxStart);
		Core core = Core.getInstance();
		core.setMediaPortRange(minStart, maxStart);
		// Writes the corrected numbers back into the edit fields so the user sees the values that
		// were actually applied.
		EditText edit = (EditText) activity.findViewById(R.id.edit_settings_network_media_port_interval_min);
		edit.setText("" + minStart);
		edit = (EditText) activity.findViewById(R.id.edit_settings_network_media_port_interval_max);
		edit.setText("" + maxStart);
		
		// In manual mode the check box states are stored again, even if their own onSave skipped
		// the write.
		if (!automaticSettings.isChecked()) { 
			Preferences.put("stun", stunSetting.isChecked());
			Preferences.put("mediaproxy", mediaProxySetting.isChecked());
	    	Preferences.save();
		}
	}
	
	/**
	 * Builds the protocol, STUN and media proxy values from current Settings and Preferences. If
	 * it has run before (protocol not null), it first removes the three old values so each control
	 * is registered only once.
	 */
	private void createAutomaticConfigurableSettings() {

		if (protocol != null) {
			removeSetting(protocol);
			removeSetting(stunSetting);
			removeSetting(mediaProxySetting);
		}
				
		Core core = Core.getInstance();
		final Settings settings = core.getSettings();			
		
		String networkName =  core.getConnectionManager().getCurrentNetworkName();

		// If this is custom, it does not matter what network we have		
		if (!automaticSettings.isChanged() && !settings.getUseAutomaticNetworkSettings()) {
			networkName = "__CUSTOM_PROTOCOL_"; 
		}
	    		
		// Read current settings
		boolean localMediaProxy = settings.getUseMediaProxy();
		boolean localStun = settings.getUseStun();		
		boolean useAutomaticSettings = settings.getUseAutomaticNetworkSettings();		
		
		// Use UDP as default
		boolean useTcp = Preferences.get(networkName + "_tcp", false);		
		if (!useAutomaticSettings) {
			if (settings.getProtocol() == 1)
				useTcp = true;
			else
				useTcp = false;
		}

		protocol = new BaseSettingsTabView.SettingsUnknownValue<Integer>(useTcp ? 1 : 0) {
			
			@Override
			public void onSave(Integer newValue) {
				
				int value = (newValue == null ? 0 : newValue);
				settings.setProtocol(value);
				Log.d("myMMXtc", "Protocol changed to " + value + ", make new configuration test");
				ConnectionManager cm = Core.getInstance().getConnectionManager();
				// Tells the connection manager about the new protocol before storing the
				// per-network flag, using the same key rule as the enclosing method.
				cm.onProtocolChanged(value == 0 ? Core.NetworkProtocol.Udp : Core.NetworkProtocol.Tcp);

				String networkName =  cm.getCurrentNetworkName();
				if (!automaticSettings.isChanged() && !settings.getUseAutomaticNetworkSettings()) {
					networkName = "__CUSTOM_PROTOCOL_"; 
				}								
				
				Preferences.put(networkName + "_tcp", value == 1);
				Log.d("myMMXtc", "------ value " + value);
		    	Preferences.save();
			}
		};
		addSettingsValue(protocol);

		stunSetting = new SettingsCheckBoxValue(R.id.check_settings_network_use_stun, localStun) {
			@Override
			public void onSave(boolean value) {
				// Writes nothing while the control is disabled, so automatic mode keeps the stored
				// manual value.
				if (isEnabled()) {
					settings.setUseStun(value);
					Preferences.put("stun", value);
			    	Preferences.save();
				}
			}
		};
		addSettingsValue(stunSetting);
		
		mediaProxySetting = new SettingsCheckBoxValue(R.id.check_settings_network_use_media_proxy, localMediaProxy) {
			@Override
			public void onSave(boolean value) {
				if (isEnabled()) {
					settings.setUseMediaProxy(value);
					Preferences.put("mediaproxy", value);
					Preferences.save();
				}
			}
		};
		addSettingsValue(mediaProxySetting);
	}
	
	/**
	 * Enables or disables the STUN and media proxy check boxes and the protocol button together.
	 * These are the controls that automatic mode overrides.
	 */
	private void setControlsEnabled(boolean enabled) {
		activity.findViewById(R.id.check_settings_network_use_stun).setEnabled(enabled);
		activity.findViewById(R.id.check_settings_network_use_media_proxy).setEnabled(enabled);					
		setChoiceEnabled(R.id.btn_settings_protocol, enabled);		
	}
	
	private void setEditEnabled(int id, boolean enabled) {
		EditText view = (EditText) activity.findViewById(id);
		view.setEnabled(enabled);
		view.setFocusable(enabled);
		view.setClickable(enabled);
		view.setCursorVisible(enabled);
		view.clearFocus();		
	}
	
	private void setChoiceEnabled(int viewId, boolean enabled) {
		View view = activity.findViewById(viewId);
		View button = view.findViewById(R.id.btn_setting_button);
		button.setEnabled(enabled);
		TextView valueLabel =(TextView) view.findViewById(R.id.label_setting_choice_text);
		// Disabled choices show their value text in black at 0x66 alpha, which is about 40%
		// opacity.
		valueLabel.setTextColor(enabled ? 0xff000000 : 0x66000000);
	}
	

}
