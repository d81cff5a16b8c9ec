/*
 * An immutable record of one message, apart from its read flag, which setRead changes in place.
 */
package se.dalnetro.mymmxtc.base;

import java.util.Date;

/**
 * A message from the account server. The id is the server's messageId.
 */
public class Message {
	private boolean read;
	private String sender;
	private String text;
	/**
	 * Kept as a String, so ids compare as text rather than as numbers.
	 */
	private String id;
	private String mediaUrl;
	private String mediaAddress;
	private Date timestamp;

	/**
	 * The constructor takes the read flag first and the timestamp last; its messageId parameter
	 * becomes the id.
	 */
	public Message(boolean isRead, String sender, String text, String messageId, String mediaUrl, String mediaAddress, Date timestamp) {
		this.read = isRead;
		this.sender = sender;
		this.text = text;
		this.id = messageId;
		this.mediaUrl = mediaUrl;
		this.mediaAddress = mediaAddress;
		this.timestamp = timestamp;
	}

	public String getId() {
		return id;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public String getSender() {
		return sender;
	}

	public String getText() {
		return text;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public String getMediaAddress() {
		return mediaAddress;
	}

	public Date getTimestamp() {
		return timestamp;
	}
}
