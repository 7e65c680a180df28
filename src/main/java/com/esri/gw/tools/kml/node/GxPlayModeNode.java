/*
 * Reads one play mode element into PlayModeEnum, with undefined as the default. Start resets the
 * value and opens the node when the name matches tags[1]. End parses the trimmed text and closes
 * the node on a tags[0] name when no child is active.
 */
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
        "",
        ""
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
                // Only exact constant names work: "pause" gives pause, while "Pause", "play" or no
                // text give undefined.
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
}
