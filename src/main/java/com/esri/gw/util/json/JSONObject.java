/*
 * Values read through opt, and so through get and the typed object and array getters, come back
 * with nested objects and arrays as this package's types, converted once and stored back; values
 * put are converted before they are stored. Errors from org.json's getters, put and write are
 * rethrown as this package's JSONException, and JSONArray uses own for its elements too.
 */
package com.esri.gw.util.json;

import java.io.Writer;
import java.util.Map;

/**
 * A JSON object: org.json's, with nested objects and arrays of this package's types
 * and errors reported as this package's JSONException.
 */
public class JSONObject extends org.json.JSONObject
{
    public JSONObject()
    {
        super();
    }

    public JSONObject(String source) throws JSONException
    {
        this(new Tokener(source));
    }

    JSONObject(Tokener tokener)
    {
        super(tokener);
    }

    public JSONObject(Map<?, ?> map)
    {
        // org.json builds any nested values from the map, so they may be org.json's types until
        // opt first reads and converts them.
        super(map);
    }

    /** This package's form of a value org.json made: objects and arrays are converted and stored back. */
    static Object own(Object value)
    {
        // The value is serialized and parsed back, so the result is a copy: an org.json object
        // holding {"a":[1]} becomes this package's object whose "a" is this package's array, and
        // later changes to the original do not reach it.
        if(value instanceof org.json.JSONObject && !(value instanceof JSONObject))
            return new JSONObject(((org.json.JSONObject)value).toString());
        if(value instanceof org.json.JSONArray && !(value instanceof JSONArray))
            return new JSONArray(((org.json.JSONArray)value).toString());
        return value;
    }

    @Override
    public Object opt(String key)
    {
        final Object value = super.opt(key);
        final Object own = own(value);
        // Storing the copy back makes repeated reads return the same object, so changes made
        // through it are kept.
        if(own != value)
            super.put(key, own);
        return own;
    }

    @Override
    public Object get(String key) throws JSONException
    {
        // super.get runs only to raise the missing-key error as this package's type; the value is
        // then read through opt so that it is converted.
        JSONException.wrap(() -> super.get(key));
        return opt(key);
    }

    @Override
    public JSONObject getJSONObject(String key) throws JSONException
    {
        final Object value = get(key);
        if(value instanceof JSONObject)
            return (JSONObject)value;
        throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
    }

    @Override
    public JSONObject optJSONObject(String key)
    {
        final Object value = opt(key);
        return (value instanceof JSONObject) ? (JSONObject)value : null;
    }

    @Override
    public JSONArray getJSONArray(String key) throws JSONException
    {
        final Object value = get(key);
        if(value instanceof JSONArray)
            return (JSONArray)value;
        throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
    }

    @Override
    public JSONArray optJSONArray(String key)
    {
        final Object value = opt(key);
        return (value instanceof JSONArray) ? (JSONArray)value : null;
    }

    @Override
    public String getString(String key) throws JSONException
    {
        return JSONException.wrap(() -> super.getString(key));
    }

    @Override
    public boolean getBoolean(String key) throws JSONException
    {
        return JSONException.wrap(() -> super.getBoolean(key));
    }

    @Override
    public int getInt(String key) throws JSONException
    {
        return JSONException.wrap(() -> super.getInt(key));
    }

    @Override
    public long getLong(String key) throws JSONException
    {
        return JSONException.wrap(() -> super.getLong(key));
    }

    @Override
    public double getDouble(String key) throws JSONException
    {
        return JSONException.wrap(() -> super.getDouble(key));
    }

    @Override
    public JSONObject put(String key, Object value) throws JSONException
    {
        JSONException.wrap(() -> super.put(key, own(value)));
        return this;
    }

    /** Writes the object indented by the given number of spaces a level. */
    public Writer write(Writer writer, int indentFactor) throws JSONException
    {
        // Writing starts at indent 0, so the outer braces are not indented and each nesting level
        // adds indentFactor spaces.
        return JSONException.wrap(() -> super.write(writer, indentFactor, 0));
    }
}
