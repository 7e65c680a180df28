/*
 * Turns a geometry string into an AbstractGeometry. It first tries a four-part delimited text,
 * read as an extent. Failing that, it parses the text as JSON and asks each shape parser in a
 * fixed order, returning the first non-null result. The result is null when the JSON is malformed
 * or no parser matches. Each parser takes the reference id from a nested object in the input,
 * falling back to outputWkid when it is absent, and swaps x and y when isReverse is set.
 */
package com.esri.gw.tools.wfs;

import com.esri.gw.tools.wfs.geom.AbstractGeometry;
import com.esri.gw.tools.wfs.geom.Extent;
import com.esri.gw.tools.wfs.geom.Line;
import com.esri.gw.tools.wfs.geom.Multipoint;
import com.esri.gw.tools.wfs.geom.Point;
import com.esri.gw.tools.wfs.geom.Polygon;
import com.esri.gw.tools.wfs.geom.Polyline;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class JsonGeometryParser {

	// Obfuscated string table, decoded once at class load
	private static final String[] STRINGS = { decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode("") };

	public JsonGeometryParser() {
		super();
	}

	/**
	 * Same position-mod-5 XOR scheme as elsewhere, with its own masks; position 4 uses 69.
	 */
	private static String decode(final String encoded) {
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 57;
				break;
			case 1:
				mask = 8;
				break;
			case 2:
				mask = 30;
				break;
			case 3:
				mask = 15;
				break;
			default:
				mask = 69;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public AbstractGeometry parse(final String jsonString, final int outputWkid,
			final boolean isReverse) {

		// A null input skips the delimited attempt and goes straight to JSON parsing.
		if (jsonString != null) {
			try {
				String[] parts = jsonString.split("");
				// Exactly four parts are needed; any other count falls through to JSON. Any
				// exception, such as a non-numeric part, is swallowed, so JSON text also ends up
				// on the JSON path. The delimited form carries no reference id, so outputWkid is
				// used directly.
				if (parts.length == 4) {
					double xmin = Double.valueOf(parts[0]);
					double ymin = Double.valueOf(parts[1]);
					double xmax = Double.valueOf(parts[2]);
					double ymax = Double.valueOf(parts[3]);
					// With isReverse, input 1,2,3,4 gives xmin=2, ymin=1, xmax=4, ymax=3.
					if (isReverse) {
						double tmp;
						tmp = xmin;
						xmin = ymin;
						ymin = tmp;
						tmp = xmax;
						xmax = ymax;
						ymax = tmp;
					}
					return new Extent(outputWkid, xmin, ymin, xmax, ymax);
				}
			} catch (Exception e) {
			}
		}

		try {
			final JSONObject jsonObject = new JSONObject(jsonString);

			AbstractGeometry returnGeometry;

			// Each parser returns null when its required keys are missing, so the first one to
			// succeed wins. An object that holds both extent and point keys becomes an Extent. One
			// that holds both a path array and a ring array becomes a Polyline.
			returnGeometry = parseExtent(jsonObject, outputWkid, isReverse);
			if (returnGeometry != null) {
				return returnGeometry;
			}

			returnGeometry = parsePoint(jsonObject, outputWkid, isReverse);
			if (returnGeometry != null) {
				return returnGeometry;
			}

			returnGeometry = parseMultiPoint(jsonObject, outputWkid, isReverse);
			if (returnGeometry != null) {
				return returnGeometry;
			}

			returnGeometry = parseUnsupportedType(jsonObject, outputWkid,
					isReverse);
			if (returnGeometry != null) {
				return returnGeometry;
			}

			returnGeometry = parsePolyline(jsonObject, outputWkid, isReverse);
			if (returnGeometry != null) {
				return returnGeometry;
			}

			returnGeometry = parsePolygon(jsonObject, outputWkid, isReverse);
			if (returnGeometry != null) {
				return returnGeometry;
			}

			returnGeometry = parseUnsupportedKind(jsonObject, outputWkid,
					isReverse);
			if (returnGeometry != null) {
				return returnGeometry;
			}

			returnGeometry = parseUnsupportedShape(jsonObject, outputWkid,
					isReverse);
			if (returnGeometry != null) {
				return returnGeometry;
			}
		} catch (JSONException e) {

		}

		// Reached when the JSON cannot be parsed or no parser produced a geometry.
		return null;
	}

	private AbstractGeometry parseExtent(final JSONObject jsonObject,
			final int outputWkid, final boolean isReverse) {
		AbstractGeometry returnGeom = null;

		double xmin;
		double ymin;
		double xmax;
		double ymax;

		try {
			// All four bounds are required. If any is missing or not numeric, this returns null so
			// parse tries the next shape.
			xmin = jsonObject.getDouble(STRINGS[9]);
			ymin = jsonObject.getDouble(STRINGS[10]);
			xmax = jsonObject.getDouble(STRINGS[8]);
			ymax = jsonObject.getDouble(STRINGS[11]);
		} catch (JSONException e) {
			return null;
		}

		int wkid = -1;
		{
			wkid = readWkid(jsonObject);
			// -1 from readWkid means no id was found, so the caller's outputWkid is used.
			wkid = wkid != -1 ? wkid : outputWkid;

			if (isReverse) {
				double tmp;
				tmp = xmin;
				xmin = ymin;
				ymin = tmp;
				tmp = xmax;
				xmax = ymax;
				ymax = tmp;
			}
		}
		returnGeom = new Extent(wkid, xmin, ymin, xmax, ymax);

		return returnGeom;
	}

	private AbstractGeometry parsePoint(final JSONObject jsonObject,
			final int outputWkid, final boolean isReverse) {
		AbstractGeometry returnGeom = null;

		double x;
		double y;
		try {
			// Both coordinates are required; otherwise this returns null.
			x = jsonObject.getDouble("");
			y = jsonObject.getDouble("");
		} catch (JSONException e) {
			return null;
		}
		try {
			jsonObject.getDouble("");
		} catch (JSONException e) {
		}

		int wkid = -1;
		{
			wkid = readWkid(jsonObject);
			wkid = wkid != -1 ? wkid : outputWkid;
		}

		if (isReverse) {
			double tmp;
			tmp = x;
			x = y;
			y = tmp;
		}

		returnGeom = new Point(wkid, x, y);

		return returnGeom;
	}

	private AbstractGeometry parseMultiPoint(final JSONObject jsonObject,
			final int outputWkid, final boolean isReverse) {
		AbstractGeometry returnGeom = null;

		try {
			jsonObject.getBoolean(STRINGS[13]);
		} catch (JSONException e) {
		}
		try {
			jsonObject.getBoolean(STRINGS[14]);
		} catch (JSONException e) {
		}

		int wkid = readWkid(jsonObject);
		wkid = wkid != -1 ? wkid : outputWkid;

		// Points that fail are skipped one by one, without dropping the whole multipoint. For
		// [[1,2],"x",[3]], only (1,2) is kept, because "x" is not an array and [3] has no y.
		List<Point> points = new ArrayList<Point>();
		try {
			JSONArray pointArray = jsonObject.getJSONArray(STRINGS[12]);
			for (int cc = 0; cc < pointArray.length(); cc++) {

				try {
					JSONArray singlePoint = pointArray.getJSONArray(cc);
					singlePoint.length();

					double x = singlePoint.getDouble(0);
					double y = singlePoint.getDouble(1);

					try {
						singlePoint.getDouble(2);
					} catch (JSONException e) {
					}

					if (isReverse) {
						double tmp;
						tmp = x;
						x = y;
						y = tmp;
					}

					Point newPoint = new Point(wkid, x, y);
					points.add(newPoint);
				} catch (JSONException e) {
				}
			}
		} catch (JSONException e) {
		}

		// A Multipoint is returned only if at least one point survived. Otherwise null lets parse
		// try the next shape.
		if (points.size() > 0) {
			Multipoint multipoint = new Multipoint(wkid);
			for (Point point : points) {
				multipoint.addPoint(point);
			}
			returnGeom = multipoint;
		}

		return returnGeom;
	}

	private AbstractGeometry parseUnsupportedType(final JSONObject jsonObject,
			final int outputWkid, final boolean isReverse) {
		return null;
	}

	private AbstractGeometry parsePolyline(final JSONObject jsonObject,
			final int outputWkid, final boolean isReverse) {
		AbstractGeometry returnGeom = null;

		try {
			jsonObject.getBoolean(STRINGS[4]);
		} catch (JSONException e) {
		}
		try {
			jsonObject.getBoolean(STRINGS[5]);
		} catch (JSONException e) {
		}

		int wkid = readWkid(jsonObject);
		wkid = wkid != -1 ? wkid : outputWkid;

		// A bad point anywhere in a path jumps past pathList.add, so that whole path is dropped
		// while the other paths are kept. An empty path still adds an empty Line.
		List<Line> pathList = new ArrayList<Line>();
		try {
			JSONArray pathsArray = jsonObject.getJSONArray(STRINGS[3]);
			for (int cc = 0; cc < pathsArray.length(); cc++) {

				try {
					JSONArray singlePath = pathsArray.getJSONArray(cc);
					Line currentLine = new Line(wkid);
					for (int dd = 0; dd < singlePath.length(); dd++) {
						JSONArray singlePoint = singlePath.getJSONArray(dd);
						singlePoint.length();

						double x = singlePoint.getDouble(0);
						double y = singlePoint.getDouble(1);

						try {
							singlePoint.getDouble(2);
						} catch (JSONException e) {
						}

						if (isReverse) {
							double tmp;
							tmp = x;
							x = y;
							y = tmp;
						}

						Point newPoint = new Point(wkid, x, y);
						currentLine.addPoint(newPoint);
					}
					pathList.add(currentLine);
				} catch (JSONException e) {
				}
			}
		} catch (JSONException e) {
		}

		// A Polyline is returned if any path was kept, even an empty one. For example, a path
		// array holding one empty path gives a Polyline with one empty Line.
		if (pathList.size() > 0) {
			Polyline polyline = new Polyline(wkid);
			for (Line finishedLine : pathList) {
				polyline.addLine(finishedLine);
			}
			returnGeom = polyline;
		}

		return returnGeom;
	}

	private AbstractGeometry parsePolygon(final JSONObject jsonObject,
			final int outputWkid, final boolean isReverse) {
		AbstractGeometry returnGeom = null;

		try {
			jsonObject.getBoolean(STRINGS[1]);
		} catch (JSONException e) {
		}
		try {
			jsonObject.getBoolean(STRINGS[0]);
		} catch (JSONException e) {
		}

		int wkid = readWkid(jsonObject);
		wkid = wkid != -1 ? wkid : outputWkid;

		// Ring handling matches parsePolyline, including dropping a whole ring on a bad point. It
		// is reached only when parsePolyline returned null.
		List<Line> pathList = new ArrayList<Line>();
		try {
			JSONArray pathsArray = jsonObject.getJSONArray(STRINGS[2]);
			for (int cc = 0; cc < pathsArray.length(); cc++) {

				try {
					JSONArray singlePath = pathsArray.getJSONArray(cc);
					Line currentLine = new Line(wkid);
					for (int dd = 0; dd < singlePath.length(); dd++) {
						JSONArray singlePoint = singlePath.getJSONArray(dd);
						singlePoint.length();

						double x = singlePoint.getDouble(0);
						double y = singlePoint.getDouble(1);

						try {
							singlePoint.getDouble(2);
						} catch (JSONException e) {
						}

						if (isReverse) {
							double tmp;
							tmp = x;
							x = y;
							y = tmp;
						}

						Point newPoint = new Point(wkid, x, y);
						currentLine.addPoint(newPoint);
					}
					pathList.add(currentLine);
				} catch (JSONException e) {
				}
			}
		} catch (JSONException e) {
		}

		// A Polygon is returned only when at least one ring was kept.
		if (pathList.size() > 0) {
			Polygon polygon = new Polygon(wkid);
			for (Line finishedLine : pathList) {
				polygon.addLine(finishedLine);
			}
			returnGeom = polygon;
		}

		return returnGeom;
	}

	private AbstractGeometry parseUnsupportedKind(final JSONObject jsonObject,
			final int outputWkid, final boolean isReverse) {
		return null;
	}

	private AbstractGeometry parseUnsupportedShape(final JSONObject jsonObject,
			final int outputWkid, final boolean isReverse) {
		return null;
	}

	/**
	 * Returns -1 when the nested object or its integer entry is missing. Callers treat -1 as "use
	 * outputWkid", so an explicit -1 in the input also falls back.
	 */
	private int readWkid(final JSONObject jsonObject) {
		int wkid = -1;

		try {
			JSONObject childObject = jsonObject.getJSONObject(STRINGS[6]);
			wkid = childObject.getInt(STRINGS[7]);
		} catch (JSONException e) {
			// entry missing: keep -1
		}

		return wkid;
	}

}
