package com.esri.gw.util;

import com.esri.gw.GWApiVersion;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Helpers shared by the gateway's request handling.
 */
public final class GWUtil
{
    /** A flag that the code reads in its loops; it keeps its default unless the code changes it. */
    public static int loopFlag;

    private static final String UTF8 = "UTF-8";

    private GWUtil()
    {
    }

    /**
     * True for null, empty or blank text.
     */
    public static boolean isEmpty(final String text)
    {
        return text == null || text.trim().isEmpty();
    }

    /**
     * The value of the request parameter whose name equals the given one, case ignored; null if there is none.
     */
    public static String getParamIgnoreCase(final String name, final HttpServletRequest req)
    {
        final Enumeration<String> names = req.getParameterNames();
        while(names.hasMoreElements())
        {
            final String paramName = names.nextElement();
            if(paramName.equalsIgnoreCase(name))
                return req.getParameter(paramName);
        }
        return null;
    }

    /**
     * The text encoded for a URL (UTF-8).
     */
    public static String encode(final String text)
    {
        try
        {
            return (text == null) ? null : URLEncoder.encode(text, UTF8);
        }
        catch(final UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The URL-encoded text decoded (UTF-8).
     */
    public static String decodeUrl(final String text)
    {
        try
        {
            return (text == null) ? null : URLDecoder.decode(text, UTF8);
        }
        catch(final UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text with HTML's special characters escaped.
     */
    public static String encodeHtml(final String text)
    {
        return StringEscapeUtils.escapeHtml(text);
    }

    public static String getContextPath(final HttpServletRequest req)
    {
        return req.getContextPath();
    }

    /**
     * The API version that the request's path named (GWRequest stores it as a request attribute); V0 if none.
     */
    public static GWApiVersion getApiVersion(final HttpServletRequest req)
    {
        final Enumeration<String> names = req.getAttributeNames();
        while(names.hasMoreElements())
        {
            final Object value = req.getAttribute(names.nextElement());
            if(value instanceof GWApiVersion)
                return (GWApiVersion)value;
        }
        return GWApiVersion.V0;
    }
}
