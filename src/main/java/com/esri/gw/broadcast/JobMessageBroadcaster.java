package com.esri.gw.broadcast;

import com.esri.gw.async.JobMessage;
import com.esri.gw.async.sqs.SqsClient;

/**
 * Sends job messages to the job queue, where the job dispatcher hands each to its processor. Without a
 * queue (none is set up) nothing is sent.
 */
public class JobMessageBroadcaster
{
	private SqsClient sqsClient;

	/** Sends the message; false when it was not sent. */
	public boolean broadcastMessage(JobMessage message)
	{
		return sqsClient != null && sqsClient.sendMessage(message);
	}

	public void setSqsClient(SqsClient sqsClient)
	{
		this.sqsClient = sqsClient;
	}
}
