/*
 * Tracks one boolean read from an XML element during SAX parsing. startElement resets it and opens
 * the tag when the name matches tagNames[0]. endElement recomputes it from the inherited text
 * buffer before closing on tagNames[1]. The flag becomes true only when the trimmed text is empty
 * or equals tagNames[2], ignoring case. Both handlers stop early while a child node is set, and
 * callers read the result through isLowerLeft after the end event.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GridOriginNode extends Node
{

    public GridOriginNode(Utils utils)
    {
        lowerLeft = false;
        this.utils = utils;
    }

    public boolean isLowerLeft()
    {
        return lowerLeft;
    }

    @Override
    public void startElement(String name, Attributes attributes)
        throws SAXException
    {
        // Names are compared with equalsIgnoreCase, so the element matches whatever its letter
        // case.
        if(!name.equalsIgnoreCase(tagNames[0]))
            return;
        if(!isTagClosed())
            return;
        if(child != null)
            return;
        lowerLeft = false;
        OpenTag();
    }

    @Override
    public void endElement(String name)
        throws SAXException
    {
        // The flag is recomputed on every end event, before the tag name is checked.
        if(text != null)
        {
            String textContent = text.toString().trim();
            // Text that trims to length zero, such as a run of spaces, counts as a match and sets
            // the flag true.
            if(textContent.equalsIgnoreCase("") || textContent.equalsIgnoreCase(tagNames[2]))
                lowerLeft = true;
            else
                lowerLeft = false;
        } else
        {
            lowerLeft = false;
        }
        if(!name.equalsIgnoreCase(tagNames[1]))
            return;
        if(!isTagOpen())
            return;
        if(child != null)
            return;
        CloseTag();
    }

    boolean lowerLeft;
    private static final String tagNames[];
    static 
    {
        tagNames = new String[] {
            decode(""), decode(""), decode("")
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
        // intern returns the pooled instance, so equal decoded names share one String object.
        return (new String(chars)).intern();
    }

    private static int keyAt(int index)
    {
        // The index cycles through five cases; for example, index 7 gives 7 % 5 = 2 and returns
        // 13.
        switch(index % 5)
        {
        case 0:
            return 59;
        case 1:
            return 4;
        case 2:
            return 13;
        case 3:
            return 67;
        default:
            return 94;
        }
    }
}
