/*
 * Reads one numeric value from the text of an element into south during SAX parsing. startElement
 * arms the node only for a matching tag while it is closed and has no child. endElement parses the
 * collected text and closes the node on the matching end tag, leaving south at 0.0 when the text
 * is missing or not a number.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SouthNode extends Node {
    public SouthNode(Utils utils) {
        this.utils = utils;
    }

    double south = 0;
    public double getSouth() {
        return south;
    }

    @Override
    public void startElement(String qName, Attributes atts) throws SAXException {
        if (!qName.equalsIgnoreCase(tags[1]))
            return;

        if (!isTagClosed())
            return;

        if (child != null)
            return;

        // Resetting here keeps a value from an earlier element from leaking into this one.
        south = 0;

        OpenTag();
    }


    @Override
    public void endElement(String qName) throws SAXException
    {
        // Parsing runs before the tag-name check, so any end event reaching this node overwrites
        // south; for example the text " -33.9 " is trimmed and becomes -33.9.
        if (text != null) {
            try {
                south = Double.valueOf(text.toString().trim());
            } catch (NumberFormatException e) {
                south = 0.0;
            }
        } else {
            south = 0.0;
        }

         if (!qName.equalsIgnoreCase(tags[0]))
            return;

        if (!isTagOpen())
            return;

        if (child != null)
            return;

        CloseTag();
    }

    private static final String[] tags = {
            "", "",
    };

    // Tag names are stored XOR-masked and unmasked when the class loads.
    static {
        for(int x = 0; x < tags.length; x++)
            tags[x] = decode(tags[x]);
    }

    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int x = 0; x < chars.length; x++) {
            int key;
            // The key cycles with the index modulo 5, so characters 0 and 5 are XORed with the
            // same key.
            switch (x % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[x] = (char) (chars[x] ^ key);
        }
        return new String(chars).intern();
    }


}
