/*
 * Every value put, and every value read through opt (and so through get and the object and array
 * getters), is converted by JSONObject.own, so nested objects and arrays come out as this
 * package's types. The getters and indexed put rethrow org.json's errors as this package's
 * JSONException through JSONException.wrap.
 */
package com.esri.gw.util.json;

import java.util.Collection;

/**
 * A JSON array: org.json's, with nested objects and arrays of this package's types
 * and errors reported as this package's JSONException.
 */
public class JSONArray extends org.json.JSONArray
{
    public JSONArray()
    {
        super();
    }

    public JSONArray(String source) throws JSONException
    {
        // Tokener builds nested objects and arrays as this package's types, and its syntax errors
        // are this package's JSONException.
        this(new Tokener(source));
    }

    JSONArray(Tokener tokener)
    {
        super(tokener);
    }

    public JSONArray(Collection<?> collection)
    {
        super();
        // A null collection gives an empty array; each element goes through put, so org.json
        // objects and arrays in it are stored as converted copies.
        if(collection != null)
            for(Object value : collection)
                put(value);
    }

    @Override
    public Object opt(int index)
    {
        final Object value = super.opt(index);
        final Object own = JSONObject.own(value);
        // The converted value is written back, so later reads return the same object and changes
        // made through it stay in this array.
        if(own != value)
            super.put(index, own);
        return own;
    }

    @Override
    public Object get(int index) throws JSONException
    {
        // super.get runs only to raise the missing-index error as this package's type; the value
        // is then read through opt so that it is converted.
        JSONException.wrap(() -> super.get(index));
        return opt(index);
    }

    @Override
    public JSONObject getJSONObject(int index) throws JSONException
    {
        final Object value = get(index);
        if(value instanceof JSONObject)
            return (JSONObject)value;
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }

    @Override
    public JSONObject optJSONObject(int index)
    {
        final Object value = opt(index);
        return (value instanceof JSONObject) ? (JSONObject)value : null;
    }

    @Override
    public JSONArray getJSONArray(int index) throws JSONException
    {
        final Object value = get(index);
        if(value instanceof JSONArray)
            return (JSONArray)value;
        throw new JSONException("JSONArray[" + index + "] is not a JSONArray.");
    }

    @Override
    public JSONArray optJSONArray(int index)
    {
        final Object value = opt(index);
        return (value instanceof JSONArray) ? (JSONArray)value : null;
    }

    @Override
    public String getString(int index) throws JSONException
    {
        return JSONException.wrap(() -> super.getString(index));
    }

    @Override
    public int getInt(int index) throws JSONException
    {
        return JSONException.wrap(() -> super.getInt(index));
    }

    @Override
    public long getLong(int index) throws JSONException
    {
        return JSONException.wrap(() -> super.getLong(index));
    }

    @Override
    public double getDouble(int index) throws JSONException
    {
        return JSONException.wrap(() -> super.getDouble(index));
    }

    @Override
    public JSONArray put(Object value)
    {
        super.put(JSONObject.own(value));
        return this;
    }

    @Override
    public JSONArray put(int index, Object value) throws JSONException
    {
        // The value is converted first, and org.json's error for a bad index is rethrown as this
        // package's JSONException.
        JSONException.wrap(() -> super.put(index, JSONObject.own(value)));
        return this;
    }
}
