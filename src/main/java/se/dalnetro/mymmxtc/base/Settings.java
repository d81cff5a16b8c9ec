/*
 * Keeps the app's user settings in memory, passes many of them to Core as soon as they are set,
 * and persists them through Preferences under a version number. save writes a fixed set of keys
 * and commits them, and load reads the same keys back through the setters, so loading also
 * reconfigures Core. loadNetworkConfiguration reads STUN, media proxy and protocol either per
 * current network or from manual keys. setupCategories builds the settings menu entries that
 * getTabView turns into screens. The codec lists are merged by name, keeping each codec's enabled
 * flag, and stored as a space-separated name list plus one flag key per name.
 */
package se.dalnetro.mymmxtc.base;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.asynctask.SetUseMediaProxyAsyncTask;
import se.dalnetro.mymmxtc.tabview.AboutTabView;
import se.dalnetro.mymmxtc.tabview.BaseTabView;
import se.dalnetro.mymmxtc.tabview.SettingsCodecsTabView;
import se.dalnetro.mymmxtc.tabview.SettingsGeneralTabView;
import se.dalnetro.mymmxtc.tabview.SettingsIncomingCallTabView;
import se.dalnetro.mymmxtc.tabview.SettingsMediaMailTabView;
import se.dalnetro.mymmxtc.tabview.SettingsMediaTabView;
import se.dalnetro.mymmxtc.tabview.SettingsNetworkTabView;
import se.dalnetro.mymmxtc.tabview.SettingsTextTabView;

public class Settings {
	
	/**
	 * One entry in the settings menu. Entries with ids 1 to 8 are opened through getTabView, while
	 * the exit entry from setupCategories overrides onClick. As a non-static inner class it can
	 * only be created through a Settings instance.
	 */
	public class SettingsCategory {
	    private int id;
	    private String name;
	    private int imageId;
	    private boolean handlesInput = false;

	    public SettingsCategory(int id, String name, int imageId) {
	    	this.id = id;
	    	this.name = name;
	        this.imageId = imageId;
	    }
	    
	    /**
	     * Categories built without an id report isHandlingInput as true and keep id 0.
	     */
	    public SettingsCategory(String name, int imageId) {
	    	this.name = name;
	        this.imageId = imageId;
	        handlesInput = true;
	    }

	    public boolean isHandlingInput() {
	    	return handlesInput;
	    }

	    public int getId() {
	        return id;
	    }

	    public int getImageId() {
	        return imageId;
	    }
	    
	    public String getName() {
	    	return name;
	    }
	    
	    /**
	     * Does nothing by default; only the exit entry built in setupCategories overrides it, to
	     * show a yes/no dialog.
	     */
	    public void onClick(BaseTabView parent) {
	    }
	}
	
	/**
	 * save writes this number and load compares against it; any other stored value makes load skip
	 * every stored setting and set isInvalidVersion.
	 */
	static int SettingsVersion = 1; 
	
	/**
	 * Set to true by load when nothing was saved or the stored version differs; save sets it back
	 * to false.
	 */
	private boolean isInvalidVersion;
	public boolean isInvalidVersion() {
		return isInvalidVersion;
	}
	
	  
	/**
	 * Cleared and refilled by setupCategories; getCategories hands out this same list, not a copy.
	 */
	List<SettingsCategory> categories = new ArrayList<SettingsCategory>();
	
	private boolean startAtBoot = false;
	private boolean dialerUseAudio = true;
	private boolean dialerUseVideo = true;
	private boolean alwaysSaveTextConversations = false;
	
	private int protocol = 1; // Tcp 1, Udp 0
	private int encryption = 0;
	/**
	 * Default media port range 8000 to 8099. The setters only store the values; Core gets the
	 * range only from load.
	 */
	private int mediaPortIntervalMin = 8000;
	private int mediaPortIntervalMax = 8099;
	private int download = 1;
	private int upload = 1;
	
	private boolean useStun = false; 
	private boolean useMediaProxy = false;
	private boolean useAutomaticNetworkSettings = true;
	
	private String sipRoute = "";
	
	//Text settings
	private int sentTextColor = Color.BLACK;
	private int receivedTextColor = Color.BLACK;
	private int sentBackgroundColor = Color.WHITE;
	private int receivedBackgroundColor = Color.WHITE;
	private int sentTextSize = 1;
	private int receivedTextSize = 1;
	
	//Media Settings
	private int maxResolution = 1;
	private int maxFramerate = 1;
	private boolean useAudio = true;
	private boolean echoCancelation = true;
	private boolean automaticGainControl = true;
	private boolean useFlash = true;
	private boolean useAbsenceMessage = true;
	private String mediaMessage = "";
	
	private List<CodecSettingItem> savedVideoCodecs = new ArrayList<CodecSettingItem>();
	private List<CodecSettingItem> savedAudioCodecs = new ArrayList<CodecSettingItem>();
	private List<CodecSettingItem> savedTextCodecs = new ArrayList<CodecSettingItem>();
	
	
	 /**
	  * On devices that Core reports as not tablets, both text colors start white instead of black;
	  * the background colors stay white.
	  */
	 public Settings() {
		if(!Core.getInstance().isTablet()) {
			sentTextColor = Color.WHITE;
			receivedTextColor = Color.WHITE;
		}
	 }
	 
	/**
	 * Rebuilds the menu from a group string by substring search, so one string such as "general
	 * network codecs" can enable several entries. With a null group only the codecs, about and
	 * exit entries are added. About and exit are added in every case, and entries keep this order.
	 */
	public void setupCategories(String settingsGroup) {
		categories.clear();
		 
		Core c = Core.getInstance();
		final Context context = myMMXtcApplication.getContext();

		if(settingsGroup != null && settingsGroup.indexOf("general") >= 0) {
			categories.add(new SettingsCategory(1, context.getString(R.string.button_settings_general), R.drawable.ico_settings_general));
		}
		if(settingsGroup != null && settingsGroup.indexOf("network") >= 0) {
			categories.add(new SettingsCategory(2, context.getString(R.string.button_settings_network), R.drawable.ico_settings_network));
		}
		if(c.isTextAvailable() && settingsGroup != null && settingsGroup.indexOf("text") >= 0) {
			categories.add(new SettingsCategory(3, context.getString(R.string.button_settings_text), R.drawable.ico_settings_text));
		}
		// indexOf matches substrings, so a group that only contains "media_mail" also adds this
		// media entry when Core reports audio or video available.
		if((c.isVideoAvailable() || c.isAudioAvailable()) && settingsGroup != null && settingsGroup.indexOf("media") >= 0) {
			categories.add(new SettingsCategory(4, context.getString(R.string.button_settings_media), R.drawable.ico_settings_media));
		}
		if(settingsGroup != null && settingsGroup.indexOf("incoming_call") >= 0) {
			categories.add(new SettingsCategory(5, context.getString(R.string.button_settings_incoming_call), R.drawable.ico_settings_incoming));
		}
		if (settingsGroup != null && settingsGroup.indexOf("media_mail") >= 0) {
			categories.add(new SettingsCategory(6, context.getString(R.string.button_settings_media_mail), R.drawable.ico_settings_mediamail));
		}
		// Unlike the other entries, codecs is also shown when no group is given at all.
		if(settingsGroup==null || settingsGroup.indexOf("codecs") >= 0) {
			categories.add(new SettingsCategory(7, context.getString(R.string.button_settings_codecs), R.drawable.ico_settings_codecs));
		}
		
		categories.add(new SettingsCategory(8, context.getString(R.string.button_settings_about), R.drawable.ico_settings_about));

		
		// The exit entry uses the constructor without an id, so it keeps id 0, which getTabView
		// does not map; its click is handled by this onClick override instead.
		categories.add(new SettingsCategory(context.getString(R.string.button_settings_general_exit), R.drawable.logout) {
			public void onClick(BaseTabView parent) {
				parent.showConfirmationDialog(
					context.getString(R.string.label_settings_general_exit_question),
					context.getString(R.string.button_yes),
					context.getString(R.string.button_no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Runs only on the yes button; the no button gets a null listener, so
							// the dialog just closes.
							myMMXtcApplication.getInstance().exit();
						}
					},
					null);
			}
		});
	}
	
	/**
	 * Maps the ids given in setupCategories to new screen instances; any other id, including 0 for
	 * the exit entry, gives null.
	 */
	public BaseTabView getTabView(int id) {
		switch (id) {
		case 8:
			return new AboutTabView();
		case 1:
			return new SettingsGeneralTabView();
		case 7:
			return new SettingsCodecsTabView();
		case 5:
			return new SettingsIncomingCallTabView();	
		case 6:
			return new SettingsMediaMailTabView();
		case 2:
			return new SettingsNetworkTabView();
		case 4:
			return new SettingsMediaTabView();
		case 3:
			return new SettingsTextTabView();
		}
		return null;
	}

	
	/**
	 * Returns 0 when the gray levels of text and background differ by more than 30, else -1 to ask
	 * for black text or 1 for white. Example: white text (gray 255) on opaque rgb(242,241,241)
	 * (gray (255+242+241+241)/4 = 244) differs by 11, so white is chosen first. The background is
	 * at least 225, so the result flips to -1, black.
	 */
	private int textColorNeedsToChange(int textColor, int backgroundColor) {
		int maxDiff = 30;
		int bc = getColorGrayScale(backgroundColor);
		int tc = getColorGrayScale(textColor);
		int retVal = 0;
		
		if(Math.abs(bc-tc) <= maxDiff) {
			// A background as bright as or brighter than the text suggests darker text, and a
			// darker background suggests lighter text.
			int difference = (bc-tc >= 0) ? -1 : 1;
			// These two checks flip the direction when the background sits within 30 of either end
			// of the 0..255 scale, where the suggested color would stay too close to it.
			if (difference == -1 && bc <= maxDiff) { 
				difference = 1; 
			} else if (difference == 1 && bc >= (255 - maxDiff)) {
				difference = -1; 
			}
			retVal = difference;
		}
		return retVal;
	}
	
	/**
	 * Averages all four bytes, alpha included, so fully opaque colors never fall below 63.
	 * Example: Color.BLACK 0xFF000000 gives (255+0+0+0)/4 = 63, Color.WHITE gives 255. Masking
	 * with 0xFF undoes the sign extension of the shift.
	 */
	private int getColorGrayScale(int color) { 
		int a = (color >> 24) & 0xFF;
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = (color & 0xFF);
		return (a + r + g + b) / 4;	
	}
	
	/**
	 * Runs only when Core reports no video, and replaces a text color that is too close to its
	 * background with black or white, separately for sent and received messages.
	 */
	public void checkTextColorRange() {
		if(!Core.getInstance().isVideoAvailable()) {
			int result = textColorNeedsToChange(getSentTextColor(), getSentBackgroundColor());
			if (result != 0) {
				setSentTextColor( (result == -1) ? Color.BLACK : Color.WHITE );
			}
			result = textColorNeedsToChange(getReceivedTextColor(), getReceivedBackgroundColor());
			if (result != 0) {
				setReceivedTextColor( (result == -1) ? Color.BLACK : Color.WHITE );
			}
		}
	}
	
	/**
	 * Builds a new list of 20 fixed colors on each call, so callers may change it freely.
	 */
	public List<Integer> getBackgroundColors() {
		List<Integer> backgroundColors = new ArrayList<Integer>();
	
		backgroundColors.add(Color.rgb(255, 255, 255));
		backgroundColors.add(Color.rgb(242, 241, 241));
		backgroundColors.add(Color.rgb(248, 246, 233));
		
		backgroundColors.add(Color.rgb(236, 246, 252));
		backgroundColors.add(Color.rgb(225, 236, 204));
		backgroundColors.add(Color.rgb(234, 216, 230));
		backgroundColors.add(Color.rgb(255, 218, 3));
		backgroundColors.add(Color.rgb(123, 180, 32));
		backgroundColors.add(Color.rgb(19, 33, 75));
		backgroundColors.add(Color.rgb(0, 0, 0));
		
		backgroundColors.add(Color.rgb(128, 128, 128));
		backgroundColors.add(Color.rgb(192, 192, 192));
		backgroundColors.add(Color.rgb(255, 0, 0));
		backgroundColors.add(Color.rgb(255, 128, 64));
		
		backgroundColors.add(Color.rgb(128, 255, 255));
		backgroundColors.add(Color.rgb(128, 0, 255));
		
		backgroundColors.add(Color.rgb(128, 128, 0));
		backgroundColors.add(Color.rgb(0, 128, 192));
		
		backgroundColors.add(Color.rgb(0, 128, 255));
		backgroundColors.add(Color.rgb(128, 64, 64));
		
		return backgroundColors;
	}
	
	/**
	 * Also builds a new list of 20 fixed colors on each call.
	 */
	public List<Integer> getTextColors() {
		List<Integer> textColors = new ArrayList<Integer>();
		
		textColors.add(Color.rgb(0, 0, 0));
		textColors.add(Color.rgb(51, 51, 51));
		textColors.add(Color.rgb(93, 93, 93));
		
		textColors.add(Color.rgb(241, 241, 241));
		textColors.add(Color.rgb(255, 255, 255));
		textColors.add(Color.rgb(248, 246, 233));
		textColors.add(Color.rgb(255, 218, 3));
		textColors.add(Color.rgb(123, 180, 32));
		textColors.add(Color.rgb(44, 79, 31));
		textColors.add(Color.rgb(19, 33, 75));
		
		textColors.add(Color.rgb(128, 128, 128));
		textColors.add(Color.rgb(192, 192, 192));
		textColors.add(Color.rgb(255, 0, 0));
		textColors.add(Color.rgb(255, 128, 64));
		
		textColors.add(Color.rgb(128, 255, 255));
		textColors.add(Color.rgb(128, 0, 255));
		
		textColors.add(Color.rgb(128, 128, 0));
		textColors.add(Color.rgb(0, 128, 192));
		
		textColors.add(Color.rgb(0, 128, 255));
		textColors.add(Color.rgb(128, 64, 64));
		
		return textColors;
	}
	
	public List<SettingsCategory> getCategories() {
		return categories;
	}
	

	// --- General ---------------------------------------
	
	public boolean isStartAtBoot() {
		return startAtBoot;
	}

	public void setStartAtBoot(boolean startAtBoot) {
		this.startAtBoot = startAtBoot;
	}


	public boolean isDialerUseAudio() {
		return dialerUseAudio;
	}
	
	/**
	 * Pushes the value to Core right away; setUseAudio calls the same Core method, so whichever
	 * setter runs last decides Core's state.
	 */
	public void setDialerUseAudio(boolean value) {
		dialerUseAudio = value;
		Core.getInstance().setUseAudio(dialerUseAudio);
	}


	public boolean isDialerUseVideo() {
		return dialerUseVideo;
	}
	
	public void setDialerUseVideo(boolean value) {
		dialerUseVideo = value;
		Core.getInstance().setUseVideo(dialerUseVideo);
	}
	
	public boolean isAlwaysSaveTextConversations() {
		return alwaysSaveTextConversations;
	}
	
	public void setAlwaysSaveTextConversations(boolean value) {
		alwaysSaveTextConversations = value;
	}

	// --- Network ---------------------------------------
	
	// Tcp 1, Udp 0
	public int getProtocol() {
		return protocol;
	}

	// Tcp 1, Udp 0
	public void setProtocol(int protocol) {
		this.protocol = protocol;
		
		// Only 0 selects UDP; every other value, not just 1, selects TCP in Core, while the field
		// keeps the raw number.
		Core.getInstance().setProtocol((this.protocol == 0 ? Core.NetworkProtocol.Udp : Core.NetworkProtocol.Tcp));
	}

	
	public int getEncryption() {
		return encryption;
	}

	/**
	 * The value is passed to Core unchanged. save does not write it, but load reads the key
	 * "encryption" with default 0.
	 */
	public void setEncryption(int encryption) {
		this.encryption = encryption;
		
		Core.getInstance().setEncryption(encryption);
	}

	
	public int getMediaPortIntervalMin() {
		return mediaPortIntervalMin;
	}

	public void setMediaPortIntervalMin(int mediaPortIntervalMin) {
		this.mediaPortIntervalMin = mediaPortIntervalMin;
	}

	
	public int getMediaPortIntervalMax() {
		return mediaPortIntervalMax;
	}

	public void setMediaPortIntervalMax(int mediaPortIntervalMax) {
		this.mediaPortIntervalMax = mediaPortIntervalMax;
	}


	public int getDownload() {
		return download;
	}

	public void setDownload(int download) {
		this.download = download;
	}


	public int getUpload() {
		return upload;
	}

	public void setUpload(int upload) {
		this.upload = upload;
	}	
	
	public String getSipRoute() {
		return sipRoute;
	}

	/**
	 * A non-empty route has its address prefix trimmed and Core's SIP prefix put in front, so
	 * getSipRoute and save return the prefixed form. Null or empty is kept as given; Core receives
	 * the route in every case.
	 */
	public void setSipRoute(String route) {
		sipRoute = route;

		if(sipRoute != null && !sipRoute.isEmpty()) {
			sipRoute = Core.trimAddressPrefix(sipRoute);
			sipRoute = Core.getInstance().getSipPrefix() + sipRoute;
		}
		Core.getInstance().setRoute(this.sipRoute);
	}

	public void setUseStun(boolean useStun) {
		this.useStun = useStun;
		Core.getInstance().setUseStun(this.useStun);
	}
	
	public boolean getUseStun() {
		return this.useStun;
	}
	
	/**
	 * Stores the flag without telling Core or starting any background task.
	 */
	public void setUseMediaProxyValue(boolean useMediaProxy) {
		this.useMediaProxy = useMediaProxy;
	}

	/**
	 * Updates the field, tells Core, and starts a background task to apply the change. The task's
	 * callbacks only log, so a failure does not change the stored value.
	 */
	public void setUseMediaProxy(boolean useMediaProxy) {
			this.useMediaProxy = useMediaProxy;
			Log.d("myMMXtc", "--- Settings setUseMediaProxy("+useMediaProxy+")");
			Core.getInstance().setUsingMediaProxy(useMediaProxy);
			new SetUseMediaProxyAsyncTask(useMediaProxy) {
				@Override
				public void setUseMediaProxyResult(boolean success) {
					Log.d("myMMXtc", "setUseMediaProxy result="+success);
				}
				@Override
				public void connectionFailed() {
					Log.d("myMMXtc", "setUseMediaProxy connectionFailed");
				}
			}.execute();
	}
	
	public void setUseAutomaticNetworkSettings(boolean status) {
		useAutomaticNetworkSettings = status;
	}
	
	public boolean getUseMediaProxy() {
		return useMediaProxy;
	}

	public boolean getUseAutomaticNetworkSettings() {
		return useAutomaticNetworkSettings;
	}
	
	// --- Text ---------------------------------------
	
	public int getSentTextColor() {
		return sentTextColor;
	}
	
	public void setSentTextColor(int sentTextColor) {
		this.sentTextColor = sentTextColor;
	}

	public int getReceivedTextColor() {
		return receivedTextColor;
	}
	
	public void setReceivedTextColor(int receivedTextColor) {
		this.receivedTextColor = receivedTextColor;
	}

	public int getSentBackgroundColor() {
		return sentBackgroundColor;
	}
	
	public void setSentBackgroundColor(int sentBackgroundColor) {
		this.sentBackgroundColor = sentBackgroundColor;
	}

	public int getReceivedBackgroundColor() {
		return receivedBackgroundColor;
	}
	
	public void setReceivedBackgroundColor(int receivedBackgroundColor) {
		this.receivedBackgroundColor = receivedBackgroundColor;
	}

	public int getSentTextSize() {		
		return sentTextSize;
	}
	
	public void setSentTextSize(int sentTextSize) {
		this.sentTextSize = sentTextSize;
	}

	public int getReceivedTextSize() {
		return receivedTextSize;
	}
	
	public void setReceivedTextSize(int receivedTextSize) {
		this.receivedTextSize = receivedTextSize;
	}

	public int getMaxResolution() {
		return maxResolution;
	}

	public void setMaxResolution(int maxResolution) {
		this.maxResolution = maxResolution;
	}

	public int getMaxFramerate() {
		return maxFramerate;
	}

	public void setMaxFramerate(int maxFramerate) {
		this.maxFramerate = maxFramerate;
	}

	// --- Media ---------------------------------------
	public boolean isUseAudio() {
		return useAudio;
	}


	public void setUseAudio(boolean useAudio) {
		this.useAudio = useAudio;
		Core.getInstance().setUseAudio(useAudio);
	}


	public boolean isEchoCancelation() {
		return echoCancelation;
	}


	public void setEchoCancelation(boolean echoCancelation) {
		this.echoCancelation = echoCancelation;
		Core.getInstance().setUseEchoCancellation(echoCancelation);
	}
	
	public boolean isAutomaticGainControl() {
		return automaticGainControl;
	}

	public void setAutomaticGainControl(boolean automaticGainControl) {
		this.automaticGainControl = automaticGainControl;
		Core.getInstance().setUseAutomaticGainControl(automaticGainControl);
	}

	public boolean isUseFlash() {
		return useFlash;
	}


	public void setUseFlash(boolean useFlash) {
		this.useFlash = useFlash;		
	}
	
	public boolean isUseAbsenceMessage() {
		return useAbsenceMessage;
	}

	public void setUseAbsenceMessage(boolean useAbsenceMessage) {
		this.useAbsenceMessage = useAbsenceMessage;
	}

	public String getMediaMessage() {
		return mediaMessage;
	}

	public void setMediaMessage(String mediaMessage) {
		this.mediaMessage = mediaMessage;
	}

	/**
	 * Maps a size index to a text size: 0 to 14, 1 to 20, 2 to 26, and any other index, negative
	 * ones included, to 32.
	 */
	public float getTextSize(int index) {
		float size;
		switch (index) {
		case 0: 
			size = 14;
			break;
		case 1:
			size = 20;
			break;
		case 2:
			size = 26;
			break;
		default:
			size = 32;
			break;
		}
		
		return size;
	}
	
	/**
	 * Reverse of getTextSize that rounds up to the next step. Example: 17 is above 14 but at most
	 * 20, so it gives 1, which getTextSize turns back into 20.
	 */
	public static int getTextSizeIndex(float size) {
		if(size <= 14) return 0;
		if(size <= 20) return 1;
		if(size <= 26) return 2;
		return 3;
	}
	
	/** Preferences **/
	public void save() {
		isInvalidVersion = false;

		Preferences.put("SettingsVersion", SettingsVersion);
		Preferences.put("isSettingsSaved", true);
		Preferences.put("dialerUseAudio", isDialerUseAudio());
		Preferences.put("dialerUseVideo", isDialerUseVideo());
		Preferences.put("alwaysSaveTextConversations", isAlwaysSaveTextConversations());
		Preferences.put("mediaPortIntervalMin", getMediaPortIntervalMin());
		Preferences.put("mediaPortIntervalMax", getMediaPortIntervalMax());
		Preferences.put("sipRoute", getSipRoute());
		Preferences.put("upload", getUpload());
		Preferences.put("download", getDownload());
		Preferences.put("sentTextColor", getSentTextColor());
		Preferences.put("sentTextBackgroundColor", getSentBackgroundColor());
		Preferences.put("sentTextSize", getSentTextSize());
		Preferences.put("receivedTextColor", getReceivedTextColor());
		Preferences.put("receivedTextBackgroundColor", getReceivedBackgroundColor());
		Preferences.put("receivedTextSize", getReceivedTextSize());
		Preferences.put("useAudio", isUseAudio());
		Preferences.put("useEchoCancelation", isEchoCancelation());
		Preferences.put("useAutomaticGainControl", isAutomaticGainControl());
		Preferences.put("maxFramerate", getMaxFramerate());
		Preferences.put("maxResolution", getMaxResolution());
		
		Preferences.put("useFlash", isUseFlash());
		Preferences.put("useAutomaticNetworkSettings", getUseAutomaticNetworkSettings());
	
		saveCodecList("videoCodecList", getSavedVideoCodecs());
		saveCodecList("audioCodecList", getSavedAudioCodecs());
		saveCodecList("textCodecList", getSavedTextCodecs());
		
		// Commits everything put above; the puts alone are not followed by any other save call in
		// this method.
		Preferences.save();
	}
	
	/**
	 * Stores the names joined with a trailing space, for example A and B give "A B ", then one key
	 * per name such as "A_enabled" holding 1 or 0. Names must not contain spaces, because
	 * loadSavedCodecs splits on single spaces.
	 */
	private void saveCodecList(String name, List<CodecSettingItem> list) {
		String codecs = new String();
		for(CodecSettingItem item : list) {
			codecs += (item.getName() + " ");
		}
		Preferences.put(name, codecs);
		
		for(CodecSettingItem item : list) {
			// Flag keys are built from the name alone, so a codec name that appears in more than
			// one list shares one stored flag.
			Preferences.put(item.getName()+"_enabled", item.isChecked() ? 1 : 0);
		}
	}
	

	      
	/**
	 * Nothing changes unless the isSettingsSaved flag is present and the stored version equals
	 * SettingsVersion. On success every value goes through its setter, so settings that talk to
	 * Core are pushed to it during the load.
	 */
	public void load() {
		boolean isSaved = Preferences.get("isSettingsSaved", false);
	    if (!isSaved) {
	    	Log.d("myMMXtc", "no settings to load");
	    	isInvalidVersion = true;
	    }
	    else {
	    	int version = Preferences.get("SettingsVersion", -1);
	    	if(version != Settings.SettingsVersion) {
	    		isInvalidVersion = true;
		    	Log.d("myMMXtc", "no settings to load, invalid settings version");
	    	} else {
		    	// Missing keys fall back to the given defaults. These may differ from the field
		    	// defaults; for example, the upper port bound defaults to 8200 here.
		    	setDialerUseAudio(Preferences.get("dialerUseAudio", true));
		    	setDialerUseVideo(Preferences.get("dialerUseVideo", true));	    	
		    	setAlwaysSaveTextConversations(Preferences.get("alwaysSaveTextConversations", false));	    	
		    	setMediaPortIntervalMin(Preferences.get("mediaPortIntervalMin", 8000));
		    	setMediaPortIntervalMax(Preferences.get("mediaPortIntervalMax", 8200));
		    	// The port setters only store values, so Core is given the range once both ends
		    	// are loaded.
		    	Core.getInstance().setMediaPortRange(getMediaPortIntervalMin(), getMediaPortIntervalMax());
		    	// The stored route already carries Core's prefix; setSipRoute trims the prefix and
		    	// adds it again before handing the route to Core.
		    	setSipRoute(Preferences.get("sipRoute", ""));
		    	setUpload(Preferences.get("upload", 0));
		    	setDownload(Preferences.get("download", 0));
		    	setSentBackgroundColor(Preferences.get("sentTextBackgroundColor", Color.WHITE));
		    	setSentTextColor(Preferences.get("sentTextColor", Color.BLACK));
		    	setSentTextSize(Preferences.get("sentTextSize", 1));
		    	setReceivedBackgroundColor(Preferences.get("receivedTextBackgroundColor", Color.WHITE));
		    	setReceivedTextColor(Preferences.get("receivedTextColor", Color.BLACK));
		    	setReceivedTextSize(Preferences.get("receivedTextSize", 1));
		    	// Runs after setDialerUseAudio, so this value is the one Core keeps for audio.
		    	setUseAudio(Preferences.get("useAudio", true));
		    	setEchoCancelation(Preferences.get("useEchoCancelation", true));
		    	setAutomaticGainControl(Preferences.get("useAutomaticGainControl", true));
				setMaxFramerate(Preferences.get("maxFramerate", 0));
				setMaxResolution(Preferences.get("maxResolution", 0));
		    	setUseFlash(Preferences.get("useFlash", true));
		    	setEncryption(Preferences.get("encryption", 0));
		    	setUseAutomaticNetworkSettings(Preferences.get("useAutomaticNetworkSettings", true));	    

		    	// Replaces the lists entirely; a list name with no stored value gives an empty
		    	// list.
		    	savedVideoCodecs = loadSavedCodecs("videoCodecList");
		    	savedAudioCodecs = loadSavedCodecs("audioCodecList");
		    	savedTextCodecs = loadSavedCodecs("textCodecList");
	    	}
	    }
	}
	
	/**
	 * With automatic settings on and a firewall test address in Core, STUN, media proxy and TCP
	 * come from keys that start with the current network name and default to false, which means
	 * UDP. Otherwise manual keys are read. In both cases Core is told the media proxy choice once
	 * at the end.
	 */
	public void loadNetworkConfiguration() {
		Core c = Core.getInstance();
		if(getUseAutomaticNetworkSettings() && c.hasFirewallSettingsTestAddress()) {
			//values stored for the current network
			String network = c.getConnectionManager().getCurrentNetworkName();
			setUseStun( Preferences.get(network + "_stun", false) );
			// Assigned directly instead of through setUseMediaProxy, so loading starts no
			// background task; Core is updated after the branch.
			useMediaProxy = Preferences.get(network + "_mediaproxy", false);
			setProtocol(Preferences.get(network + "_tcp", false) ? 1 : 0);
		} else {
			//manual configuration, current values as defaults
			setUseStun( Preferences.get("stun", useStun) );
			useMediaProxy = Preferences.get("mediaproxy", useMediaProxy);
			// The stored flag is a boolean for TCP, turned back into 1 or 0 for setProtocol; the
			// current protocol acts as the default.
			setProtocol(Preferences.get("__CUSTOM_PROTOCOL__tcp", protocol == 1) ? 1 : 0);
		}
		c.setUsingMediaProxy(useMediaProxy);
	}
	
	
	/**
	 * Rebuilds items from the space-separated name list. A name without a stored flag gets 0 and
	 * so comes back unchecked.
	 */
	private List<CodecSettingItem> loadSavedCodecs(String listName) {
		List<CodecSettingItem> result = new ArrayList<CodecSettingItem>();
		String codecs = Preferences.get(listName, "");
		if(codecs != null) {
		    // Java's split drops trailing empty strings, so "A B " gives A and B. An empty stored
		    // string gives one empty name, which the check below skips.
		    for (String name : codecs.split(" ")) {
		        if(name != null && !name.isEmpty()) {
		        	Integer codecEnabled = Preferences.get(name+"_enabled", 0);
		        	result.add(new CodecSettingItem(name, codecEnabled == 1));
		        }
		    }
		}
		return result;
	}
	
	public List<CodecSettingItem> getSavedVideoCodecs() {
		return savedVideoCodecs;
	}
	
	public List<CodecSettingItem> getSavedAudioCodecs() {
		return savedAudioCodecs;
	}
	
	public List<CodecSettingItem> getSavedTextCodecs() {
		return savedTextCodecs;
	}
	
	/**
	 * Linear search that returns the first item with an equal name, or null; a null name in the
	 * list would throw.
	 */
	private CodecSettingItem getSavedCodec(List<CodecSettingItem> savedCodecs, String name) {
		for(CodecSettingItem item : savedCodecs) {
			if(item.getName().equals(name)) {
				return item;
			}
		}
		return null;
	}
	
	public void setVisibleVideoCodecs(List<String> videoCodecs) {
		savedVideoCodecs = setVisibleCodecs(savedVideoCodecs, videoCodecs);
	}
	
	public void setVisibleAudioCodecs(List<String> audioCodecs) {
		savedAudioCodecs = setVisibleCodecs(savedAudioCodecs, audioCodecs);
	}
	
	public void setVisibleTextCodecs(List<String> textCodecs) {
		savedTextCodecs = setVisibleCodecs(savedTextCodecs, textCodecs);
	}

	/**
	 * The result starts with the given names in their order, reusing a saved item, and so its
	 * checked state, where one exists, and adding a checked item otherwise. Saved items not named
	 * are kept after them. Example: saved A unchecked and B checked with names C and A gives C
	 * checked, A unchecked, B checked.
	 */
	private List<CodecSettingItem> setVisibleCodecs(List<CodecSettingItem> list, List<String> names) {
		List<CodecSettingItem> result = new ArrayList<CodecSettingItem>();
		for(String name : names) {
			CodecSettingItem item = getSavedCodec(list, name);
			if(item == null) item = new CodecSettingItem(name, true);
			result.add(item);
		}
		// Keeps codecs that are not currently visible, so their stored flags survive the next
		// save.
		for(CodecSettingItem item : list) {
			if(getSavedCodec(result, item.getName()) == null) {
				result.add(item);
			}
		}
		return result;
	}
	
	public void setSavedVideoCodecs(List<CodecSettingItem> list) {
		savedVideoCodecs = setSavedCodecs(savedVideoCodecs, list);
	}
	
	public void setSavedAudioCodecs(List<CodecSettingItem> list) {
		savedAudioCodecs = setSavedCodecs(savedAudioCodecs, list);
	}
	
	public void setSavedTextCodecs(List<CodecSettingItem> list) {
		savedTextCodecs = setSavedCodecs(savedTextCodecs, list);
	}
	
	/**
	 * Order and checked states come from the new list, while item objects come from the old list
	 * where the names match; old items missing from the new list are appended unchanged. Example:
	 * old A checked and B unchecked with new B checked gives B checked, then A checked.
	 */
	private List<CodecSettingItem> setSavedCodecs(List<CodecSettingItem> oldList, List<CodecSettingItem> newList) {
		List<CodecSettingItem> result = new ArrayList<CodecSettingItem>();
		for(CodecSettingItem item : newList) {
			CodecSettingItem savedItem = getSavedCodec(oldList, item.getName());
			if(savedItem == null) { 
				savedItem = new CodecSettingItem(item.getName(), true); 
			}
			// This changes the old item object itself, so any other holder of the old list sees
			// the new checked state.
			savedItem.setChecked(item.isChecked());
			result.add(savedItem);
		}
		for(CodecSettingItem item : oldList) {
			if(getSavedCodec(result, item.getName()) == null) {
				result.add(item);
			}
		}
		return result;
	}
}
