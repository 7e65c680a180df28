/*
 * Handles its own element first and passes every other event to LinkNode's handling, so nested
 * elements are read as they would be for a Link. Its id comes from an attribute, or from utils
 * when that attribute is absent.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The Url of a NetworkLink: the older name of its Link, read the same way.
 */
public class UrlNode extends LinkNode {

    private static final String[] tagNames = { "", "" };

    public UrlNode(Utils utils) {
        super(utils);
    }

    @Override
    public void startElement(String name, Attributes at) throws SAXException {
        if (name.equalsIgnoreCase(tagNames[0]) && this.isTagClosed() && this.childNode == null) {
            String id = at.getValue(tagNames[1]);
            // A missing id attribute means utils.generateId() supplies one, so the node always
            // ends up with an id.
            this.setId((id != null) ? id : utils.generateId());
            this.OpenTag();
            return;
        }
        super.startElement(name, at);
    }

    @Override
    public void endElement(String name) throws SAXException {
        // Only the first tag name, with the tag open and no child node active, closes this node;
        // any other end event goes to LinkNode.
        if (name.equalsIgnoreCase(tagNames[0]) && this.isTagOpen() && this.childNode == null) {
            this.CloseTag();
            return;
        }
        super.endElement(name);
    }
}
