package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.SRTransformations;
import com.esri.gw.tools.kml.object.Extent;
import com.esri.gw.tools.kml.object.KmlService;
import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONWriter;

import java.io.IOException;

/**
 * The common part of the KML geometries: Point, LineString, LinearRing, Polygon, MultiGeometry, Model.
 */
public abstract class GeometryNode extends Node {
    public static int controlFlag;
    public static int branchFlag;
    public static int geometryFlag;
    public static int branchMode;
    public static int flag;

    /**
     * The extent of the geometry, in geographic coordinates.
     */
    public abstract Extent getExtent(KmlService kmlService);

    /**
     * Writes the geometry as JSON, projected through the transformation.
     */
    public abstract void toKmlJson(JSONWriter generator, SRTransformations srTrans) throws JSONException, IOException;
}
