package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.AltitudeModeEnum;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * How the altitude of a geometry or an overlay is read.
 */
public class AltitudeModeNode extends Node {
    AltitudeModeEnum altitudeMode = AltitudeModeEnum.clampToGround;

    private static final String[] tags = {
        decode(""),
        decode("")
    };

    public AltitudeModeNode(Utils utils) {
        this.utils = utils;
    }

    public AltitudeModeEnum getAltitudeMode() {
        return altitudeMode;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        altitudeMode = AltitudeModeEnum.clampToGround;

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            try {
                altitudeMode = AltitudeModeEnum.valueOf(text.toString().trim());
            } catch (IllegalArgumentException e) {
                altitudeMode = AltitudeModeEnum.clampToGround;
            }
        } else {
            altitudeMode = AltitudeModeEnum.clampToGround;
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
                    key = 83;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
