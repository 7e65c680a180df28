package com.esri.gw.notification;

import com.esri.gw.data.GWInvitation;
import com.esri.gw.data.GWPasswordPolicy;
import com.esri.gw.data.GWUser;
import com.esri.gw.util.GWUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The e-mails of the gateway, sent through the e-mail channels of the notification manager. A mail holds
 * the values it tells of, one to a line; its subject is the channel's. The texts have one language: the
 * language asked for is not used.
 */
public class EmailManager
{
	private static final Log log = LogFactory.getLog(EmailManager.class);

	private NotificationManager notificationManager;

	public enum NotificationUserType
	{
		marketplaceCustomer,
		marketplaceProvider
	}

	public void sendPasswordResetFromEsri(String email, String fullName, String newPassword, String lang)
	{
		send(email, null, null, null, fullName, newPassword);
	}

	public void sendPasswordResetFromAdmin(String email, String fullName, String adminFullName, String adminEmail,
			String adminOrgName, String newPassword, String lang)
	{
		send(email, adminEmail, null, null, fullName, adminFullName, adminOrgName, newPassword);
	}

	public void sendUpdateEsriUser(String email, String username, String lang)
	{
		send(email, null, null, null, username);
	}

	public void sendUpdateUser(String email, String username, String lang)
	{
		send(email, null, null, null, username);
	}

	public void sendUpdateOrgUser(String email, String username, String adminFullName, String adminEmail, String lang)
	{
		send(email, adminEmail, null, null, username, adminFullName);
	}

	public void sendForgotUsername(String email, List<String> usernames, String lang)
	{
		send(email, null, null, null, usernames.toArray(new String[0]));
	}

	/** Asks the multifactor admins of the user's organization to turn off the user's multifactor authentication. */
	public void sendDisableMfaRequest(List<GWUser> admins, GWUser user, String lang)
	{
		for(GWUser admin : admins)
		{
			send(admin.getEmail(), user.getEmail(), null, null, user.getUsername(), user.getFullName(), user.getEmail());
		}
	}

	/** Tells the user and the multifactor admins that the user's multifactor authentication is off. */
	public void sendMfaDisabled(GWUser user, List<GWUser> admins, String lang)
	{
		send(user.getEmail(), null, null, null, user.getUsername());
		for(GWUser admin : admins)
		{
			send(admin.getEmail(), null, null, null, user.getUsername());
		}
	}

	/** Tells the admins of the organization its password policy now in force, and who changed it. */
	public void sendSecurityPolicyUpdated(GWUser securityAdmin, List<GWUser> admins, GWPasswordPolicy policy, String lang)
	{
		for(GWUser admin : admins)
		{
			send(admin.getEmail(), securityAdmin.getEmail(), null, null, securityAdmin.getUsername(), securityAdmin.getFullName(),
					String.valueOf(policy.getType()), String.valueOf(policy.getMinLength()), String.valueOf(policy.getMinUpper()),
					String.valueOf(policy.getMinLower()), String.valueOf(policy.getMinDigit()), String.valueOf(policy.getMinOther()),
					String.valueOf(policy.getExpirationInDays()), String.valueOf(policy.getHistorySize()));
		}
	}

	/**
	 * Sends an invitation to its e-mail address: the inviter's own subject and texts when given, else the
	 * inviter, what the invitation is to, the id to accept it by, and the password of a new user when there is one.
	 */
	public void sendInvitation(GWInvitation invitation, String targetTitle, String password, String subject, String text, String html)
	{
		if(GWUtil.isEmpty(text) && GWUtil.isEmpty(html))
		{
			text = GWUtil.join(Arrays.asList(invitation.getFromUsername(), targetTitle, invitation.getId()), "\n");
		}
		send(invitation.getEmail(), null, subject, html, text, password);
	}

	// sends one mail; null lines are left out
	private void send(String to, String replyTo, String subject, String html, String... lines)
	{
		StringBuilder text = new StringBuilder();
		for(String line : lines)
		{
			if(line != null)
			{
				text.append(line).append('\n');
			}
		}
		GWEmail email = new GWEmail();
		email.setToAddresses(to);
		email.setReplyToAddresses(replyTo);
		email.setSubject(subject);
		email.setMessageText(text.toString());
		email.setMessageHtml(html);
		email.setCreated(new Date());
		try
		{
			notificationManager.sendNotificationByChannelType(email, NotificationChannelType.email);
		}
		catch(Exception e)
		{
			log.error("The mail to " + to + " was not sent", e);
		}
	}

	public void setNotificationManager(NotificationManager notificationManager)
	{
		this.notificationManager = notificationManager;
	}
}
