/*
 * Parses a boolean from the element's body: opening resets the value to true, and every end event
 * recomputes it from the collected text before the closing tag is checked.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Whether a polygon is outlined.
 */
public class OutlineNode extends Node {
    boolean outline = true;

    private static final String[] tags = {
        "",
        ""
    };

    public OutlineNode(Utils utils) {
        this.utils = utils;
    }

    public boolean getOutline() {
        return outline;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        outline = true;

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            String value = text.toString().trim();
            // True only when the trimmed body equals, ignoring case, one of the two compared
            // strings; any other body, or no collected text, gives false.
            outline = value.equalsIgnoreCase("") || value.equalsIgnoreCase(tags[0]);
        } else {
            outline = false;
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
