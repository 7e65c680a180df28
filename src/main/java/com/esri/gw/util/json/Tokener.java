/*
 * Parses JSON text, handing nested objects and arrays to this package's constructors and tagging
 * syntax errors with the parse position.
 */
package com.esri.gw.util.json;

/**
 * org.json's tokener that builds this package's objects and arrays, and reports this package's errors.
 */
class Tokener extends org.json.JSONTokener
{
    Tokener(String source)
    {
        super(source);
    }

    @Override
    public Object nextValue()
    {
        final char c = nextClean();
        // Stepping back leaves the opening bracket for the constructor, which reads it itself.
        back();
        if(c == '{')
            return new JSONObject(this);
        if(c == '[')
            return new JSONArray(this);
        return super.nextValue();
    }

    @Override
    public org.json.JSONException syntaxError(String message)
    {
        return new JSONException(message + toString());
    }

    @Override
    public org.json.JSONException syntaxError(String message, Throwable causedBy)
    {
        return new JSONException(message + toString(), causedBy);
    }
}
