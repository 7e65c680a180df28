package com.esri.gw.util;

import com.esri.gw.GWApiVersion;
import com.esri.gw.HttpException;
import com.esri.gw.GWRequestFactory;
import com.esri.gw.data.GWItemType;
import com.esri.gw.data.GWUser;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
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
    public static String getParamIgnoreCase(final String name, final ServletRequest req)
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
     * The value of the request parameter (name case ignored), with HTML filtered out of it when asked; null if none.
     */
    public static String getParamIgnoreCase(final String name, final ServletRequest req, final boolean filter)
    {
        final String value = getParamIgnoreCase(name, req);
        return (filter && value != null) ? new HTMLInputFilter(false).filter(value) : value;
    }

    /**
     * The culture (a language tag such as en or pt-BR, "_" taken for "-") in its standard form; null when its
     * language or country is not an ISO code.
     */
    public static String fixCulture(final String culture)
    {
        final Locale locale = Locale.forLanguageTag(culture.trim().replace('_', '-'));
        if(!Arrays.asList(Locale.getISOLanguages()).contains(locale.getLanguage())
            || !(locale.getCountry().isEmpty() || Arrays.asList(Locale.getISOCountries()).contains(locale.getCountry())))
            return null;
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * The region (an ISO country code, any case) in upper case; null when it is not one.
     */
    public static String fixRegion(final String region)
    {
        final String code = region.trim().toUpperCase(Locale.ROOT);
        return Arrays.asList(Locale.getISOCountries()).contains(code) ? code : null;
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
     * The text encoded for a URL (UTF-8); with spacesAsHex, a space becomes %20 rather than +.
     */
    public static String encodeUrl(final String text, final boolean spacesAsHex)
    {
        final String encoded = encode(text);
        return (encoded == null || !spacesAsHex) ? encoded : encoded.replace("+", "%20");
    }

    /**
     * The text without carriage returns and line feeds (a header value that can't split the header).
     */
    public static String removeCRLF(final String text)
    {
        return (text == null) ? null : text.replace("\r", "").replace("\n", "");
    }

    /**
     * A JSON answer telling whether the call succeeded, with its message when there is one.
     */
    public static JSONObject successJson(final boolean success, final String message)
    {
        final JSONObject json = new JSONObject();
        json.put("success", success);
        if(message != null)
            json.put("message", message);
        return json;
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

    /**
     * True for a request of the first version of the REST API (its path names no version).
     */
    public static boolean isV0(final HttpServletRequest req)
    {
        return getApiVersion(req) == GWApiVersion.V0;
    }

    /**
     * The URL of the web app as the request reached it: scheme, host, port and context path.
     */
    public static String getBaseUrl(final HttpServletRequest req)
    {
        final String url = req.getRequestURL().toString();
        return url.substring(0, url.length() - req.getRequestURI().length()) + req.getContextPath();
    }

    /**
     * True for a name that a user may be given: 1 to 128 letters, digits, '_', '.', '@' or '-'.
     */
    public static boolean isValidUserGivenName(final String username)
    {
        return username != null && username.matches("[\\p{L}\\p{N}_.@-]{1,128}");
    }

    /**
     * The error answer of the exception: an error object with its status code, its message code when it has one,
     * its message and the request's warnings. The answer's names are kept hidden, so each is "".
     */
    public static JSONObject httpExceptionToJson(final HttpException he, final List<String> warnings)
    {
        final JSONObject error = new JSONObject();
        error.put("", he.getErrorCode());
        if(he.getMessageCode() != null)
            error.put("", he.getMessageCode());
        error.put("", he.getMessage());
        if(warnings != null && !warnings.isEmpty())
            error.put("", new JSONArray(warnings));
        final JSONObject json = new JSONObject();
        json.put("", error);
        return json;
    }

    /**
     * The user that the online account service's details (JSON text) describe: name, full name and e-mail, under
     * the service's names, which are kept hidden ("").
     */
    public static GWUser gwUserFromAgolUser(final String userInfo)
    {
        final JSONObject json = new JSONObject(userInfo);
        return new GWUser().setUsername(json.optString("")).setFullName(json.optString(""))
            .setEmail(json.optString(""));
    }

    /** Set when the gateway runs as a portal: the start sets it from its settings. */
    private static volatile boolean portal;

    public static boolean isPortal()
    {
        return portal;
    }

    public static void setPortal(final boolean portal)
    {
        GWUtil.portal = portal;
    }

    /**
     * True for a request of a desktop application rather than of a browser: one whose User-Agent is not a
     * browser's (every browser's starts with "Mozilla/").
     */
    public static boolean isDesktopClient(final HttpServletRequest req)
    {
        final String agent = req.getHeader("User-Agent");
        return agent == null || !agent.startsWith("Mozilla/");
    }

    /**
     * The request factory that the start published.
     */
    public static GWRequestFactory getRequestFactory(final HttpServletRequest req)
    {
        return (GWRequestFactory)req.getServletContext().getAttribute(GWRequestFactory.class.getName());
    }

    /**
     * True if the text is an http, https or ftp URL with a host that names one of the allowed hosts;
     * a portal fetches from its own host like from any other.
     */
    public static boolean isUrlAllowed(final String url, final Set<String> allowedHosts, final boolean portal)
    {
        try
        {
            final URL u = new URL(url);
            final String host = u.getHost().toLowerCase(Locale.ENGLISH);
            if(host.isEmpty())
                return false;
            final String protocol = u.getProtocol().toLowerCase(Locale.ENGLISH);
            return allowedHosts.contains(host) && (protocol.equals("http") || protocol.equals("https") || protocol.equals("ftp"));
        }
        catch(final MalformedURLException e)
        {
            return false;
        }
    }

    /**
     * True for an e-mail address: one '@' with a local part before it and a dotted domain after it, no blanks.
     */
    public static boolean isValidEmail(final String address)
    {
        return address != null && address.matches("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");
    }

    /**
     * Each Base64 text decoded to its bytes, read as UTF-8.
     */
    public static String[] fromB64(final String[] texts)
    {
        final String[] decoded = new String[texts.length];
        for(int i = 0; i < texts.length; i++)
            decoded[i] = new String(Base64.decodeBase64(texts[i]), StandardCharsets.UTF_8);
        return decoded;
    }

    /**
     * True when the array holds the value (with or without regard to case); false for no array.
     */
    public static boolean arrayContains(final String[] array, final String value, final boolean ignoreCase)
    {
        if(array == null)
            return false;
        for(final String element : array)
        {
            if(ignoreCase ? element.equalsIgnoreCase(value) : element.equals(value))
                return true;
        }
        return false;
    }

    /**
     * The extension of the file name, after its last dot; empty for none.
     */
    public static String getFileExtension(final String filename)
    {
        return FilenameUtils.getExtension(filename);
    }

    /**
     * The MIME type that the file name's extension tells; application/octet-stream when it tells none.
     */
    public static String guessContentTypeFromName(final String filename)
    {
        final String type = java.net.URLConnection.guessContentTypeFromName(filename);
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * True for a null or empty collection.
     */
    public static boolean isEmptyCollection(final Collection<?> collection)
    {
        return collection == null || collection.isEmpty();
    }

    /**
     * True for a null or empty map.
     */
    public static boolean isEmptyMap(final Map<?, ?> map)
    {
        return map == null || map.isEmpty();
    }

    /**
     * The values as text, one after the other with the separator between them; empty for none.
     */
    public static String join(final Collection<?> values, final String separator)
    {
        final StringBuilder text = new StringBuilder();
        for(final Object value : (values == null) ? Collections.emptyList() : values)
        {
            if(text.length() > 0)
                text.append(separator);
            text.append(value);
        }
        return text.toString();
    }

    /**
     * The values as text, one after the other with the separator between them.
     */
    public static String join(final Object[] values, final String separator)
    {
        return join(java.util.Arrays.asList(values), separator);
    }

    /**
     * The milliseconds of the date; 0 for none.
     */
    public static long datemillis(final Date date)
    {
        return (date == null) ? 0 : date.getTime();
    }

    public static Date millisToDate(final long millis)
    {
        return new Date(millis);
    }

    /**
     * The UTF-8 text of the Base64 (standard or URL-safe alphabet).
     */
    public static String decodeBase64(final String text)
    {
        return new String(Base64.decodeBase64(text), StandardCharsets.UTF_8);
    }

    /**
     * The UTF-8 bytes of the text in URL-safe Base64, unpadded.
     */
    public static String encodeBase64URLSafe(final String text)
    {
        return Base64.encodeBase64URLSafeString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A new unique id: the first 16 hexadecimal digits of getUniqueId().
     */
    public static String getShortUniqueId()
    {
        return getUniqueId().substring(0, 16);
    }

    /**
     * Deletes the folder with all that it holds; nothing when it does not exist.
     */
    public static void deleteDirectory(final File dir) throws IOException
    {
        FileUtils.deleteDirectory(dir);
    }

    /**
     * A new unique id: 32 hexadecimal digits.
     */
    public static String getUniqueId()
    {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A new unique id (getUniqueId()) after the prefix.
     */
    public static String getUniqueId(final String prefix)
    {
        return prefix + getUniqueId();
    }

    /**
     * That many bytes from a cryptographically strong random source.
     */
    public static byte[] getSecureRandomBytes(final int count)
    {
        final byte[] bytes = new byte[count];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /**
     * True for the stored forms of true: "1" and "true" (any case).
     */
    public static boolean bool(final String text)
    {
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /**
     * The stored form of the flag: "true" or "false".
     */
    public static String boolstr(final boolean flag)
    {
        return String.valueOf(flag);
    }

    /**
     * The text with its quotes doubled, for SQL text.
     */
    public static String esc(final String text)
    {
        return StringEscapeUtils.escapeSql(text);
    }

    /**
     * The item type of that name (any case); null when there is none.
     */
    public static GWItemType itype(final String text)
    {
        for(final GWItemType type : GWItemType.values())
        {
            if(type.name().equalsIgnoreCase(text))
                return type;
        }
        return null;
    }

    /**
     * The 1-based position of the first result of a page that the request asks for; 1 when it asks for none.
     */
    public static int getPageStart(final HttpServletRequest req)
    {
        return Math.max(1, intParam(req, 1));
    }

    /**
     * The number of results of a page that the request asks for: 10 when it asks for none or fewer than one,
     * 100 at most.
     */
    public static int getPageNumItems(final HttpServletRequest req)
    {
        final int num = intParam(req, 10);
        return (num < 1) ? 10 : Math.min(num, 100);
    }

    // the whole number of the request's paging parameter (its name is hidden), or the default
    private static int intParam(final HttpServletRequest req, final int defaultValue)
    {
        try
        {
            return Integer.parseInt(getParamIgnoreCase("", req).trim());
        }
        catch(final RuntimeException e)
        {
            return defaultValue;
        }
    }

    /**
     * The last millisecond of yesterday, in the local time zone.
     */
    public static Date getEndOfDayYesterday()
    {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return new Date(calendar.getTimeInMillis() - 1);
    }
}
