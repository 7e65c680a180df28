package com.esri.gw.notification;

/**
 * The e-mails of the gateway; for now the kinds of users a marketplace e-mail is addressed to.
 */
public class EmailManager
{
	public enum NotificationUserType
	{
		marketplaceCustomer,
		marketplaceProvider
	}
}
