/*
 * Carries one email's subject, reply-to, to and cc addresses, text and HTML bodies, bounce trace
 * info and user. AWSNotificationChannel reads these fields to build the message it sends. toString
 * builds a multi-line text summary whose labels come from a static string table.
 */
package com.esri.gw.notification;

import com.esri.gw.data.GWNotification;
import com.esri.gw.data.GWUser;
import com.esri.gw.util.GWUtil;

public class GWEmail extends GWNotification
{
	private static final long serialVersionUID = 1L;
	
	private GWUser user = null;
	private String subject = null;
	private String replyToAddresses = null;
	/**
	 * Kept as a single string; AWSNotificationChannel splits it into single recipients and checks
	 * each one.
	 */
	private String toAddresses = null;
	private String ccAddresses = null;
	private String messageText = null;
	private String messageHtml = null;
	/**
	 * Written by the sending channel as a MIME header value.
	 */
	private String awsBounceTraceInfo = null;
	
	public GWUser getUser() {
		return user;
	}
	
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getReplyToAddresses() {
		return replyToAddresses;
	}

	public void setReplyToAddresses(String replyToAddresses) {
		this.replyToAddresses = replyToAddresses;
	}

	public String getToAddresses() {
		return toAddresses;
	}
	
	public void setCcAddresses(String ccAddresses) {
		this.ccAddresses = ccAddresses;
	}
	
	public String getCcAddresses() {
		return ccAddresses;
	}
	
	public void setToAddresses(String toAddresses) {
		this.toAddresses = toAddresses;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public String getMessageHtml() {
		return messageHtml;
	}

	public void setMessageHtml(String messageHtml) {
		this.messageHtml = messageHtml;
	}
	
	public void setUser(GWUser user) {
		this.user = user;
	}
	
	public String getAwsBounceTraceInfo() {
		return awsBounceTraceInfo;
	}
	
	public void setAwsBounceTraceInfo(String awsBounceTraceInfo) {
		this.awsBounceTraceInfo = awsBounceTraceInfo;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A null subject or HTML body shows up as the text null, since StringBuilder.append writes
		// null that way.
		sb.append(strings[3]).append(subject).append("\n");
		sb.append(strings[0]).append(toAddresses).append("\n");
		// A null cc field is printed as an empty string, and this line ends with a table suffix
		// instead of a newline.
		sb.append(strings[2]).append((ccAddresses != null ? ccAddresses : "")).append(strings[1]);
		sb.append(strings[4]).append(messageHtml).append("\n");
		// The text body line is added only when it is non-empty, while the HTML line above is
		// always added.
		if (!GWUtil.isEmpty(messageText))
			sb.append(strings[5]).append(messageText).append("\n");
		return sb.toString();
	}
	
	/**
	 * Labels are decoded once, when the class loads, and are shared by all instances.
	 */
	private static final String[] strings = GWUtil.fromB64(new String[]{"LiROHA==","LiMfCA==","LSNSDzwz","LSNDAQwz","Lh4TFi84AA==","IiNOdSUsHg8ROw=="});
}
