/*
 * Stores each notification it receives through GWDatabase.createNotification and reports its type
 * as other. setDatabase must be called before generateNotification, since the database field
 * starts out null.
 */
package com.esri.gw.notification;

import com.esri.gw.data.GWNotification;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.util.GWUtil;

public class DefaultNotificationChannel implements NotificationChannel
{
	protected GWDatabase database = null;
	/**
	 * The default name is read from a static constant set when the class loads.
	 */
	protected String channelName = defaultChannelName;
	
	@Override
	public NotificationChannelType getType() {
		return NotificationChannelType.other;
	}

	@Override
	public String getChannelName() {
		return channelName;
	}

	@Override
	public void generateNotification(GWNotification gwNotification)
			throws NotificationException {
		// Every notification type is passed to the database unchanged; nothing is filtered here.
		database.createNotification(gwNotification);
		
	}

	public void setChannelName(String channelName) 
	{
		this.channelName = channelName;
	}

	public void setDatabase(GWDatabase database) 
	{
		this.database = database;
	}
	
	private static final String defaultChannelName = GWUtil.fromB64(new String[]{""})[0];

}
