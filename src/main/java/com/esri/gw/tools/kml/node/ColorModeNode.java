package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The color mode of a color style: normal, or random.
 */
public class ColorModeNode extends Node {
    public enum ColorMode {
        normal, random
    }

    ColorMode colorMode = ColorMode.normal;

    private static final String[] tags = {
        decode(""),
        decode("")
    };

    public ColorModeNode(Utils utils) {
        this.utils = utils;
    }

    public ColorMode getColorMode() {
        return colorMode;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        colorMode = ColorMode.normal;

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            try {
                colorMode = ColorMode.valueOf(text.toString().trim());
            } catch (IllegalArgumentException e) {
                colorMode = ColorMode.normal;
            }
        } else {
            colorMode = ColorMode.normal;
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
                    key = 56;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
