/*
 * Connectivity receiver that tracks the active network by its extra-info name and type and tells
 * ConnectionManager when it is lost or changes. While active, a new network reports
 * onNetworkChanged, except for the first connection after construction, and a loss reports
 * onNetworkLost. While inactive it only records the new network and sets isChangesPending;
 * applyChanges later copies it into the current values. init must supply the ConnectionManager
 * before an active broadcast arrives.
 */
package se.dalnetro.mymmxtc.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkManager extends BroadcastReceiver {
	private ConnectionManager connectionManager = null;
	private int currentConnectivity;
	private int newConnectivity;
	private String currentNetwork;
	private String newNetwork;
	private boolean isChangesPending;
	private boolean isConnected;
	private boolean isActive;
	private boolean isPastStartup;
	
	public NetworkManager() {
		this.isConnected = false;
		this.isActive = true;
		this.isPastStartup = false;
		this.isChangesPending = false;
	}
	
	public void init(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
    	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		if (connectivityManager == null) {
			Log.d("myMMXtc", "unable to retreive CONNECTIVITY_SERVICE");
		} else {
			// Recomputed on every broadcast, so a later broadcast back to the current network and
			// type clears the flag.
			isChangesPending = false;
			
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			isConnected = info != null && info.isConnected();
			if (isConnected == false) {
				// Replacing the name after a loss, active or not, makes a reconnection to the
				// earlier network compare as different and count as a change.
				currentNetwork = "mmx__lostNetwork__mmx";
				Log.d("myMMXtc", "--- network lost");
			} else {
				Core.getInstance().setNetworkType(info.getType() == ConnectivityManager.TYPE_WIFI);
				Log.d("myMMXtc", "--- network changed, network: " + info.getExtraInfo());
			}

			if (isActive) {
				if (isConnected) {
					// A matching name reports nothing; the connection type is not compared on this
					// path.
					if (currentNetwork != null && currentNetwork.equals(info.getExtraInfo())) {
						Log.d("myMMXtc", "--- network already on this network");
					} else {
						currentNetwork = info.getExtraInfo();
						currentConnectivity = info.getType();
						// The first connection only sets the baseline; onNetworkChanged fires from
						// the second change onward.
						if (isPastStartup == true) {
							connectionManager.onNetworkChanged();
						}
						isPastStartup = true;
					}
				} else {
					connectionManager.onNetworkLost();
				}
			} else {
				if (isConnected) {
					newNetwork = info.getExtraInfo();
					newConnectivity = info.getType();
					// Null-safe name check: a null new name differs only from a non-null current
					// one; the type check below flags, for example, the same name seen over a
					// different connection type.
					if (newNetwork == null ? currentNetwork != null : newNetwork.equals(currentNetwork) == false)
						isChangesPending = true;
					if (newConnectivity != currentConnectivity)
						isChangesPending = true;
				}
			}
		}
    }
    
    public boolean isConnected() {
    	return isConnected;
    }
    
    public boolean isChangesPending() {
    	return isChangesPending;
    }
    
    public String getNetworkName() {
    	return currentNetwork;
    }
    
    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }
    
    /**
     * Copies the values from the last connected broadcast seen while inactive, without clearing
     * isChangesPending or calling ConnectionManager; with no such broadcast it sets the name to
     * null and the type to 0.
     */
    public void applyChanges() {
    	currentNetwork = newNetwork;
    	currentConnectivity = newConnectivity;
    }
}
