/*
 * Keeps the min and max of every point added, and addExtent merges another box by adding its two
 * corners. toKmlExtent projects the min and max corners through the service's transformation. It
 * then writes them as a JSON object, with a nested object holding the transformation's WKID.
 */
package com.esri.gw.tools.kml.object;

import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONWriter;

import java.io.IOException;

/**
 * A bounding box in geographic coordinates (longitude x, latitude y), grown point by point.
 */
public class Extent {
    /**
     * The bounds start inverted, so isValid is false until a point arrives. addPoint(10, 20) gives
     * x 10..10 and y 20..20; a following addPoint(5, 30) widens these to x 5..10 and y 20..30.
     */
    private double xmin = Double.POSITIVE_INFINITY;
    private double ymin = Double.POSITIVE_INFINITY;
    private double xmax = Double.NEGATIVE_INFINITY;
    private double ymax = Double.NEGATIVE_INFINITY;

    private static final String[] STRINGS = { "", "", "", "", "", "" };

    public double getXmin() {
        return xmin;
    }

    public double getYmin() {
        return ymin;
    }

    public double getXmax() {
        return xmax;
    }

    public double getYmax() {
        return ymax;
    }

    /**
     * True once the extent holds at least one point.
     */
    public boolean isValid() {
        return xmin <= xmax && ymin <= ymax;
    }

    public void addPoint(double x, double y) {
        xmin = Math.min(xmin, x);
        ymin = Math.min(ymin, y);
        xmax = Math.max(xmax, x);
        ymax = Math.max(ymax, y);
    }

    public void addExtent(Extent other) {
        // An empty extent is skipped, so its infinite bounds never reach this one.
        if (other != null && other.isValid()) {
            addPoint(other.xmin, other.ymin);
            addPoint(other.xmax, other.ymax);
        }
    }

    /**
     * Writes the extent under the key, projected through the service's transformation, with its
     * spatial reference.
     */
    public void toKmlExtent(JSONWriter generator, String key, KmlService kmlService) throws JSONException, IOException {
        // The min corner comes first, then the max corner. If project returns false, the method
        // returns before writing anything, not even the key. Otherwise the values left in pts are
        // the ones written.
        double[] pts = new double[] { xmin, ymin, xmax, ymax };
        if (!kmlService.getTransformation().project(pts, 2)) {
            return;
        }
        generator.key(key);
        generator.object();
        generator.key(STRINGS[0]);
        generator.value(pts[0]);
        generator.key(STRINGS[1]);
        generator.value(pts[1]);
        generator.key(STRINGS[2]);
        generator.value(pts[2]);
        generator.key(STRINGS[3]);
        generator.value(pts[3]);
        generator.key(STRINGS[4]);
        // This nested object carries the WKID of the transformation used for the corners above.
        generator.object();
        generator.key(STRINGS[5]);
        generator.value(kmlService.getTransformation().getWKID());
        generator.endObject();
        generator.endObject();
    }
}
