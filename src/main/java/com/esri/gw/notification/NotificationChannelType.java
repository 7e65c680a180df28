package com.esri.gw.notification;

/**
 * The kinds of notification channels.
 */
public enum NotificationChannelType
{
	email,
	other
}
