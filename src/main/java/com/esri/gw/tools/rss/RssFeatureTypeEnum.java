/*
 * Geometry types an RSS feed's features can take: point, polyline or polygon.
 */
package com.esri.gw.tools.rss;

public enum RssFeatureTypeEnum {
	esriGeometryPoint,
	esriGeometryPolyline,
	esriGeometryPolygon
}
