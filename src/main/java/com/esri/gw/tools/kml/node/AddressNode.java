/*
 * Collects the trimmed text of one address element for the node that creates it. startElement
 * opens the node only when the name matches tags[1], the node is closed and no child is active.
 * endElement closes it on a tags[0] name.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The address of a feature.
 */
public class AddressNode extends Node {
    String address = "";

    private static final String[] tags = {
        "",
        ""
    };

    public AddressNode(Utils utils) {
        this.utils = utils;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        address = "";

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        // This runs before the name check, so any end event that arrives while text is set
        // overwrites address.
        if (text != null)
            address = text.toString().trim();

        if (!name.equalsIgnoreCase(tags[0]))
            return;
        if (!isTagOpen())
            return;
        if (child != null)
            return;

        CloseTag();
    }
}
