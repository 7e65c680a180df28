package com.esri.gw.async;

import com.esri.gw.util.json.JSONObject;

/**
 * A job message in its own JSON form: {"type": name of the type, "body": the data}.
 */
public class SimpleJobMessage implements JobMessage
{
	private JobMessageType messageType;
	private JSONObject messageBody;

	public SimpleJobMessage()
	{
	}

	public SimpleJobMessage(JobMessageType messageType, JSONObject messageBody)
	{
		this.messageType = messageType;
		this.messageBody = messageBody;
	}

	@Override
	public JobMessage init(JSONObject json)
	{
		messageType = JobMessageType.valueOf(json.getString("type"));
		messageBody = json.optJSONObject("body");
		return this;
	}

	@Override
	public JobMessageType getMessageType()
	{
		return messageType;
	}

	@Override
	public JSONObject getMessageBody()
	{
		return messageBody;
	}

	@Override
	public String toString()
	{
		return toJson().toString();
	}
}
