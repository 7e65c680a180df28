/*
 * Reads one fly-to-view flag element into a boolean, false by default. Start resets the flag and
 * opens the node. Each end event sets the flag from the collected text before checking whether
 * that end closes the node.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Whether the view flies to a NetworkLink when it is refreshed.
 */
public class FlyToViewNode extends Node {
    boolean flyToView = false;

    private static final String[] tags = {
        "",
        ""
    };

    public FlyToViewNode(Utils utils) {
        this.utils = utils;
    }

    public boolean getFlyToView() {
        return flyToView;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        flyToView = false;

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            String value = text.toString().trim();
            // Only text that matches one of the two compared strings, ignoring case, gives true;
            // any other text, or none, gives false.
            flyToView = value.equalsIgnoreCase("") || value.equalsIgnoreCase(tags[0]);
        } else {
            flyToView = false;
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
