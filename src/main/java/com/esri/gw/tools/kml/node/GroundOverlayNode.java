/*
 * Parses one ground-overlay element from SAX events and then writes it out as JSON. startElement
 * opens this node on a particular tag name while it is closed and has no active child, giving it a
 * fresh id. It otherwise creates one child node per recognised tag and forwards events to that
 * child until it closes. endElement copies each closed child's value into this node, through
 * inherited setters or the altitude, altitude-mode and lat/lon-box fields. After parsing,
 * toKmlJson records the id, and toKmlGroundOverlay emits the overlay's properties, projected
 * extent and time range when its id is selected.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.AltitudeModeEnum;
import com.esri.gw.tools.kml.object.KmlService;
import com.esri.gw.tools.kml.object.LatLonBox;
import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONWriter;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GroundOverlayNode extends OverlayNode {

    private double altitude;
    private AltitudeModeEnum altitudeMode;
    private LatLonBox latLonBox;
    private static final String[] tagNames;

    // Tag and JSON key names are stored XOR-encoded and decoded once at class load.
    static {
        // Each of the 33 slots is read by a fixed index elsewhere in the class, so the array size
        // and order must match every index used below.
        String[] names = new String[33];
        for (int index = 0; index < names.length; index++) {
            names[index] = decode("");
        }
        tagNames = names;
    }

    /**
     * Each char is XORed with a key chosen by its position mod 5, so index 7 uses key 17; XOR is
     * its own inverse, so the same routine both encodes and decodes.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning lets every decoded name share one String instance per distinct value.
        return new String(chars).intern();
    }

    public GroundOverlayNode(Utils utils) {
        // The utils instance goes both to the superclass and to the inherited utils field, which
        // child creation and id generation use.
        super(utils);
        setBodyStore(false);
        this.utils = utils;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public AltitudeModeEnum getAltitudeMode() {
        return altitudeMode;
    }

    public void setAltitudeMode(AltitudeModeEnum altitudeMode) {
        this.altitudeMode = altitudeMode;
    }

    public LatLonBox getLatLonBox() {
        return latLonBox;
    }

    public void setLatLonBox(LatLonBox latLonBox) {
        this.latLonBox = latLonBox;
    }

    @Override
    public void startElement(String qName, Attributes atribute) throws SAXException {
        // The node opens only on its own tag while closed and with no active child; returning
        // stops the tag from reaching any child.
        if (qName.equalsIgnoreCase(tagNames[26])) {
            if (isTagClosed()) {
                if (child == null) {
                    setId(utils.generateId());
                    OpenTag();
                    return;
                }
            }
        }
        // A new child is chosen only when none is active, so nested start tags go to the current
        // child; unmatched tags with no child are ignored.
        if (child == null) {
            if (qName.equalsIgnoreCase(tagNames[24])) {
                child = new NameNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[15])) {
                child = new VisibilityNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[18])) {
                child = new OpenNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[32])) {
                child = new AddressNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[29])) {
                child = new PhoneNumberNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[19])) {
                child = new SnippetNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[31])) {
                child = new DescriptionNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[30])) {
                child = new LookAtNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[16])) {
                child = new TimeSpanNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[11])) {
                child = new TimeStampNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[20])) {
                child = new StyleUrlNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[22])) {
                child = new StyleMapNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[13])) {
                child = new StyleNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[14])) {
                child = new RegionNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[21])) {
                child = new ExtendedDataNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[23])) {
                child = new ColorNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[27])) {
                child = new DrawOrderNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[28])) {
                child = new IconNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[25])) {
                child = new AltitudeNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[17])) {
                child = new AltitudeModeNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[12])) {
                child = new LatLonBoxNode(utils);
            }
        }

        if (child != null) {
            // The child receives the same start event that created it, so it can open itself on
            // its own tag.
            child.startElement(qName, atribute);
        }
    }

    @Override
    public void endElement(String qName) throws SAXException {
        // End events go to the active child first, and its value is collected only once the child
        // reports that its tag is closed.
        if (child != null) {
            child.endElement(qName);
            if (child.isTagClosed()) {
                if (child instanceof NameNode) {
                    NameNode temp = (NameNode) child;
                    setName(temp.getName());
                } else if (child instanceof VisibilityNode) {
                    VisibilityNode temp = (VisibilityNode) child;
                    setVisibility(temp.getVisibility());
                } else if (child instanceof OpenNode) {
                    OpenNode temp = (OpenNode) child;
                    setOpen(temp.getOpen());
                } else if (child instanceof AddressNode) {
                    AddressNode temp = (AddressNode) child;
                    setAddress(temp.getAddress());
                } else if (child instanceof PhoneNumberNode) {
                    PhoneNumberNode temp = (PhoneNumberNode) child;
                    setPhoneNumber(temp.getPhoneNumber());
                } else if (child instanceof SnippetNode) {
                    SnippetNode temp = (SnippetNode) child;
                    setSnippet(temp.getSnippet());
                } else if (child instanceof DescriptionNode) {
                    DescriptionNode temp = (DescriptionNode) child;
                    setDescription(temp.getDescription());
                } else if (child instanceof LookAtNode) {
                    LookAtNode temp = (LookAtNode) child;
                    // LookAt, time and extended-data children are stored as node objects, not as
                    // extracted values, and toKmlGroundOverlay later tests the time node's
                    // concrete type.
                    setLookAt(temp);
                } else if (child instanceof TimeSpanNode) {
                    TimeSpanNode temp = (TimeSpanNode) child;
                    setTimePrimitive(temp);
                } else if (child instanceof TimeStampNode) {
                    TimeStampNode temp = (TimeStampNode) child;
                    setTimePrimitive(temp);
                } else if (child instanceof StyleUrlNode) {
                    StyleUrlNode temp = (StyleUrlNode) child;
                    setStyleUrl(temp.getStyleUrl());
                } else if (child instanceof StyleMapNode) {
                    StyleMapNode temp = (StyleMapNode) child;
                    // An inline style map or style is both registered as a selector and referenced
                    // by its id, like a styleUrl element; whichever of these three closes last
                    // sets the final style URL.
                    addStyleSelector(temp.getStyleMap());
                    setStyleUrl(temp.getStyleMap().getId());
                } else if (child instanceof StyleNode) {
                    StyleNode temp = (StyleNode) child;
                    addStyleSelector(temp.getStyle());
                    setStyleUrl(temp.getStyle().getId());
                } else if (child instanceof RegionNode) {
                    RegionNode temp = (RegionNode) child;
                    setRegion(temp.getRegion());
                } else if (child instanceof ExtendedDataNode) {
                    ExtendedDataNode temp = (ExtendedDataNode) child;
                    setExtendedData(temp);
                } else if (child instanceof ColorNode) {
                    ColorNode temp = (ColorNode) child;
                    // The colour object is kept only as its string form.
                    setColor(temp.getColor().toString());
                } else if (child instanceof DrawOrderNode) {
                    DrawOrderNode temp = (DrawOrderNode) child;
                    setDrawOrder(temp.getDrawOrder());
                } else if (child instanceof IconNode) {
                    IconNode temp = (IconNode) child;
                    setIcon(temp.getIcon());
                } else if (child instanceof AltitudeNode) {
                    AltitudeNode temp = (AltitudeNode) child;
                    setAltitude(temp.getAltitude());
                } else if (child instanceof AltitudeModeNode) {
                    AltitudeModeNode temp = (AltitudeModeNode) child;
                    setAltitudeMode(temp.getAltitudeMode());
                } else if (child instanceof LatLonBoxNode) {
                    LatLonBoxNode temp = (LatLonBoxNode) child;
                    setLatLonBox(temp.getLatLonBox());
                }
                // Clearing the child lets the next start event pick a new child.
                child = null;
            }

        } else if (qName.equalsIgnoreCase(tagNames[0]) && isTagOpen()) {
            if (child == null) {
                CloseTag();
            }
        }
    }

    /**
     * Nothing is written to the generator here; the method only appends this overlay's id, so the
     * caller must pass a non-null, mutable list.
     */
    public void toKmlJson(JSONWriter generator, List<String> groundOverlayIds) throws JSONException, IOException {
        groundOverlayIds.add(getId());
    }

    public void toKmlGroundOverlay(JSONWriter generator, String folderIds, KmlService kmlService) throws JSONException, IOException {

        // The id is parsed as an int, so a non-numeric id throws NumberFormatException; an
        // unselected overlay writes nothing at all, not even an empty object.
        if (!utils.isInList(folderIds, Integer.parseInt(getId()))) {
            return;
        }
        // Common properties are written first, inside the object that is closed at the end of the
        // method.
        generator.object();
        toKmlCommonProperties(generator, kmlService);

        if (getIcon() != null) {
            // Icon output needs both an icon and an href.
            if (getIcon().getHref() != null) {
                utils.printHrefAndImageData(generator, kmlService, getIcon().getHref(), tagNames[10], false, kmlService.getWrongImage(), null);
            }
        }

        if (latLonBox != null) {
            // The box is packed as two corner points, (west, south) then (east, north), in the
            // order the extent keys below read them back.
            double[] pts = new double[]{latLonBox.getWest(), latLonBox.getSouth(), latLonBox.getEast(), latLonBox.getNorth()};
            // The projected coordinates are read back from pts after this call; if it returns
            // false, both the extent and the rotation are left out of the output.
            if (kmlService.getTransformation().project(pts, 2)) {
                generator.key(tagNames[6]);
                generator.object();
                generator.key(tagNames[2]);
                generator.value(pts[0]);
                generator.key(tagNames[4]);
                generator.value(pts[1]);
                generator.key(tagNames[5]);
                generator.value(pts[2]);
                generator.key(tagNames[1]);
                generator.value(pts[3]);
                generator.key(tagNames[7]);
                generator.object();
                // The nested object holds the transformation's WKID, so the extent is tagged with
                // the projected coordinate system.
                generator.key(tagNames[3]);
                generator.value(kmlService.getTransformation().getWKID());
                generator.endObject();
                generator.endObject();
                generator.key(tagNames[8]);
                // The rotation comes straight from the parsed box and is not transformed.
                generator.value(latLonBox.getRotation());
            }
        }
        if (getTimePrimitive() != null) {
            generator.key(tagNames[9]);
            // The array always holds two entries when the primitive is a span or a stamp: a span
            // gives begin and end, and a stamp repeats its instant. Each entry is epoch
            // milliseconds or null when the date is missing. Any other primitive type leaves the
            // array empty.
            generator.array();
            if (getTimePrimitive() instanceof TimeSpanNode) {
                TimeSpanNode time = (TimeSpanNode) getTimePrimitive();
                Long timeBeg = time.getBegin() != null ? time.getBegin().getTime() : null;
                generator.value(timeBeg);
                Long timeEnd = time.getEnd() != null ? time.getEnd().getTime() : null;
                generator.value(timeEnd);
            } else if (getTimePrimitive() instanceof TimeStampNode) {
                Date date = ((TimeStampNode) getTimePrimitive()).getWhen();
                Long timeBeg = date != null ? date.getTime() : null;
                generator.value(timeBeg);
                Long timeEnd = date != null ? date.getTime() : null;
                generator.value(timeEnd);
            }
            generator.endArray();

        }
        // This closes the object opened before the common properties.
        generator.endObject();
    }
}
