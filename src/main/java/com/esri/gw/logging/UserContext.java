package com.esri.gw.logging;

/**
 * The name of the user whose request the current thread serves, for its log entries.
 */
public final class UserContext
{
    private static final ThreadLocal<String> USER_NAME = new ThreadLocal<String>();

    private UserContext()
    {
    }

    public static String getUserName()
    {
        return USER_NAME.get();
    }

    public static void setUserName(final String userName)
    {
        USER_NAME.set(userName);
    }
}
