package com.esri.gw.tools.kml.object;

import com.esri.gw.tools.kml.SRTransformations;
import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.AltitudeModeEnum;
import com.esri.gw.tools.kml.node.GeometryNode;
import com.esri.gw.tools.kml.node.PointNode;
import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p/>
 * A line made of points, parsed from a coordinates string.
 */
public class Line extends GeometryNode {
    /**
     * Is the geometry extruded through the terrain
     */
    private boolean extrude = false;
    /**
     * Is the line to be tessellated
     */
    private boolean tessellate = false;
    /**
     * AltitudeModeEnum is applied to objects with regard to their height relative to the terrain
     */
    private AltitudeModeEnum altitudeMode = AltitudeModeEnum.clampToGround;
    /**
     * List of points that form this line
     */
    private List<PointNode> points = null;
    /**
     * Original coordinates string
     */
    private String coordinates = null;
    /**
     * Pattern used to find the points in the coordinates string
     */
    private final Pattern coordinatePattern = Pattern.compile(strings[0]);
    /**
     * Instance of Utils class
     */
    private Utils utils = null;
    private static final String[] strings;

    static {
        String[] temp = new String[6];
        String[] arrIndex = temp;
        int arrPosition = 0;
        String tmpString = "";
        int whichTask = -1;
        decoding:
        do {
            int offset = 0, len;
            char[] tmpChars = tmpString.toCharArray();
            len = tmpChars.length;
            // xor every char of the string to decode it
            while (offset != len) {
                int xorInt;
                switch (offset % 5) {
                case 0:
                    xorInt = 0X5B;
                    break;
                case 1:
                    xorInt = 0X33;
                    break;
                case 2:
                    xorInt = 0X1D;
                    break;
                case 3:
                    xorInt = 0X79;
                    break;
                default:
                    xorInt = 0X5A;
                    break;
                }
                tmpChars[offset] = (char) ((int) tmpChars[offset] ^ xorInt);
                offset++;
            }
            tmpString = new String(tmpChars).intern();
            switch (whichTask) {
            case 0:
                arrIndex[arrPosition] = tmpString;
                arrIndex = temp;
                arrPosition = 2;
                tmpString = "";
                whichTask = 1;
                break;
            case 1:
                arrIndex[arrPosition] = tmpString;
                arrIndex = temp;
                arrPosition = 3;
                tmpString = "";
                whichTask = 2;
                break;
            case 2:
                arrIndex[arrPosition] = tmpString;
                arrIndex = temp;
                arrPosition = 4;
                tmpString = "";
                whichTask = 3;
                break;
            case 3:
                arrIndex[arrPosition] = tmpString;
                arrIndex = temp;
                arrPosition = 5;
                tmpString = "";
                whichTask = 4;
                break;
            case 4:
                arrIndex[arrPosition] = tmpString;
                break decoding;
            default:
                arrIndex[arrPosition] = tmpString;
                arrIndex = temp;
                arrPosition = 1;
                tmpString = "";
                whichTask = 0;
                break;
            }
        } while (true);
        strings = temp;
    }

    /**
     * Constructor to initialize an instance of utils
     * @param utils : Instance of Utils class
     */
    public Line(Utils utils){
        this.utils = utils;
    }

    /**
     * isExtrude indicates if the geometry is extruded through the terrain
     *
     * @return
     */
    public boolean isExtrude() {
        return extrude;
    }

    /**
     * Set the value of extrude
     *
     * @param extrude isExtrude
     */
    public void setExtrude(boolean extrude) {
        this.extrude = extrude;
    }

    /**
     * isTessellate indicates whether or not the line is to be tessellated
     *
     * @return
     */
    public boolean isTessellate() {
        return tessellate;
    }

    /**
     * Set tessellate
     *
     * @param tessellate isTessalate
     */
    public void setTessellate(boolean tessellate) {
        this.tessellate = tessellate;
    }

    /**
     * Method gets AltitudeModeEnum which is applied to objects with regard to their height relative to the terrain
     *
     * @return
     */
    public AltitudeModeEnum getAltitudeMode() {
        return altitudeMode;
    }

    /**
     * Method sets Altitude Mode
     *
     * @param altitudeMode AltitudeModeEnum
     */
    public void setAltitudeMode(AltitudeModeEnum altitudeMode) {
        this.altitudeMode = altitudeMode;
    }

    /**
     * Method gets list of points
     *
     * @return list of points of this line
     */
    public List<PointNode> getPoints() {
        return points;
    }

    /**
     * Method sets list of points
     *
     * @param points List of points
     */
    public void setPoints(List<PointNode> points) {
        this.points = points;
    }

    /**
     * Method adds point to the list
     *
     * @param point Point
     */
    public void addPoint(PointNode point) {
        if (points == null) {
            points = new ArrayList<PointNode>();
        }
        points.add(point);
    }

    /**
     * Method returns points as double array
     *
     * @return points as double array
     */
    public double[][] getPointsAsDoubleArray() {
        double[][] points_ = null;
        if (points != null) {
            points_ = new double[points.size()][];
            int count = 0;
            for (PointNode p : points) {
                points_[count++] = new double[] { p.getX(), p.getY() };
            }
        }
        return points_;
    }

    /**
     * Method to get the original String used to generate the line
     *
     * @return line string
     */
    public String getCoordinates() {
        return coordinates;
    }

    /**
     * Sets the original String used to generate the line. This method will interpret the raw coordinate string
     * into one or many point objects used to render the line
     *
     * @param coordinates coordinates
     */
    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;

        if (coordinates != null) {
            coordinates = coordinates.trim();

            Matcher matcher = coordinatePattern.matcher(coordinates);
            PointNode pt = null;
            String[] values = null;
            // iterate over all matching strings
            while (matcher.find()) {
                // get the current match
                final String match = matcher.group(0);
                // split the current match
                values = match.split("");
                if (values != null && values.length > 0) {
                    pt = new PointNode(utils);
                    try {
                        pt.setX(Double.parseDouble(values[0]));
                        pt.setY(Double.parseDouble(values[1]));
                        if (values.length > 2)
                            pt.setZ(Double.parseDouble(values[2]));
                    } catch (NumberFormatException nfe) {
                        System.err.println(strings[2] + match);
                    }

                    addPoint(pt);
                }

            }
        }
    }

    /**
     * toString Method
     */
    @Override
    public String toString() {
        final StringBuilder strBuilder = new StringBuilder(strings[5]);
        if (points != null) {
            int counter = 0;

            for (PointNode p : points) {
                if (counter++ > 0) {
                    strBuilder.append(strings[4]);
                }
                strBuilder.append(p.toString());
            }
        }

        strBuilder.append(strings[3]);
        return strBuilder.toString();
    }

    /**
     * Computes and returns extent for line
     *
     * @param kmlService KML service
     */

    @Override
    public Extent getExtent(KmlService kmlService) {
        Extent extent = new Extent();
        if (points != null) {
            for (PointNode point : points) {
                extent.addPoint(point.getX(), point.getY());
            }
        }

        return extent;
    }

    /**
     * toKmlJson Method Converts line tag values to JSON format
     */
    @Override
    public void toKmlJson(JSONWriter generator, SRTransformations srTrans) throws JSONException, IOException {
        generator.object();
        generator.key(strings[1]);
        generator.array();
        generator.array();
        if (points != null) {
            for (PointNode point : points) {
                double[] pt = new double[] { point.getX(), point.getY() };
                if (srTrans.project(pt, 1)) {
                    generator.array();
                    generator.value(pt[0]);
                    generator.value(pt[1]);
                    generator.endArray();
                }
            }
        }
        generator.endArray();
        generator.endArray();
        generator.endObject();
    }
}
