/*
 * Holds a polyline as a list of Line paths that all share one WKID. Projection, JSON and GML
 * output and the extent are each worked out path by path and then combined, and filters use only
 * the bounding box. Conversion to points or polygons rebuilds the geometry from the vertices or
 * from each path's own polygon conversion.
 */
package com.esri.gw.tools.wfs.geom;

import com.esri.gw.tools.wfs.EsriFeatureTypeEnum;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A polyline of one or more lines (paths).
 */
public class Polyline implements AbstractGeometry {
	int wkid;
	/**
	 * Null until the first addLine call, so every method checks for null before looping.
	 */
	List<Line> lines;

	private static final String jsonKey = "";

	public Polyline(int inWkid) {
		wkid = inWkid;
	}

	public List<Line> getLines() {
		return lines;
	}

	/**
	 * The list is created even when the line is null, but a null line is never added.
	 */
	public void addLine(Line line) {
		if (lines == null) {
			lines = new ArrayList<Line>();
		}
		if (line != null) {
			lines.add(line);
		}
	}

	@Override
	public int getWkid() {
		return wkid;
	}

	@Override
	public void setWkid(int inWkid) {
		wkid = inWkid;
	}

	@Override
	public boolean transform(int fromWkid, int toWkid, List<String> errorMessages) {
		if (lines != null) {
			for (Line line : lines) {
				// Stops at the first path that fails to project; earlier paths stay projected and
				// the polyline keeps its old WKID.
				if (!line.transform(fromWkid, toWkid, errorMessages)) {
					return false;
				}
			}
		}
		setWkid(toWkid);
		return true;
	}

	@Override
	public AbstractGeometry convertGeometryTypeTo(EsriFeatureTypeEnum feType) {
		switch (feType) {
		case esriGeometryPolyline:
			return this;
		case esriGeometryPoint:
		case esriGeometryMultipoint:
			// Collects every vertex of every path in order; a single point is obtained by
			// converting that multipoint further.
			Multipoint mPoints = new Multipoint(wkid);
			if (lines != null) {
				for (Line line : lines) {
					if (line.getPoints() != null) {
						for (Point pt : line.getPoints()) {
							mPoints.addPoint(pt);
						}
					}
				}
			}
			return (feType == EsriFeatureTypeEnum.esriGeometryMultipoint) ? mPoints
					: mPoints.convertGeometryTypeTo(feType);
		case esriGeometryPolygon:
			MultiPolygon mpg = new MultiPolygon(wkid);
			if (lines != null) {
				for (Line line : lines) {
					// Each path's own polygon conversion is expected to return a MultiPolygon, and
					// all of its polygons are merged into one result.
					List<Polygon> polygons = ((MultiPolygon) line.convertGeometryTypeTo(feType)).getPolygons();
					if (polygons != null) {
						for (Polygon pg : polygons) {
							mpg.addPolygon(pg);
						}
					}
				}
			}
			return mpg;
		default:
			return null;
		}
	}

	@Override
	public boolean print2Json(Object jsonObj, List<String> errorMessages) {
		boolean success = true;
		if (lines != null) {
			JSONArray jsonPaths = new JSONArray();
			for (Line line : lines) {
				// Every path is written even after one fails, so all of their errors are
				// collected; the paths are stored under the key only when all of them succeed.
				if (!line.print2Json(jsonPaths, errorMessages)) {
					success = false;
				}
			}
			if (success) {
				((JSONObject) jsonObj).put(jsonKey, jsonPaths);
			}
		}
		// With no paths, nothing is written and the result is true.
		return success;
	}

	@Override
	public String getOGCFilterString(String geomFieldName, String version, List<String> errorMessages) {
		// The spatial filter is the bounding box of all paths, not the exact line.
		return getFullExtent(errorMessages).getOGCFilterString(geomFieldName, version, errorMessages);
	}

	@Override
	public String print2Gml() {
		StringBuilder buf = new StringBuilder();
		if (lines != null) {
			for (Line line : lines) {
				buf.append(line.print2Gml());
			}
		}
		return buf.toString();
	}

	@Override
	public EsriFeatureTypeEnum getEsriGeometryType() {
		return EsriFeatureTypeEnum.esriGeometryPolyline;
	}

	@Override
	public Extent getFullExtent(List<String> errorMessages) {
		// Stays unset (NaN bounds) when there are no paths or none of them has an extent.
		Extent fullE = new Extent(wkid);
		if (lines != null) {
			for (Line line : lines) {
				fullE.addExtent(line.getFullExtent(errorMessages), errorMessages);
			}
		}
		return fullE;
	}
}
