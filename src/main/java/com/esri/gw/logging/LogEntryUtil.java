package com.esri.gw.logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Formats values for log entries.
 */
public final class LogEntryUtil
{
    private LogEntryUtil()
    {
    }

    /**
     * The values, each in double quotes, separated by commas.
     */
    public static String formatAsQuotedList(final Collection<?> values)
    {
        final List<String> quoted = new ArrayList<String>();
        if(values != null)
            for(final Object value : values)
                quoted.add('"' + String.valueOf(value) + '"');
        return String.join(", ", quoted);
    }
}
