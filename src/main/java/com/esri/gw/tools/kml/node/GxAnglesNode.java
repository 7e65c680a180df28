/*
 * Captures the raw text of an XML element as a trimmed string during SAX parsing, leaving any
 * splitting or numeric conversion to callers of getGxAngles. startElement clears the string and
 * opens the tag when the name matches tagNames[0]. endElement stores the text and closes on
 * tagNames[1] when the tag is open and no child is set.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxAnglesNode extends Node
{

    public GxAnglesNode(Utils utils)
    {
        gxAngles = "";
        this.utils = utils;
    }

    public String getGxAngles()
    {
        return gxAngles;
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
        gxAngles = "";
        OpenTag();
    }

    @Override
    public void endElement(String name)
        throws SAXException
    {
        // A null text buffer leaves the previous string in place instead of resetting it, so the
        // empty string set by startElement is what separates values of consecutive elements.
        if(text != null)
            gxAngles = text.toString().trim();
        if(!name.equalsIgnoreCase(tagNames[1]))
            return;
        if(!isTagOpen())
            return;
        if(child != null)
            return;
        CloseTag();
    }

    String gxAngles;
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
        // Interning means repeated decodes of the same name yield one shared instance.
        return (new String(chars)).intern();
    }

    private static int keyAt(int index)
    {
        // For example, index 8 gives 8 % 5 = 3 and returns 54.
        switch(index % 5)
        {
        case 0:
            return 38;
        case 1:
            return 76;
        case 2:
            return 3;
        case 3:
            return 54;
        default:
            return 66;
        }
    }
}
