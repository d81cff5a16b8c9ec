/*
 * Holds one call-history entry: its direction, the peer's display and SIP addresses parsed from
 * header-style strings, start and stop times with a derived duration, chat text received and sent,
 * and answered and cleared flags. Direction is one of the three constants, and a missed call
 * replaces the incoming value. It implements Serializable with a fixed serialVersionUID.
 */
package se.dalnetro.mymmxtc.base;

import android.util.Log;

import java.io.Serializable;

public class CallLogItem implements Serializable
{
    public final static int DIRECTION_OUTGOING = 0;
    public final static int DIRECTION_INCOMING = 1;
    public final static int MISSED_CALL = 2;

    private static final long serialVersionUID = 1L;
    private int direction = 0;

    private String displayAddress = "";
    private String sipAddress = "";
    private long startTime = 0;
    private long stopTime = 0;
    private long duration = 0;
    private StringBuffer incomingText = new StringBuffer();
    private StringBuffer outgoingText = new StringBuffer();
    private boolean answered = false;
    private boolean cleared = false;

    public CallLogItem(int direction, String displayAddress, String sipAddress)
    {
        setDirection(direction);
        setDisplayAddress(displayAddress);
        setSipAddress(sipAddress);
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction)
    {
        this.direction = direction;
    }

    public String getDisplayAddress() {
        return displayAddress;
    }

    /**
     * Prefers a non-empty quoted name, so "Desk" <sip:100@host> gives Desk; an empty pair of
     * quotes falls through. Otherwise it takes the text between '<' and '>', or the whole input,
     * and keeps only the part after the scheme: <sip:100@host> gives 100@host. The input must not
     * be null.
     */
    public void setDisplayAddress(String address)
    {
        Log.d("myMMXtc","setDisplayAddress, input=" + address);

        // prefer the quoted display name if there is one
        int start = address.indexOf('"');
        if(start >= 0)
        {
            String subStr1 = address.substring(start+1);
            int len = subStr1.indexOf('"');
            if(len > 0) {
                displayAddress = subStr1.substring(0,len);
                Log.d("myMMXtc","setDisplayAddress, result=" + displayAddress);
                return;
            }
        }

        start = address.indexOf('<');
        if(start >= 0) {
            String subStr = address.substring(start+1);
            start = subStr.indexOf('>');
            displayAddress = subStr.substring(0,start);
        }
        else
        {
            displayAddress = address;
        }

        if(displayAddress.contains("sip:")) {
            String[] split = displayAddress.split("sip:");
            displayAddress = (split[1]);
        } else if(displayAddress.contains("sips:")) {
            String[] split = displayAddress.split("sips:");
            displayAddress = (split[1]);
        }

        Log.d("myMMXtc","setDisplayAddress, result=" + displayAddress);
    }

    public String getSipAddress() {
        return sipAddress;
    }

    /**
     * Unlike the display address, this keeps the scheme and ignores quoted names: "Desk"
     * <sip:100@host> gives sip:100@host.
     */
    public void setSipAddress(String address) {
        int start = address.indexOf('<');
        if(start >= 0) {
            String subStr = address.substring(start+1);
            start = subStr.indexOf('>');
            sipAddress = subStr.substring(0,start);
        }
        else
        {
            sipAddress = address;
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    /**
     * Duration is derived from the current start time, so setStartTime must come first: a start of
     * 1000 and a stop of 61000 give 60000, in milliseconds when fed from System.currentTimeMillis.
     */
    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
        this.setDuration(stopTime - startTime);
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public StringBuffer getIncomingText() {
        return incomingText;
    }

    /**
     * Copies the string into a fresh buffer; the getters hand out the live buffer, so edits made
     * through them change the entry.
     */
    public void setIncomingText(String inText) {
        this.incomingText = new StringBuffer(inText);
    }
    
    public StringBuffer getOutgoingText() {
        return outgoingText;
    }

    public void setOutgoingText(String outText) {
        this.outgoingText = new StringBuffer(outText);
    }

    public boolean hasText()
    {
        return ((incomingText != null && incomingText.length() > 0) || (outgoingText != null && outgoingText.length() >0));
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public boolean isCleared() {
        return cleared;
    }

    /**
     * There is no way to unset the flag; CallHistory stops counting a cleared missed call toward
     * its missed-call flag.
     */
    public void clear() {
        this.cleared = true;
    }
}
