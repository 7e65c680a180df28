/*
 * Holds a bounding box that grows by merging other extents, projecting them into its own spatial
 * reference first. It can be widened, turned into a closed polygon ring, and written as JSON, GML
 * or a bounding-box filter. Other geometries build their full extent by starting from an empty
 * Extent and calling addExtent once per part.
 */
package com.esri.gw.tools.wfs.geom;

import com.esri.gw.tools.wfs.EsriFeatureTypeEnum;
import com.esri.gw.tools.wfs.SRTransformations;
import com.esri.gw.util.json.JSONObject;
import com.esri.gw.util.json.JSONWriter;

import java.util.List;

/**
 * A bounding box in a spatial reference (WKID); its bounds are NaN until it holds one.
 */
public class Extent implements AbstractGeometry {
	int wkid;
	/**
	 * NaN marks an unset bound; isSet requires all four bounds to be numbers.
	 */
	double xmin = Double.NaN;
	double ymin = Double.NaN;
	double xmax = Double.NaN;
	double ymax = Double.NaN;

	private static final String[] STRINGS = { "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "" };

	public Extent(int wkid) {
		this.wkid = wkid;
	}

	public Extent(int wkid, double xmin, double ymin, double xmax, double ymax) {
		this.wkid = wkid;
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	public double getXMin() {
		return xmin;
	}

	public double getYMin() {
		return ymin;
	}

	public double getXMax() {
		return xmax;
	}

	public double getYMax() {
		return ymax;
	}

	private boolean isSet() {
		return !(Double.isNaN(xmin) || Double.isNaN(ymin) || Double.isNaN(xmax) || Double.isNaN(ymax));
	}

	/**
	 * Grows this extent to hold another, projected first into this extent's spatial reference.
	 */
	public void addExtent(Extent other, List<String> errorMessages) {
		// Null or unset extents leave this one unchanged, so empty parts do not disturb a merged
		// extent.
		if (other == null || !other.isSet()) {
			return;
		}
		Extent ext = other;
		// Projection happens only when both spatial references are known and differ; a copy is
		// projected so the other extent keeps its values. If the projection fails, nothing is
		// merged.
		if (wkid != -1 && other.wkid != -1 && other.wkid != wkid) {
			ext = new Extent(other.wkid, other.xmin, other.ymin, other.xmax, other.ymax);
			if (!ext.transform(other.wkid, wkid, errorMessages)) {
				return;
			}
		}
		// The first real extent is copied as it is; later ones widen it, e.g. (0,0,10,10) merged
		// with (5,-2,20,4) gives (0,-2,20,10).
		if (!isSet()) {
			xmin = ext.xmin;
			ymin = ext.ymin;
			xmax = ext.xmax;
			ymax = ext.ymax;
		} else {
			xmin = Math.min(xmin, ext.xmin);
			ymin = Math.min(ymin, ext.ymin);
			xmax = Math.max(xmax, ext.xmax);
			ymax = Math.max(ymax, ext.ymax);
		}
	}

	/** True when the extent has no width or no height (a point or a straight line). */
	public boolean isTrivial() {
		// An unset extent is not trivial, because NaN differences never equal zero.
		return xmax - xmin == 0 || ymax - ymin == 0;
	}

	/**
	 * Widens the extent by the percent of its width and height; a side of no length by the percent of its
	 * coordinate (at least of 1).
	 */
	public void enlargeByPercent(int percent) {
		// Each side moves by half the percent, so the total size grows by the full percent: width
		// 20 from 10 to 30 at 10 percent gives dx 1, so 9 to 31. A zero width at x 50 gives dx
		// 2.5; at x 0 the floor of 1 gives dx 0.05.
		double w = xmax - xmin;
		double h = ymax - ymin;
		double dx = ((w > 0) ? w : Math.max(Math.abs(xmin), 1)) * percent / 200.0;
		double dy = ((h > 0) ? h : Math.max(Math.abs(ymin), 1)) * percent / 200.0;
		xmin -= dx;
		xmax += dx;
		ymin -= dy;
		ymax += dy;
	}

	@Override
	public int getWkid() {
		return wkid;
	}

	@Override
	public void setWkid(int wkid) {
		this.wkid = wkid;
	}

	@Override
	public boolean transform(int fromWkid, int toWkid, List<String> errorMessages) {
		// The bounds are projected in a separate array and copied back only on success, so a
		// failed projection leaves the extent and its WKID as they were.
		double[] pts = { xmin, ymin, xmax, ymax };
		if (!SRTransformations.project(pts, 2, fromWkid, toWkid, errorMessages)) {
			return false;
		}
		xmin = pts[0];
		ymin = pts[1];
		xmax = pts[2];
		ymax = pts[3];
		setWkid(toWkid);
		return true;
	}

	@Override
	public AbstractGeometry convertGeometryTypeTo(EsriFeatureTypeEnum type) {
		switch (type) {
		case esriGeometryEnvelope:
			return this;
		case esriGeometryPolygon:
			// Builds a closed ring of five points, repeating the lower-left corner at the end, in
			// the order lower-left, upper-left, upper-right, lower-right.
			Line ring = new Line(wkid);
			ring.addPoint(new Point(wkid, xmin, ymin));
			ring.addPoint(new Point(wkid, xmin, ymax));
			ring.addPoint(new Point(wkid, xmax, ymax));
			ring.addPoint(new Point(wkid, xmax, ymin));
			ring.addPoint(new Point(wkid, xmin, ymin));
			Polygon polygon = new Polygon(wkid);
			polygon.addLine(ring);
			return polygon;
		default:
			return null;
		}
	}

	/**
	 * Writes the extent under the key: its bounds (axes swapped when reverse) and spatial reference.
	 */
	public void print2JsonAA(JSONWriter generator, String key, boolean isReverse) {
		generator.key(key);
		generator.object();
		generator.key(STRINGS[0]);
		// When reverse is set, the x keys receive the y bounds and the y keys receive the x
		// bounds.
		generator.value(isReverse ? ymin : xmin);
		generator.key(STRINGS[1]);
		generator.value(isReverse ? xmin : ymin);
		generator.key(STRINGS[2]);
		generator.value(isReverse ? ymax : xmax);
		generator.key(STRINGS[3]);
		generator.value(isReverse ? xmax : ymax);
		generator.key(STRINGS[4]);
		generator.object();
		generator.key(STRINGS[5]);
		generator.value(wkid);
		generator.endObject();
		generator.endObject();
	}

	@Override
	public boolean print2Json(Object json, List<String> errorMessages) {
		// Fails when any bound is NaN or the four bounds add up to an infinity, and records the
		// bounds in the messages.
		if (!isSet() || Double.isInfinite(xmin + ymin + xmax + ymax)) {
			errorMessages.add(getClass().getName() + STRINGS[6] + xmin + " " + ymin + " " + xmax + " " + ymax);
			return false;
		}
		JSONObject jsonObject = (JSONObject) json;
		jsonObject.put(STRINGS[0], xmin);
		jsonObject.put(STRINGS[1], ymin);
		jsonObject.put(STRINGS[2], xmax);
		jsonObject.put(STRINGS[3], ymax);
		return true;
	}

	/** A bounding-box filter on the geometry field. */
	@Override
	public String getOGCFilterString(String geomFieldName, String version, List<String> errorMessages) {
		// The filter carries this extent's WKID together with its lower and upper corners.
		return STRINGS[7] + geomFieldName + STRINGS[8] + wkid + STRINGS[9] + xmin + " " + ymin + STRINGS[10] + xmax
				+ " " + ymax + STRINGS[11];
	}

	@Override
	public String print2Gml() {
		return STRINGS[12] + xmin + " " + ymin + STRINGS[13] + xmax + " " + ymax + STRINGS[14];
	}

	@Override
	public EsriFeatureTypeEnum getEsriGeometryType() {
		return EsriFeatureTypeEnum.esriGeometryEnvelope;
	}

	@Override
	public Extent getFullExtent(List<String> errorMessages) {
		// Returns this object itself, so a caller that changes the result changes this extent.
		return this;
	}
}
