/*
 * Login screen. It collects the domain, username and password, also accepts a full
 * "sip:user@domain" username, stores them on the Core and asks the ConnectionManager to log in.
 * The fields are prefilled from Preferences: first the last valid login, then, when login_use_prev
 * is set, the values onPause saved. A non-empty config_domain string hides the domain field and
 * forces its value. The message label shows the Core's last login error code, and onResume and
 * onPause tell the connection manager whether the login view is in front.
 */
package se.dalnetro.mymmxtc.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Timer;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.ConnectionManager;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreService;
import se.dalnetro.mymmxtc.base.Preferences;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

public class LoginActivity extends BaseActivity {

	Timer timer = null;

	/**
	 * These codes are compared with getCore().getLoginError() in setupErrorMessage; any other
	 * value leaves the message label unchanged.
	 */
	public static final int CONNECTION_ERROR_NO_CONTACT_WITH_SERVER = 1;
	public static final int CONNECTION_ERROR_NETWORK_ERROR = 2;
	public static final int CONNECTION_ERROR_WRONG_USERNAME_OR_PASSWORD = 3;
	
	/** Should we use the built-in login dialogs? */
	protected boolean useLoginDialog = true;
	boolean testUsingMediaProxy = false;
	
	/**
	 * Created on the UI thread, so posted runnables can update views.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		initView();
        
		setupErrorMessage();

		// Allow folding in this activity, but not portrait/landscape flipping
		if (getCore().isTablet()) {
			// Tablets are locked to landscape and phones to portrait; the sensor variants still
			// allow the 180-degree turn.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		// Cleared after initView has read it, so prefilling with the previous entry applies only
		// to this one creation.
		Preferences.put("login_use_prev", false);
	}

	/**
	 * Back exits the whole application instead of going to an earlier screen.
	 */
	public void onBackPressed() {
		myMMXtcApplication.getInstance().exit();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Once the core has exited, this screen closes instead of marking itself as the active
		// login view.
		if (Core.isExited())
		{
			finish();
		}
		else
		{
			getCore().getConnectionManager().setIsInLoginView(true);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		getCore().getConnectionManager().setIsInLoginView(false);

		CoreService service = CoreService.getInstance();
		if (service != null) {
			service.setIconClickable(true);
		}
		
		// Saved only when the layout has a domain field. These prev_ values prefill the form the
		// next time login_use_prev is set.
		if (findViewById(R.id.edit_login_domain) != null) {
			TextView dom = (TextView) findViewById(R.id.edit_login_domain); 
			TextView user = (TextView) findViewById(R.id.edit_login_username);
			
			Preferences.put("prev_domain", dom.getText().toString());
			Preferences.put("prev_username", user.getText().toString());
		}
	}
	
	public void initView() {
		setContentView(R.layout.login_activity);

		
		View btnLogin = findViewById(R.id.btn_login_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The old error text is cleared before each new attempt.
				TextView err = ((TextView) findViewById(R.id.label_login_message));
				err.setText("");

				TextView edit_domain = (TextView) findViewById(R.id.edit_login_domain);
				TextView edit_username = (TextView) findViewById(R.id.edit_login_username);
				TextView edit_password = (TextView) findViewById(R.id.edit_login_password);

				String domain = edit_domain.getText().toString();
				String username = edit_username.getText().toString();
				String password = edit_password.getText().toString();

				// When a field is empty, login returns false and nothing else happens on screen.
				login(domain, username, password);				
			}
		});
		View btnExit = findViewById(R.id.btn_login_exit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LoginActivity.this.finish();
				myMMXtcApplication.getInstance().exit();		
			}
		});
		String config_domain = getString(R.string.config_domain);
		// An empty config_domain lets the user type a domain; otherwise the field and its label
		// are hidden and the configured value is set below.
		boolean enableDomainInput = config_domain.length() <= 0;
		TextView edit_login_domain = (TextView) findViewById(R.id.edit_login_domain);
		edit_login_domain.setVisibility(enableDomainInput ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.label_login_domain).setVisibility(enableDomainInput ? View.VISIBLE : View.INVISIBLE);
		
		if (Preferences.get("validLogin", false)) {
			TextView edit_login_username = (TextView) findViewById(R.id.edit_login_username);
			edit_login_domain.setText(Preferences.get("domain", ""));
			edit_login_username.setText(Preferences.get("username", ""));
		}
		
		// Applied after the validLogin values, so the previous entry wins when both flags are set.
		if (Preferences.get("login_use_prev", false)) {
			TextView edit_login_username = (TextView) findViewById(R.id.edit_login_username);
			edit_login_domain.setText(Preferences.get("prev_domain", ""));
			edit_login_username.setText(Preferences.get("prev_username", ""));
		}
		
		// Applied last, so a configured domain overrides any stored one.
		if (!enableDomainInput)
			edit_login_domain.setText(config_domain);
		
		TextView lblRegister = (TextView) findViewById(R.id.label_login_register);			
		if (lblRegister != null) {
			// These label strings are HTML. LinkMovementMethod makes their links clickable, and
			// the links are drawn blue.
			lblRegister.setText(Html.fromHtml(getString(R.string.label_login_register)));
			lblRegister.setMovementMethod(LinkMovementMethod.getInstance());
			lblRegister.setLinkTextColor(Color.BLUE);
		}
		
		TextView lblForgotPass = (TextView) findViewById(R.id.label_login_forgot_password);
		if (lblForgotPass != null) {
			lblForgotPass.setText(Html.fromHtml(getString(R.string.label_login_forgot_password)));
			lblForgotPass.setMovementMethod(LinkMovementMethod.getInstance());
			lblForgotPass.setLinkTextColor(Color.BLUE);
		}
		
		TextView password = (TextView) findViewById(R.id.edit_login_password);
		// The password is never prefilled; it is cleared every time the view is built.
		password.setText("");
	}
		
	/** Sets up the message for different login errors. */
	public void setupErrorMessage() {
		// Posted, so it runs on a later pass of the UI thread's message loop, after onCreate has
		// finished.
		handler.post(new Runnable() {			
			public void run() {
				View v = findViewById(R.id.label_login_message);
				if(v != null) {
					TextView tv = (TextView) v;
					if (tv != null) {
						switch(getCore().getLoginError())
						{
						case CONNECTION_ERROR_NO_CONTACT_WITH_SERVER:
							tv.setText(getString(R.string.message_login_no_contact_with_server));
							break;
						case CONNECTION_ERROR_NETWORK_ERROR:
							tv.setText(getString(R.string.message_login_network_error));
							break;
						case CONNECTION_ERROR_WRONG_USERNAME_OR_PASSWORD:
							tv.setText(getString(R.string.message_login_wrong_username_or_password));					
							break;
						}
					}
				}
			}
		});
	}

	public boolean login(String domain, String username, String password) {
		// If the username is a full "sip:" address, take the user and domain from it
        if (username != null && username.contains("sip:") && username.contains("@")) {
            int p = username.indexOf("@");
            if (p + 1 < username.length())
            	domain = username.substring(p+1);
            username = username.substring(username.indexOf(":")+1, p);
        }
		
		// Any empty value returns false before the core is touched.
		if ((domain == null) || (domain.length() == 0)) return false;
		if ((username == null) || (username.length() == 0)) return false;
		if ((password == null) || (password.length() == 0)) return false;

		Core core = getCore();
		core.setDomain(domain);
		core.setUserInfo(username, password);
		ConnectionManager cm = core.getConnectionManager();		
		cm.login();
		
		return true;
	}
}
