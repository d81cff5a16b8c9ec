/*
 * Base for the XML-RPC background tasks: it takes the user's credentials, domain and version from
 * Core when constructed and offers helpers that build the request parameters and an HTTPS client.
 * The default doInBackground returns null, so subclasses supply the actual call.
 */
package se.dalnetro.mymmxtc.asynctask;

import android.os.AsyncTask;

import java.net.URI;
import java.util.HashMap;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.linphone.mediastream.Log;
import org.xmlrpc.android.XMLRPCClient;

import se.fennozo.mmx.util.Encrypt;
import se.dalnetro.mymmxtc.base.Core;

public class BaseAsyncTask extends AsyncTask<Void, Void, HashMap<?, ?>> {

	/**
	 * Read once at construction, so a task created before a login change keeps the old values.
	 */
	private String username = Core.getInstance().getUsername();
	private String password = Core.getInstance().getPassword();
	private String xmlrpcDomain = Core.getInstance().getDomain();
	private String version = Core.getInstance().getVersion();   

	@Override
	protected HashMap<?, ?> doInBackground(Void... params) {
		return null;
	}
	
	protected HashMap<String, String> getDefaultParameters() {
		HashMap<String, String> parameters = new HashMap<String, String>();
		// If encryption throws, the returned map holds only the entries put before the failure,
		// possibly none.
		try {
			parameters.put("username", Encrypt.encrypt(username));
			parameters.put("password", Encrypt.encrypt(password));
			parameters.put("version", version);
		} catch (Exception e) {
			Log.e("myMMXtc", "Failed to create default parameters for xml request: ", e);
		}
		return parameters;
	}

	protected XMLRPCClient createClient() {
		URI uri = URI.create("https://" + xmlrpcDomain + "/user-xmlrpc-interface/userInterface");

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only the https scheme, on port 443, is registered with the connection manager.
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		HttpPost postMethod = new HttpPost(uri);
		postMethod.addHeader("Content-Type", "text/xml");
		HttpParams params = postMethod.getParams();
		// The connection manager and the client share the POST request's parameters.
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
		
		return new XMLRPCClient(uri, httpClient);		
	}
	
	
}
