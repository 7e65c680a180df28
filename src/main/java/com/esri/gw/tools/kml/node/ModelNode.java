/*
 * Parses a model element from SAX events, collecting its altitude mode and its location,
 * orientation and scale child nodes. It can write the location's longitude and latitude as a JSON
 * object. The first matching start tag opens the node and sets its id. Recognised children are
 * created one at a time in the inherited child field, and every event is forwarded to the active
 * child. When the child closes, it is either unpacked into a value or kept whole as a field.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.SRTransformations;
import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.AltitudeModeEnum;
import com.esri.gw.tools.kml.object.Extent;
import com.esri.gw.tools.kml.object.KmlService;
import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONWriter;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ModelNode extends GeometryNode {

    /**
     * This default holds when the element carries no altitude mode child.
     */
    private AltitudeModeEnum altitudeMode = AltitudeModeEnum.clampToGround;
    /**
     * Location, orientation and scale hold the finished child nodes themselves rather than copied
     * values, and each stays null until its child element closes.
     */
    private LocationNode location;
    private OrientationNode orientation;
    private Scale3DNode scale;
    /**
     * The parsing methods here never fill this field; only setLink does.
     */
    private LinkNode link;

    public ModelNode(Utils util) {
        setBodyStore(false);
        utils = util;
    }

    public AltitudeModeEnum getAltitudeMode() {
        return altitudeMode;
    }

    public void setAltitudeMode(AltitudeModeEnum altitudeMode) {
        this.altitudeMode = altitudeMode;
    }

    public LocationNode getLocation() {
        return location;
    }

    public void setLocation(LocationNode location) {
        this.location = location;
    }

    public OrientationNode getOrientation() {
        return orientation;
    }

    public void setOrientation(OrientationNode orientation) {
        this.orientation = orientation;
    }

    public Scale3DNode getScale() {
        return scale;
    }

    public void setScale(Scale3DNode scale) {
        this.scale = scale;
    }

    public void setLink(LinkNode link) {
        this.link = link;
    }

    public LinkNode getLink() {
        return link;
    }

    /**
     * Names are filled once at class load and used only by index, so their order must stay fixed.
     */
    private static final String[] tagNames;

    static {
        String[] encoded = {"", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        tagNames = decoded;
    }

    // Reverses the XOR masking applied to the stored tag names.
    private static String decode(String encoded) {
        // The mask is picked by position modulo 5 and XORed into each character, repeating every
        // five characters.
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int mask;
            switch (position % 5) {
                case 0:
                    mask = 127;
                    break;
                case 1:
                    mask = 119;
                    break;
                case 2:
                    mask = 119;
                    break;
                case 3:
                    mask = 51;
                    break;
                default:
                    mask = 97;
                    break;
            }
            chars[position] = (char) (chars[position] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {

        // This node opens only while it is closed and has no active child, and it takes its id
        // from the attribute at index 1 or from utils.
        if (name.equalsIgnoreCase(tagNames[0]) && isTagClosed() && child == null) {

            String sid = attributes.getValue(tagNames[1]);

            setId((sid == null) ? utils.generateId() : sid);

            OpenTag();

            return;
        }

        // Only four child kinds are recognised; any other element name leaves child null and is
        // ignored until this node's own end tag.
        if (child == null) {


            if (name.equalsIgnoreCase(tagNames[3])) {
                child = new AltitudeModeNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[2])) {
                child = new LocationNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[4])) {
                child = new OrientationNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[5])) {
                child = new Scale3DNode(utils);
            }
        }

        if (child != null) {

            // The creating start event is forwarded, so the new child opens itself on it.
            child.startElement(name, attributes);

        }


    }


    @Override
    public void endElement(String name) throws SAXException {

        if (child != null) {


            child.endElement(name);


            // Each recognised closed child is stored and released before returning. A scale child,
            // or any other closed child, reaches the shared release below, so the same end event
            // never also closes this node.
            if (child.isTagClosed()) {

                if (child instanceof AltitudeModeNode) {
                    setAltitudeMode(((AltitudeModeNode) child).getAltitudeMode());
                    child = null;
                    return;
                }
                if (child instanceof LocationNode) {
                    setLocation(((LocationNode) child));
                    child = null;
                    return;
                }
                if (child instanceof OrientationNode) {
                    setOrientation(((OrientationNode) child));
                    child = null;
                    return;
                }
                if (child instanceof Scale3DNode) {
                    setScale(((Scale3DNode) child));
                }

                child = null;
                return;
            }

        }

        // This node closes on its own end tag only when no child is active.
        if (name.equalsIgnoreCase(tagNames[0]) && isTagOpen() && child == null) {
            CloseTag();
            return;
        }


    }

    @Override
    public Extent getExtent(KmlService service) {

        // A model reports no extent and returns null, so callers must allow for a null result.
        return null;
    }

    @Override
    public void toKmlJson(JSONWriter generator, SRTransformations transformations) throws JSONException, IOException {

        // Longitude and latitude are written as stored, without going through transformations.
        // Location must have been set by a closed location child before this call.
        generator.object();

        generator.key("");
        generator.value(location.getLongitude());

        generator.key("");
        generator.value(location.getLatitude());

        generator.endObject();

    }
}
