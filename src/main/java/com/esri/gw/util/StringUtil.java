package com.esri.gw.util;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Brings text to one canonical form before it is compared or matched.
 */
public final class StringUtil
{
    /** Case conversions that normalize() can apply. */
    public static final int NONE = 0;
    public static final int LOWER = 1;
    public static final int UPPER = 2;

    private StringUtil()
    {
    }

    /**
     * The text in Unicode normalization form KC (null stays null).
     */
    public static String normalize(final String text)
    {
        return normalize(text, NONE);
    }

    /**
     * The text in Unicode normalization form KC, then in lower or upper case (null stays null).
     */
    public static String normalize(final String text, final int textCase)
    {
        if(text == null)
            return null;
        final String normalized = Normalizer.normalize(text, Normalizer.Form.NFKC);
        switch(textCase)
        {
            case LOWER:
                return normalized.toLowerCase(Locale.ENGLISH);
            case UPPER:
                return normalized.toUpperCase(Locale.ENGLISH);
            default:
                return normalized;
        }
    }
}
