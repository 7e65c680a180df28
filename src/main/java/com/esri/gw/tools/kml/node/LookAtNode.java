/*
 * Parses one view element from a SAX event stream into seven camera values, then can turn the
 * stored position and range into a projected square extent written as JSON. The enclosing parser
 * drives startElement and endElement. The first matching start tag opens this node. Each
 * recognised child element is handed to a short-lived child node held in the inherited child
 * field. When that child reports closed, its value is copied into a field and the child is
 * dropped. Only one child is active at a time, so nested elements go to it until it closes.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.AltitudeModeEnum;
import com.esri.gw.tools.kml.object.KmlService;
import com.esri.gw.util.json.JSONWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LookAtNode extends Node {
    /**
     * These stay zero, or null for altitudeMode, until the matching child element closes; a
     * repeated child element overwrites the earlier value.
     */
    private double longitude;
    private double latitude;
    private double altitude;
    private double range;
    private double tilt;
    private double heading;
    private AltitudeModeEnum altitudeMode;

    /**
     * Body text is not kept because every value arrives through a child node; the utils instance
     * is passed on to each child created here and is also used to generate an id when none is
     * given.
     */
    public LookAtNode(Utils util) {
        setBodyStore(false);
        utils = util;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getTilt() {
        return tilt;
    }

    public void setTilt(double tilt) {
        this.tilt = tilt;
    }

    public double getHeading() {
        return heading;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public AltitudeModeEnum getAltitudeMode() {
        return altitudeMode;
    }

    public void setAltitudeMode(AltitudeModeEnum altitudeMode) {
        this.altitudeMode = altitudeMode;
    }

    public double getRange() {
        return range;
    }

    public void setRange(double range) {
        this.range = range;
    }

    /**
     * Element and key names are filled once at class load and referred to only by index throughout
     * this class, so the order of the array must not change.
     */
    private static final String[] tagNames;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        tagNames = decoded;
    }

    // Reverses the XOR masking applied to the stored tag names.
    private static String decode(String encoded) {
        // Each character is XORed with a mask chosen by its position modulo 5, so the mask
        // sequence repeats every five characters; interning lets equal results share one String
        // instance.
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int mask;
            switch (position % 5) {
                case 0:
                    mask = 4;
                    break;
                case 1:
                    mask = 108;
                    break;
                case 2:
                    mask = 102;
                    break;
                case 3:
                    mask = 125;
                    break;
                default:
                    mask = 101;
                    break;
            }
            chars[position] = (char) (chars[position] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {


        // This node opens only while it is still closed and no child is active, so a same-named
        // element met inside a child goes to the child instead of reopening this node.
        if (name.equalsIgnoreCase(tagNames[0]) && isTagClosed() && child == null) {

            // The id attribute is used when present; otherwise utils generates one, so every
            // opened node ends up with an id.
            String sid = attributes.getValue(tagNames[15]);

            setId((sid == null) ? utils.generateId() : sid);

            OpenTag();

            return;
        }

        // A new child is chosen only when none is active; an unrecognised element name leaves
        // child null, so that element and its end event are ignored.
        if (child == null) {
            if (name.equalsIgnoreCase(tagNames[13])) {
                child = new LongitudeNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[10])) {
                child = new LatitudeNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[9])) {
                child = new AltitudeNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[8])) {
                child = new HeadingNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[12])) {
                child = new TiltNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[14])) {
                child = new RangeNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[11])) {
                child = new AltitudeModeNode(utils);
            }
        }

        if (child != null) {

            // The start event that created the child is forwarded to it as well, so the child sees
            // its own start tag and opens itself.
            child.startElement(name, attributes);

        }


    }

    @Override
    public void endElement(String name) throws SAXException {

        if (child != null) {


            child.endElement(name);


            // Once the child has seen its own end tag, its parsed value is copied into the
            // matching field and the child is released so the next sibling can create a new one;
            // returning keeps the same end event from also closing this node.
            if (child.isTagClosed()) {

                if (child instanceof LongitudeNode) {
                    setLongitude(((LongitudeNode) child).getLongitude());
                } else if (child instanceof LatitudeNode) {
                    setLatitude(((LatitudeNode) child).getLatitude());
                } else if (child instanceof AltitudeNode) {
                    setAltitude(((AltitudeNode) child).getAltitude());
                } else if (child instanceof HeadingNode) {
                    setHeading(((HeadingNode) child).getHeading());
                } else if (child instanceof TiltNode) {
                    setTilt(((TiltNode) child).getTilt());
                } else if (child instanceof RangeNode) {
                    setRange(((RangeNode) child).getRange());
                } else if (child instanceof AltitudeModeNode) {
                    setAltitudeMode(((AltitudeModeNode) child).getAltitudeMode());
                }
                child = null;
                return;
            }

        }

        // Closing needs no active child, so this node's end tag is honoured only after every child
        // has closed.
        if (name.equalsIgnoreCase(tagNames[0]) && isTagOpen() && child == null) {
            CloseTag();
            return;
        }


    }

    public void toKmlLookAtExtent(JSONWriter generator, KmlService service) {


        // Range becomes the side of a square by dividing it by 100000, centred on the stored
        // point. For example, range 50000 at longitude 10 and latitude 20 gives side 0.5, half
        // 0.25 and corners 9.75,19.75 and 10.25,20.25 before projection.
        double size = range / 100000d;

        double half = size / 2;

        double xmin = longitude - half;
        double ymin = latitude - half;

        double xmax = longitude + half;
        double ymax = latitude + half;

        double xy[] = new double[]{xmin, ymin, xmax, ymax};

        // The four values are passed as two x,y pairs and projected in place; when project returns
        // false nothing is written, so the caller's JSON gets no entry at all.
        if (service.getTransformation().project(xy, 2)) {

            // Writes projected min x, min y, max x and max y under keys from tagNames indices 1,
            // 7, 6 and 4, then a nested object holding the transformation's WKID.
            generator.key(tagNames[2]);

            generator.object();


            generator.key(tagNames[1]);
            generator.value(xy[0]);

            generator.key(tagNames[7]);
            generator.value(xy[1]);

            generator.key(tagNames[6]);
            generator.value(xy[2]);

            generator.key(tagNames[4]);
            generator.value(xy[3]);

            generator.key(tagNames[5]);

            generator.object();


            generator.key(tagNames[3]);
            generator.value(service.getTransformation().getWKID());

            generator.endObject();

            generator.endObject();


        }


    }
}
