/*
 * Collects a camera's time primitive, viewer options, position, orientation and altitude mode from
 * streamed XML start and end events. The enclosing reader calls startElement and endElement on
 * this node. The first matching start tag opens it and assigns a generated id. Each recognised
 * nested tag then creates one child node, which receives every later event until it reports itself
 * closed. When the child closes, endElement copies its parsed value into the matching field and
 * drops the child, so at most one child is active at a time.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.AltitudeModeEnum;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CameraNode extends Node {

    /**
     * The same Utils instance is passed to every child node and supplies the id assigned when the
     * tag opens.
     */
    public CameraNode(Utils utils) {
        this.setBodyStore(false);
        this.utils = utils;
    }

    /**
     * Holds whichever of a time span or time stamp closed last, and stays null if neither appears.
     */
    private TimePrimitiveNode timePrimitive = null;
    private GxViewerOptionsNode viewerOptions = null;
    /**
     * The numeric fields keep 0, and altitudeMode keeps undefined, when the matching element is
     * absent; a repeated element overwrites the earlier value.
     */
    private double longitude = 0;
    private double latitude = 0;
    private double altitude = 0;
    private double heading = 0;
    private double tilt = 0;
    private double roll = 0;
    private AltitudeModeEnum altitudeMode = AltitudeModeEnum.undefined;

    /* Camera specific public functions */
    public TimePrimitiveNode getTimePrimitive() {
        return this.timePrimitive;
    }

    public GxViewerOptionsNode getViewerOptions() {
        return this.viewerOptions;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getAltitude() {
        return this.altitude;
    }

    public double getHeading() {
        return this.heading;
    }

    public double getTilt() {
        return this.tilt;
    }

    public double getRoll() {
        return this.roll;
    }

    public AltitudeModeEnum getAltitudeMode() {
        return this.altitudeMode;
    }

    /* Code related to stream reader, e.g., called by the XML reader */
    private static final String[] tagNames;

    static {
        // tag names are stored XOR-encoded
        tagNames = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

    /**
     * XORs each character with a key chosen by its position modulo 5, so the keys repeat every
     * five characters; for example, the character at index 6 gives 6 % 5 = 1 and uses key 51. The
     * resulting string is interned.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void startElement(String qName, Attributes attributes) throws SAXException {

        // The opening tag is handled here only while the node is not yet open and no child is
        // active; when a child is active, the event falls through to the forwarding step below.
        if (qName.equalsIgnoreCase(tagNames[4]) && isTagClosed()) {
            if (child == null) {
                setId(utils.generateId());
                OpenTag();
                return;
            }
            // else the active child handles it
        } else if (child == null) {
            // Tag names are compared ignoring case; an unrecognised name leaves child null, so
            // this node ignores that element and the events inside it.
            if (qName.equalsIgnoreCase(tagNames[7])) {
                child = new TimeSpanNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[8])) {
                child = new TimeStampNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[1])) {
                child = new GxViewerOptionsNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[2])) {
                child = new LongitudeNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[9])) {
                child = new LatitudeNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[5])) {
                child = new AltitudeNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[6])) {
                child = new HeadingNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[10])) {
                child = new TiltNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[11])) {
                child = new RollNode(utils);
            } else if (qName.equalsIgnoreCase(tagNames[3])) {
                child = new AltitudeModeNode(utils);
            }
        }

        // forward to the active child, if any
        if (child != null) {
            // A newly created child also receives its own start event, so it can open itself
            // before its content arrives.
            child.startElement(qName, attributes);
        }
    }

    @Override
    public void endElement(String qName) throws SAXException {

        if (child != null) {

            // The event is forwarded first so the child can update its own state; only after that
            // is isTagClosed meaningful.
            child.endElement(qName);
            // check if the child isTagClosed
            if (child.isTagClosed()) {

                // check thru all options
                if (child instanceof TimeSpanNode) {

                    timePrimitive = (TimeSpanNode) child;

                } else if (child instanceof TimeStampNode) {

                    timePrimitive = (TimeStampNode) child;

                } else if (child instanceof GxViewerOptionsNode) {

                    viewerOptions = (GxViewerOptionsNode) child;

                } else if (child instanceof LongitudeNode) {

                    double value = ((LongitudeNode) child).getLongitude();

                    longitude = value;

                } else if (child instanceof LatitudeNode) {

                    double value = ((LatitudeNode) child).getLatitude();

                    latitude = value;

                } else if (child instanceof AltitudeNode) {

                    double value = ((AltitudeNode) child).getAltitude();
                    altitude = value;

                } else if (child instanceof HeadingNode) {

                    double value = ((HeadingNode) child).getHeading();
                    heading = value;

                } else if (child instanceof TiltNode) {

                    double value = ((TiltNode) child).getTilt();
                    tilt = value;

                } else if (child instanceof RollNode) {

                    double value = ((RollNode) child).getRoll();
                    roll = value;

                } else if (child instanceof AltitudeModeNode) {

                    AltitudeModeEnum value = ((AltitudeModeNode) child).getAltitudeMode();

                    altitudeMode = value;

                }
                // Clearing the child lets the next sibling tag create a new one, and returning
                // keeps the child's closing tag from being tested as this node's own.
                child = null;
                return;
            }
        }

        // are we done?
        if (!qName.equalsIgnoreCase(tagNames[0])) {
            return;
        } // am i the closing tag
        if (!isTagOpen()) {
            return;
        }
        if (child != null) {
            return;
        }

        // Reached only when the name matches the closing tag, the node is open and no child is
        // still active; if any check fails, the node stays open for later events.
        CloseTag();

    }

}
