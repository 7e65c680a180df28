/*
 * Collects lines in the order added. getExtent merges each line's extent into a fresh Extent.
 * toKmlJson writes, under a single key, one array per line of projected [x, y] pairs. With no
 * lines, getLines returns null, getExtent returns an extent that fails isValid, and the JSON holds
 * an empty outer array.
 */
package com.esri.gw.tools.kml.object;

import com.esri.gw.tools.kml.SRTransformations;
import com.esri.gw.tools.kml.node.GeometryNode;
import com.esri.gw.tools.kml.node.PointNode;
import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A polyline of one or more lines (paths), as made from LineStrings and MultiGeometries.
 */
public class Polyline extends GeometryNode {
    /**
     * This stays null until the first addLine; the list keeps insertion order and allows
     * duplicates.
     */
    private List<Line> lines = null;

    private static final String[] STRINGS = { "" };

    public List<Line> getLines() {
        return lines;
    }

    public void addLine(Line line) {
        if (lines == null) {
            lines = new ArrayList<Line>();
        }
        lines.add(line);
    }

    @Override
    public Extent getExtent(KmlService kmlService) {
        Extent extent = new Extent();
        if (lines != null) {
            for (Line line : lines) {
                extent.addExtent(line.getExtent(kmlService));
            }
        }
        return extent;
    }

    /**
     * Writes the polyline as JSON: one path of projected points for each line.
     */
    @Override
    public void toKmlJson(JSONWriter generator, SRTransformations srTrans) throws JSONException, IOException {
        generator.object();
        generator.key(STRINGS[0]);
        generator.array();
        if (lines != null) {
            for (Line line : lines) {
                // An inner array is written for every line, even one with no points or whose
                // points all fail projection, so the number of paths always equals the number of
                // lines.
                generator.array();
                if (line.getPoints() != null) {
                    for (PointNode point : line.getPoints()) {
                        double[] pt = new double[] { point.getX(), point.getY() };
                        // A point whose projection returns false is dropped rather than written as
                        // a gap. For example, three points with the middle one failing give a
                        // two-point path.
                        if (srTrans.project(pt, 1)) {
                            generator.array();
                            generator.value(pt[0]);
                            generator.value(pt[1]);
                            generator.endArray();
                        }
                    }
                }
                generator.endArray();
            }
        }
        generator.endArray();
        generator.endObject();
    }
}
