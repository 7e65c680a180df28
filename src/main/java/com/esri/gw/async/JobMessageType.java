package com.esri.gw.async;

/**
 * The kinds of job messages.
 */
public enum JobMessageType
{
	USER_CREDIT_TURNED_ZERO(300),
	JOINED_ORG(300),
	JOINED_GROUP(300),
	JOIN_GROUP_REQUEST(300),
	ESRI_ID_SYNC(300),
	DISABLE_MFA(300),
	OPEN_DATA_GROUP(300),
	RESET_USER_DISCONNECTED_FLAG(300),
	SEND_MARKETPLACE_EMAILS(300),
	SHARE_ITEM(300),
	UPDATE_USER_APP_LAST_LOGIN(300),
	AWS_NOTIFICATION(300);

	private final int visibilityTimeoutSeconds;

	JobMessageType(final int visibilityTimeoutSeconds)
	{
		this.visibilityTimeoutSeconds = visibilityTimeoutSeconds;
	}

	/** How long a received message of this type stays hidden from other consumers while it is processed. */
	public int getVisibilityTimeoutSeconds()
	{
		return visibilityTimeoutSeconds;
	}

	/** The type of that name; null when there is none. */
	public static JobMessageType fromName(final String name)
	{
		for(final JobMessageType type : values())
		{
			if(type.name().equals(name))
			{
				return type;
			}
		}
		return null;
	}
}
