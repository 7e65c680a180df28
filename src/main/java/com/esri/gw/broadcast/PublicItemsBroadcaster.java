package com.esri.gw.broadcast;

/**
 * Tells of changes to the public items of open data groups, as job messages.
 */
public class PublicItemsBroadcaster
{
	private JobMessageBroadcaster jobMessageBroadcaster;

	public boolean broadcastOpenDataGroup(OpenDataGroupBroadcastRequest request)
	{
		return jobMessageBroadcaster.broadcastMessage(request.toJobMessage());
	}

	public void setJobMessageBroadcaster(JobMessageBroadcaster jobMessageBroadcaster)
	{
		this.jobMessageBroadcaster = jobMessageBroadcaster;
	}
}
