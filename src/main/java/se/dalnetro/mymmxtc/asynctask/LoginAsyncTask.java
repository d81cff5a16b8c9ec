/*
 * Fetches login credentials from the server over XML-RPC and, when they arrive, copies them into
 * the shared Core singleton and its Settings before reporting the outcome. doInBackground makes up
 * to two calls and returns either the reply map or null. It records the failure cause in the field
 * shared with onPostExecute. onPostExecute uses that cause to choose between connectionFailed and
 * loginFailure. On success it configures SIP, contacts, codecs and media flags, saves the settings
 * and then calls loginSuccess, which subclasses implement along with the two failure callbacks.
 */
package se.dalnetro.mymmxtc.asynctask;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.ImageList;
import se.dalnetro.mymmxtc.base.Settings;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

public abstract class LoginAsyncTask extends BaseAsyncTask {

	/**
	 * Set from the cause of whichever attempt failed last, so after two failures it holds the
	 * second attempt's cause. Only an IOException found as the wrapped cause, not as the thrown
	 * exception itself, makes onPostExecute report a connection failure.
	 */
	private Throwable cause = null;

	public LoginAsyncTask() {
	}

	/**
	 * Returns the reply from the first attempt that succeeds. If both attempts throw it returns
	 * null, which onPostExecute treats as failure.
	 */
	protected HashMap<?, ?> doInBackground(Void... params) {
		try {
			return callXmlRpc();
		} catch (XMLRPCException xmlRpcException) {
			cause = xmlRpcException.getCause();
			Log.w("myMMXtc", "Caught XMLRPCException when calling login: " + xmlRpcException);
		} catch (Exception exception) {
			Log.w("myMMXtc", "Caught Exception when calling login: " + exception);
			cause = exception.getCause();
		}

		// Try a second time
		Log.d("myMMXtc", "XmlRpc login failed, trying one more time");
		try {
			return callXmlRpc();
		} catch (XMLRPCException xmlRpcException) {
			cause = xmlRpcException.getCause();
			Log.w("myMMXtc", "Caught XMLRPCException when calling login", xmlRpcException);
		} catch (Exception exception) {
			Log.w("myMMXtc", "Caught Exception when calling login", exception);
			cause = exception.getCause();
		} 

		return null;
	}

	/**
	 * Sends the default parameters plus the current SIP address, with useMediaProxy always sent as
	 * "0". A reply that is not a map fails the cast, and doInBackground catches that as a general
	 * Exception.
	 */
	private HashMap<?, ?> callXmlRpc() throws Exception {

		XMLRPCClient client = createClient();
		HashMap<String, String> servicePostParameters = getDefaultParameters();
		servicePostParameters.put("currentSipAddress", Core.getInstance().getCurrentSipAddress());
		servicePostParameters.put("useMediaProxy", "0");

		return (HashMap)client.call("userInterface.getLoginCredentials", servicePostParameters);
	}

	protected void onPostExecute(HashMap<?, ?> result) {
		if (result == null) {
			if (cause instanceof IOException) {
				connectionFailed();
			} else {
				loginFailure();
			}
		} else {
			// Logs every returned field. The "" + concatenation turns a null value into the text
			// "null" instead of throwing.
			Set<?> keys = result.keySet();
			Iterator<?> it = keys.iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				String value = "" +result.get(key);
				Log.d("myMMXtc", "getCredentialsResult=" + key + " = " + value);
			}

			Core core = Core.getInstance();

			// Prefix for SIP addresses
			String sip_prefix = core.getSipPrefix();

			String sipAddress = (String)result.get("sipAddress");
			String ip_domain = (String)result.get("serverAddress");
			String stun_server = (String)result.get("stunServerAddress");
			String displaySipAddress = (String)result.get("displaySipAddress");
			String displayAddress = (String)result.get("displayAddress");
			Object[] serviceContactsXml = (Object[])result.get("serviceContacts");
			Object[] userContactsXml = (Object[])result.get("userContacts");

			if (result.get("sipDomain") != null) {
				String sipDomain = (String)result.get("sipDomain"); 
				core.setDomain(sipDomain);
			}

			// Default route to server
			String route = sip_prefix + ip_domain;

			// Allow server to override with custom route
			if (result.get("sipRoute") != null) {
				String custom_route = (String)result.get("sipRoute");
				if (custom_route.length() > 0) route = custom_route;
			}

			core.setStunServer(stun_server);
			core.setCurrentSipAddress(sipAddress);
			core.setSipCredentials(sip_prefix + ip_domain, 
									route, 
									sip_prefix + sipAddress + "@" + ip_domain);

			// Missing display values are stored as empty strings rather than null.
			if (displayAddress == null) displayAddress = "";
			core.setDisplayAddress(displayAddress);
			if (displaySipAddress == null) displaySipAddress = "";
			core.setDisplaySipAddress(displaySipAddress);

			if (result.get("ringingTimeout") != null) {
				// The timeout arrives as text, and a non-numeric value throws
				// NumberFormatException here.
				Integer ringingTimeout = Integer.parseInt((String)result.get("ringingTimeout"));
				core.setRingingTimeout(ringingTimeout);
			}

			if (result.containsKey("serviceBound")) {
				String service_bound_str = (String)result.get("serviceBound");
				// Only the exact string "1" counts as true. Any other value, including "true",
				// stores false.
				core.setIsServiceBound(service_bound_str.equals("1"));
			}

			if (result.get("useDoubleRoute") != null) {
				String useDoubleRoute = (String)result.get("useDoubleRoute");
				core.setUseDoubleRoute(useDoubleRoute.equals("1"));
			}

			// Empties the existing contact list before it is rebuilt from this reply.
			if (core.getContactsList() != null) core.getContactsList().clear();

			// Keyed by URL so that an image shared by several contacts, in either list, is queued
			// for download only once.
			HashMap<String, String> imagesToPreDownload = new HashMap<String, String>();

			if (userContactsXml != null) {
				ArrayList<Map<String, String>> userContacts = new ArrayList<Map<String, String>>();

				for (Object contactXml : userContactsXml) {
					HashMap<String, Object> contactData = (HashMap<String, Object>)contactXml;

					String imageUrl = (String)contactData.get("imageUrl");

					Map<String, String> contactMap = new HashMap<String, String>();
					// Unlike service contacts, user contacts keep the server id as text. A missing
					// id becomes the string "null".
					contactMap.put("id", "" + (Integer)contactData.get("id"));
					contactMap.put("text", (String)contactData.get("name"));
					contactMap.put("address", (String)contactData.get("address"));
					contactMap.put("quickDial", (String)contactData.get("quickDial"));
					contactMap.put("icon", imageUrl);

					String info = "";
					// Info defaults to an empty string when the key is absent.
					if (contactData.containsKey("info")) info = (String)contactData.get("info");
					contactMap.put("info", info);

					userContacts.add(contactMap);

					// Queue the user contact image for preloading
					if (imageUrl != null && imageUrl.isEmpty() == false)
						imagesToPreDownload.put(imageUrl, imageUrl);
				}

				// Core's user contacts are replaced only when the reply includes userContacts.
				core.setUserContacts(userContacts);
			}

			ArrayList<Map<String, String>> serviceContacts = new ArrayList<Map<String, String>>();

			// Service contact entries carry the same fields as user contacts except id.
			for (Object contactXml : serviceContactsXml) {
				HashMap<String, Object> contactData = (HashMap<String, Object>)contactXml;

				String imageUrl = (String)contactData.get("imageUrl");

				Map<String, String> contactMap = new HashMap<String, String>();
				contactMap.put("text", (String)contactData.get("name"));
				contactMap.put("address", (String)contactData.get("address"));
				contactMap.put("quickDial", (String)contactData.get("quickDial"));
				contactMap.put("icon", imageUrl);

				String info = "";
				if (contactData.containsKey("info")) info = (String)contactData.get("info");
				contactMap.put("info", info);

				serviceContacts.add(contactMap);

				// Queue the service contact image for preloading
				if (imageUrl != null && imageUrl.isEmpty() == false)
					imagesToPreDownload.put(imageUrl, imageUrl);
			}

			core.setServiceContacts(serviceContacts);

			// Now let's start predownloading all contact images in the background
			ImageList.preDownloadImages(new ArrayList<String>(imagesToPreDownload.values()));

			String availableMedia = (String)result.get("availableMedia");
			if (availableMedia != null && availableMedia.isEmpty() == false) {
				// Parsed as an integer only when non-empty, otherwise the previous value in Core
				// is kept.
				core.setAvailableMedia(Integer.parseInt(availableMedia));
			}

			String videoCodecs = (String)result.get("videoCodecs");
			String audioCodecs = (String)result.get("audioCodecs");
			String textCodecs = (String)result.get("textCodecs");

			core.setAvailableCodecs(videoCodecs, audioCodecs, textCodecs);
			
			Log.d("myMMXtc", "VideoCodecs=" + videoCodecs);
			Log.d("myMMXtc", "AudioCodecs=" + audioCodecs);
			Log.d("myMMXtc", "TextCodecs=" + textCodecs);

			String mediaMailAdminAddress = (String)result.get("mediaMailAdminAddress");
			core.setMediaMailAdminAddress(mediaMailAdminAddress);

			// Unlike the string flags above, saveCallEnabled arrives as an Integer. An absent key
			// leaves 0, so saving text is disabled.
			int saveText = 0;
			if (result.get("saveCallEnabled") != null) {
				saveText = (Integer)result.get("saveCallEnabled"); 
			}
			core.setIsAllowedToSaveText(saveText == 1);
			
			String firewallSettingsTestAddress = (String)result.get("autoDetectServiceAddress");
			if (firewallSettingsTestAddress != null) {
				core.setFirewallSettingsTestAddress(firewallSettingsTestAddress);
			}

			// Starts at 0, so an absent enableSrtp key disables SRTP.
			Integer enableSrtp = 0;
			if (result.get("enableSrtp") != null) {
				enableSrtp = (Integer)result.get("enableSrtp"); 
			}
			if (enableSrtp != null) {
				core.setIsSrtpEnabled(enableSrtp == 1);				
			}

            String settingGroups = (String)result.get("settingGroups");
            String visibleTabs = (String)result.get("visibleTabs");

			core.getSettings().setupCategories(settingGroups);
			core.setVisibleTabs(visibleTabs);

			// If setStartTab rejects the server's defaultTab, the start tab falls back to
			// "contacts".
			if(core.setStartTab((String)result.get("defaultTab")) == false)
				core.setStartTab("contacts");
            
			String useMediaProxy = null;
			if (result.get("useMediaProxy") != null) {
				useMediaProxy = (String)result.get("useMediaProxy");
			}

			// The server's media proxy choice is applied only when no non-blank
			// autoDetectServiceAddress was given. The resource-based assignment below sets the
			// same value again in every case.
			if (useMediaProxy != null) {
				if (firewallSettingsTestAddress == null ||
					firewallSettingsTestAddress.trim().isEmpty()) {
					core.getSettings().setUseMediaProxyValue(Integer.parseInt(useMediaProxy) == 1);
				}
			}

			// Override with values from the app's string resources
			Context context = myMMXtcApplication.getContext();
			// Only the text "true", in any letter case, enables STUN or the media proxy. Any other
			// resource value disables them.
			String configStunEnabled = context.getString(R.string.config_setting_check_stun);
			String configMediaProxyEnabled = context.getString(R.string.config_setting_check_mediaproxy);
			Settings settings = core.getSettings();
			settings.setUseStun(configStunEnabled.length() > 0 && configStunEnabled.equalsIgnoreCase("true"));
			settings.setUseMediaProxyValue(configMediaProxyEnabled.length() > 0 && configMediaProxyEnabled.equalsIgnoreCase("true"));
			settings.checkTextColorRange();

			settings.loadNetworkConfiguration();

			// Ensure all changed settings are saved
			settings.save();

			// Called only after all Core and Settings state has been updated.
			loginSuccess();
		}
		// Reached on both the success path and the failure path.
		super.onPostExecute(result);
	}

	/**
	 * Splits a comma-separated list and keeps the trimmed part before any "/". For example,
	 * "PCMU/8000, opus/48000" registers "PCMU" and "opus", each with the given type.
	 */
	public void addCodecs(String codecs, int type) {
		String[] codecsArray = codecs.split(",");
		for (String codec : codecsArray) {
			String[] codecArray = codec.split("/");
			String codecName = codecArray[0].trim(); 
			Core.getInstance().addCodec(codecName, type);
		}
	}

	public abstract void loginSuccess();

	public abstract void connectionFailed();

	public abstract void loginFailure();
}
