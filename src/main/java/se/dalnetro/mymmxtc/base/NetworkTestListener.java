/*
 * Success and failure callbacks with empty bodies, so a subscriber overrides only the outcome it
 * handles.
 */
package se.dalnetro.mymmxtc.base;

public class NetworkTestListener {
	public void onSuccess() {}
	public void onFailure() {}
}
