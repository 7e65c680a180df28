package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The y value of a Model scale.
 */
public class YNode extends Node {
    double y = 0.0;

    private static final String[] tags = {
        decode(""),
        decode("")
    };

    public YNode(Utils utils) {
        this.utils = utils;
    }

    public double getY() {
        return y;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        y = 0.0;

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            try {
                y = Double.valueOf(text.toString().trim()).doubleValue();
            } catch (NumberFormatException e) {
                y = 0.0;
            }
        } else {
            y = 0.0;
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
                    key = 51;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
