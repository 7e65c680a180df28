package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Whether a polygon is filled.
 */
public class FillNode extends Node {
    boolean fill = true;

    private static final String[] tags = {
        decode(""),
        decode("")
    };

    public FillNode(Utils utils) {
        this.utils = utils;
    }

    public boolean getFill() {
        return fill;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        fill = true;

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            String value = text.toString().trim();
            fill = value.equalsIgnoreCase("") || value.equalsIgnoreCase(tags[0]);
        } else {
            fill = false;
        }

        if (!name.equalsIgnoreCase(tags[0]))
            return;
        if (!isTagOpen())
            return;
        if (child != null)
            return;

        CloseTag();
    }

    // Tag names are stored XOR-encoded with a five-value rolling key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
