/*
 * Implements a polyline part as an ordered list of points in one spatial reference, held in
 * `wkid`, which is -1 when unset. `transform` packs the coordinates into one flat array, projects
 * them through `SRTransformations`, and writes them back into the same `Point` objects.
 * `convertGeometryTypeTo` rewraps those same `Point` instances as a point, multipoint, polyline or
 * closed polygon ring. The JSON, GML and extent methods each walk the point list in order.
 */
package com.esri.gw.tools.wfs.geom;

import com.esri.gw.tools.wfs.EsriFeatureTypeEnum;
import com.esri.gw.tools.wfs.SRTransformations;
import com.esri.gw.util.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class Line implements AbstractGeometry {
	int wkid;
	/**
	 * Stays null until `addPoint` or `setPoints` is called; `size()` reports 0 for a null list.
	 */
	List<Point> points;
	
	public Line() {
		wkid = -1;
	}
	
	public Line(int inWkid) {
		wkid = inWkid;
	}
	
	public List<Point> getPoints() {
		return points;
	}
	
	public void setPoints(List<Point> inPoints){
		points = inPoints;
	}
	
	/**
	 * The list is created before the null check, so `addPoint(null)` turns a null list into an
	 * empty one without adding anything.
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
	
	public int size() {
		if (points != null) {
			return points.size();
		} else {
			return 0;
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
	public boolean transform(int fromWkid, int toWkid,
			List<String> errorMessages) {
		// Coordinates are interleaved as x0,y0,x1,y1,…; for three points the array has length 6
		// and `index` ends at 6.
		double[] coords = new double[points.size() * 2];
		int index = 0;
		for (Point pt : points) {
			coords[index++] = pt.x;
			coords[index++] = pt.y;
		}
		boolean projOK = SRTransformations.project(coords, points.size(),
				fromWkid, toWkid, errorMessages);
		// Points and `wkid` are only updated when projection succeeds; on failure the projected
		// array is dropped and the line keeps its old coordinates.
		if (projOK) {
			index = 0;
			for (Point pt : points) {
				pt.x = coords[index++];
				pt.y = coords[index++];
				pt.wkid = toWkid;
			}
			this.setWkid(toWkid);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public AbstractGeometry convertGeometryTypeTo(EsriFeatureTypeEnum feType) {
		switch (feType) {
		// Returns the first point, because the loop exits on its first pass, or null when the list
		// is null or empty.
		case esriGeometryPoint:
			if (points != null) {
				for (Point pt : points) {
					return pt;
				}
			}
			return null;
		// Null entries are skipped, and the multipoint holds the same `Point` objects as this
		// line.
		case esriGeometryMultipoint:
			Multipoint mPoints = new Multipoint(wkid);
			if (points != null) {
				for (Point pt : points) {
					if (pt != null)
						mPoints.addPoint(pt);
				}
			}
			return mPoints;
		case esriGeometryPolyline:
			// Wraps this `Line` itself, not a copy.
			Polyline pls = new Polyline(wkid);
			pls.addLine(this);
			return pls;
		// For points A,B,C the ring becomes A,B,C,A; a null or empty list yields a `MultiPolygon`
		// whose polygon list is still null.
		case esriGeometryPolygon:
			MultiPolygon mpg = new MultiPolygon(wkid);
			if (points != null && !points.isEmpty()) {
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
		// A null list writes nothing and still reports success.
		if (points != null) {
			JSONArray jsonLine = new JSONArray();
			for (Point pt : points) {
				JSONArray jsonPoint = new JSONArray();
				if (pt.print2Json(jsonPoint, errorMessages)) {
					jsonLine.put(jsonPoint);
				} else {
					success = false;
				}
			}
			// Every point is still tried, so each failure can add its messages. The line array is
			// appended to `jsonObj`, which must be a `JSONArray`, only when all points succeeded.
			if (success) {
				((JSONArray) jsonObj).put(jsonLine);
			}
		}
		return success;
	}

	@Override
	public String getOGCFilterString(String geomFieldName, String version,
			List<String> errorMessages) {
		return null;
	}

	private static final String[] gmlStrings = { decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode("") };

	// Strings are kept XOR-masked with a five-step key and unmasked once when the class loads.
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 116;
				break;
			case 1:
				mask = 73;
				break;
			case 2:
				mask = 77;
				break;
			case 3:
				mask = 49;
				break;
			default:
				mask = 91;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}

	@Override
	public String print2Gml() {
		String gmlString = "";
		// Output is pieces 0,1,4,2, then the coordinates, then pieces 3,6,5,7; two points give "x1
		// y1 x2 y2" separated by single spaces.
		gmlString = gmlString + gmlStrings[0] + gmlStrings[1] + gmlStrings[4] + gmlStrings[2];
		for (int i = 0; i < points.size(); i++) {
			Point pt = points.get(i);
			if (i != 0)
				gmlString += " ";
			gmlString += pt.getX() + " " + pt.getY();
		}
		gmlString = gmlString + gmlStrings[3] + gmlStrings[6] + gmlStrings[5] + gmlStrings[7];
		return gmlString;
	}

	@Override
	public EsriFeatureTypeEnum getEsriGeometryType() {
		return EsriFeatureTypeEnum.esriGeometryPolyline;
	}

	@Override
	public Extent getFullExtent(List<String> errorMessages) {
		// Starts from an `Extent` in this line's `wkid` and merges each point's extent into it
		// with `addExtent`.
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
