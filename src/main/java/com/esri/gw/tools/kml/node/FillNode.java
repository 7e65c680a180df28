/*
 * Reads one fill flag element into a boolean, which stays true until an element is read. Start
 * resets the flag to true and opens the node. End derives the flag from the collected text and
 * closes the node on a tags[0] name.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Whether a polygon is filled.
 */
public class FillNode extends Node {
    boolean fill = true;

    private static final String[] tags = {
        "",
        ""
    };

    public FillNode(Utils utils) {
        this.utils = utils;
    }

    public boolean getFill() {
        return fill;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        fill = true;

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            String value = text.toString().trim();
            // The flag is true only when the trimmed text equals either compared string, ignoring
            // case. Any other text gives false, and so does having no collected text at all.
            fill = value.equalsIgnoreCase("") || value.equalsIgnoreCase(tags[0]);
        } else {
            fill = false;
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
