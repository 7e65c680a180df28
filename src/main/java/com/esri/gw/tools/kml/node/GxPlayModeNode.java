package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.PlayModeEnum;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The play mode of a tour control.
 */
public class GxPlayModeNode extends Node {
    PlayModeEnum gxPlayMode = PlayModeEnum.undefined;

    private static final String[] tags = {
        decode(""),
        decode("")
    };

    public GxPlayModeNode(Utils utils) {
        this.utils = utils;
    }

    public PlayModeEnum getGxPlayMode() {
        return gxPlayMode;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        gxPlayMode = PlayModeEnum.undefined;

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            try {
                gxPlayMode = PlayModeEnum.valueOf(text.toString().trim());
            } catch (IllegalArgumentException e) {
                gxPlayMode = PlayModeEnum.undefined;
            }
        } else {
            gxPlayMode = PlayModeEnum.undefined;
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
                    key = 16;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
