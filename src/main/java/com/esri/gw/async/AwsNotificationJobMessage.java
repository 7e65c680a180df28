package com.esri.gw.async;

import com.esri.gw.util.json.JSONObject;

/**
 * A notification that the mail service posts to the queue (a bounce, a complaint, a delivery):
 * the whole notification is the body.
 */
public class AwsNotificationJobMessage implements JobMessage
{
	private JSONObject messageBody;

	@Override
	public JobMessage init(JSONObject json)
	{
		messageBody = json;
		return this;
	}

	@Override
	public JobMessageType getMessageType()
	{
		return JobMessageType.AWS_NOTIFICATION;
	}

	@Override
	public JSONObject getMessageBody()
	{
		return messageBody;
	}
}
