/*
 * Collects the trimmed text of one element into relationshipTag as the root handler feeds it SAX
 * events. startElement opens the node and resets the value, but only when the node is closed and
 * has no active child. endElement records the current text and closes the node on the matching end
 * name. Both tag names come from decode in the static initializer.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RelationshipTagNode
    extends Node
{

    String relationshipTag;
    private static final String[] tagNames;

    public RelationshipTagNode()
    {
        relationshipTag = "";
    }

    public String getRelationshipTag()
    {
        return relationshipTag;
    }

    @Override
    public void startElement(String tagName, Attributes attributes)
        throws SAXException
    {
        // The opening name is tagNames[1], while closing tests tagNames[0].
        if(tagName.equalsIgnoreCase(tagNames[1]) && isTagClosed() && child == null)
        {
            relationshipTag = "";
            OpenTag();
        }
    }

    @Override
    public void endElement(String tagName)
        throws SAXException
    {
        // This runs on every end event that has text, not just the closing one, so the last
        // recorded text wins.
        if(text != null)
            relationshipTag = text.toString().trim();
        if(tagName.equalsIgnoreCase(tagNames[0]) && isTagOpen() && child == null)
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
            // The key cycles by index modulo 5: index 7 gives 7 % 5 = 2 and key 21. XOR-ing a
            // character twice with the same key restores it.
            switch(i % 5)
            {
            case 0:
                key = 100;
                break;

            case 1:
                key = 4;
                break;

            case 2:
                key = 21;
                break;

            case 3:
                key = 33;
                break;

            default:
                key = 76;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        // Interning lets equal decoded names share one instance.
        return new String(chars).intern();
    }
}
