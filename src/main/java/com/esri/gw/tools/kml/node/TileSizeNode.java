/*
 * Holds one integer read from an element's text, starting at 256. startElement acts only when the
 * tag is closed and no child is set: it resets the value to 256 and opens the tag. endElement
 * parses the text each time it is called, but closes the tag only when the tag is open and no
 * child is set.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The size of the tiles of an ImagePyramid, in pixels.
 */
public class TileSizeNode extends Node {
    int tileSize = 256;

    private static final String[] tags = {
        "",
        ""
    };

    public TileSizeNode(Utils utils) {
        this.utils = utils;
    }

    public int getTileSize() {
        return tileSize;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        // Reset here so a value from an earlier element never carries into this one.
        tileSize = 256;

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            try {
                // The text is trimmed first, so " 512 " yields 512. Text such as "256px", an empty
                // string or a number beyond int range throws, and the value falls back to 256.
                tileSize = Integer.parseInt(text.toString().trim());
            } catch (NumberFormatException e) {
                tileSize = 256;
            }
        } else {
            tileSize = 256;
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
