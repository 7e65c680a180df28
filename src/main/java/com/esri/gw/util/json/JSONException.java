package com.esri.gw.util.json;

import java.util.function.Supplier;

/**
 * A JSON syntax or value error, as org.json reports it.
 */
public class JSONException extends org.json.JSONException
{
    private static final long serialVersionUID = 1L;

    public JSONException(String message)
    {
        super(message);
    }

    public JSONException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public JSONException(Throwable cause)
    {
        super(cause);
    }

    /** The error as this package's type, so that callers catching JSONException see it. */
    static JSONException of(org.json.JSONException e)
    {
        return (e instanceof JSONException) ? (JSONException)e : new JSONException(e.getMessage(), e);
    }

    /** The call's result; its error as this package's type. */
    static <T> T wrap(Supplier<T> call)
    {
        try
        {
            return call.get();
        }
        catch(org.json.JSONException e)
        {
            throw of(e);
        }
    }
}
