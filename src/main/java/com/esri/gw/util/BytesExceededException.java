package com.esri.gw.util;

/**
 * A download that grew past the number of bytes it was allowed.
 */
public class BytesExceededException extends Exception
{
    private static final long serialVersionUID = 1L;

    public BytesExceededException(final String message)
    {
        super(message);
    }
}
