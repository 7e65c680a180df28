/*
 * Builds a polygon from SAX parse events: an outer ring, any number of inner rings, and extrude,
 * tessellate and altitude-mode settings, which it can then report as an extent or write as JSON
 * rings. startElement opens this node and, when no child is active, creates one child node for
 * each recognized element name and forwards events to it. endElement forwards to that child until
 * the child closes, then copies the child's result into this node's fields and clears it, so at
 * most one child is active at a time. Rings arrive from the boundary children as Line objects.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.SRTransformations;
import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.AltitudeModeEnum;
import com.esri.gw.tools.kml.object.Extent;
import com.esri.gw.tools.kml.object.KmlService;
import com.esri.gw.tools.kml.object.Line;
import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PolygonNode extends GeometryNode {

	/**
	 * These defaults stay in place unless a matching child element closes and overwrites them.
	 */
	private boolean extrude = false;
	private boolean tessellate = false;
	private AltitudeModeEnum altitudeMode = AltitudeModeEnum.clampToGround;

	private Line outerBoundary;
	/**
	 * Stays null until the first inner ring is added, so getInnerBoundaries may return null.
	 */
	private List<Line> innerBoundaries;

	/**
	 * The utils instance is kept so each child node created during parsing receives the same one.
	 */
	public PolygonNode(Utils utils) {
		setBodyStore(false);
		this.utils = utils;
	}

	public boolean isExtrude() {
		return extrude;
	}

	public void setExtrude(boolean extrude) {
		this.extrude = extrude;
	}

	public boolean isTessellate() {
		return tessellate;
	}

	public void setTessellate(boolean tessellate) {
		this.tessellate = tessellate;
	}

	public AltitudeModeEnum getAltitudeMode() {
		return altitudeMode;
	}

	public void setAltitudeMode(AltitudeModeEnum altitudeMode) {
		this.altitudeMode = altitudeMode;
	}

	public Line getOuterBoundary() {
		return outerBoundary;
	}

	public void setOuterBoundary(Line outerBoundary) {
		this.outerBoundary = outerBoundary;
	}

	public List<Line> getInnerBoundaries() {
		return innerBoundaries;
	}

	public void setInnerBoundaries(List<Line> innerBoundaries) {
		this.innerBoundaries = innerBoundaries;
	}

	/**
	 * Creates the list on first use; rings keep the order in which their elements close, and
	 * duplicates are kept.
	 */
	public void addInnerBoundary(Line innerBoundary) {
		if (this.innerBoundaries == null) {
			innerBoundaries = new ArrayList<Line>();
		}

		this.innerBoundaries.add(innerBoundary);
	}

	@Override
	public void startElement(String qName, Attributes attributes)
			throws SAXException {
		// The element at index 5 opens this node only while it is closed and has no active child;
		// the return keeps that start event from also creating a child.
		if (qName.equalsIgnoreCase(elementNames[5]) && isTagClosed()) {
			if (this.child == null) {
				OpenTag();
				return;
			}
		}

		// A new child is chosen only when none is active, so nested start events reach the current
		// child instead. A start name that matches none of these, with no active child, is
		// ignored.
		if (this.child == null) {
			if (qName.equalsIgnoreCase(elementNames[2])) {
				this.child = new OuterBoundaryIsNode(this.utils);
			} else if (qName.equalsIgnoreCase(elementNames[6])) {
				this.child = new InnerBoundaryIsNode(this.utils);
			} else if (qName.equalsIgnoreCase(elementNames[4])) {
				this.child = new ExtrudeNode(this.utils);
			} else if (qName.equalsIgnoreCase(elementNames[3])) {
				this.child = new TessellateNode(this.utils);
			} else if (qName.equalsIgnoreCase(elementNames[1])) {
				this.child = new AltitudeModeNode(this.utils);
			}
		}

		if (this.child != null) {
			this.child.startElement(qName, attributes);
		}
	}

	@Override
	public void endElement(String qName) throws SAXException {
		// While a child is active, every end event goes to it, so this node's own closing name
		// cannot close it early.
		if (this.child != null) {
			this.child.endElement(qName);

			// A second outer-boundary element replaces the first ring, while inner-boundary
			// elements accumulate; clearing the child lets the next start event create a new one.
			if (this.child.isTagClosed()) {
				if (this.child instanceof OuterBoundaryIsNode) {
					Line outerBoundary = (Line) ((OuterBoundaryIsNode) this.child)
							.getGeometry();
					this.setOuterBoundary(outerBoundary);
				} else if (this.child instanceof InnerBoundaryIsNode) {
					Line innerBoundary = (Line) ((InnerBoundaryIsNode) this.child)
							.getGeometry();
					this.addInnerBoundary(innerBoundary);
				} else if (this.child instanceof ExtrudeNode) {
					ExtrudeNode extrudeNode = (ExtrudeNode) this.child;
					this.setExtrude(extrudeNode.getExtrude());
				} else if (this.child instanceof TessellateNode) {
					TessellateNode tessellateNode = (TessellateNode) this.child;
					this.setTessellate(tessellateNode.getTessellate());
				} else if (this.child instanceof AltitudeModeNode) {
					AltitudeModeNode altitudeModeNode = (AltitudeModeNode) this.child;
					this.setAltitudeMode(altitudeModeNode.getAltitudeMode());
				}

				this.child = null;
			}

			return;
		}

		// Closes only on the name at index 0, while open and with no active child.
		if (qName.equalsIgnoreCase(elementNames[0]) && isTagOpen()) {
			if (this.child == null) {
				CloseTag();
				return;
			}
		}
	}

	@Override
	public String toString() {
		// Text is assembled from the name table entries 10, 8, 9 and 12 around the rings, and each
		// inner ring is prefixed with entry 11.
		StringBuilder sb = new StringBuilder(elementNames[10]);

		sb.append(elementNames[8]);
		if (this.outerBoundary != null) {
			sb.append(outerBoundary);
		}

		sb.append(elementNames[9]);
		if (this.innerBoundaries != null) {
			int k = 0;
			for (Line innerBoundary : this.innerBoundaries) {
				if (k++ > 0) {
					sb.append("");
				}

				sb.append(elementNames[11] + innerBoundary);
			}
		}

		sb.append(elementNames[12]);

		return sb.toString();
	}

	@Override
	public Extent getExtent(KmlService kmlService) {
		// Adds the x and y of every point in the outer ring and then in each inner ring; with no
		// rings, no points are added.
		Extent extent = new Extent();

		if (this.outerBoundary != null) {
			List<PointNode> points = this.outerBoundary.getPoints();
			if (points != null) {
				for (PointNode pointNode : points) {
					extent.addPoint(pointNode.getX(), pointNode.getY());
				}
			}
		}

		if (this.innerBoundaries != null) {
			for (Line innerBoundary : this.innerBoundaries) {
				List<PointNode> points2 = innerBoundary.getPoints();
				if (points2 != null) {
					for (PointNode pointNode : points2) {
						extent.addPoint(pointNode.getX(), pointNode.getY());
					}
				}
			}
		}

		return extent;
	}

	@Override
	public void toKmlJson(JSONWriter jsonWriter,
			SRTransformations sRTransformations) throws JSONException,
			IOException {

		// Writes one object whose key is name-table entry 7, holding an array of rings: the outer
		// ring first, then the inner rings in order, each ring an array of [x, y] pairs.
		jsonWriter.object();

		jsonWriter.key(elementNames[7]);
		jsonWriter.array();

		if (this.outerBoundary != null) {
			jsonWriter.array();

			List<PointNode> points = this.outerBoundary.getPoints();
			// The outer ring is put in clockwise order and inner rings in the opposite order by
			// reversing the list that getPoints returns.
			if (!this.utils.isClockwise(this.outerBoundary)) {
				Collections.reverse(points);
			}

			if (points != null) {
				for (PointNode pointNode : points) {
					double[] point = new double[] { pointNode.getX(),
							pointNode.getY() };

					// project receives the two-element array and 1, and the values it leaves in
					// the array are written. A point for which it returns false is dropped, so a
					// five-point ring with one failed projection writes four pairs.
					if (sRTransformations.project(point, 1)) {
						jsonWriter.array();
						jsonWriter.value(point[0]);
						jsonWriter.value(point[1]);
						jsonWriter.endArray();
					}
				}
			}

			jsonWriter.endArray();
		}

		if (this.innerBoundaries != null) {

			for (Line innerBoundary : this.innerBoundaries) {

				jsonWriter.array();

				List<PointNode> points = innerBoundary.getPoints();
				if (this.utils.isClockwise(innerBoundary)) {
					Collections.reverse(points);
				}

				if (points != null) {
					for (PointNode pointNode : points) {
						double[] point = new double[] { pointNode.getX(),
								pointNode.getY() };

						if (sRTransformations.project(point, 1)) {
							jsonWriter.array();
							jsonWriter.value(point[0]);
							jsonWriter.value(point[1]);
							jsonWriter.endArray();
						}
					}
				}

				jsonWriter.endArray();
			}
		}

		jsonWriter.endArray();
		jsonWriter.endObject();
	}

	/**
	 * Holds the names matched against element names during parsing and used to build toString
	 * output.
	 */
	private static final String[] elementNames;

	// String table, decoded once when the class is loaded.
	static {
		// Each entry goes through decode once, when the class loads.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
				"" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			decoded[index] = decode(encoded[index]);
		}
		elementNames = decoded;
	}

	/**
	 * XORs each character with a key chosen by its position modulo 5, cycling through 39, 33, 62,
	 * 77 and 1, so position 6 uses 33. The result is interned.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 39;
				break;
			case 1:
				key = 33;
				break;
			case 2:
				key = 62;
				break;
			case 3:
				key = 77;
				break;
			default:
				key = 1;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
