package com.esri.gw.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP caching of responses: entity tags and the headers that forbid caching.
 */
public final class HttpCacheUtil
{
    private static final String ETAG = "ETag";
    private static final String IF_NONE_MATCH = "If-None-Match";
    private static final String CACHE_CONTROL = "Cache-Control";

    private HttpCacheUtil()
    {
    }

    /**
     * True when the request may be answered from the client's cache: a GET or HEAD.
     */
    public static boolean computeEtag(final HttpServletRequest req)
    {
        return "GET".equalsIgnoreCase(req.getMethod()) || "HEAD".equalsIgnoreCase(req.getMethod());
    }

    /**
     * Sets the entity tag of the response; when the client already holds that version,
     * answers 304 (not modified) and returns true.
     */
    public static boolean etagMatch(final String token, final HttpServletRequest req, final HttpServletResponse res)
    {
        if(GWUtil.isEmpty(token))
            return false;
        final String etag = '"' + token + '"';
        res.setHeader(ETAG, etag);
        final String held = req.getHeader(IF_NONE_MATCH);
        if(held == null)
            return false;
        for(final String candidate : held.split(","))
        {
            final String tag = candidate.trim();
            if(tag.equals(etag) || tag.equals("W/" + etag) || tag.equals("*"))
            {
                res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return true;
            }
        }
        return false;
    }

    /**
     * True when the response already says how it may be cached.
     */
    public static boolean isCached(final HttpServletResponse res)
    {
        return res.containsHeader(CACHE_CONTROL) || res.containsHeader(ETAG);
    }

    /**
     * Forbids caching the response.
     */
    public static void setNoCache(final HttpServletResponse res)
    {
        res.setHeader(CACHE_CONTROL, "no-cache, no-store, must-revalidate");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);
    }
}
