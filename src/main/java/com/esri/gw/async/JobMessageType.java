package com.esri.gw.async;

/**
 * The kinds of job messages.
 */
public enum JobMessageType
{
	USER_CREDIT_TURNED_ZERO;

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
