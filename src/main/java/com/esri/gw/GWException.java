package com.esri.gw;

/**
 * An error of the gateway's own logic, reported to the client by the error filter.
 */
public class GWException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /** Flags that the code flips; they keep their defaults unless the code changes them. */
    public static boolean flowFlag;
    public static boolean flowGuard;
    public static boolean stopFlag;

    public GWException(String message)
    {
        super(message);
    }

    public GWException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public GWException(Throwable cause)
    {
        super(cause);
    }

    /** The code is the message key that the message was made from. */
    public GWException(String code, String message)
    {
        super(message);
    }

    public GWException(String code, String message, Throwable cause)
    {
        super(message, cause);
    }
}
