package com.esri.gw.logging;

import java.util.HashMap;
import java.util.Map;

/**
 * Values that describe the request the current thread serves, for its log entries.
 */
public final class ThreadContext
{
    private static final ThreadLocal<Map<String, String>> MAP = ThreadLocal.withInitial(HashMap::new);

    private ThreadContext()
    {
    }

    public static void put(final String key, final String value)
    {
        MAP.get().put(key, value);
    }


    public static void clearMap()
    {
        MAP.get().clear();
    }
}
