/*
 * Esri geometry type names: unknown, point, polyline and polygon.
 */
package com.esri.gw.tools.kml.enums;

public enum FeatureTypeEnum {
    esriGeometryUnknown, esriGeometryPoint, esriGeometryPolyline, esriGeometryPolygon
}
