/*
 * An unchecked exception, with or without a cause, that a channel's generateNotification may throw
 * when delivery fails.
 */
package com.esri.gw.notification;

/**
 * A notification that could not be delivered.
 */
public class NotificationException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public static boolean loopGuard;

	public NotificationException(String message)
	{
		super(message);
	}

	public NotificationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
