/*
 * Gathers the trimmed text of one element into source as the root handler forwards SAX events.
 * startElement opens the node and resets the value, but only when the node is closed and has no
 * active child. endElement captures the current text and closes the node on the matching end name.
 * Both names come from decode during static initialization.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SourceNode
    extends Node
{

    String source;
    private static final String[] tagNames;

    public SourceNode()
    {
        source = "";
    }

    public String getSource()
    {
        return source;
    }

    @Override
    public void startElement(String tagName, Attributes attributes)
        throws SAXException
    {
        // The start test uses tagNames[0]; the end test uses tagNames[1].
        if(tagName.equalsIgnoreCase(tagNames[0]) && isTagClosed() && child == null)
        {
            source = "";
            OpenTag();
        }
    }

    @Override
    public void endElement(String tagName)
        throws SAXException
    {
        // This is applied on each end event with text, not only the closing one, so later text
        // overwrites earlier text.
        if(text != null)
            source = text.toString().trim();
        if(tagName.equalsIgnoreCase(tagNames[1]) && isTagOpen() && child == null)
            CloseTag();
    }

    static 
    {
        String[] names = new String[2];
        names[0] = decode("");
        names[1] = decode("");
        tagNames = names;
    }

    // Each character is XOR-ed with a five-value rotating key.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length)
        {
            int key;
            // The key depends on the index modulo 5: index 9 gives 9 % 5 = 4, falling to the
            // default key 56. Repeating the XOR restores the character.
            switch(i % 5)
            {
            case 0:
                key = 100;
                break;

            case 1:
                key = 122;
                break;

            case 2:
                key = 42;
                break;

            case 3:
                key = 91;
                break;

            default:
                key = 56;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
