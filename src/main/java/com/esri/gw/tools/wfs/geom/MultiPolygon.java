/*
 * Represents a polygon geometry as a list of `Polygon` objects, each holding its rings as `Line`
 * objects. `transform` and `getFullExtent` delegate to each polygon in turn. The JSON and GML
 * writers flatten every ring of every polygon into one sequence. `convertGeometryTypeTo` reuses
 * the ring and `Point` objects rather than copying them.
 */
package com.esri.gw.tools.wfs.geom;

import com.esri.gw.tools.wfs.EsriFeatureTypeEnum;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MultiPolygon implements AbstractGeometry {
	int wkid;
	/**
	 * Stays null until `addPolygon` or `setPolygons` is called; `size()`, `transform` and
	 * `print2Gml` read it directly, so they need a non-null list.
	 */
	List<Polygon> polygons;
	/**
	 * Indices 0–11 are the pieces joined by `print2Gml`; index 12 is the key `print2Json` writes
	 * under.
	 */
	private static final String[] gmlStrings = { decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode("") };

	// Strings are kept XOR-masked with a five-step key and unmasked once when the class loads.
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int mask;
			// Position i uses the mask for i % 5, so the sixth character reuses the first mask.
			switch (i % 5) {
			case 0:
				mask = 28;
				break;
			case 1:
				mask = 121;
				break;
			case 2:
				mask = 85;
				break;
			case 3:
				mask = 93;
				break;
			default:
				mask = 39;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}
	
	public MultiPolygon() {
		wkid = -1;
		polygons = null;
	}

	public MultiPolygon(int inWkid) {
		wkid = inWkid;
		polygons = null;
	}

	public int size() {
		return polygons.size();
	}

	public List<Polygon> getPolygons() {
		return polygons;
	}

	public void setPolygons(List<Polygon> inPolygons) {
		polygons = inPolygons;
	}

	/**
	 * As in `Line.addPoint`, the list is created even when `pg` is null, and null polygons are not
	 * stored.
	 */
	public void addPolygon(Polygon pg) {
		if (polygons == null) {
			polygons = new ArrayList<Polygon>();
		}
		if (pg == null) {
			return;
		}
		polygons.add(pg);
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
		// Stops at the first polygon that fails: earlier polygons keep their projected
		// coordinates, and this object's `wkid` is not updated.
		for (Polygon pg : polygons) {
			if (!pg.transform(fromWkid, toWkid, errorMessages)) {
				return false;
			}
		}
		this.setWkid(toWkid);
		return true;
	}

	@Override
	public AbstractGeometry convertGeometryTypeTo(EsriFeatureTypeEnum feType) {
		switch (feType) {
		// Returns the first point found while scanning polygons, then rings, then points in order;
		// a ring with no points is passed over.
		case esriGeometryPoint:
			if (polygons != null) {
				for (Polygon pg : polygons) {
					List<Line> lines = pg.getLines();
					if (lines != null) {
						for (Line ln : lines) {
							for (Point pt : ln.getPoints()) {
								return pt;
							}
						}
					}
				}
			}
			return null;
		// Null polygons, ring lists, point lists and points are all skipped; the result shares the
		// original `Point` objects.
		case esriGeometryMultipoint:
			Multipoint mPoints = new Multipoint(wkid);
			if (polygons != null) {
				for (Polygon pg : polygons) {
					if (pg != null) {
						List<Line> lines = pg.getLines();
						if (lines != null) {
							for (Line ln : lines) {
								List<Point> points = ln.getPoints();
								if (points != null) {
									for (Point pt : points) {
										if (pt != null)
											mPoints.addPoint(pt);
									}
								}
							}
						}
					}
				}
			}
			return mPoints;
		// Every ring is added to one `Polyline`, so the grouping into polygons is lost while each
		// ring keeps its closing point.
		case esriGeometryPolyline:
			Polyline pls = new Polyline(wkid);
			if (polygons != null) {
				for (Polygon pg : polygons) {
					List<Line> lines = pg.getLines();
					for (Line ln : lines) {
						pls.addLine(ln);
					}
				}
			}
			return pls;
		case esriGeometryPolygon:
			return this;
		default:
			return null;
		}
	}

	@Override
	public boolean print2Json(Object jsonObj, List<String> errorMessages) {
		boolean success = true;
		if (polygons != null) {
			JSONArray jsonPolygons = new JSONArray();
			// All rings of all polygons go into one flat array; two polygons with one and two
			// rings give three entries.
			for (Polygon pg : polygons) {
				List<Line> lines = pg.getLines();
				if (lines != null) {
					for (Line line : lines) {
						// `Line.print2Json` appends a ring only when it succeeds, so a failed ring
						// adds nothing and later rings are still tried.
						if (line.print2Json(jsonPolygons, errorMessages)) {
						} else {
							success = false;
						}
					}
				}
			}
			// `jsonObj` must be a `JSONObject`; the array is stored only when every ring
			// succeeded.
			if (success) {
				((JSONObject) jsonObj).put(gmlStrings[12], jsonPolygons);
			}
		}
		return success;
	}

	@Override
	public String getOGCFilterString(String geomFieldName, String version,
			List<String> errorMessages) {
		return null;
	}

	@Override
	public String print2Gml() {
		// Layout is piece 7, then for each ring pieces 10,4,1,3,2, its coordinates and pieces
		// 0,8,6,5,11, and finally piece 9; a polygon with no rings adds nothing.
		String gmlString = "";
		gmlString = gmlString + gmlStrings[7];
		for (Polygon pg : polygons) {
			List<Line> lines = pg.getLines();
			for (Line line : lines) {
				gmlString += gmlStrings[10] + gmlStrings[4] + gmlStrings[1] + gmlStrings[3] + gmlStrings[2];
				List<Point> pts = line.getPoints();
				for (int i = 0; i < pts.size(); i++) {
					Point pt = pts.get(i);
					if (i != 0)
						gmlString += " ";
					gmlString += pt.getX() + " " +
							pt.getY();
				}
				gmlString = gmlString + gmlStrings[0] + gmlStrings[8] + gmlStrings[6] + gmlStrings[5] + gmlStrings[11];
			}
		} 
		return gmlString + gmlStrings[9];
	}
	
	@Override
	public EsriFeatureTypeEnum getEsriGeometryType() {
		return EsriFeatureTypeEnum.esriGeometryPolygon;
	}

	@Override
	public Extent getFullExtent(List<String> errorMessages) {
		// Starts from an `Extent` in this object's `wkid` and merges each polygon's extent into
		// it.
		Extent fullE = new Extent(wkid);
		if (polygons != null) {
			for (Polygon pg : polygons) {
				Extent pgE = pg.getFullExtent(errorMessages);
				fullE.addExtent(pgE, errorMessages);
			}
		}
		return fullE;
	}

}
