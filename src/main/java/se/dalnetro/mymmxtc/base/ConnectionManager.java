/*
 * Keeps the app's SIP registration in step with login, network changes and a keep-alive alarm.
 * init registers a NetworkManager as a connectivity broadcast receiver and a CoreEventListener on
 * Core, and Core's registration and network-detection results come back through that listener. A
 * login runs an XML-RPC login task, then tryToRegister, which either reuses per-network settings
 * saved in Preferences, runs network settings detection, or registers directly. Success ends in
 * onSuccessfulRegistration, which marks the service online and schedules the keep-alive alarm.
 * Shared flags and timers feed isBlocking, which decides whether network events may restart this
 * flow, and close undoes what init registered.
 */
package se.dalnetro.mymmxtc.base;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.BaseTabViewActivity;
import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.activity.SplashScreenActivity;
import se.dalnetro.mymmxtc.asynctask.GetMessagesAsyncTask;
import se.dalnetro.mymmxtc.asynctask.LoginAsyncTask;
import se.dalnetro.mymmxtc.asynctask.SetUseMediaProxyAsyncTask;
import se.dalnetro.mymmxtc.base.Core.NetworkProtocol;
import se.dalnetro.mymmxtc.base.CoreService.Status;
import se.dalnetro.mymmxtc.tabview.TabHistoryManager;

/**
 * One instance is driven by init, login, the network callbacks and close, and its fields are also
 * read and written from Timer threads and async-task callbacks.
 */
public class ConnectionManager {

	private CoreEventListener listener;
	private NetworkTestListener networkTestListener;
	/**
	 * Holds the configured SIP route while one register attempt is made without it. Null means no
	 * such fallback is in progress.
	 */
	private String tempRoute = null;
	private NetworkManager networkManager = null;
	private Context applicationContext = null;
	private Timer keepAliveTimer = null;
	private boolean isTestingNetwork = false;
	private boolean isBlockingEvents = false;
	private boolean isRegistered = false;
	private boolean isLoggedOut = true;
	private Timer reloginTimer;
	/**
	 * Starts true, so before the first registration the logged-out state alone does not make
	 * isBlocking true, and onNetworkChanged repeats the XML-RPC login instead of only
	 * re-registering.
	 */
	private boolean isLoggingIn = true;
	private boolean isInLoginView = false;
	/**
	 * Set for the whole XML-RPC login and cleared in each of its callbacks, so login() does not
	 * start a second one while one is in flight.
	 */
	private boolean isLoggingInWithXmlrpc = false;
	/**
	 * Non-null only while a login timeout is pending, and isBlocking counts that as blocked.
	 */
	private Timer loginTimeOutTimer = null;
	/**
	 * Saved per network as the "_version" key. When a firewall test address exists, isKnownNetwork
	 * trusts saved settings only if this value matches.
	 */
	private static String testerVersion = "2.21";

	public NetworkManager getNetworkManager() {
		return networkManager;
	}

	private void setIsTestingNetwork(boolean status) {
		// With manual settings the flag stays false, so the setUseMediaProxy callback skips
		// detection even when a caller asks for a test.
		isTestingNetwork = status && useAutomaticSettings();
	}

	private boolean isBlocking() {
		// Blocked when events are explicitly blocked, after a logout with no login running, while
		// a login timeout is pending, or when Core reports it cannot call.
		return isBlockingEvents || (isLoggedOut && !isLoggingIn) || loginTimeOutTimer != null || !Core.getInstance().canCall();
	}

	public boolean isLoggedOut() {
		return isLoggedOut;
	}

	public boolean isRegistered() {
		return isRegistered;
	}

	public boolean isConnectedToNetwork() {
		return networkManager != null && networkManager.isConnected();
	}

	public void setNetworkTestListener(NetworkTestListener networkTestListener) {
		this.networkTestListener = networkTestListener;
	}

	public void setIsInLoginView(boolean status) {
		isInLoginView = status;
	}

	public void setIsLoggedOut(boolean status) {
		isLoggedOut = status;
		if (isLoggedOut) {
			killKeepAlive();
			// a pending relogin would log in again after this logout or close
			if (reloginTimer != null) {
				reloginTimer.cancel();
				reloginTimer = null;
			}
			isRegistered = false;
			isLoggingIn = false;
			isLoggingInWithXmlrpc = false;
		}
	}

	public String getCurrentNetworkName() {
		return networkManager != null ? networkManager.getNetworkName() : "";
	}

	/**
	 * Must run before any method that reads networkManager. The context is kept so that close can
	 * unregister the receiver.
	 */
	public void init(Context context) {
		networkManager = new NetworkManager();
		networkManager.init(this);
		applicationContext = context;
		applicationContext.registerReceiver(networkManager, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		listener = new CoreEventListener() {
			@Override
			public void onRegistrationSuccess(int expires) {
				Log.d("myMMXtc","--- onRegistrationSuccess");
				killLoginTimeout();
				isLoggedOut = false;
				isLoggingIn = false;
				tempRoute = null;

				// Stores the same per-network keys as saveNetworkConfiguration but no "_version"
				// key. If a firewall test address exists, a network saved only here therefore does
				// not count as known.
				String network = networkManager.getNetworkName();
				Core core = Core.getInstance();
				Preferences.put(network,"valid");
				Preferences.put(network+"_stun",core.isUsingStun());
				Preferences.put(network+"_mediaproxy",core.isUsingMediaProxy());
				Preferences.put(network+"_tcp",core.getProtocol().equals(NetworkProtocol.Tcp));
				Log.d("myMMXtc","Saving config: name="+network+
				", useTcp="+core.getProtocol().equals(NetworkProtocol.Tcp)+
				", useStun="+core.isUsingStun()+
				", useMediaProxy="+core.isUsingMediaProxy());
				Preferences.save();
				onSuccessfulRegistration(expires);
			}
			
			@Override
			public void onRegistrationFailure(int status_code) {
				Log.d("myMMXtc","--- onRegistrationFailure, status_code="+status_code);
				setStatus(false);
				killLoginTimeout();
				isRegistered = false;
				
				// While blocked, a 404 still starts an XML-RPC login, and other codes only show
				// the login error if logged out. Otherwise a 404 shows the error and logs in
				// again, and any other code goes through the route fallback below.
				if (isBlocking()) {
					if (status_code == 404) {
						xmlrpcLogin();
					} else if (isLoggedOut) {
						enterLoginActivity(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
					}
				} else {
					if (status_code == 404) {
						enterLoginActivity(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
						xmlrpcLogin();
					}
					else {
						// The tempRoute == null check allows one retry per route. With a route
						// set, the first failure stores it, clears it and registers again. A
						// second failure finds tempRoute set, restores the route and shows the
						// error.
						String sipRoute = Core.getInstance().getSettings().getSipRoute();
						
						// Fallback to not using route
						if (sipRoute != null && !sipRoute.trim().isEmpty() && tempRoute == null) {
							 tempRoute = sipRoute;
							 Log.d("myMMXtc","SIP route was configured to " + sipRoute + ". Clearing SIP route and trying a new register.");
							 Core.getInstance().getSettings().setSipRoute(null);
							 tryToRegister();
							
						// Try to restore former configured route
						} else {
							if (tempRoute != null) {
								Core.getInstance().getSettings().setSipRoute(tempRoute);
								tempRoute = null;
							}
							
							enterLoginActivity(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
							
							// Try to do a new login in 30 seconds
							
							if (!isLoggedOut && reloginTimer == null) {
								Log.d("myMMXtc","starting relogin timer");
								reloginTimer = new Timer();
								reloginTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										// fired: a later failure may start the next one
										reloginTimer = null;
										xmlrpcLogin();
									}
								}, 30000);
							}
						}
					}
				}
			}
			
			@Override
			public void onNetworkSettingsDetectionSuccess() {
				Log.d("myMMXtc","--- onNetworkSettingsDetectionSuccess");
				// The flag is cleared before setUseMediaProxy, so that call's callback only sends
				// the detected proxy choice and does not start another detection.
				setIsTestingNetwork(false);
				Core core = Core.getInstance();
				core.setUsingMediaProxy( core.isNetworkTestUsingMediaProxy() );
				core.getSettings().setUseStun(core.isUsingStun());
				setUseMediaProxy(core.isUsingMediaProxy(),true);
				killLoginTimeout();
				// Saves with the "_version" key, so the next tryToRegister on this network can
				// take the saved-configuration path.
				saveNetworkConfiguration();
				onSuccessfulRegistration(Core.SIP_REGISTRATION_INTERVAL);
				if (networkTestListener != null) {
					networkTestListener.onSuccess();
				}
			}
			
			@Override
			public void onNetworkSettingsDetectionFailure(int errorCode) {
				Log.d("myMMXtc", "--- onNetworkSettingsDetectionFailure, errorCode="+errorCode);
				setIsTestingNetwork(false);
				killLoginTimeout();
				// The network is marked unsolved, yet the same success handling still runs, so the
				// service goes online and the keep-alive alarm is scheduled.
				Core.getInstance().setIsNetworkSolved(false);
				onSuccessfulRegistration(Core.SIP_REGISTRATION_INTERVAL);
				if (networkTestListener != null) {
					networkTestListener.onFailure();
				}
			}
			
		};
		Core.getInstance().addEventListener(listener);
	}
	
	/**
	 * setIsLoggedOut(true) also cancels any pending relogin. networkManager is nulled afterwards,
	 * so methods that read it need init to run again.
	 */
	public void close() {
		Log.d("myMMXtc","--- close");
		killKeepAlive();
		killLoginTimeout();
		setIsLoggedOut(true);
		if (applicationContext != null && networkManager != null) {
			applicationContext.unregisterReceiver(networkManager);
			networkManager = null;
		}

		Core.getInstance().removeEventListener(listener);
	}

	/**
	 * The argument is a string resource id. Nothing is shown while the app is in the background.
	 */
	public void showDialog(int text) {
		if (!Core.getInstance().isBackground()) {
			Core.getInstance().updateProgressDialogMessage(applicationContext.getString(text));
		}
	}
	
	public void hideDialog() {
		Core.getInstance().dismissProgressDialog();
	}

	/**
	 * The pending relogin is cancelled first so that it cannot fire a second login. An XML-RPC
	 * login already in flight makes this call a no-op.
	 */
	public void login() {
		if (reloginTimer != null) {
			reloginTimer.cancel();
			reloginTimer.purge();
			reloginTimer = null;
		}
		if (isLoggingInWithXmlrpc) {
			return;
		}
		Log.d("myMMXtc","--- newLogin");
		killLoginTimeout();
		xmlrpcLogin();
	}
	
	/**
	 * Does nothing when no CoreService instance exists or Core has exited.
	 */
	private void setStatus(boolean on) {
		CoreService service = CoreService.getInstance();
		if (service != null && !Core.isExited()) {
			service.setStatus(on ? Status.online : Status.offline);
		}
	}

	/**
	 * Example: a network "wifi1" with the value "valid" and no firewall test address is known.
	 * With a test address, "wifi1_version" must also equal testerVersion. A null name or the
	 * literal "null" is never known.
	 */
	private boolean isKnownNetwork() {
		String network = networkManager.getNetworkName();
		
		if (network == null || network.equals("null") ||
		!Preferences.get(network,"invalid").equals("valid")) {
			return false;
		}
		boolean hasFwTestAddress = Core.getInstance().hasFirewallSettingsTestAddress();
		return hasFwTestAddress?
		Preferences.get(network+"_version","").equals(testerVersion):
		true;
	}

	private void saveNetworkConfiguration() {
		Core core = Core.getInstance();
		String network = networkManager.getNetworkName();
		if (network == null || network.equals("null")) {
			Log.d("myMMXtc","unable to save network configuration, invalid network name: " + network);
			return;
		}
		Log.d("myMMXtc","saving network configuration for: " + network);
		Preferences.put(network,"valid");
		Preferences.put(network+"_stun",core.isUsingStun());
		Preferences.put(network+"_mediaproxy",core.isUsingMediaProxy());
		Preferences.put(network+"_tcp",core.getProtocol().equals(NetworkProtocol.Tcp));
		Preferences.put(network+"_version",testerVersion);
		Preferences.save();
	}

	/**
	 * Sends a refresh when usePing is true and the protocol did not change, and a full register
	 * otherwise. Example: the saved value says TCP while Core uses UDP, so the status goes
	 * offline, the protocol switches and a full register is sent even with usePing.
	 */
	private void registerWithConfiguration(boolean usePing) {
		Log.d("myMMXtc","--- registerWithConfiguration");
		String network = networkManager.getNetworkName();
		
		boolean useMediaProxy = Preferences.get(network+"_mediaproxy", false);
		boolean useStun = Preferences.get(network+"_stun", false);
		boolean useTcp = Preferences.get(network+"_tcp", false);
		Log.d("myMMXtc","Loaded config: name="+network+
			", useTcp="+useTcp+
			", useStun="+useStun+
			", useMediaProxy="+useMediaProxy);
		// Cleared before setUseMediaProxy, so its callback only sends the proxy choice and does
		// not start detection.
		setIsTestingNetwork(false);
		
		applyTestOrder(useTcp?NetworkProtocol.Tcp:NetworkProtocol.Udp);
		setUseMediaProxy(useMediaProxy,false);
		
		boolean protocolChange = false;
		Core core = Core.getInstance();
		// Protocol and STUN are left as they are while the call view is shown.
		if (!core.isInsideCallView()) {
			NetworkProtocol p = useTcp?NetworkProtocol.Tcp:NetworkProtocol.Udp;
			if (!core.getProtocol().equals(p)) {
				setStatus(false);
				core.setProtocol(p);
				protocolChange = true;
			}
			Log.d("myMMXtc","--- registerWithConfiguration useTcp="+useTcp);
			core.setUseStun(useStun);
			core.getSettings().setUseStun(useStun);
		}

		if (usePing && !protocolChange) {
			core.refreshRegister();
		} else {
			core.sipRegister(Core.SIP_REGISTRATION_INTERVAL);
		}
	}

	/**
	 * With automatic settings nothing is registered here. The setUseMediaProxy callback starts
	 * detection using the test order set by applyTestOrder, and detection results arrive through
	 * the listener.
	 */
	private void registerWithProtocol(NetworkProtocol protocol) {
		Log.d("myMMXtc","--- registerWithProtocol protocol="+protocol);

		Core core = Core.getInstance();
		if (useAutomaticSettings()) {
			showDialog(R.string.message_login_testing_network_settings);
			setIsTestingNetwork(true);
			applyTestOrder(protocol);
			setUseMediaProxy(false,false);
		} else {
			core.sipRegister(Core.SIP_REGISTRATION_INTERVAL);
		}
	}
	
	/**
	 * Orders only the random and standard test for the one given protocol.
	 */
	private void applyTestOrder(NetworkProtocol protocol) {
		Core core = Core.getInstance();
		if (protocol == NetworkProtocol.Tcp) {
			core.setNetworkTestOrder(Core.NETWORK_TEST_RAND_TCP, Core.NETWORK_TEST_STD_TCP,-1,-1);
		}
		else {
			core.setNetworkTestOrder(Core.NETWORK_TEST_RAND_UDP, Core.NETWORK_TEST_STD_UDP,-1,-1);
		}
	}

	/**
	 * Core's setting changes at once, and the server is told asynchronously. Detection starts only
	 * in the callback and only if isTestingNetwork is still set. runTestAfter widens the order to
	 * all four tests, and if detectNetworkSettings returns false a plain register is sent instead.
	 */
	private void setUseMediaProxy(boolean useMediaProxy, final boolean runTestAfter) {
		Log.d("myMMXtc","--- ConnectionManager setUseMediaProxy("+useMediaProxy+")");
		Core.getInstance().setUsingMediaProxy(useMediaProxy);
		new SetUseMediaProxyAsyncTask(useMediaProxy) {
			@Override
			public void setUseMediaProxyResult(boolean success) {
				Log.d("myMMXtc","--- setUseMediaProxyResult, isTestingNetwork="+isTestingNetwork);
				if (isTestingNetwork) {
					isTestingNetwork = false;
					Core core = Core.getInstance();
					if (runTestAfter) {
						core.setNetworkTestOrder(Core.NETWORK_TEST_RAND_UDP, Core.NETWORK_TEST_RAND_TCP,Core.NETWORK_TEST_STD_UDP,Core.NETWORK_TEST_STD_TCP);
					}
					if (!core.detectNetworkSettings()) {
						core.sipRegister(Core.SIP_REGISTRATION_INTERVAL);
					}
				}
			}
			
			@Override
			public void connectionFailed() {
				Log.d("myMMXtc","--- setUseMediaProxy connectionFailed");
				// The choice did not reach the server; the network test or registration goes on.
				setUseMediaProxyResult(false);
			}
			
		}.execute();
	}

	/**
	 * Asks for detection over all four test kinds. With manual settings the flag stays false, so
	 * only the proxy choice is sent.
	 */
	public void runNetworkTest() {
		showDialog(R.string.message_login_testing_network_settings);
		setIsTestingNetwork(true);
		setUseMediaProxy(false,true);
	}

	public void tryToRegister() {
		tryToRegister(false);
	}
	
	/**
	 * Example: not in a call, a known network and automatic settings use the saved configuration.
	 * An unknown network with a firewall test address runs detection, or registers directly under
	 * manual settings. In a call or with no test address, usePing picks a refresh over a full
	 * register.
	 */
	public void tryToRegister(boolean usePing) {
		Log.d("myMMXtc", "--- tryToRegister, keepAlive: " + usePing);
		// The alarm is rescheduled only from onSuccessfulRegistration, so a failing register
		// leaves no keep-alive running.
		killKeepAlive();
		Core core = Core.getInstance();
		// Set before any path runs. Only a detection failure sets it false again.
		core.setIsNetworkSolved(true);
		boolean isInCall = (!core.isCallNull());
		final boolean usingAutomaticSettings = useAutomaticSettings();

		if (!isInCall && isKnownNetwork() && usingAutomaticSettings) {
			if (isInLoginView) {
				showDialog(R.string.message_login_logging_in);
			}
			Log.d("myMMXtc", "--- tryToRegister, configuration");
			registerWithConfiguration(usePing);
		} else if (!isInCall && core.hasFirewallSettingsTestAddress()) {
			Log.d("myMMXtc", "--- tryToRegister, automatic/register");
			if (usingAutomaticSettings) {
				showDialog(R.string.message_login_testing_network_settings);
				setIsTestingNetwork(true);
				setUseMediaProxy(false, true);
			} else {
				core.sipRegister(Core.SIP_REGISTRATION_INTERVAL);
			}

		} else {
			Log.d("myMMXtc", "--- tryToRegister, register/refresh");
			if (usePing) {
				core.refreshRegister();
			} else {
				core.sipRegister(Core.SIP_REGISTRATION_INTERVAL);
			}
		}
	}

	/**
	 * Every path starts a 45 second timeout. If registration has not finished by then, the timeout
	 * aborts network tests and shows the no-contact error.
	 */
	private void xmlrpcLogin() {
		isLoggingInWithXmlrpc = true;
		setStatus(false);
		startLoginTimeout(45);
		showDialog(R.string.message_login_logging_in);

		new LoginAsyncTask() {
			@Override
			public void loginSuccess() {
				isLoggingInWithXmlrpc = false;
				Log.d("myMMXtc","--- xmlrpcLogin success");
				
				// The CPU test runs only while "validCpuScore" is unset, so normally once per
				// install.
				if (Preferences.get("validCpuScore",false) == false) {
					Core.getInstance().runCpuTest();
					Preferences.put("validCpuScore",true);
					Preferences.put("cpuScore",Core.getInstance().getCpuScore());
					Preferences.save();
				}

				// Replaces the timer without killLoginTimeout, so the progress dialog stays up for
				// the registration phase.
				reStartLoginTimeout(45);
				new GetMessagesAsyncTask().execute();
				tryToRegister();
			}
			@Override
			public void loginFailure() {
				isLoggingInWithXmlrpc = false;
				Log.d("myMMXtc","--- xmlrpcLogin failure");
				killLoginTimeout();
				// The wrong-credentials error is shown only when the network is connected, and a
				// network error otherwise.
				enterLoginActivity(networkManager.isConnected() ? LoginActivity.CONNECTION_ERROR_WRONG_USERNAME_OR_PASSWORD : LoginActivity.CONNECTION_ERROR_NETWORK_ERROR);
			}
			@Override
			public void connectionFailed() {
				isLoggingInWithXmlrpc = false;
				Log.d("myMMXtc","--- xmlrpcLogin network error");
				killLoginTimeout();
				enterLoginActivity(LoginActivity.CONNECTION_ERROR_NETWORK_ERROR);
			}
		}.execute();
	}		
	
	/**
	 * Acts only in the foreground. If the current screen is a LoginActivity other than the splash
	 * screen, only its error message is refreshed. Otherwise LoginActivity is started after the
	 * tab history is cleared.
	 */
	private void enterLoginActivity(int error) {
		if (!Core.getInstance().isBackground()) {
			Log.d("myMMXtc","--- enterLoginActivity");
			hideDialog();
			Activity activity = getCurrentActivity();
			if (activity == null) {
				Log.d("myMMXtc","--- enterLoginActivity, activity == null");
				return;
			}
			Core core = Core.getInstance();
			core.setDesiredStartTab(core.getDefaultStartTab());
			TabHistoryManager.clear();
			if (activity instanceof BaseTabViewActivity) {
				BaseTabViewActivity tabActivity = (BaseTabViewActivity) activity;
				tabActivity.getTab().setSaveHistory(false);
			}
			Preferences.put("login_use_prev",true);
			core.setLoginError(error);
			if (activity instanceof LoginActivity && !(activity instanceof SplashScreenActivity)) {
				LoginActivity loginActivity = (LoginActivity) activity;
				loginActivity.setupErrorMessage();
			}
			else
				enterActivity(activity, LoginActivity.class);
		}
	}

	private void enterMainActivity() {
		if (!Core.getInstance().isBackground()) {
			Log.d("myMMXtc","--- enterMainActivity");
			Activity activity = getCurrentActivity();
			if (activity == null) {
				Log.d("myMMXtc","--- enterMainActivity, activity == null");
			} else if (!(activity instanceof MainMenuActivity)) {
				enterActivity(activity, MainMenuActivity.class);
			}
		}
	}
	
	/**
	 * Returns null whenever Core is in the background, so callers never switch screens there.
	 */
	private Activity getCurrentActivity() {
		Activity activity = myMMXtcApplication.getInstance().getCurrentActivity();
		if (activity == null) {
			activity = null;
		}
		else {
			Core core = Core.getInstance();
			if (core.isBackground()) {
				activity = null;
			}
		}
		return activity;
	}
	
	/**
	 * Posted to Core's UI handler because callers include Timer threads. The current activity
	 * finishes once the new one is started.
	 */
	private void enterActivity(final Activity activity, final Class<?> activityClass) {
		Core.getInstance().getUiHandler().post(new Runnable() {
			@Override
			public void run() {
				activity.startActivity(new Intent().setClass(activity, activityClass));
				activity.finish();
			}
		});
	}

	/**
	 * Also dismisses the progress dialog, unlike reStartLoginTimeout.
	 */
	private void killLoginTimeout() {
		if (loginTimeOutTimer != null) {
			loginTimeOutTimer.cancel();
			loginTimeOutTimer.purge();
			loginTimeOutTimer = null;
		}
		hideDialog();
	}

	private void killKeepAlive()
	{
		killKeepAliveAlarm();
	}
	
	/**
	 * Fires at 80% of the registration lifetime, never sooner than 30 s. Example: expires 3600
	 * gives 2,880,000 ms. Expires 30 gives 24,000 ms, which is raised to 30,000.
	 */
	private void startKeepAlive(int expires) {
		Log.d("myMMXtc","--- startKeepAlive");
		killKeepAlive();
		int registerTime = (int) ((expires * 1000) * 0.8);
		if (registerTime < 30000) {
			registerTime = 30000;
		}
		
		AlarmManager am = (AlarmManager)myMMXtcApplication.getContext().getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(myMMXtcApplication.getContext(), IntentListener.class);
		intent.putExtra("keepAlive", true);
		
		
		// Request code 0 and the same target component let killKeepAliveAlarm build a matching
		// PendingIntent, since extras do not take part in intent matching.
		PendingIntent pi = PendingIntent.getBroadcast(myMMXtcApplication.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Calendar cal = Calendar.getInstance();

		// A one-shot wakeup alarm. The next one is scheduled only by the next successful
		// registration.
		am.set(AlarmManager.RTC_WAKEUP, (cal.getTimeInMillis()+registerTime), pi);
	}
	
	private void startLoginTimeout(int timeoutSeconds) {
		killLoginTimeout();
		startLoginTimeoutTimer(timeoutSeconds);
	}

	private void reStartLoginTimeout(int timeoutSeconds) {
		if (loginTimeOutTimer != null) {
			loginTimeOutTimer.cancel();
			loginTimeOutTimer.purge();
			loginTimeOutTimer = null;
		}
		startLoginTimeoutTimer(timeoutSeconds);
	}
	
	/**
	 * When it fires, network tests are aborted and the dialog is hidden. The error is shown only
	 * if no registration succeeded meanwhile.
	 */
	private void startLoginTimeoutTimer(int timeoutSeconds) {
		loginTimeOutTimer = new Timer(); 
		loginTimeOutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Core.getInstance().abortNetworkTests();
				killLoginTimeout();
				if (!isRegistered) {
					enterLoginActivity(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
				}
			}
		}, timeoutSeconds * 1000);
	}

	/**
	 * Pending network changes take priority. If not blocked, they are applied and a new register
	 * is sent instead of going online. If blocked, nothing is marked and the state stays
	 * unregistered.
	 */
	private void onSuccessfulRegistration(int expires) {
		if (networkManager.isChangesPending()) {
			if (!isBlocking()) {
				networkManager.applyChanges();
				tryToRegister();
			}
			else {
				Log.d("myMMXtc","Network has pending changes but we are blocked.");
			}
		} else {
			isRegistered = true;
			isLoggedOut = false;
			setStatus(true);
			// The encryption setting defaults to 0 when none is saved.
			int encryption = Preferences.get("encryption", 0);
			Core.getInstance().setEncryption(encryption);
			// Login details are saved and the main menu is opened only for a login started from
			// the login screen.
			if (isInLoginView) {
				Core core = Core.getInstance();
				Preferences.put("validLogin",true);
				Preferences.put("domain",core.getDomain());
				Preferences.put("username", core.getUsername());
				Preferences.put("password", core.getPassword());
				Preferences.put("sip", core.getCurrentSipAddress());
				Preferences.save();
				enterMainActivity();
			}
			Settings settings = Core.getInstance().getSettings();
			boolean useMediaProxy = settings.getUseMediaProxy();
			settings.setUseMediaProxy(useMediaProxy);
			startKeepAlive(expires);
		}
	}

	public void onProtocolChanged(NetworkProtocol protocol) {
		Log.d("myMMXtc","--- onProtocolChanged");
		registerWithProtocol(protocol);
	}

	/**
	 * During a login the XML-RPC login is repeated. Otherwise the local IP is looked up again
	 * before re-registering.
	 */
	public void onNetworkChanged() {
		Log.d("myMMXtc","--- onNetworkChanged blocking="+isBlocking());
		if (!isBlocking()) {
			setStatus(false);
			if (isLoggingIn) {
				xmlrpcLogin();
			} else {
				Core.getInstance().findLocalIp();
				tryToRegister();
			}
		}
	}

	public void onNetworkLost() {
		Log.d("myMMXtc","--- onNetworkLost");
		// Goes offline even when blocked, but the login screen is shown only when not blocked.
		setStatus(false);
		if (!isBlocking()) {
			enterLoginActivity(LoginActivity.CONNECTION_ERROR_NETWORK_ERROR);
		}
	}
	
	/**
	 * Returns true only when logged in. A lost connection or missing registration shows the
	 * network error, and from the splash screen the main menu is then also opened.
	 */
	public boolean onEnterForeground() {
		Log.d("myMMXtc","--- onEnterForeground");
		if (!isLoggedOut) {
			if ((networkManager != null && !networkManager.isConnected()) ||
					!isRegistered) {
				Log.d("myMMXtc","--- onEnterForeground, " + networkManager.isConnected());
				Log.d("myMMXtc","--- onEnterForeground, " + isRegistered);
				enterLoginActivity(LoginActivity.CONNECTION_ERROR_NETWORK_ERROR);
			}
			
			if(myMMXtcApplication.getInstance().getCurrentActivity() instanceof SplashScreenActivity)
			{	
				Log.d("myMMXtc","App enterd forground when in splash screen, go to main");
				enterMainActivity();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Automatic settings need both a firewall test address and the user setting to be enabled.
	 */
	public boolean useAutomaticSettings() {
		Core core = Core.getInstance();
		boolean hasFwTestAddress = core.hasFirewallSettingsTestAddress();
		return hasFwTestAddress && core.getSettings().getUseAutomaticNetworkSettings();
	}
	
	/**
	 * Builds a PendingIntent that matches the one in startKeepAlive, with the same component and
	 * request code 0, so the scheduled alarm is found.
	 */
	private void killKeepAliveAlarm(){
		Intent intent = new Intent(myMMXtcApplication.getContext(), IntentListener.class);
		PendingIntent sender = PendingIntent.getBroadcast(myMMXtcApplication.getContext(), 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) myMMXtcApplication.getContext().getSystemService(Context.ALARM_SERVICE);
		// And cancel the alarm.
		alarmManager.cancel(sender);
	}

}
