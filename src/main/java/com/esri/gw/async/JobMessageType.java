package com.esri.gw.async;

/**
 * The kinds of job messages.
 */
public enum JobMessageType
{
	USER_CREDIT_TURNED_ZERO(300),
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
