package com.esri.gw.tools.wfs.geom;

import com.esri.gw.tools.wfs.EsriFeatureTypeEnum;

import java.util.List;

/**
 * A geometry of a WFS feature in a spatial reference (WKID).
 */
public interface AbstractGeometry {

	int getWkid();

	void setWkid(int wkid);

	/** Projects the geometry in place from one spatial reference to another. */
	boolean transform(int fromWkid, int toWkid, List<String> errorMessages);

	/** The geometry as the given type, or null when it can't be one. */
	AbstractGeometry convertGeometryTypeTo(EsriFeatureTypeEnum type);

	/** Writes the geometry into a JSON object (or array). */
	boolean print2Json(Object json, List<String> errorMessages);

	String getOGCFilterString(String geomFieldName, String version, List<String> errorMessages);

	String print2Gml();

	EsriFeatureTypeEnum getEsriGeometryType();

	Extent getFullExtent(List<String> errorMessages);
}
