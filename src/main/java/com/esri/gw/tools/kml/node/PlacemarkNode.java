/*
 * Builds a Placemark from a SAX element: the opening tag creates it with a generated id, each
 * recognised child tag creates a matching child node, and that child receives every start and end
 * event until it reports itself closed. The child's value, or for some types the child node
 * itself, is then stored in the placemark, and the child slot is cleared so the next sibling can
 * be parsed. The placemark opens on index 0 and closes on index 1, and only while no child is
 * active.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.Placemark;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PlacemarkNode extends Node {

    /**
     * Null until the first opening tag; each opening replaces it with a new Placemark.
     */
    Placemark placemark;

    public PlacemarkNode(Utils utils) {
        this.setBodyStore(false);
        this.utils = utils;
    }

    public Placemark getPlacemark() {
        return placemark;
    }

    @Override
    public void startElement(String name, Attributes atts) throws SAXException {
        if (name.equalsIgnoreCase(tagNames[0]) && this.isTagClosed() && this.child == null) {
            placemark = new Placemark(utils);
            // Unlike PolyStyleNode and SchemaNode, no id attribute is read here; the id always
            // comes from utils.generateId().
            placemark.setId(utils.generateId());
            OpenTag();
        } else if (child == null) {
            if (name.equalsIgnoreCase(tagNames[2])) {
                child = new NameNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[3])) {
                child = new VisibilityNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[4])) {
                child = new OpenNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[5])) {
                child = new AddressNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[6])) {
                child = new PhoneNumberNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[7])) {
                child = new SnippetNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[8])) {
                child = new DescriptionNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[9])) {
                child = new LookAtNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[10])) {
                child = new TimeSpanNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[11])) {
                child = new TimeStampNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[12])) {
                child = new StyleUrlNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[13])) {
                child = new StyleMapNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[14])) {
                child = new StyleNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[15])) {
                child = new RegionNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[16])) {
                child = new ExtendedDataNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[17])) {
                child = new MultiGeometryNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[18])) {
                child = new PointNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[19])) {
                child = new LineStringNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[20])) {
                child = new LinearRingNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[21])) {
                child = new PolygonNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[22])) {
                child = new ModelNode(utils);
            }
        }

        // The tag that created the child is forwarded too, so the child can open itself; an active
        // child receives every start event, whatever its name.
        if (child != null) {
            child.startElement(name, atts);
        }
    }

    @Override
    public void endElement(String name) throws SAXException {
        // Events reach the child first; when it closes, its value is stored and the method
        // returns, so the child's close and the placemark's close never happen in the same call.
        if (child != null) {
            child.endElement(name);
            if (child.isTagClosed()) {
                if (child instanceof NameNode) {
                    placemark.setName(((NameNode) child).getName());
                } else if (child instanceof VisibilityNode) {
                    placemark.setVisibility(((VisibilityNode) child).getVisibility());
                } else if (child instanceof OpenNode) {
                    placemark.setOpen(((OpenNode) child).getOpen());
                } else if (child instanceof AddressNode) {
                    placemark.setAddress(((AddressNode) child).getAddress());
                } else if (child instanceof PhoneNumberNode) {
                    placemark.setPhoneNumber(((PhoneNumberNode) child).getPhoneNumber());
                } else if (child instanceof SnippetNode) {
                    placemark.setSnippet(((SnippetNode) child).getSnippet());
                } else if (child instanceof DescriptionNode) {
                    placemark.setDescription(((DescriptionNode) child).getDescription());
                } else if (child instanceof LookAtNode) {
                    // LookAt, the time primitives, ExtendedData and the Point, Polygon and Model
                    // geometries are stored as the node itself rather than as an extracted value.
                    placemark.setLookAt((LookAtNode) child);
                } else if (child instanceof TimeSpanNode) {
                    placemark.setTimePrimitive((TimeSpanNode) child);
                } else if (child instanceof TimeStampNode) {
                    placemark.setTimePrimitive((TimeStampNode) child);
                } else if (child instanceof StyleUrlNode) {
                    placemark.setStyleUrl(((StyleUrlNode) child).getStyleUrl());
                } else if (child instanceof StyleMapNode) {
                    // An inline StyleMap or Style both adds its selector and points styleUrl at
                    // its id, so whichever of these or a StyleUrl child closes last sets the final
                    // styleUrl; for example, a Style after a StyleUrl leaves the inline style's
                    // id.
                    StyleMapNode styleMapNode = (StyleMapNode) child;
                    placemark.addStyleSelector(styleMapNode.getStyleMap());
                    placemark.setStyleUrl(styleMapNode.getStyleMap().getId());
                } else if (child instanceof StyleNode) {
                    StyleNode styleNode = (StyleNode) child;
                    placemark.addStyleSelector(styleNode.getStyle());
                    placemark.setStyleUrl(styleNode.getStyle().getId());
                } else if (child instanceof RegionNode) {
                    placemark.setRegion(((RegionNode) child).getRegion());
                } else if (child instanceof ExtendedDataNode) {
                    placemark.setExtendedData((ExtendedDataNode) child);
                } else if (child instanceof MultiGeometryNode) {
                    // MultiGeometry, LineString and LinearRing pass getGeometry(); each geometry
                    // child calls setGeometry once, when it closes.
                    placemark.setGeometry(((MultiGeometryNode) child).getGeometry());
                } else if (child instanceof PointNode) {
                    placemark.setGeometry((PointNode) child);
                } else if (child instanceof LineStringNode) {
                    placemark.setGeometry(((LineStringNode) child).getGeometry());
                } else if (child instanceof LinearRingNode) {
                    placemark.setGeometry(((LinearRingNode) child).getGeometry());
                } else if (child instanceof PolygonNode) {
                    placemark.setGeometry((PolygonNode) child);
                } else if (child instanceof ModelNode) {
                    placemark.setGeometry((ModelNode) child);
                }

                // Clearing the slot lets the next sibling tag create a new child; without it,
                // every later event would go to the finished child.
                child = null;
                return;
            }
        }

        if (!name.equalsIgnoreCase(tagNames[1])) {
            return;
        }

        if (!isTagOpen()) {
            return;
        }

        if (child != null) {
            return;
        }

        CloseTag();
    }

    /**
     * Index 0 opens, index 1 closes, and indexes 2 to 22 select the child types in the order of
     * the chains above.
     */
    private static final String[] tagNames = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
}
