/*
 * Reads the overlay point only from the attributes of the opening tag, so body text is not read
 * and nested elements are ignored; the node opens on index 1 and closes on index 0.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.XY;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The point of a ScreenOverlay image that is placed at its screenXY, with its units.
 */
public class OverlayXYNode extends Node {

    /**
     * Null until the opening tag is seen; each new opening replaces it with the result of
     * utils.createXY.
     */
    XY overlayXY;

    private static final String[] tagNames = { "", "" };

    public OverlayXYNode(Utils utils) {
        super();
        this.setBodyStore(false);
        this.utils = utils;
    }

    public XY getOverlayXY() {
        return overlayXY;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (name.equalsIgnoreCase(tagNames[1])) {
            if (!(this.isTagClosed() && this.child == null)) {
                return;
            }
            overlayXY = utils.createXY(attributes);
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
