/*
 * Reads an altitude mode from an XML element's text into an AltitudeModeEnum during SAX parsing,
 * with clampToGround as the default. startElement resets the value and opens the tag when the name
 * matches tagNames[1]. endElement parses the collected text and then closes the tag when the name
 * matches tagNames[0]. So this class uses its two array entries the other way round from its
 * sibling nodes. Both handlers do nothing while a child node is set, and getGxAltitudeMode returns
 * the last value parsed.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.AltitudeModeEnum;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxAltitudeModeNode extends Node
{

    public GxAltitudeModeNode(Utils utils)
    {
        gxAltitudeMode = AltitudeModeEnum.clampToGround;
        this.utils = utils;
    }

    public AltitudeModeEnum getGxAltitudeMode()
    {
        return gxAltitudeMode;
    }

    @Override
    public void startElement(String name, Attributes attributes)
        throws SAXException
    {
        if(!name.equalsIgnoreCase(tagNames[1]))
            return;
        if(!isTagClosed())
            return;
        if(child != null)
            return;
        gxAltitudeMode = AltitudeModeEnum.clampToGround;
        OpenTag();
    }

    @Override
    public void endElement(String name)
        throws SAXException
    {
        // The mode is recomputed on every end event, before the name check.
        if(text != null)
        {
            String modeStr = text.toString().trim();
            try
            {
                // valueOf needs the exact, case-sensitive constant name. Empty text or any text
                // that names no constant throws, and the catch falls back to clampToGround.
                gxAltitudeMode = AltitudeModeEnum.valueOf(modeStr);
            }
            catch(Exception ex)
            {
                gxAltitudeMode = AltitudeModeEnum.clampToGround;
            }
        } else
        {
            gxAltitudeMode = AltitudeModeEnum.clampToGround;
        }
        if(!name.equalsIgnoreCase(tagNames[0]))
            return;
        if(!isTagOpen())
            return;
        if(child != null)
            return;
        CloseTag();
    }

    AltitudeModeEnum gxAltitudeMode;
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
        // Interning lets every decoded tag name be the canonical String instance.
        return (new String(chars)).intern();
    }

    private static int keyAt(int index)
    {
        // The key repeats every five positions; for example, index 6 gives 6 % 5 = 1 and returns
        // 74.
        switch(index % 5)
        {
        case 0:
            return 56;
        case 1:
            return 74;
        case 2:
            return 16;
        case 3:
            return 117;
        default:
            return 116;
        }
    }
}
