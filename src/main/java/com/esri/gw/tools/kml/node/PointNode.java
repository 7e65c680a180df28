/*
 * Parses a point geometry from SAX events into x, y and elevation plus extrude, tessellate and
 * altitude-mode settings. It writes the point as projected JSON or as a text triple. One child at
 * a time sits in the inherited child field, each event is forwarded to it, and its value is copied
 * out when it closes. Coordinate text from a coordinates child goes through parseCoordinates,
 * whose results getExtent, toString and toKmlJson then read.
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

public class PointNode extends GeometryNode {
    /**
     * These stay at zero or false until the matching child element closes; altitude mode defaults
     * to clampToGround.
     */
    private boolean extrude = false;
    private boolean tessellate = false;
    private AltitudeModeEnum altitudeMode = AltitudeModeEnum.clampToGround;
    private double x = 0d;
    private double y = 0d;
    private double elevation = 0d;
    /**
     * Holds the raw text of the last coordinates child, kept even when it fails to parse, and is
     * visible across the package.
     */
    String coordinates = null;

    public PointNode(Utils util) {
        setBodyStore(false);
        utils = util;
    }

    public boolean isExtrude() {
        return extrude;
    }

    public void setExtrude(boolean extrude) {
        this.extrude = extrude;
    }

    public boolean isTessellate() {
        return tessellate;
    }

    public void setTessellate(boolean tessellate) {
        this.tessellate = tessellate;
    }

    public AltitudeModeEnum getAltitudeMode() {
        return altitudeMode;
    }

    public void setAltitudeMode(AltitudeModeEnum altitudeMode) {
        this.altitudeMode = altitudeMode;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    /**
     * The z accessors read and write the elevation field, which stays zero when the coordinate
     * text has only two tokens.
     */
    public double getZ() {
        return elevation;
    }

    public void setZ(double z) {
        this.elevation = z;
    }

    public String getCoordinates() {
        return coordinates;
    }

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
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int mask;
            switch (position % 5) {
                case 0:
                    mask = 101;
                    break;
                case 1:
                    mask = 48;
                    break;
                case 2:
                    mask = 66;
                    break;
                case 3:
                    mask = 39;
                    break;
                default:
                    mask = 101;
                    break;
            }
            chars[position] = (char) (chars[position] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Stores the raw text, then splits the trimmed text into tokens. Parsing needs at least two
     * tokens with a non-empty first and second, which become x and y, and a third token, when
     * present, becomes elevation. If any token fails to parse, all three values are reset to zero,
     * including any already set in this call. Null text or too few tokens leave earlier x, y and
     * elevation unchanged.
     */
    private void parseCoordinates(String coordinates) {
        this.coordinates = coordinates;
        if (coordinates != null) {
            String[] tokens = coordinates.trim().split("");
            if (tokens != null && tokens.length >= 2) {
                if (!"".equals(tokens[0]) && !"".equals(tokens[1])) {
                    try {
                        x = Double.parseDouble(tokens[0]);
                        y = Double.parseDouble(tokens[1]);
                        if (tokens.length > 2) {
                            elevation = Double.parseDouble(tokens[2]);
                        }

                    } catch (NumberFormatException e) {
                        x = y = elevation = 0d;
                    }
                }
            }
        }
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        // Unlike the other node parsers, opening a point reads no attribute and sets no id.
        if (name.equalsIgnoreCase(tagNames[0]) && isTagClosed() && child == null) {


            OpenTag();

            return;
        }


        // A child is created only when none is active; unrecognised names are ignored.
        if (child == null) {
            if (name.equalsIgnoreCase(tagNames[3])) {
                child = new CoordinatesNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[5])) {
                child = new ExtrudeNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[2])) {
                child = new TessellateNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[4])) {
                child = new AltitudeModeNode(utils);
            }
        }

        if (child != null) {

            // The creating start event is forwarded so the child opens on its own tag.
            child.startElement(name, attributes);

        }

    }


    @Override
    public void endElement(String name) throws SAXException {


        if (child != null) {


            child.endElement(name);


            // Each recognised closed child is unpacked and released before returning. Altitude
            // mode, or any other closed child, falls through to the shared release, so the end
            // event never also closes this point.
            if (child.isTagClosed()) {
                if (child instanceof CoordinatesNode) {
                    parseCoordinates(((CoordinatesNode) child).getCoordinates());
                    child = null;
                    return;
                }
                if (child instanceof ExtrudeNode) {
                    setExtrude(((ExtrudeNode) child).getExtrude());
                    child = null;
                    return;
                }
                if (child instanceof TessellateNode) {
                    setTessellate(((TessellateNode) child).getTessellate());
                    child = null;
                    return;
                }
                if (child instanceof AltitudeModeNode) {
                    setAltitudeMode(((AltitudeModeNode) child).getAltitudeMode());

                }

                child = null;

                return;
            }
        }


        // The point closes on its own end tag only after all children have closed.
        if (name.equalsIgnoreCase(tagNames[0]) && isTagOpen() && child == null) {
            CloseTag();
            return;
        }


    }

    @Override
    public String toString() {
        // Joins x, y and elevation with the separator at tagNames index 1, in the same order as
        // the parsed coordinate tokens.
        return "" + x + tagNames[1] + y + tagNames[1] + elevation + "";
    }

    @Override
    public Extent getExtent(KmlService service) {

        // The extent holds just this single unprojected point.
        Extent extent = new Extent();
        extent.addPoint(x, y);
        return extent;
    }

    @Override
    public void toKmlJson(JSONWriter generator, SRTransformations transformations) throws JSONException, IOException {

        // Only x and y are copied and projected in place as one pair, so elevation is never
        // written. When project returns false no object is written, and the point is left out of
        // the output.
        double coor[] = new double[]{x, y};

        if (transformations.project(coor, 1)) {

            generator.object();

            generator.key("");
            generator.value(coor[0]);

            generator.key("");
            generator.value(coor[1]);

            generator.endObject();

        }

    }

}
