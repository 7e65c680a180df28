/*
 * Combines a feature's geometry nodes into one geometry and writes it as JSON. Children are
 * collected with addGeometry or setGeometries. bestApproachGeometryType picks one output type for
 * the whole list: point, polyline or polygon. toKmlJson then writes the output for that type.
 * getExtent takes the union of the children's extents, recursing into nested containers.
 */
package com.esri.gw.tools.kml.object;

import com.esri.gw.tools.kml.SRTransformations;
import com.esri.gw.tools.kml.enums.FeatureTypeEnum;
import com.esri.gw.tools.kml.node.GeometryNode;
import com.esri.gw.tools.kml.node.PointNode;
import com.esri.gw.tools.kml.node.PolygonNode;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONObject;
import com.esri.gw.util.json.JSONWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p/>
 * Container for zero or more geometry primitives associated with the same feature
 */
public class MultiGeometry extends GeometryNode {
    /**
     * List of geometries
     */
    private List<GeometryNode> geometries = null;

    /**
     * Method gets geometries
     *
     * @return list of geometries
     */
    public List<GeometryNode> getGeometries() {
        return geometries;
    }

    /**
     * Method to set geometries
     *
     * @param geometries list of geometries
     */
    public void setGeometries(List<GeometryNode> geometries) {
        // Keeps the caller's list itself rather than a copy, so later changes to that list show up
        // here.
        this.geometries = geometries;
    }

    /**
     * Add geometry for MultiGeometry.
     *
     * @param geometry geometry node.
     */
    public void addGeometry(GeometryNode geometry) {
        // The list is created on first add, so an instance that never gets a child keeps null
        // rather than an empty list.
        if (geometries == null) {
            geometries = new ArrayList<GeometryNode>();
        }
        geometries.add(geometry);
    }

    /**
     * Computes and returns extent
     *
     * @param kmlService KML service
     */
    @Override
    public Extent getExtent(KmlService kmlService) {
        Extent extent = new Extent();
        if (geometries != null) {
            for (GeometryNode geometryNode : geometries) {
                // Each child reports its own extent, and those are merged into one. A nested
                // MultiGeometry recurses through this same method.
                extent.addExtent(geometryNode.getExtent(kmlService));

            }
        }
        return extent;
    }

    /**
     * Converts MultiGeometry values to JSON format
     */

    @Override
    public void toKmlJson(JSONWriter generator, SRTransformations srTrans) throws JSONException, IOException {
        // No children at all writes nothing. An empty list instead resolves to polyline below and
        // is written as a polyline with no lines.
        if (geometries == null) {
            return;
        }

        FeatureTypeEnum bestGeomType = bestApproachGeometryType();
        // Unknown comes from a null child, or from a list whose children are all nested
        // MultiGeometry nodes; neither case produces any output.
        if (bestGeomType == null || bestGeomType == FeatureTypeEnum.esriGeometryUnknown) {
            return;
        }

        switch (bestGeomType) {
        case esriGeometryPoint:
            // Every child is a point here, but only the first one is written and the rest are
            // dropped.
            PointNode point = (PointNode) geometries.get(0);
            point.toKmlJson(generator, srTrans);
            break;
        case esriGeometryPolyline:
            // Points are skipped. Lines are added as they are, and polylines contribute each of
            // their lines. Polygons contribute their outer boundary first and then their inner
            // boundaries.
            Polyline multiPath = new Polyline();
            for (GeometryNode geomNode : geometries) {
                if (geomNode instanceof PointNode) {
                    // can not do anything with point in a polyline
                } else if (geomNode instanceof Line) {
                    multiPath.addLine((Line) geomNode);
                } else if (geomNode instanceof Polyline) {
                    // add all lines of the polyline
                    List<Line> lineLst = ((Polyline) geomNode).getLines();
                    if (lineLst != null) {
                        for (int i = 0; i < lineLst.size(); ++i) {
                            multiPath.addLine(lineLst.get(i));
                        }
                    }
                } else if (geomNode instanceof PolygonNode) {
                    // add inner lines and outer boundary
                    Line outerBoundary = ((PolygonNode) geomNode).getOuterBoundary();
                    if (outerBoundary != null) {
                        multiPath.addLine(outerBoundary);
                    }
                    List<Line> innerBoundaryList = ((PolygonNode) geomNode).getInnerBoundaries();
                    if (innerBoundaryList != null) {
                        for (int i = 0; i < innerBoundaryList.size(); ++i) {
                            multiPath.addLine(innerBoundaryList.get(i));
                        }
                    }
                }
            }
            multiPath.toKmlJson(generator, srTrans);
            break;
        case esriGeometryPolygon:
            // one polygon with the rings of every polygon, each written as the polygon writes them
            JSONObject multiPoly = null;
            for (GeometryNode geomNode : geometries) {
                StringBuilder polyJson = new StringBuilder();
                // Each polygon writes into its own buffer, which is then parsed, so its rings can
                // be merged as JSON values.
                geomNode.toKmlJson(new JSONWriter(polyJson), srTrans);
                JSONObject poly = new JSONObject(polyJson.toString());
                if (multiPoly == null) {
                    multiPoly = poly;
                } else {
                    // The first key of each later polygon names the array whose entries are
                    // appended to the same-named array of the first polygon. For example, rings
                    // [A] followed by [B, C] give [A, B, C].
                    String ringsKey = poly.keys().next();
                    JSONArray rings = poly.getJSONArray(ringsKey);
                    for (int i = 0; i < rings.length(); ++i) {
                        multiPoly.getJSONArray(ringsKey).put(rings.get(i));
                    }
                }
            }
            // The merged object is written as one value. It is the first polygon's object, now
            // holding every polygon's rings.
            generator.value(multiPoly);
            break;
        default:
            return;
        }
    }

    /**
     * Method to get the best geometry type
     *
     * @return featureTypeEnum best geometry type
     */
    public FeatureTypeEnum bestApproachGeometryType() {
        // A null or empty list counts as polyline.
        if (geometries == null || geometries.isEmpty()) {
            return FeatureTypeEnum.esriGeometryPolyline;
        }
        // The first child sets the type to match; the loop then checks every child, including that
        // first one, against it.
        FeatureTypeEnum best = geometryFeatureType((GeometryNode) geometries.toArray()[0]);
        FeatureTypeEnum tmp = null;
        for (Iterator geometriesIter = geometries.iterator(); geometriesIter.hasNext();) {
            GeometryNode g = (GeometryNode) geometriesIter.next();
            tmp = geometryFeatureType(g);
            // For example, [Point, Point] stays point, [Polygon] stays polygon, and [Point, Line]
            // becomes polyline.
            if (tmp != best) {
                // mixed geometry types are converted to polyline
                return FeatureTypeEnum.esriGeometryPolyline;
            }
        }
        return best;
    }

    /**
     * Method returns geometry feature type
     *
     * @param geometryNode GeometryNode
     * @return FeatureTypeEnum
     */
    public FeatureTypeEnum geometryFeatureType(GeometryNode geometryNode) {
        // A null child maps to unknown instead of throwing.
        if (geometryNode == null) {
            return FeatureTypeEnum.esriGeometryUnknown;
        }
        if (geometryNode instanceof PointNode) {
            return FeatureTypeEnum.esriGeometryPoint;
        } else if (geometryNode instanceof Line) {
            return FeatureTypeEnum.esriGeometryPolyline;
        } else if (geometryNode instanceof Polyline) {
            return FeatureTypeEnum.esriGeometryPolyline;
        } else if (geometryNode instanceof PolygonNode) {
            return FeatureTypeEnum.esriGeometryPolygon;
        } else if (geometryNode instanceof MultiGeometry) {
            // Nested containers are not resolved, so a mix that includes one falls to polyline,
            // where the nested child itself is ignored.
            return FeatureTypeEnum.esriGeometryUnknown;
        }
        return FeatureTypeEnum.esriGeometryUnknown;
    }

}
