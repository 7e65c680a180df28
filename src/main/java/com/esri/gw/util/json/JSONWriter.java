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
}
