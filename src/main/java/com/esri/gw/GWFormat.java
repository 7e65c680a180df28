package com.esri.gw;

/**
 * The response format a request asks for.
 */
public enum GWFormat
{
    html, json, rss, unknown;

    /**
     * The format of the given name (case ignored); html when none is given, unknown when the name is not a format.
     */
    public static GWFormat getFormat(String name)
    {
        if(name == null || name.trim().isEmpty())
            return html;
        for(GWFormat format : values())
            if(format.name().equalsIgnoreCase(name.trim()))
                return format;
        return unknown;
    }

    public boolean isFormatIn(GWFormat... formats)
    {
        for(GWFormat format : formats)
            if(format == this)
                return true;
        return false;
    }
}
