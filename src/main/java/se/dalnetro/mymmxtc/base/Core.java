/*
 * Wraps a native SIP and media engine in one shared object and holds the app state around it: call
 * media flags, codec lists, visible tabs, contacts, messages, chat buffers and a progress dialog.
 * init stores the instance, allocates and initialises the native core through a handle that every
 * native method takes as its first argument, starts a connection manager and schedules a timer
 * task that drives the engine every 100 ms. Calls flow through three layers of flags (what the
 * account offers, what the remote side agreed, what the current call uses), and the native side is
 * told the result through setUseAudio, setUseVideo and setUseText. The on... methods, grouped as
 * event callbacks, update this state, pass each event on to registered listeners and record call
 * history through CallHistory. Listener additions and removals are queued and applied only inside
 * the timer task, just before each engine iteration.
 */
package se.dalnetro.mymmxtc.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.mediastream.Version;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;

/**
 * Most wrappers around native calls are synchronized on this object, so those calls run one at a
 * time whether they come from the UI thread, the timer thread or elsewhere; a few, such as
 * setUseAudio, runCpuTest and the event callbacks, are not synchronized.
 */
public class Core {
	
	/**
	 * Assigned only in init, so getInstance returns null until some Core has been initialised.
	 */
	private static Core instance = null;
	/**
	 * Static and set only by setExited, with no way to clear it; while it is true the timer task
	 * logs and skips the engine iteration.
	 */
	private static boolean exited = false;
	
	/**
	 * Handle returned by coreAllocate in init; it is zero before init and is passed unchanged to
	 * every native call.
	 */
	private long nativePtr;
	private ConnectionManager connectionManager = null;
	/**
	 * The iterate task runs on this timer's own background thread, not on the UI thread.
	 */
	private Timer iterateTimer = new Timer();
	/**
	 * Created in init with the no-argument Handler constructor, so it posts to the looper of the
	 * thread that called init.
	 */
	private Handler uiHandler;
	private String version;
	private boolean isBackground = false;
	private boolean isInsideCallView = false;
	/**
	 * Starts true; show, update and restore set it false before posting UI work, and
	 * dismissProgressDialog sets it true before the dialog is actually closed on the UI thread.
	 */
	private boolean isDialogDismissed = true;
	private boolean isPastSplash = false;
	private boolean isComingFromCall = false;
	private ProgressDialog progressDialog = null;
	/**
	 * Remembered so restoreProgressDialog can show the last message again.
	 */
	private String currentDialogMessage;
	private String currentSipAddress = new String();
	private String defaultRoute;
	
	//Message Sets
	private List<Message> messages = new ArrayList<Message>();
	
	//Call options
	private boolean videoAvailable = true;
	/**
	 * The three families work together: ...Available comes from account media and codec lists,
	 * ...Agreed from the media the remote side accepted, and callUse... is their AND (plus the
	 * audio setting), computed in preCallInitialize and onReInvite.
	 */
	private boolean audioAvailable = true;
	private boolean textAvailable = true;
	private boolean callUseAudio = true;
	private boolean callUseVideo = true;
	private boolean callUseText = true;
	private boolean callTextBackgroundActive = false;
	private boolean callDtmfActive = false;
	private boolean isShowingCallOptions = false;
	private boolean videoAgreed = false;
	private boolean audioAgreed = false;
	private boolean textAgreed = false;
	public static int NETWORK_TEST_RAND_UDP = 0;
	public static int NETWORK_TEST_RAND_TCP = 1;
	public static int NETWORK_TEST_STD_UDP = 2;
	public static int NETWORK_TEST_STD_TCP = 3;
	/**
	 * Used as the expiry value for refreshRegister and for detectNetworkSettings; public and not
	 * final, so it can be changed at run time.
	 */
	public static int SIP_REGISTRATION_INTERVAL = 750;
	
	//Media info
	public enum NetworkProtocol {Udp, Tcp};
	/**
	 * Filled by setAvailableCodecs with only names that the native core reports as supported; an
	 * empty list marks that media as unavailable.
	 */
	private List<String> videoCodecs = new ArrayList<String>();
	private List<String> audioCodecs = new ArrayList<String>();
	private List<String> textCodecs = new ArrayList<String>();
	/**
	 * Kept sorted by tab rank after every setVisibleTabs call.
	 */
	private List<String> visibleTabs = new ArrayList<String>();
	private int availableMedia;
	private boolean isCameraMuted = false;
	private boolean isMicMuted = false;
	private boolean isSpeakerActive = false;
	private boolean isUsingMediaProxy = false;
	private boolean isSrtpEnabled = false;
	private int desiredStartTab = 2;//Defaults to dialer
	/**
	 * A tab rank (see getTabValue), like desiredStartTab.
	 */
	private int defaultStartTab = 2;
	
	//Other
	private List<CoreEventListener> eventListeners = new ArrayList<CoreEventListener>();
	/**
	 * Synchronized lists because addEventListener and removeEventListener may run on any thread,
	 * while the timer task drains them.
	 */
	private List<CoreEventListener> eventListenersToRemove = Collections.synchronizedList(new ArrayList<CoreEventListener>());
	private List<CoreEventListener> eventListenersToAdd = Collections.synchronizedList(new ArrayList<CoreEventListener>());
	private boolean isServiceBound = false;
	/**
	 * Stays null until the first setServiceContacts call.
	 */
	private List<ContactItem> serviceContacts;
	/**
	 * Remains null if the image file could not be opened or decoded in init.
	 */
	private Drawable noWebCamDrawable;
	private boolean presentNetworkTestsFailedDialog = false;
	
	private int ringingTimeout = 40;
	private String displayAddress;
	private String displaySipAddress;
	private String currentNetworkName;
	private int loginError = 0;
	private Settings settings;
	private List<CallLogItem> callHistoryList = new ArrayList<CallLogItem>();
	private List<ContactItem> mmxContactsList = new ArrayList<ContactItem>();
	private String username;
	private String password;
	private String domain;
	private String currentSentChat = new String();
	private boolean canCall = true;
	private boolean haveMissedCalls = false;
	private ImageView historyViewIcon;
	private ImageView messagesViewIcon;
	/**
	 * Edited in place by appendReceivedText and replaced with a fresh buffer at the start of each
	 * call.
	 */
	private StringBuffer currentReceivedChat = new StringBuffer();
	private String firewallSettingsTestAddress;
	private String mediaMailAdminAddress;
	private boolean isNetworkSolved = true;
	

	/**
	 * Reset to 0 by preCallInitialize at the start of every call.
	 */
	private int textSetting = 0;
	
	private CallLogItem callLogItem = null;
	private boolean isScreenInactive = false;
	private boolean isAllowedToSaveText = false;
	
	static {
		// Picks the ABI suffix for the library names: x86, then armeabi-v7a, otherwise armeabi as
		// the fallback.
		String targetABI = "armeabi";
		if (Version.isX86()) {
			targetABI = "x86";
		} else if (Version.isArmv7()) {
			targetABI = "armeabi-v7a";
		}

		// The ffmpeg library is loaded only on x86 and ARMv7; plain armeabi devices skip it.
		if (Version.isX86()) {
			loadLibrary("ffmpeg-linphone-x86");
		} else if (Version.isArmv7()) {
			loadLibrary("ffmpeg-linphone-arm");
		}
		// Each load goes through loadLibrary, so a failing library is only logged and does not
		// stop the class from loading or the later libraries from being tried.
		loadLibrary("crypto-linphone-" + targetABI);
		loadLibrary("ssl-linphone-" + targetABI);
		loadLibrary("mymmx-" + targetABI);
	}
	
	/**
	 * Catches any Throwable, including link errors, logs it and reports false; the static block
	 * ignores the result.
	 */
	private static boolean loadLibrary(String libraryName) {
		try {
			System.loadLibrary(libraryName);
		} catch (Throwable t) {
			Log.d("Unable to load library", t.toString());
			return false;
		}
		return true;
	}
	
	/**
	 * Static synchronized, so it locks the Core class, not the instance; returns null until init
	 * has run.
	 */
	public static final synchronized Core getInstance() {
		return instance;
	}
	
	public long getPtr(){
		return nativePtr;
	}
		
	/**
	 * Depends on the native TLS state, so the prefix follows whatever transport the engine
	 * currently uses.
	 */
	public String getSipPrefix() {
		return isTlsEnabled() ? "sips:" : "sip:";
	}
	
	public List<CallLogItem> getCallHistoryList() {
		return callHistoryList;
	}
	
	/**
	 * Unlike getContactsListItem this does no range check, so an index outside the list throws
	 * IndexOutOfBoundsException.
	 */
	public CallLogItem getCallHistoryListItem(int id) {
		return callHistoryList.get(id);
	}
	
	public List<ContactItem> getContactsList(){
		return mmxContactsList;
	}
	
	/**
	 * Returns null rather than throwing when the list is empty or id falls outside 0 to size-1;
	 * for a list of 3, ids 0, 1 and 2 return items and 3 or -1 return null.
	 */
	public ContactItem getContactsListItem(int id){
		ContactItem item = null;
		if(mmxContactsList.size() >= 1){
			if(id >= 0){
				if(id < mmxContactsList.size()){
					item = mmxContactsList.get(id);
				}
			}
		}
		
		return item;
	}
	
	public String getCurrentSipAddress(){
		return currentSipAddress;
	}
	
	public String getMediaMailAdminAddress(){
		return mediaMailAdminAddress;
	}
	
	public String getFirewallSettingsTestAddress(){
		return firewallSettingsTestAddress;
	}
	
	public int getDesiredStartTab(){
		return desiredStartTab;
	}
	
	public int getDefaultStartTab(){
		return defaultStartTab;
	}
	
	/**
	 * The mailbox prefix is the admin user part plus "_MN_"; with admin "mail@host" the prefix is
	 * "mail_MN_", so "sip:mail_MN_42@host", "sips:mail_MN_42@host" and "mail_MN_42" all match.
	 */
	public boolean isCallToMediaMail(String address){
		String admin = getMediaMailAdminAddress().split("@")[0] + "_MN_";
		if(address.startsWith("sip:" + admin) || address.startsWith("sips:" + admin) || address.startsWith(admin)) {
			return true;
		} else {
			return false;
		}
	}
	
	public Settings getSettings(){
		return settings;
	}
	
	public int getTextSetting(){
		return textSetting;
	}
	
	public int getLoginError() {
		return loginError;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getDomain() {
		return domain;
	}
	
	public String getDisplayAddress(){
		return displayAddress;
	}
	
	public String getDisplaySipAddress(){
		return displaySipAddress;
	}
	
	public String getVersion(){
		return version;
	}
	
	public int getRingingTimeout(){
		return ringingTimeout;
	}
	
	public Drawable getNoWebCamDrawable() {
		return noWebCamDrawable;
	}
	
	public synchronized NetworkProtocol getProtocol(){
		// The native layer reports 0 for UDP; any other value is treated as TCP.
		if (coreGetProtocol(nativePtr) == 0) {
			return NetworkProtocol.Udp;
		}
		return NetworkProtocol.Tcp;
	}
	
	public synchronized int getCameraDeviceId(){
		return coreGetCameraDeviceId(nativePtr);
	}
	
	public synchronized int getCpuScore(){
		return coreGetCpuScore(nativePtr);
	}
	
	public List<String> getVideoCodecs(){
		return videoCodecs;
	}
	
	public List<String> getAudioCodecs(){
		return audioCodecs;
	}
	
	public List<String> getTextCodecs(){
		return textCodecs;
	}
	
	public List<String> getVisibleTabs(){
		return visibleTabs;
	}
	
	public List<Message> getMessages(){
		return messages;
	}
	
	/**
	 * Delete given message from message list
	 * @param message the message to remove, matched by id
	 */
	public void deleteMessage(Message message){
		// Matches by id with equals, removes only the first match and then stops; the iterator's
		// remove is used so the list can be changed while looping.
		Iterator<Message> iter = messages.iterator();
		while(iter.hasNext()){
			Message m = iter.next();
			if(m.getId().equals(message.getId())){
				iter.remove();
				break;
			}
		}
	}
	
	public List<ContactItem> getServiceContacts(){
		return serviceContacts;
	}
	
	public Handler getUiHandler(){
		return uiHandler;
	}
	
	public boolean isDialogDismissed(){
		return isDialogDismissed;
	}
	
	public boolean isPastSplash(){
		return isPastSplash;
	}
	
	/**
	 * Scans every message and returns true when at least one is unread; a null list counts as no
	 * unread messages.
	 */
	public boolean haveUnreadMessages(){
		boolean result = false;
		if(messages != null){
			for(Message m : messages){
				if(m.isRead() == false){
					result = true;
				}
			}
		}
		
		return result;
	}
	
	public boolean haveMissedCalls(){
		return haveMissedCalls;
	}
	
	public void setHaveMissedCalls(boolean value){
		haveMissedCalls = value;
	}
	
	// properties from native
	
	public synchronized boolean isStreamsInitialized() {
		return coreCallIsStreamsInitialized(nativePtr);
	}
	
	public synchronized boolean isUsingStun() {
		return coreIsUsingStun(nativePtr);
	}
	
	public boolean canCall(){
		return canCall;
	}
	
	public boolean isBackground() {
		return isBackground;
	}
	
	public boolean isInsideCallView() {
		return isInsideCallView;
	}
	
	public boolean isShowingCallOptions() {
		return isShowingCallOptions;
	}
	
	public boolean isVideoAvailable() {
		return videoAvailable;
	}
	
	public boolean isAudioAvailable() {
		return audioAvailable;
	}
	
	public boolean isTextAvailable() {
		return textAvailable;
	}
	
	public boolean isVideoAgreed() {
		return videoAgreed;
	}
	
	public boolean isAudioAgreed() {
		return audioAgreed;
	}
	
	public boolean isTextAgreed() {
		return textAgreed;
	}
	
	public boolean isCallUsingVideo() {
		return callUseVideo;
	}
	
	public boolean isCallUsingAudio() {
		return callUseAudio;
	}
	
	public boolean isCallUsingText() {
		return callUseText;
	}
	
	public boolean isCallTextBackgroundActive() {
		return callTextBackgroundActive;
	}
	
	public boolean isCallDtmfActive(){
		return callDtmfActive;
	}
	
	public boolean isCameraMuted() {
		return isCameraMuted;
	}
	
	public boolean isMicMuted() {
		return isMicMuted;
	}
	
	public boolean isSpeakerActive() {
		return isSpeakerActive;
	}
	
	public boolean isServiceBound() {
		return isServiceBound;
	}
	
	public boolean isScreenInactive(){
		return isScreenInactive;
	}
	
	public boolean isUsingMediaProxy(){
		return isUsingMediaProxy;
	}
	
	public boolean isNetworkTestUsingMediaProxy() {
		return coreNetworkTestUseMediaProxy(nativePtr);
	}
	
	public boolean isNetworkSolved(){
		return isNetworkSolved;
	}
	
	public boolean isComingFromCall(){
		return isComingFromCall;
	}
	
	public boolean isAllowedToSaveText(){
		return isAllowedToSaveText;
	}
	
	public boolean isSrtpEnabled(){
		return isSrtpEnabled;
	}
	
	public void setIsAllowedToSaveText(boolean value){
		isAllowedToSaveText = value;
	}
	
	public void setIsSrtpEnabled(boolean value){
		isSrtpEnabled = value;
	}
	
	/**
	 * Also stores the value in settings when settings exists, so the choice is kept beyond this
	 * object.
	 */
	public void setUsingMediaProxy(boolean value){
		isUsingMediaProxy = value;
		if(settings != null){
			settings.setUseMediaProxyValue(value);
		}
	}
	
	public boolean isTablet(){
		Context c = myMMXtcApplication.getContext();
		// Reads a resource string, so the answer depends on which resource qualifiers the device
		// matches, compared ignoring case.
		return c.getString(R.string.screen_type).equalsIgnoreCase("tablet");
	}
	
	public String getCurrentReceivedChat(){
		return currentReceivedChat.toString();
	}
	
	public String getCurrentSentChat(){
		return currentSentChat;
	}
	
	public ConnectionManager getConnectionManager(){
		return connectionManager;
	}
	
	public void setMainTabVariableIcons(ImageView history, ImageView messages){
		historyViewIcon = history;
		messagesViewIcon = messages;
	}
	
	public void setIsComingFromCall(boolean status){
		isComingFromCall = status;
	}
	
	public void setIsPastSplash(boolean status){
		isPastSplash = status;
	}
	
	public void setCanCall(boolean can){
		canCall = can;
	}
	
	public void setCpuScore(int score){
		coreSetCpuScore(nativePtr, score);
	}
	
	public void setUseDoubleRoute(boolean enable) {
		coreUseDoubleRoute(nativePtr, enable);
	}
	
	public void setUseAudio(boolean enable) {
		coreSetUseAudio(nativePtr, enable ? 1 : 0);
	}
	
	public void setUseVideo(boolean enable) {
		coreSetUseVideo(nativePtr, enable ? 1 : 0);
	}
	
	public void setUseText(boolean enable) {
		coreSetUseText(nativePtr, enable ? 1 : 0);
	}
	
	public void setDesiredStartTab(int value){
		desiredStartTab = value;
	}
	
	public void setRingingTimeout(int value){
		ringingTimeout = value;
	}
	
	public void setLoginError(int value) {
		loginError = value;
	}
	
	public void setDomain(String value) {
		// Stores the domain with surrounding whitespace removed.
		domain = value.trim();
	}
	
	/**
	 * Sets both the desired and the default start tab to the rank of tabText, when it names a
	 * visible tab, compared case-insensitively. Returns false and changes nothing when the name is
	 * not visible.
	 */
	public boolean setStartTab(String tabText){
		// Example: with visible tabs [history, dialer], setStartTab("Dialer") matches the second
		// entry and sets both start tabs to 2; setStartTab("settings") matches nothing and returns
		// false.
		boolean result = false;
		for(int i=0; i<visibleTabs.size(); i++){
			String name = visibleTabs.get(i);
			if(name.equalsIgnoreCase(tabText)){
				// Lowercased because getTabValue compares against lowercase names exactly.
				desiredStartTab = getTabValue(name.toLowerCase());
				defaultStartTab = desiredStartTab;
				result = true;
				break;
			}
		}
		return result;
	}
	
	public void setIsBackground(boolean status){
		isBackground = status;
	}
	
	public void setIsInsideCallView(boolean status) {
		isInsideCallView = status;
	}
	
	public void setScreenIsInactive(boolean value){
		isScreenInactive = value;
	}
	
	public void setDisplayAddress(String address) {
		displayAddress = address;
		coreSetDisplayAddress(nativePtr, address);
	}
	
	public void setDisplaySipAddress(String address){
		displaySipAddress = address;
	}
	
	public void setNetworkType(boolean isWifi){
		// The native side takes 1 for Wi-Fi and 0 for any other network.
		setIsUsingWifi(nativePtr, isWifi ? 1 : 0);
	}
	
	private native void setIsUsingWifi(long id, int isWifi);
	
	public void setVersion(String v){
		version = v;
		// The user agent becomes "myMMXtc-android-" followed by v, so setVersion also reconfigures
		// the native engine.
		setUserAgent("myMMXtc-android-"+getVersion());
	}
	
	public void setTextSetting(int value){
		textSetting = value;
	}
	
	public void setAvailableMedia(int value){
		// Each bit of value enables one media type: 0x01 text, 0x02 audio, 0x04 video. For value
		// 6, audio and video become available and text does not.
		textAvailable = (value & 0x01) > 0;
		audioAvailable = (value & 0x02) > 0;
		videoAvailable = (value & 0x04) > 0;

		// Audio is pushed to the engine only if the user's audio setting also allows it, so
		// settings must already exist, which it does once init has finished.
		setUseAudio(audioAvailable && settings.isUseAudio());
		setUseVideo(videoAvailable);
		setUseText(textAvailable);
	}
	
	public void setIsShowingCallOptions(boolean status){
		isShowingCallOptions = status;
	}
	
	public void setIsServiceBound(boolean value){
		isServiceBound = value;
	}
	
	public void setIsCallTextBackgroundActive(boolean value){
		callTextBackgroundActive = value;
	}
	
	public void setIsCallDtmfActive(boolean status){
		callDtmfActive = status;
	}
	
	public void setIsNetworkSolved(boolean value){
		isNetworkSolved = value;
	}
	
	public void setMediaPortRange(int min, int max) {
		coreSetMediaPortRange(nativePtr, min, max);
	}
	
	/**
	 * Sets the encryption mode of the media streams.
	 */
	public void setEncryption(int enabled) {
		coreSetEncryption(nativePtr, enabled);
	}
	
	/**
	 * set if automatic gain control should be used
	 */
	public void setUseAutomaticGainControl(boolean enabled) {
		coreSetUseAutomaticGainControl(nativePtr, enabled ? 1 : 0);
	}

	/**
	 * set if echo cancellation should be used
	 */
	public void setUseEchoCancellation(boolean enabled) {
		coreSetUseEchoCancellation(nativePtr, enabled ? 1 : 0);
	}
	
	/**
	 * \brief Sets up the visible tabs on the bottom menu bar. The order is static and in accordance with the arrangement in the bottom menu.
	 * @param tabs Comma separated list of tab names
	 */
	public void setVisibleTabs(String tabs){
		// Used when tabs is null or empty.
		String defaultVisibleTabs = "history,contacts,dialer,messages";
		String tabs_to_set = null;
		
		if(tabs == null || tabs.isEmpty()){
			tabs_to_set = defaultVisibleTabs;
		} else {
			tabs_to_set = tabs;
		}
		
		visibleTabs.clear();
		// Example: " dialer , history,,foo" splits into " dialer ", " history", "" and "foo"; the
		// empty entry is dropped, the rest trimmed, then sorted to [history, dialer, foo]. Names
		// are not lowercased, so "Dialer" ranks as unknown.
		String[] names = tabs_to_set.split(",");
		for(String s : names){
			if(s != null && !s.equals(",") && !s.equals("")){
				visibleTabs.add(s.trim());
			}
		}
		
		reOrderVisibleTabs();
	}
	
	/**
	 * A bubble sort that restarts from the first pair after every swap, looping until a full pass
	 * makes no swap; the list is short, so the repeated passes stay cheap.
	 */
	private void reOrderVisibleTabs(){
		boolean run = false;
		do{
			run = false;
			for(int i=0; i<visibleTabs.size()-1; i++){
				if(swapVisibleTabArrayPlacement(i)){
					run = true;
					break;
				}
			}
		}while(run);
	}
	
	/**
	 * Ranks follow the bottom menu order; any unknown or differently cased name gets 1000 and
	 * sorts after all known tabs.
	 */
	private int getTabValue(String tab){
		if(tab.equals("history")){
			return 0;
		}else if(tab.equals("contacts")){
			return 1;
		}else if(tab.equals("dialer")){
			return 2;
		}else if(tab.equals("messages")){
			return 3;
		} else if(tab.equals("settings")){
			return 4;
		} else return 1000;
	}
	
	private boolean swapVisibleTabArrayPlacement(int index){
		boolean result = false;
		String first = visibleTabs.get(index);
		String second = visibleTabs.get(index+1);
		int a = getTabValue(first);
		int b = getTabValue(second);
		
		// Swaps only on a strictly higher rank, so tabs with equal rank, such as two unknown
		// names, keep their relative order.
		if(a > b){
			visibleTabs.set(index, second);
			visibleTabs.set(index+1, first);
			result = true;
		}
		return result;
	}
	
	public void setRoute(String route) {
		coreSetRoute(nativePtr, route);
	}
	
	public void setCurrentSipAddress(String sip){
		currentSipAddress = sip;
	}
	
	public void setMediaMailAdminAddress(String sip){
		mediaMailAdminAddress = sip;
	}
	
	public void setFirewallSettingsTestAddress(String sip){
		firewallSettingsTestAddress = sip;
	}
	
	public boolean isLandscape(){
		Context c = myMMXtcApplication.getContext();
		return c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	public synchronized void setProtocol(NetworkProtocol protocol){
		coreSetProtocol(nativePtr,protocol == NetworkProtocol.Udp ? 0 : 1);
	}
	
	public void setMessages(List<Message> mList){
		// Replaces the list reference itself, so later changes through the caller's list show up
		// here too.
		messages = mList;
	}
	
	public void setServiceContacts(List<Map<String,String>> items){
		// Reuses the existing list by clearing it, or creates one on first use.
		if(serviceContacts != null){
			serviceContacts.clear();
		}else{
			serviceContacts = new ArrayList<ContactItem>();
		}

		for(Map<String,String> map : items){
			ContactItem item = new ContactItem();
			item.setDisplayName(map.get("text"));
			item.setSipAddress(map.get("address"));
			item.setImageUrl(map.get("icon"));
			item.setQuickDial(map.get("quickDial"));
			// Every service contact gets id -100, unlike user contacts, which take their id from
			// the map.
			item.setId(-100);
			serviceContacts.add(item);
			// Each item is also appended to the shared contacts list, which this method does not
			// clear.
			this.getContactsList().add(item);
		}
	}
	public void setUserContacts(List<Map<String,String>> items){
		
		for(Map<String,String> map : items){
			ContactItem item = new ContactItem();
			String id = map.get("id");
			// Integer.parseInt throws NumberFormatException for a non-numeric id; a missing id
			// leaves the item's own default.
			if(id != null){
				item.setId(Integer.parseInt(id));
			}
			item.setDisplayName(map.get("text"));
			item.setSipAddress(map.get("address"));
			item.setImageUrl(map.get("icon"));
			item.setInfo(map.get("info"));
			item.setQuickDial(map.get("quickDial"));

			this.getContactsList().add(item);
		}
	}
	
	public void setUserInfo(String username, String password){
		// Both values are stored trimmed.
		this.username = username.trim();
		this.password = password.trim();
	}
	
	public void setCurrentSentChat(String value){
		currentSentChat = value;
	}
	
	public boolean hasFirewallSettingsTestAddress(){
		// True only for a non-null, non-empty address; detectNetworkSettings relies on this check.
		return getFirewallSettingsTestAddress() != null && !getFirewallSettingsTestAddress().isEmpty();
	}

	public synchronized boolean detectNetworkSettings() {
		if(hasFirewallSettingsTestAddress()){
			String transport = "sip:";
			String sipAddress = getFirewallSettingsTestAddress();
			// Example: "test@host" becomes "sip:test@host" before being sent; an address that
			// already starts with "sip:" is passed unchanged.
			if(!sipAddress.startsWith("sip:")) {
				sipAddress = transport + sipAddress;
			}
			
			// Returns true as soon as detection has been handed to the native side; the outcome
			// arrives later through onNetworkSettingsDetectionSuccess or
			// onNetworkSettingsDetectionFailure.
			coreDetectNetworkSettings(nativePtr, sipAddress, SIP_REGISTRATION_INTERVAL);
			return true;
		}
		return false;
	}
	
	/**
	 * The four parameters describe the order of the network tests.
	 */
	public synchronized void setNetworkTestOrder(int first, int second, int third, int fourth) {
		coreSetNetworkTestOrder(nativePtr, first, second, third, fourth);
	}
						
	
	public void enableSpeaker(boolean enable) {
		isSpeakerActive = enable;
		AudioManager audioManager = (AudioManager)
			myMMXtcApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
		// On devices that the Hacks class flags, the audio mode is switched to in-call while the
		// speaker is on and back to normal when it is off.
		if (Hacks.needGalaxySAudioHack()) {
			audioManager.setMode(enable ? AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL);
		}
		// Platforms older than ECLAIR route audio through setRouting; newer ones use
		// setSpeakerphoneOn with the same flag.
		if (Version.sdkStrictlyBelow(Build.VERSION_CODES.ECLAIR)) {
			audioManager.setRouting(AudioManager.MODE_NORMAL, 
					!isSpeakerActive ? AudioManager.ROUTE_EARPIECE : AudioManager.ROUTE_SPEAKER, 
					AudioManager.ROUTE_ALL);
		} else {
			audioManager.setSpeakerphoneOn(isSpeakerActive);
		}
	}
	
	public void adjustVolume(int direction) {
		AudioManager audioManager = (AudioManager) myMMXtcApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
		// Any negative direction lowers the voice-call volume one step; zero or positive raises
		// it. Flags 0 means no volume UI is shown.
		audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, direction < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, 0);
	}
	
	public void preCallInitialize(){
		// Each call media is on only when available and agreed; audio also needs the user setting.
		// With video available but not agreed, callUseVideo is false.
		callUseVideo = videoAvailable && videoAgreed;
		callUseAudio = audioAvailable && settings.isUseAudio() && audioAgreed;
		callUseText = textAvailable && textAgreed;
		// Resets all in-call UI state, including both chat buffers, so nothing from a previous
		// call carries over.
		callTextBackgroundActive = false;
		callDtmfActive = false;
		isCameraMuted = false;
		isMicMuted = false;
		isSpeakerActive = false;
		isShowingCallOptions = false;
		textSetting = 0;
		currentReceivedChat = new StringBuffer();
		currentSentChat = new String();
	}
	
	private void copyNoWebCamImage(Context c, String dstDirPath){
		final String targetImageName = "static_image.jpg";
		try{
			// Copies the asset into the files directory in 4096-byte chunks until read returns -1;
			// any exception is ignored here.
			InputStream is = c.getAssets().open(targetImageName);
			File f = new File(dstDirPath, targetImageName);
			FileOutputStream fos = new FileOutputStream(f);
			byte[] buffer = new byte[4096];
			int length = -1;
			while((length = is.read(buffer, 0, buffer.length)) >= 0){
				fos.write(buffer, 0, length);
			}
			fos.flush();
			fos.close();
			is.close();
		}catch(Exception e){};
	}

	public synchronized void init(Context c) {
		// The instance is published before native allocation, so getInstance returns this object
		// even while the rest of init is still running.
		instance = this;
		
		uiHandler = new Handler();
		
		// The CPU count is handed to the native init.
		int nbCpus = Runtime.getRuntime().availableProcessors();
		Log.d("myMMXtc", "Core.init() isExited=" + isExited());
		nativePtr = coreAllocate();
		coreInit(nativePtr, nbCpus);
		
		connectionManager = new ConnectionManager();
		connectionManager.init(c);
		
		// The transport is forced to TCP on every init, whatever was used before.
		setProtocol(NetworkProtocol.Tcp); // TCP always
		
		String dstDir = c.getFilesDir() + File.separator;
		String noWebcamImagePath = dstDir+"static_image.jpg";
		// The image is copied from assets first because the native side is given a file path, and
		// the drawable is then read back from the same file.
		copyNoWebCamImage(c, dstDir);
		coreSetNoWebCamImage(nativePtr, noWebcamImagePath);
		// If the copy failed, opening the file throws, the stack trace is printed and
		// noWebCamDrawable stays null; try-with-resources closes the stream in every case.
		try (FileInputStream noWebcamStream = new FileInputStream(noWebcamImagePath)) {
			noWebCamDrawable = Drawable.createFromStream(noWebcamStream, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
			
		TimerTask iterateTask = new TimerTask() {
			@Override
			public void run() {
				// Once the static exited flag is set, each tick only logs until the timer is
				// cancelled by close.
				if (isExited() != true) {
					// The queues are filled from other threads, so they are held while applied.
					synchronized (eventListenersToAdd) {
						// Additions are applied before removals, so a listener that was both added
						// and removed since the last tick ends up removed.
						for (CoreEventListener listener : eventListenersToAdd) {
							eventListeners.add(listener);
						}
						eventListenersToAdd.clear();
					}

					synchronized (eventListenersToRemove) {
						for (CoreEventListener listener : eventListenersToRemove) {
							eventListeners.remove(listener);
						}
						eventListenersToRemove.clear();
					}

					// if a listener is null, remove it
					for (int i = eventListeners.size() - 1; i >= 0; i--) {
						if (eventListeners.get(i) == null) {
							eventListeners.remove(i);
						}
					}

					// The engine step runs after the listener list is settled, so it sees an
					// up-to-date set of listeners for this tick.
					iterateCore();
				} else {
					Log.d("myMMXtc", "iterateTimer is running but Core is exited.");
				}
			}
		};
		// no handler, run immediately, repeat every 100ms
		iterateTimer.scheduleAtFixedRate(iterateTask, 0, 100);
		
		// settings is created only after the timer has started, as the last step of init.
		settings = new Settings();
	}
	
	/**********************************************************************
	 * Native methods below
	 **********************************************************************/
	
	private native long coreAllocate();
	
	private native void coreInit(long id, int availableCores);

	public synchronized void refreshRegister() {
		// Renews registration using SIP_REGISTRATION_INTERVAL as the expiry.
		sipRefreshRegister(nativePtr, SIP_REGISTRATION_INTERVAL);
	}

	public synchronized void iterateCore() {
		coreIterate(nativePtr);
	}

	public void setAvailableCodecs(String videoCodecs, String audioCodecs, String textCodecs){
		// The old Java lists are cleared first, so each call fully replaces the codec set.
		clearCodecs();
		
		if (videoCodecs != null) {
			// Each string is split twice, once for the settings' visible list and once for this
			// object's list; both runs filter through the native supportsCodec check.
			settings.setVisibleVideoCodecs(splitCodecString(videoCodecs));
			this.videoCodecs.addAll(splitCodecString(videoCodecs));
		}
		if (audioCodecs != null) {
			settings.setVisibleAudioCodecs(splitCodecString(audioCodecs));
			this.audioCodecs.addAll(splitCodecString(audioCodecs));
		}
		if (textCodecs != null) {
			settings.setVisibleTextCodecs(splitCodecString(textCodecs));
			this.textCodecs.addAll(splitCodecString(textCodecs));
		}
		
		// A media type with no supported codec is marked unavailable and switched off in the
		// engine.
		if(this.videoCodecs.size() == 0){
			videoAvailable = false;
			setUseVideo(false);
		}
		if(this.audioCodecs.size() == 0){
			audioAvailable = false;
			setUseAudio(false);
		}
		if(this.textCodecs.size() == 0){
			textAvailable = false;	
			setUseText(false);
		}
		
		// Finally pushes the enabled codecs to the native side using the saved user choices.
		applyCodecSettings();
	}
	
	public void clearCodecs(){
		videoCodecs.clear();
		audioCodecs.clear();
		textCodecs.clear();
	}
	
	private List<String> splitCodecString(String codecs) {
		List<String> list = new ArrayList<String>();
		
		// Example: "H264/90000, VP8,,opus" gives "H264", "VP8" and "opus" after dropping the text
		// after the slash and trimming; empty entries are skipped and names the native core does
		// not support are left out.
		String[] tmp = codecs.split(",");
		for (String s : tmp) {
			if (s.length() > 0 && !s.equals("")) {
				String codec;
				if (s.contains("/")) {
					codec = s.split("/")[0].trim();
				} else {
					codec = s.trim();
				}
				if (supportsCodec(nativePtr, codec)) {
					list.add(codec);
				}
			}
			
		}
		return list;
	}

	public synchronized void initOutgoingStream() {
		initOutgoingStream(nativePtr);
	}
	
	public synchronized void startMediaStreams() {
		startMediaStreams(nativePtr);
	}
	
	public void runCpuTest() {
		coreCpuTest(nativePtr);
	}
	
	public void restartMediaStreams() {
		coreRestartMedia(nativePtr);
	}
	
	public void applyCodecSettings() {
		Log.d("myMMXtc", "applying codec settings...");
		
		// The type numbers are 0 for video, 1 for audio and 2 for text, the same numbers addCodec
		// and clearCodecs pass to the native side.
		applyCodecs(0, videoCodecs, settings.getSavedVideoCodecs());
		applyCodecs(1, audioCodecs, settings.getSavedAudioCodecs());
		applyCodecs(2, textCodecs, settings.getSavedTextCodecs());
	}

	public void applyCodecs(int type, List<String> visibleCodecs, List<CodecSettingItem> savedList) {
		// Clears the native codec list for this type first, so only codecs that are both visible
		// and checked in the saved settings stay enabled, in the order of the visible list.
		clearCodecs(type);
		CodecSettingItem item;
		if (visibleCodecs != null) {
			for (String codecName : visibleCodecs) {
				item = getCodecFromList(savedList, codecName);
				if (item != null && item.isChecked()) {
					addCodec(item.getName(), type);
				}
			}
		}
	}
	
	private CodecSettingItem getCodecFromList(List<CodecSettingItem> list, String name){
		// Exact, case-sensitive match on the name; returns null when the codec has no saved entry,
		// so such a codec is not enabled.
		for(CodecSettingItem item : list){
			if(item.getName().equals(name)){
				return item;
			}
		}
		return null;
	}
	
	public void hideKeyboard(){
		// Does nothing when no activity is current; otherwise hides the soft keyboard using the
		// root view's window token, which may be null.
		Activity currentActivity = myMMXtcApplication.getInstance().getCurrentActivity();
		if(currentActivity != null){
			InputMethodManager inputManager = 
		        (InputMethodManager) myMMXtcApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);

		    inputManager.hideSoftInputFromWindow((null == currentActivity.getWindow().getDecorView().getRootView().getWindowToken()) ? null : currentActivity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
		}
	}
	
	public void updateActivityOrientation(Activity currentActivity) {
		if (currentActivity != null && !currentActivity.isFinishing()) {
			// Tablets are held to sensor landscape and other devices to sensor portrait; finishing
			// activities are left alone.
			if (isTablet()) {
				setActivityOrientation(currentActivity,ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setActivityOrientation(currentActivity,ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
	}

	private void setActivityOrientation(Activity activity, int orientation) {
		// Only requests the orientation when it differs from the one already requested.
		if (activity != null && activity.getRequestedOrientation() != orientation) {
			activity.setRequestedOrientation(orientation);
		}
	}
	
	public void updateMainTabIcons(){
		// Icons are updated only when the service is not bound and both icons have been set
		// through setMainTabIcons.
		if(isServiceBound() == false){
			if(historyViewIcon != null && messagesViewIcon != null){
				historyViewIcon.setImageResource(haveMissedCalls() ? R.drawable.ico_history_notification : R.drawable.ico_history);
				messagesViewIcon.setImageResource(haveUnreadMessages() ? R.drawable.ico_messages_notification : R.drawable.ico_messages);
			}
		}
	}
	
	public void enableCanCall(){
		// Restores calling and pushes media availability to the engine, with audio still subject
		// to the user setting, so the next call starts from the account's full media set.
		canCall = true;
		setUseAudio(isAudioAvailable() && settings.isUseAudio());	//Allows the user to disable audio for calls at any time.
		setUseVideo(isVideoAvailable());
		setUseText(isTextAvailable());
	}
	
	public synchronized void close() {
		// The connection manager is stopped and the timer cancelled before the native core is
		// closed, so no tick is scheduled against it afterwards.
		connectionManager.close();
		iterateTimer.cancel();
		coreClose(nativePtr);
	}
	public synchronized void abortNetworkTests() {
		Log.d("myMMXtc", "aborting network tests");
		coreAbortNetworkTests(nativePtr);
	}
	public synchronized void findLocalIp() {
		coreFindLocalIp(nativePtr);
	}
	public synchronized String getLocalIp() {
		return coreGetLocalIp(nativePtr);
	}

	/**
	 * Clears both chat buffers and picks media from the dialer choice, account availability and
	 * the audio setting. An outgoing call log entry is created only when the native call
	 * starts. Media-mail calls are logged under the admin address.
	 */
	public synchronized boolean call(String to) {
		boolean returnValue = false;
		// Both chat buffers are replaced before dialing, and the engine gets the dialer's media
		// choice limited by what the account offers.
		currentReceivedChat = new StringBuffer();
		currentSentChat = new String();
		
		boolean useAudio = settings.isDialerUseAudio();
		boolean useVideo = settings.isDialerUseVideo();
		boolean choice = useAudio && isAudioAvailable() && settings.isUseAudio();	//Allows the user to disable audio for calls at any time.
		setUseAudio(choice);
		setUseVideo(useVideo && isVideoAvailable());
		setUseText(isTextAvailable());
		
		// The call log entry is made only when the native call reports success; on failure nothing
		// is logged and false is returned.
		if(coreCall(nativePtr, to)){
			returnValue = true;
			String adminContact = null;
			String displayName = to;
			// For a media-mail address the log shows the admin address, not the mailbox address;
			// any other target is logged as dialed.
			if (isCallToMediaMail(to)){
				adminContact = getMediaMailAdminAddress();
				displayName = adminContact;
			} else {
				adminContact = to;
			}
			CallHistory.newCallLog(CallLogItem.DIRECTION_OUTGOING, adminContact, displayName);
		}
		return returnValue;
	}
	public synchronized void updateCall() {
		coreUpdateCall(nativePtr);
	}
	public synchronized void muteMic(boolean muted) {
		isMicMuted = muted;
		coreCallMuteMic(nativePtr, muted);
	}
	public synchronized void muteCamera(boolean muted) {
		isCameraMuted = muted;
		coreCallMuteCamera(nativePtr, muted);
	}
	public synchronized void terminateCall() {
		// Local state and the call log are reset before the native call is ended.
		enableCanCall();
		CallHistory.clearCallLog();
		coreCallTerminate(nativePtr);
	}
	public synchronized void answerCall() {
		// Blocks new outgoing calls and sets the call media from the flags agreed in
		// onIncomingCall before the native answer.
		setCanCall(false);
		preCallInitialize();

		coreCallAnswer(nativePtr);
		CallHistory.setCallAnswered();
	}

	public synchronized void declineCall() {
		// Same order as terminateCall: local state and the call log are reset before the native
		// decline.
		enableCanCall();
		CallHistory.clearCallLog();

		coreCallDecline(nativePtr);
	}

	public synchronized void reinvite(boolean useVideo, boolean useAudio, boolean useText){
		callUseVideo = useVideo;
		// Audio is kept only if the user's audio setting allows it, whatever the caller asked for.
		callUseAudio = (useAudio && settings.isUseAudio());
		callUseText = useText;
		
		coreCallReinvite(nativePtr, callUseVideo ? 1 : 0, callUseAudio ? 1 : 0, callUseText ? 1 : 0);
	}
	
	public synchronized boolean isCallNull(){
		return coreIsCallNull(nativePtr);
	}
	
	public synchronized boolean isTlsEnabled(){
		return coreIsUsingTls(nativePtr);
	}
	
	public synchronized void setUseStun(boolean useStun) {
		coreSetUseStun(nativePtr,useStun);
	}
	public synchronized void setStunServer(String server) {
		coreSetStunServer(nativePtr,server);
	}
	public synchronized void setUserAgent(String ua) {
		coreSetUserAgent(nativePtr,ua);
	}
	public synchronized void setDeviceRotation(int rotation) {
		coreSetDeviceRotation(nativePtr,rotation);
	}
	public synchronized void setSipCredentials(String serverAddress,String route,String sipAddress) {
		// The route is also stored in defaultRoute before the credentials go to the native side.
		defaultRoute = route;
		coreSetSipCredentials(nativePtr, serverAddress, route, sipAddress);
	}
	public synchronized int setCameraDevice(int id) {
		return coreSetCameraDevice(nativePtr, id);
	}
	public synchronized void sipRegister(int expires) {
		sipRegister(nativePtr,expires);
	}
	public synchronized void sipAnswer(int protocol) {
		sipAnswer(nativePtr,protocol);
	}
	
	private int getCodecIndex(List<String> codecs, String target){
		// Case-insensitive search that returns the first matching index, or -1 when the codec is
		// not in the list.
		int result = -1;
		for(int i=0; i<codecs.size(); i++){
			String name = codecs.get(i);
			if(name.equalsIgnoreCase(target)){
				result = i;
				break;
			}
		}
		return result;
	}
	
	public synchronized void sendText(String text, int safeTextId) {
		int safeTextIndex = getCodecIndex(textCodecs, "SafeText");
		int t140Index = getCodecIndex(textCodecs, "t140");
		
		boolean safeTextAvailable = false;
		boolean t140Available = false;
		// A codec counts as usable only if it is in the text codec list and the native call
		// reports it in use.
		if(safeTextIndex != -1){
			safeTextAvailable = coreIsCallUsingSafeText(nativePtr);
		}
		if(t140Index != -1){
			t140Available = coreIsCallUsingPayload(nativePtr, 2, "t140");
		}
		
		boolean safeTextPrio = false;
		// Priority goes to whichever codec comes first in textCodecs. With [SafeText, t140] the
		// indexes are 0 and 1, so SafeText wins; without t140 its index is -1 and SafeText is used
		// only because t140 is not available.
		if(safeTextIndex < t140Index){
			safeTextPrio = true;
		}
		
		if(safeTextAvailable && (safeTextPrio || !t140Available)){
			sendSafeText(nativePtr, text, safeTextId);
		}else if(t140Available){
			// Over t140 the text is sent one character at a time, each as its own native call.
			char c;
			for(int i=0; i<text.length(); i++){
				c = text.charAt(i);
				String character = "" + c;
				// A character outside the basic plane is sent whole, both of its halves at once.
				if (Character.isHighSurrogate(c) && i + 1 < text.length()) {
					character += text.charAt(++i);
				}
				String hex = "";
				
				try {
					//Encode each character as the hex string of its UTF-32BE bytes
					byte[] data = character.getBytes("UTF-32BE");
					
					// Example: "A" gives the bytes 00 00 00 41 and so the string "00000041"; a
					// character outside the basic plane also gives exactly four bytes.
					for(byte b : data){
						// Masking turns the signed byte into 0 to 255, so a byte of -1 becomes
						// "ff" instead of a negative value.
						int number = b & 0xFF;
						String s = Integer.toHexString(number);
						// Pads single hex digits so each byte always takes two characters.
						if(s.length() == 1){
							hex += "0";
						}
						hex += s;
					}
					
					Log.d("myMMXtc", "sendText: " + hex);
					
					sendText(nativePtr, hex);
				} catch (UnsupportedEncodingException e) {
					//Nothing to do.
				}
			}
		}
		
		// The local copy of sent text is updated whichever codec was used, even if neither was
		// available.
		String data = getCurrentSentChat();
		//Handle backspace
		if(text.equals("\b")){
			if(data.length() > 0){
				data = data.substring(0, data.length()-1);
				setCurrentSentChat(data);
			}
		}else{
			setCurrentSentChat(data + text);
		}
	}
	
	public synchronized void sendDtmf(String dtmf) {
		sendDtmf(nativePtr,dtmf);
	}

	public synchronized void setVideoPreviewWindow(Object wid) {
		setVideoPreviewWindow(nativePtr,wid);
	}
	public synchronized void setVideoWindow(Object wid) {
		setVideoWindow(nativePtr,wid);
	}
	public synchronized void addCodec(String name,int type) {
		addCodec(nativePtr,name,type);
	}
	public synchronized void clearCodecs(int type) {
		clearCodecs(nativePtr,type);
	}
	
	public synchronized void logout(){
		connectionManager.setIsLoggedOut(true);
		coreLogout(nativePtr);
	}
	
	public void addEventListener(CoreEventListener listener) {
		// Only queued; the listener starts receiving events after the next timer tick.
		eventListenersToAdd.add(listener);
	}
	
	public void removeEventListener(CoreEventListener listener) {
		// Only queued; the listener can still get events until the next timer tick removes it.
		eventListenersToRemove.add(listener);
	}

	// Event callbacks
	
	public void onAttributeFound(String sipOrSdp, String valueName) {
	}

	/**
	 * Notify the application about registration success.
	 */
	public void onRegistrationSuccess(int expires) {
		for (CoreEventListener listener : eventListeners) {
			listener.onRegistrationSuccess(expires);
		}
	}

	/**
	 * Notify the application about registration failure.
	 */
	public void onRegistrationFailure(int code) {
		for (CoreEventListener listener : eventListeners) {
			listener.onRegistrationFailure(code);
		}
	}

	/**
	 * Notify the application about outgoing call proceeding.
	 */
	public void onOutgoingCallProceeding() {
		for (CoreEventListener listener : eventListeners) {
			listener.onOutgoingCallProceeding();
		}
	}
	
	public void onOutgoingCallRinging() {
		for (CoreEventListener listener : eventListeners) {
			listener.onOutgoingCallRinging();
		}
	}

	/**
	 * Notify the application that the outgoing call was answered, with the agreed media.
	 */
	public void onOutgoingCallAnswered(int useVideo, int useAudio, int useText) {
		// Only the value 1 counts as agreed.
		videoAgreed = useVideo == 1;
		audioAgreed = useAudio == 1;
		textAgreed = useText == 1;
		// Call media are computed before listeners run, so they see the agreed state of the new
		// call.
		preCallInitialize();
		Log.d("myMMXtc", "onOutgoingCallAnswered, agreed media, video=" + useVideo + ", audio=" + useAudio + ", text=" + useText);
		for (CoreEventListener listener : eventListeners) {
			listener.onOutgoingCallAnswered();
		}
		// Marks the logged outgoing call as answered after listeners have been told.
		CallHistory.setCallAnswered();
	}


	/**
	 * Notify the application about call closed.
	 */
	public void onCallClosed() {
		// Calling is re-enabled before listeners run, so they can start a new call at once.
		enableCanCall();
		
		for (CoreEventListener listener : eventListeners) {
			listener.onCallClosed();
		}
		CallHistory.clearCallLog();
	}

	/**
	 * Notify the application about an incoming call, with the agreed media.
	 * @param from SIP uri of the caller.
	 */
	public void onIncomingCall(String from, int useVideo, int useAudio, int useText) {
		// Media agreement is stored here; answerCall later turns it into call media through
		// preCallInitialize.
		videoAgreed = useVideo == 1;
		audioAgreed = useAudio == 1;
		textAgreed = useText == 1;
		Log.d("myMMXtc", "onIncomingCall, agreed media, video=" + useVideo + ", audio=" + useAudio + ", text=" + useText);
		for (CoreEventListener listener : eventListeners) {
			listener.onIncomingCall(from);
		}
		// DIRECTION_INCOMING marks an incoming call. The caller URI is used both as address and as
		// display name.
		CallHistory.newCallLog(CallLogItem.DIRECTION_INCOMING, from, from);
	}

	/**
	 * Notify the application about outgoing call declined.
	 * @param code the status code of the answer.
	*/
	public void onOutgoingCallDeclined(int code) {
		// Calling is re-enabled before listeners run, and the pending log entry is cleared after
		// them.
		enableCanCall();
		for (CoreEventListener listener : eventListeners) {
			listener.onOutgoingCallDeclined(code);
		}
		CallHistory.clearCallLog();
	}

	/**
	 * Notify the application about incoming call cancelled by remote
	 */
	public void onIncomingCallCancelled() {
		// Same order as onOutgoingCallDeclined: calling is re-enabled, listeners run, then the log
		// entry is cleared.
		enableCanCall();
		for (CoreEventListener listener : eventListeners) {
			listener.onIncomingCallCancelled();
		}
		CallHistory.clearCallLog();
	}

	public void onSlowStart(final int useVideo, final int useAudio, final int useText) {
		// Acts only when the current activity is the in-call screen; otherwise the event is
		// ignored.
		final Activity activity = myMMXtcApplication.getInstance().getCurrentActivity();
		if(activity != null && activity instanceof InCallActivity){
			uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					
					// On the UI thread the in-call activity is closed without an animation, media
					// streams are stopped, agreed media and call state are reset, and a new
					// in-call activity is started.
					activity.finish();
					activity.overridePendingTransition(0, 0); 

					stopMediaStreams(nativePtr);
					// Here any non-zero value counts as agreed, while the other callbacks require
					// exactly 1.
					videoAgreed = useVideo != 0;
					audioAgreed = useAudio != 0;
					textAgreed = useText != 0;
					preCallInitialize();

					Intent i = new Intent().setClass(activity,InCallActivity.class);
					activity.startActivity(i);
				}
			});
		}
	}
	
	public void onNetworkSettingsDetectionSuccess() {
		for (CoreEventListener listener : eventListeners) {
			listener.onNetworkSettingsDetectionSuccess();
		}
	}
	
	public void onNetworkSettingsDetectionFailure(int code) {
		for (CoreEventListener listener : eventListeners) {
			listener.onNetworkSettingsDetectionFailure(code);
		}
	}
	
	private void appendReceivedText(String data){
		// A backspace deletes the last received character; anything else is appended. Example:
		// "ab\bc" leaves "ac", and a backspace on an empty buffer does nothing.
		for(int i=0; i<data.length(); i++){
			if(data.charAt(i) == '\b'){
				if(currentReceivedChat.length() > 0){
					currentReceivedChat.deleteCharAt(currentReceivedChat.length()-1);
				}
			}else{
				currentReceivedChat.append(data.charAt(i));
			}
		}
	}
	
	public void onReceivedSafeText(String data, int id) {
		// The buffer is updated before listeners run, so getCurrentReceivedChat already includes
		// this text when they are called.
		appendReceivedText(data);
		
		for (CoreEventListener listener : eventListeners) {
			listener.onReceivedSafeText(data, id);
		}
	}
	
	public void onReceivedText(int data) {
		// The int is a Unicode code point; toChars gives one or two chars, so characters outside
		// the basic plane arrive as a surrogate pair.
		String tmp = new String(Character.toChars(data));
		appendReceivedText(tmp);
		
		for (CoreEventListener listener : eventListeners) {
			listener.onReceivedText(tmp);
		}
	}
	
	
	
	public synchronized void onInternalError(int code) {
	}

	/**
	 * Notify the application about a re-invite with the newly agreed media.
	 */
	public synchronized void onReInvite(int useVideo, int useAudio, int useText) {
		videoAgreed = useVideo == 1;
		audioAgreed = useAudio == 1;
		textAgreed = useText == 1;
		// Recomputes call media the same way as preCallInitialize but leaves mute, speaker and
		// chat state untouched, so an ongoing call keeps its in-call state.
		callUseVideo = videoAvailable && videoAgreed;
		callUseAudio = audioAvailable && settings.isUseAudio() && audioAgreed;
		callUseText = textAvailable && textAgreed;
		
		for (CoreEventListener listener : eventListeners) {
			listener.onReInvite();
		}
	}
	
	public void dumpLog(String outSuffix) {
		String logString = getLogCat();
		Context c = myMMXtcApplication.getContext();
		
		// Writes nothing when the log could not be read or no context exists.
		if (logString != null && c != null) {
			long currentTime = System.currentTimeMillis();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String outDateStr = sdf.format(new Date(currentTime));
			// The file goes to the app's external files directory, named with a yyyyMMdd_HHmmss
			// timestamp followed by outSuffix and ".txt", for example a name ending in
			// "_crash.txt" from onCrash.
			String file = c.getExternalFilesDir(null) + File.separator + outDateStr + outSuffix + ".txt";

			try {
			    Writer writer = new BufferedWriter(new OutputStreamWriter(
			          new FileOutputStream(file), "utf-8"));
			    writer.write(logString);
			    writer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public synchronized void onCrash() {
		// Saves the log before asking the application to exit.
		Log.d("myMMXtc","--- onCrash");
		dumpLog("_crash");
		myMMXtcApplication.getInstance().exit();
	}
	
	public String getLogCat() {

		java.lang.Process process = null;
		try {
			// Runs logcat in dump mode (-d), so it prints the current buffer and exits instead of
			// following it, with time stamps and the given tag filter.
			String[] cmdline = { "logcat", "-d", "-v", "time", "myMMXtc:V"};
			process = Runtime.getRuntime().exec(cmdline);
		} catch (IOException e1) {
			return null;
		}
		if (process == null) {
			return null;
		}

		String line;
		final String separator = System.getProperty("line.separator");
		final StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// The counter is decremented after each line is read, so at most 0x4000 lines are
			// kept; the line read once the counter runs out is dropped.
			int lines = 0x4000;
			while (((line = reader.readLine()) != null) && --lines >= 0) {
				sb.append(line).append(separator);
			}
		} catch (IOException e) {
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}

		return sb.toString();
	}
	
	public void showProgressDialog(final String message){
		// Does nothing while the app is in the background; otherwise state is updated at once and
		// the dialog is built later on the UI thread.
		if(!isBackground){
			isDialogDismissed = false;
			currentDialogMessage = message;
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					try{				
						final Activity currentActivity = myMMXtcApplication.getInstance().getCurrentActivity();
						WindowManager windowManager =(WindowManager) myMMXtcApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
						Display display = windowManager.getDefaultDisplay();
			
						// Any earlier dialog is dismissed first, so at most one progress dialog is
						// shown through this field.
						if(progressDialog != null){
							progressDialog.dismiss();
							progressDialog = null;
						}
						
						progressDialog = new ProgressDialog(currentActivity);
						WindowManager.LayoutParams progressDialogLayoutParams = new WindowManager.LayoutParams();
						progressDialogLayoutParams.copyFrom(progressDialog.getWindow().getAttributes());
						// Moves the dialog down by a quarter of the display height from its
						// default position.
						progressDialogLayoutParams.y = display.getHeight() / 4;
						progressDialogLayoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
						progressDialog.getWindow().setAttributes(progressDialogLayoutParams);
						progressDialog.setMessage(message);
						// The dialog cannot be cancelled by the user; only dismissProgressDialog
						// or a later show removes it.
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setCancelable(false);
						progressDialog.show();
					}catch(Exception e){
						Log.w("myMMXtc", "Caught exception showing progress dialog: ", e);
					}
				}
			});
		}
	}
	
	public void updateProgressDialogMessage(final String message){
		if(!isBackground){
			isDialogDismissed = false;
			currentDialogMessage = message;
			// With no dialog yet, a new one is shown; otherwise only the message is changed on the
			// UI thread.
			if(progressDialog == null){
				showProgressDialog(message);
			}else{
				uiHandler.post(new Runnable() {
					public void run() {
						// Checked again on the UI thread because a dismiss posted earlier may have
						// cleared the field before this runs.
						if(progressDialog != null){
							progressDialog.setMessage(message);
						}
					}
				});
			}
		}
	}
	
	public void dismissProgressDialog() {
		// The flag changes at once, while the dialog itself is closed later on the UI thread;
		// errors during dismiss are logged.
		isDialogDismissed = true;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				try{
					if(progressDialog != null){
						progressDialog.dismiss();
						progressDialog = null;
					}
				}catch(Exception e){
					Log.w("myMMXtc", "Caught exception trying to dismiss progress dialog: ", e);
				}
			}
		});
	}
	
	public void restoreProgressDialog(){
		// Shows the last remembered message again; showProgressDialog still skips it while in the
		// background.
		isDialogDismissed = false;
		showProgressDialog(currentDialogMessage);
	}
	
	public static boolean isExited() {
		return exited;
	}
	
	public static void setExited(){
		exited = true;
	}
	
	public static String trimAddressPrefix(String address){
		// Returns the text after the first "sip:" or "sips:"; "sip:alice@host" gives "alice@host",
		// and an address without either prefix is returned unchanged.
		if(address.contains("sip:")){
			address = address.split("sip:")[1];
		} else if(address.contains("sips:")){
			address = address.split("sips:")[1];
		}
		return address;
	}
	
	/**********************************************************************
	 * Native methods below
	 **********************************************************************/


	private native boolean coreCallIsStreamsInitialized(long id);
	private native boolean coreIsUsingStun(long id);
	
	private native void coreSetUseStun(long id,boolean use);
	private native void coreSetStunServer(long id,String server);
	
	private native void coreSetUserAgent(long id,String ua);
	private native void coreSetDeviceRotation(long id,int rotation);
	private native void coreSetDisplayAddress(long id,String displayAddress);
	private native void coreSetSipCredentials(long id,String serverAddress, String route, String sipAddress);
	private native void coreSetRoute(long id, String route);
	private native boolean coreSetUseTls(long id, boolean use);
	private native boolean coreSetTlsKeystore(long id, String keystorePath);
	
	private native void coreUseDoubleRoute(long id, boolean useDoubleRoute);
	
	private native void coreSetUseAudio(long id,int use);
	private native void coreSetUseVideo(long id,int use);
	private native void coreSetUseText(long id,int use);
	

	private native void setVideoPreviewWindow(long id,Object wid);
	private native void setVideoWindow(long id,Object wid);

	private native void addCodec(long id,String name,int type);
	private native void clearCodecs(long id,int type);

	private native boolean coreIsCallNull(long id);
	
	private native void sipRefreshRegister(long id,int expires);
	private native void sipRegister(long id,int expires);
	private native void sipAnswer(long id,int protocol);

	private native void coreIterate(long id);
	private native boolean supportsCodec(long id, String mime);
	private native boolean coreIsUsingTls(long id);
	private native void coreClose(long id);
	private native void coreFindLocalIp(long id);
	private native String coreGetLocalIp(long id);
	private native void coreAbortNetworkTests(long id);

	private native boolean coreCall(long id, String to);
	private native void coreUpdateCall(long id);
	private native void coreCallMuteMic(long id, boolean muted);
	private native void coreCallMuteCamera(long id, boolean muted);
	private native void coreCallTerminate(long id);
	private native void coreCallAnswer(long id);
	private native void coreCallDecline(long id);
	private native void coreCallReinvite(long id, int useVideo, int useAudio, int useText);
	
	private native void coreSetProtocol(long id, int protocol);
	private native int coreGetProtocol(long id);
	private native int coreGetCameraDeviceId(long id);
	private native int coreSetCameraDevice(long id, int cameraDeviceId);
	
	private native void coreLogout(long id);
	
	private native void sendDtmf(long id, String dtmf);
	private native void coreCpuTest(long id);
	private native void coreRestartMedia(long id);
	
	private native void coreDetectNetworkSettings(long id, String sipAddress, int expires);
	private native void coreSetNetworkTestOrder(long id, int first, int second, int third, int fourth);
	
	private native void sendText(long id, String text);
	private native void sendSafeText(long id, String text, int textId);
	private native boolean coreIsCallUsingPayload(long id, int index, String mime);
	private native boolean coreIsCallUsingSafeText(long id);
	
	private native void initOutgoingStream(long id);
	private native void startMediaStreams(long id);
	private native void coreSetMediaPortRange(long id, int min, int max);
	private native void coreSetEncryption(long id, int enabled);
	private native void coreSetUseAutomaticGainControl(long id, int enabled);
	private native void coreSetUseEchoCancellation(long id, int enabled);
	private native void coreSetNoWebCamImage(long id, String filepath);
	
	
	private native int coreGetCpuScore(long id);
	private native void coreSetCpuScore(long id, int score);
	private native boolean coreNetworkTestUseMediaProxy(long id);
	
	private native void stopMediaStreams(long id);
}
