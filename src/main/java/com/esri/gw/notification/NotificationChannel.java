package com.esri.gw.notification;

import com.esri.gw.data.GWNotification;

/**
 * A way of delivering notifications (stored, e-mailed, ...), registered with the NotificationManager.
 */
public interface NotificationChannel
{
	NotificationChannelType getType();

	String getChannelName();

	void generateNotification(GWNotification gwNotification) throws NotificationException;
}
