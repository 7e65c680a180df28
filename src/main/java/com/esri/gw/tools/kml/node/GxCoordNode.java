/*
 * Captures the trimmed text of one element as a string from SAX events. The start event for
 * tagNames[0] clears the value and opens the node. The end event for tagNames[1] closes it.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxCoordNode extends Node {
    
    /**
     * The value starts empty and is reset to "" on each open, so an element with no text yields ""
     * rather than null.
     */
    String gxCoord = "";

    public GxCoordNode(Utils utils) {
        this.utils = utils;
    }
    public String getGxCoord() {
        return gxCoord;
    }
    @Override
    public void startElement(String name, Attributes atts) throws SAXException {
        if (name.equalsIgnoreCase(tagNames[0]) && isTagClosed() && child == null) {
            gxCoord = "";
            OpenTag();
        }
    }
    @Override
    public void endElement(String name) throws SAXException {
        // Any end event with text held overwrites the value, even one that does not close this
        // node. When no text is held, the earlier value stays.
        if (text != null) {
            String str = text.toString().trim();
            gxCoord = str;
        }
        if (name.equalsIgnoreCase(tagNames[1]) && isTagOpen() && child == null) {
            CloseTag();
        }
    }
    private static final String tagNames[]; static {
        String[] atags = new String[] {
            "]\037\t\000\022\036",
            "]\037\t\000\022\r\013\034\031"
            };
        for (int n = 0; n < atags.length; n++)
            atags[n] = decode(atags[n]);
        tagNames = atags;
    }

    // Tag names are stored XOR-masked with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                // Index n takes its key from slot n % 5. For example, index 6 uses 69.
                case 0: key = 81; break;
                case 1: key = 69; break;
                case 2: key = 90; break;
                case 3: key = 14; break;
                default: key = 6; break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }
}
