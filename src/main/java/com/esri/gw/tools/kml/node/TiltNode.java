package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The tilt of a Camera, a LookAt or a Model, in degrees.
 */
public class TiltNode extends Node {
    double tilt = 0;

    private static final String[] tags = {
        decode(""),
        decode("")
    };

    public TiltNode(Utils utils) {
        this.utils = utils;
    }

    public double getTilt() {
        return tilt;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        tilt = 0;

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            try {
                tilt = Double.valueOf(text.toString().trim()).doubleValue();
            } catch (NumberFormatException e) {
                tilt = 0;
            }
        } else {
            tilt = 0;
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
                    key = 19;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
