package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.Line;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses and collects content from a KML LineString node.
 */

public class LineStringNode extends Node {
    Line line; //KML LineString is represented as a Line object

    /**
     * Supported tag names.
     */
    private static final String[] tagNames = {"", "", "", "", "", "", ""};

    /**
     * Creates a new LineString Node.
     *
     * @param u Utility object for the current KML parse.
     */
    public LineStringNode(Utils u) {
        this.setBodyStore(false);
        utils = u;
    }

    /**
     * Return the line if available.
     */
    public GeometryNode getGeometry() {
        return line;
    }

    /**
     * Handle the start element event.
     */
    @Override
    public void startElement(String name, Attributes attrs) throws SAXException {
        if (name.equalsIgnoreCase(tagNames[3]) && isTagClosed() && (child == null)) {
            line = new Line(utils);
            String id = attrs.getValue(tagNames[5]);
            line.setId((id != null) ? id : utils.generateId());
            OpenTag();
            return;
        }

        // Delegate the event to child objects
        if (child == null) {
            if (name.equalsIgnoreCase(tagNames[4])) {
                child = new CoordinatesNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[6])) {
                child = new ExtrudeNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[1])) {
                child = new TessellateNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[2])) {
                child = new AltitudeModeNode(utils);
            }
        }

        // Fire the event to a child object
        if (child != null) {
            child.startElement(name, attrs);
        }
    }

    /**
     * Handle the end element event.
     */
    @Override
    public void endElement(String name) throws SAXException {
        if (child != null) {
            child.endElement(name);
            if (child.isTagClosed()) {
                if (child instanceof CoordinatesNode) {
                    CoordinatesNode coordinatesNode = (CoordinatesNode) child;
                    line.setCoordinates(coordinatesNode.getCoordinates());
                } else if (child instanceof ExtrudeNode) {
                    ExtrudeNode extrudeNode = (ExtrudeNode) child;
                    line.setExtrude(extrudeNode.getExtrude());
                } else if (child instanceof TessellateNode) {
                    TessellateNode tessellateNode = (TessellateNode) child;
                    line.setTessellate(tessellateNode.getTessellate());
                } else if (child instanceof AltitudeModeNode) {
                    AltitudeModeNode altitudeModeNode = (AltitudeModeNode) child;
                    line.setAltitudeMode(altitudeModeNode.getAltitudeMode());
                }

                child = null;
            }
        } else {
            if (name.equalsIgnoreCase(tagNames[0]) && isTagOpen() && (child == null))
                CloseTag();
        }
    }
}
