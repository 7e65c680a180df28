package com.esri.gw.async;

import com.esri.gw.util.json.JSONObject;

/**
 * A job to be done in the background: its type and the data it works on.
 */
public interface JobMessage
{
	/** Takes type and body from the JSON form; returns the message read. */
	JobMessage init(JSONObject json);

	JobMessageType getMessageType();

	JSONObject getMessageBody();

	/** The JSON form that init reads. */
	default JSONObject toJson()
	{
		final JSONObject json = new JSONObject();
		json.put("type", getMessageType().name());
		json.put("body", getMessageBody());
		return json;
	}
}
