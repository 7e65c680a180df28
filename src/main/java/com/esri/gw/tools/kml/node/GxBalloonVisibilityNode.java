/*
 * Tracks one boolean flag taken from an element's text, driven by SAX events. The start event for
 * tagNames[2] resets the flag to false and opens the node. Each end event recomputes the flag from
 * the collected text, and the end event for tagNames[1] closes the node.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxBalloonVisibilityNode extends Node {
    
    boolean gxBalloonVisibility = false;

    public GxBalloonVisibilityNode(Utils utils) {
        this.utils=utils;
    }

    public boolean getGxBalloonVisibility() {
        return gxBalloonVisibility;
    }

    @Override
    public void startElement(String name, Attributes atts) throws SAXException {
        // The node opens only when it is closed and has no child, so a repeated start event while
        // open leaves the flag untouched.
        if (name.equalsIgnoreCase(tagNames[2]) && isTagClosed() && child == null) {
            gxBalloonVisibility = false;
            OpenTag();
        }
    }

    @Override
    public void endElement(String name) throws SAXException {
        // This runs on every end event, not only the closing one. The flag becomes true when the
        // trimmed text is empty or equals tagNames[0] ignoring case. It becomes false for any
        // other text and when no text is held.
        if (text != null) {
            String str = text.toString().trim();
            if (str.equalsIgnoreCase("") || str.equalsIgnoreCase(tagNames[0])) {
                gxBalloonVisibility = true;
            }
            else
                gxBalloonVisibility = false;
        }
        else
            gxBalloonVisibility = false;

        if (name.equalsIgnoreCase(tagNames[1]) && isTagOpen() && child == null) {
            CloseTag();
        }
    }
    private static final String tagNames[]; static {
        String[] atags = new String[] {
            "\\\033\024",
            "U\023\032\030\r\f\022j=",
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
                // The key for character index n is chosen by n % 5, so index 5 reuses 102.
                case 0: key = 102; break;
                case 1: key = 34; break;
                case 2: key = 18; break;
                case 3: key = 12; break;
                default: key = 122; break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }
}
