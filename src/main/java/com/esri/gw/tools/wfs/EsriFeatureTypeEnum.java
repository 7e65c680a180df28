/*
 * Geometry types of WFS features, whose names double as their text form.
 */
package com.esri.gw.tools.wfs;

public enum EsriFeatureTypeEnum {
	esriGeometryUnknown,
	esriGeometryPoint,
	esriGeometryMultipoint,
	esriGeometryPolyline,
	esriGeometryPolygon,
	esriGeometryEnvelope
}
