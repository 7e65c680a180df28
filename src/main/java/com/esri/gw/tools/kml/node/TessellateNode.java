/*
 * Parses a boolean from the body: opening sets it to false, and every end event recomputes it from
 * the collected text before testing for the closing tag.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Whether a line follows the terrain.
 */
public class TessellateNode extends Node {
    boolean tessellate = false;

    private static final String[] tags = {
        "",
        "",
        ""
    };

    public TessellateNode(Utils utils) {
        this.utils = utils;
    }

    public boolean getTessellate() {
        return tessellate;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        tessellate = false;

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            String value = text.toString().trim();
            // The trimmed body gives true only if it equals, ignoring case, one of the two
            // compared strings, and anything else or no text means false; index 1 opens the node,
            // index 0 closes it and index 2 is compared with the body.
            tessellate = value.equalsIgnoreCase("") || value.equalsIgnoreCase(tags[2]);
        } else {
            tessellate = false;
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
