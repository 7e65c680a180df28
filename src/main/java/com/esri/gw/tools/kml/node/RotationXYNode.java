/*
 * Takes the rotation point from the opening tag's attributes through utils.createXY and ignores
 * body text and nested elements; index 1 opens the node and index 0 closes it.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.XY;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The point of the screen about which a ScreenOverlay rotates, with its units.
 */
public class RotationXYNode extends Node {

    /**
     * Stays null until an opening tag arrives; each later opening overwrites it, so the getter
     * reflects the most recent element.
     */
    XY rotationXY;

    private static final String[] tagNames = { "", "" };

    public RotationXYNode(Utils utils) {
        super();
        this.setBodyStore(false);
        this.utils = utils;
    }

    public XY getRotationXY() {
        return rotationXY;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (name.equalsIgnoreCase(tagNames[1])) {
            if (!(this.isTagClosed() && this.child == null)) {
                return;
            }
            rotationXY = utils.createXY(attributes);
            OpenTag();
        }
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (name.equalsIgnoreCase(tagNames[0]) && this.isTagOpen() && this.child == null) {
            CloseTag();
        }
    }
}
