/*
 * Reads the text of one altitude mode element into an AltitudeModeEnum, with clampToGround as the
 * default. Start resets the value and opens the node. Each end event first parses the collected
 * text and then closes the node when the name matches tags[0] and no child is active.
 */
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
        "",
        ""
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
                // Enum.valueOf needs the exact constant name: "absolute" gives absolute, while
                // "Absolute" or "ground" throws and falls back to clampToGround.
                altitudeMode = AltitudeModeEnum.valueOf(text.toString().trim());
            } catch (IllegalArgumentException e) {
                altitudeMode = AltitudeModeEnum.clampToGround;
            }
        } else {
            // Having no collected text also means clampToGround.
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
}
