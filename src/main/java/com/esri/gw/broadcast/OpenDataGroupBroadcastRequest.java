package com.esri.gw.broadcast;

import com.esri.gw.async.JobMessage;
import com.esri.gw.async.JobMessageType;
import com.esri.gw.async.SimpleJobMessage;
import com.esri.gw.util.json.JSONObject;

/**
 * The public items of an open data group changed (the group was made, changed or deleted).
 */
public class OpenDataGroupBroadcastRequest
{
	private String groupId;

	public static OpenDataGroupBroadcastRequest newRequest(String groupId)
	{
		OpenDataGroupBroadcastRequest request = new OpenDataGroupBroadcastRequest();
		request.groupId = groupId;
		return request;
	}

	public JobMessage toJobMessage()
	{
		JSONObject json = new JSONObject();
		json.put("", this.groupId);
		return new SimpleJobMessage(JobMessageType.OPEN_DATA_GROUP, json);
	}
}
