/*
 * Reads one color mode element into the nested ColorMode enum, with normal as the default. Start
 * resets the value to normal and opens the node. End parses the trimmed text and then closes the
 * node when the name matches tags[0] and no child is active.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The color mode of a color style: normal, or random.
 */
public class ColorModeNode extends Node {
    /**
     * These are the only two modes this node can yield; any other text maps to normal.
     */
    public enum ColorMode {
        normal, random
    }

    ColorMode colorMode = ColorMode.normal;

    private static final String[] tags = {
        "",
        ""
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
                // Case matters: "random" yields random, while "Random" throws and yields normal.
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
}
