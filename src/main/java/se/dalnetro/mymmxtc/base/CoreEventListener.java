/*
 * Event callbacks for registration, calls, network setup, received text and re-invites, each with
 * an empty body, so a subscriber such as the anonymous subclasses in CoreService and InCallService
 * overrides only the events it handles and ignores the rest.
 */
package se.dalnetro.mymmxtc.base;

public class CoreEventListener {
	public void onRegistrationSuccess(int expire_time) {}
	public void onRegistrationFailure(int status_code) {}
	
	public void onOutgoingCallProceeding() {}
	public void onOutgoingCallRinging() {}
	public void onOutgoingCallAnswered() {}
	public void onCallClosed() {}
	public void onIncomingCall(String address) {}
	public void onOutgoingCallDeclined(int status_code) {}
	public void onIncomingCallCancelled() {}
	
	public void onNetworkSettingsDetectionSuccess() {}
	public void onNetworkSettingsDetectionFailure(int status_code) {}
	public void onNetworkEstablishedAndRegistered() {}
	
	public void onReceivedSafeText(String text, int sequence) {}
	public void onReceivedText(String text) {}
	
	public void onReInvite() {}
}
