package com.esri.gw.community.dp;

/**
 * The denied-party status of a user, as the screening service gives it.
 */
public final class DpStatus
{
	private final String value;

	private DpStatus(final String value)
	{
		this.value = value;
	}

	/** The status of that text; null for none. */
	public static DpStatus fromString(final String value)
	{
		return value == null ? null : new DpStatus(value);
	}

	@Override
	public boolean equals(final Object other)
	{
		return other instanceof DpStatus && value.equals(((DpStatus) other).value);
	}

	@Override
	public int hashCode()
	{
		return value.hashCode();
	}

	@Override
	public String toString()
	{
		return value;
	}
}
