/*
 * Narrows the return type of org.json's building calls to this class so that chains of calls keep
 * it; the writing itself is org.json's, appending text to the Appendable given to the constructor.
 */
package com.esri.gw.util.json;

/**
 * Writes JSON text to a stream as it is built: org.json's writer.
 */
public class JSONWriter extends org.json.JSONWriter
{
    public JSONWriter(Appendable writer)
    {
        super(writer);
    }

    // org.json's methods, returning this type so that calls chain on it

    @Override
    public JSONWriter array()
    {
        // None of these calls wrap errors, so a misplaced call still throws org.json's
        // JSONException rather than this package's.
        return (JSONWriter) super.array();
    }

    @Override
    public JSONWriter endArray()
    {
        return (JSONWriter) super.endArray();
    }

    @Override
    public JSONWriter object()
    {
        return (JSONWriter) super.object();
    }

    @Override
    public JSONWriter endObject()
    {
        return (JSONWriter) super.endObject();
    }

    @Override
    public JSONWriter key(String string)
    {
        return (JSONWriter) super.key(string);
    }

    @Override
    public JSONWriter value(boolean b)
    {
        return (JSONWriter) super.value(b);
    }

    @Override
    public JSONWriter value(double d)
    {
        return (JSONWriter) super.value(d);
    }

    @Override
    public JSONWriter value(long l)
    {
        return (JSONWriter) super.value(l);
    }

    @Override
    public JSONWriter value(Object object)
    {
        return (JSONWriter) super.value(object);
    }
}
