/*
 * Parses a numeric altitude offset from an XML element's text during SAX parsing and exposes it as
 * a double, defaulting to 0.0. startElement resets the offset and opens the tag when the name
 * matches tagNames[0]. endElement parses the trimmed text and then closes on tagNames[1]. It
 * closes only when isTagOpen holds and no child is set.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxAltitudeOffsetNode extends Node
{

    public GxAltitudeOffsetNode(Utils utils)
    {
        gxAltitudeOffset = 0.0D;
        this.utils = utils;
    }

    public double getGxAltitudeOffset()
    {
        return gxAltitudeOffset;
    }

    @Override
    public void startElement(String name, Attributes attributes)
        throws SAXException
    {
        if(!name.equalsIgnoreCase(tagNames[0]))
            return;
        if(!isTagClosed())
            return;
        if(child != null)
            return;
        gxAltitudeOffset = 0.0D;
        OpenTag();
    }

    @Override
    public void endElement(String name)
        throws SAXException
    {
        if(text != null)
        {
            try
            {
                // Double.valueOf accepts forms such as 12.5, -3 or 1e2, which gives 100.0. Empty
                // or non-numeric text throws NumberFormatException, so a malformed value reads the
                // same as an explicit zero.
                gxAltitudeOffset = Double.valueOf(text.toString().trim()).doubleValue();
            }
            catch(NumberFormatException napfe)
            {
                gxAltitudeOffset = 0.0D;
            }
        } else
        {
            // With no text buffer the offset returns to its 0.0 default.
            gxAltitudeOffset = 0.0D;
        }
        if(!name.equalsIgnoreCase(tagNames[1]))
            return;
        if(!isTagOpen())
            return;
        if(child != null)
            return;
        CloseTag();
    }

    double gxAltitudeOffset;
    private static final String tagNames[];
    static 
    {
        tagNames = new String[] {
            decode(""), decode("")
        };
    }

    // Strings are XOR-encoded with a key that repeats every five characters.
    private static String decode(String str)
    {
        char chars[] = str.toCharArray();
        int index = 0;
        if(chars.length == 1)
        {
            chars[index] ^= keyAt(index);
            index++;
        }
        while(index < chars.length)
        {
            chars[index] ^= keyAt(index);
            index++;
        }
        return (new String(chars)).intern();
    }

    private static int keyAt(int index)
    {
        // The five cases repeat; for example, index 5 gives 5 % 5 = 0 and returns 127.
        switch(index % 5)
        {
        case 0:
            return 127;
        case 1:
            return 119;
        case 2:
            return 44;
        case 3:
            return 8;
        default:
            return 6;
        }
    }
}
