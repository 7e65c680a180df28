/*
 * Wraps a received queue message as a job message. The constructor parses the message body as
 * JSON, picks a handler by notification kind, and passes type and body queries on to that handler.
 * If the JSON holds a string under the key from this class's string table, that string is parsed
 * as nested JSON and handed to the handler in place of the outer object.
 */
package com.esri.gw.async.sqs;

import com.amazonaws.services.sqs.model.Message;
import com.esri.gw.async.AwsNotificationJobMessage;
import com.esri.gw.async.JobMessage;
import com.esri.gw.async.JobMessageType;
import com.esri.gw.async.SimpleJobMessage;
import com.esri.gw.async.sqs.SqsJobDispatcher.NotificationKind;
import com.esri.gw.util.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SqsJobMessage implements JobMessage {
	public static boolean bypassChecks;
	
	private Message sqsMessage;
	private JobMessage delegate;
	private NotificationKind dispatchType;
	/**
	 * Each message builds its own handler for each kind. For a kind with no entry here, get
	 * returns null and init throws.
	 */
	private Map<NotificationKind, JobMessage> handlers = new HashMap<NotificationKind, JobMessage>(){{
		put(NotificationKind.GWNOTIFICATION, new SimpleJobMessage());
		put(NotificationKind.AWSNOTIFICATION, new AwsNotificationJobMessage());
	}};

	public SqsJobMessage(Message msg, NotificationKind dispatchType) {
		this.sqsMessage = msg; 
		this.dispatchType = dispatchType;
		String body = msg.getBody();
		JSONObject json = new JSONObject(body);
		init(json);
	}
	
	@Override
	public JobMessage init(JSONObject json) {
		String nestedmessage = json.optString(strings[0], null);
		// The delegate is whatever the handler's init returns, not necessarily the map's instance.
		delegate = handlers.get(dispatchType).init(nestedmessage==null?json:new JSONObject(nestedmessage));
		return this;
	}

	public Message getSqsMessage() {
		return sqsMessage;
	}
	
	@Override
	public JobMessageType getMessageType() {
		return delegate.getMessageType();
	}

	@Override
	public JSONObject getMessageBody() {
		return delegate.getMessageBody();
	}
	
	@Override
	public String toString() {
		return strings[1] + sqsMessage.getMessageId() + strings[2] + getMessageType().name() + "";
	}
	
	private static final String[] strings;
	static {
		String[] encoded = {"", "", ""};
		String[] decoded = new String[encoded.length];
		for (int idx = 0; idx < encoded.length; idx++) {
			char[] chars = encoded[idx].toCharArray();
			// Each character is XORed with one of five masks, chosen by its position modulo 5.
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 5) {
					case 0: mask = 7; break;
					case 1: mask = 109; break;
					case 2: mask = 102; break;
					case 3: mask = 84; break;
					default: mask = 55; break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			decoded[idx] = new String(chars).intern();
		}
		strings = decoded;
	}
}
