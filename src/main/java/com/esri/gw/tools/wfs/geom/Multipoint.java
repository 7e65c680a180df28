/*
 * Holds an unordered set of independent points under one `wkid`, which is -1 when unset. Unlike
 * the ring-based types, `transform` projects each point separately from the point's own spatial
 * reference. `print2Json` writes the point arrays under `jsonKey`. The OGC filter is built from
 * the bounding extent of all points, and no GML is produced.
 */
package com.esri.gw.tools.wfs.geom;

import com.esri.gw.tools.wfs.EsriFeatureTypeEnum;
import com.esri.gw.tools.wfs.SRTransformations;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Multipoint implements AbstractGeometry {
	int wkid;
	List<Point> points;
	/**
	 * Property name under which `print2Json` stores the point array.
	 */
	private static final String jsonKey = decode("");

	// The key is kept XOR-masked with a five-step key and unmasked once when the class loads.
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int mask;
			switch (i % 5) {
			case 0:
				// Position i uses the mask for i % 5, so the sixth character reuses the first
				// mask.
				mask = 90;
				break;
			case 1:
				mask = 43;
				break;
			case 2:
				mask = 16;
				break;
			case 3:
				mask = 108;
				break;
			default:
				mask = 123;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}
	
	public Multipoint() {
		wkid = -1;
	}
	
	public Multipoint(int inWkid) {
		wkid = inWkid;
	}

	public List<Point> getPoints() {
		return points;
	}
	
	public void setPoints(List<Point> inPoints) {
		points = inPoints;
	}
	
	/**
	 * The list is created even when `pt` is null, and null points are not stored.
	 */
	public void addPoint(Point pt) {
		if (points == null) {
			points = new ArrayList<Point>();
		}
		if (pt == null) {
			return;
		}
		points.add(pt);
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
	public boolean transform(int fromWkid, int toWkid,
			List<String> errorMessages) {
		// `fromWkid` is not read here. On the first failure the method returns false, leaving
		// earlier points projected and this object's `wkid` unchanged.
		for (Point pt : points) {
			// One point per call: a two-element x,y array with a point count of 1.
			double[] coords = new double[2];
			coords[0] = pt.getX();
			coords[1] = pt.getY();
			// each point is projected from its own spatial reference
			int wkid2transform = pt.getWkid();

			boolean projOK = SRTransformations.project(coords, 1,
					wkid2transform, toWkid, errorMessages);
			if (projOK) {
				pt.setX(coords[0]);
				pt.setY(coords[1]);
				pt.setWkid(toWkid);
			} else {
				return false;
			}
		}
		this.setWkid(toWkid);
		return true;
	}

	@Override
	public AbstractGeometry convertGeometryTypeTo(EsriFeatureTypeEnum feType) {
		switch (feType) {
		case esriGeometryPoint:
			if (points != null) {
				// Returns the first point, or null when the list is null or empty.
				for (Point pt : points) {
					return pt;
				}
			}
			return null;
		case esriGeometryMultipoint:
			return this;
		case esriGeometryPolyline:
			// Points keep their order and become one `Line` inside the `Polyline`; a null list
			// gives a `Polyline` with no lines.
			Polyline pls = new Polyline(wkid);
			if (points != null) {
				Line ln = new Line(wkid);
				for (Point pt : points) {
					ln.addPoint(pt);
				}
				pls.addLine(ln);
				return pls;
			}
			return pls;
		// Closes the ring by re-adding the first point, so A,B,C becomes A,B,C,A. A non-null list
		// needs at least one point for `points.get(0)`.
		case esriGeometryPolygon:
			MultiPolygon mpg = new MultiPolygon(wkid);
			if (points != null) {
				Polygon pg = new Polygon(wkid);

				Line ln = new Line(wkid);
				for (Point pt : points) {
					ln.addPoint(pt);
				}
				ln.addPoint(points.get(0));
				pg.addLine(ln);
				mpg.addPolygon(pg);
				return mpg;
			}
			return mpg;
		default:
			return null;
		}
	}

	@Override
	public boolean print2Json(Object jsonObj, List<String> errorMessages) {
		boolean success = true;
		if (points != null) {
			// Each point writes into its own array. `jsonObj` must be a `JSONObject`, and the key
			// is set only when every point succeeded.
			JSONArray jsonPoints = new JSONArray();
			for (Point pt : points) {
				JSONArray jsonPoint = new JSONArray();
				if (pt.print2Json(jsonPoint, errorMessages)) {
					jsonPoints.put(jsonPoint);
				} else {
					success = false;
				}
			}
			if (success) {
				((JSONObject) jsonObj).put(jsonKey, jsonPoints);
			}
		}
		return success;
	}

	@Override
	public String getOGCFilterString(String geomFieldName, String version,
			List<String> errorMessages) {
		// The filter describes the bounding extent of all points, not the individual points.
		return getFullExtent(errorMessages).getOGCFilterString(geomFieldName, version, errorMessages);
	}

	@Override
	public String print2Gml() {
		return "";
	}

	@Override
	public EsriFeatureTypeEnum getEsriGeometryType() {
		return EsriFeatureTypeEnum.esriGeometryMultipoint;
	}

	@Override
	public Extent getFullExtent(List<String> errorMessages) {
		// Starts from an `Extent` in this object's `wkid` and merges each point's extent into it.
		Extent fullE = new Extent(wkid);
		if (points != null) {
			for (Point pt : points) {
				Extent pntE = pt.getFullExtent(errorMessages);
				fullE.addExtent(pntE, errorMessages);
			}
		}
		return fullE;
	}

}
