package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The text of a BalloonStyle.
 */
public class TextNode extends Node {
    String balloonText = "";

    private static final String[] tags = {
        decode(""),
        decode("")
    };

    public TextNode(Utils utils) {
        this.utils = utils;
    }

    public String getText() {
        return balloonText;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        balloonText = "";

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null)
            balloonText = text.toString().trim();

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
                    key = 25;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
