/*
 * Parses the GML geometry elements under a feature property into points, multipoints, polylines,
 * polygons or extents. The spatial reference comes from the element's SRS name attribute, falling
 * back to the caller's; the version and vendor decide whether coordinate pairs are swapped. Every
 * reader gathers its vertices through readPoints, which finds the coordinate elements at any
 * depth.
 */
package com.esri.gw.tools.wfs.geom;

import com.esri.gw.tools.wfs.WfsUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the GML geometry of a feature property into a geometry.
 */
public class WfsGeometryParser {
	private final String version;
	private final String vendor;
	private final WfsUtils utils = new WfsUtils();

	private static final String[] STRINGS = { "", "", "", "", "",
			"", "", "", "", "", "", "" };

	public WfsGeometryParser(String version, String vendor) {
		this.version = version;
		this.vendor = vendor;
	}

	/**
	 * The first geometry among the child elements of the property, in its own spatial reference or else the
	 * given one; null when there is none.
	 */
	public AbstractGeometry readGeometry(Node property, int wkid) {
		// Child elements are tried in document order; text and other non-element nodes are
		// skipped.
		for (Node n = property.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				AbstractGeometry geometry = readElement((Element) n, wkid);
				if (geometry != null) {
					return geometry;
				}
			}
		}
		return null;
	}

	private AbstractGeometry readElement(Element e, int parentWkid) {
		// An element without a readable WKID inherits the one given by the caller.
		int wkid = utils.readWkidFromNode(e);
		if (wkid == -1) {
			wkid = parentWkid;
		}
		boolean reverse = utils.isReverse(wkid, version, vendor);
		String name = utils.removeNameSpace(e.getNodeName());
		if (name.equals(STRINGS[0])) {
			Line pts = readPoints(e, wkid, reverse);
			// Of all the positions found under the element, only the first becomes the point; with
			// none, the element gives no geometry.
			return (pts.size() > 0) ? pts.getPoints().get(0) : null;
		}
		if (name.equals(STRINGS[3])) {
			Multipoint multipoint = new Multipoint(wkid);
			multipoint.setPoints(readPoints(e, wkid, reverse).getPoints());
			return multipoint;
		}
		if (name.equals(STRINGS[1]) || name.equals(STRINGS[4])) {
			Polyline polyline = new Polyline(wkid);
			// Both STRINGS[1] and STRINGS[4] lead here; each line element found becomes one path.
			for (Element line : elements(e, STRINGS[1])) {
				polyline.addLine(readPoints(line, wkid, reverse));
			}
			return polyline;
		}
		if (name.equals(STRINGS[2]) || name.equals(STRINGS[5])) {
			MultiPolygon multiPolygon = new MultiPolygon(wkid);
			for (Element polygonElement : elements(e, STRINGS[2])) {
				Polygon polygon = new Polygon(wkid);
				for (Element ring : elements(polygonElement, STRINGS[7])) {
					polygon.addLine(readPoints(ring, wkid, reverse));
				}
				// For STRINGS[2] only the first polygon is returned; for STRINGS[5] every polygon
				// found goes into the multipolygon.
				if (name.equals(STRINGS[2])) {
					return polygon;
				}
				multiPolygon.addPolygon(polygon);
			}
			return multiPolygon;
		}
		if (name.equals(STRINGS[6])) {
			Line corners = readPoints(e, wkid, reverse);
			// An extent needs exactly two corners, lower then upper; any other count gives no
			// geometry.
			if (corners.size() == 2) {
				Point lower = corners.getPoints().get(0);
				Point upper = corners.getPoints().get(1);
				return new Extent(wkid, lower.getX(), lower.getY(), upper.getX(), upper.getY());
			}
		}
		return null;
	}

	/** The element itself when it has the name, else its descendants of that name. */
	private List<Element> elements(Element e, String localName) {
		List<Element> list = new ArrayList<Element>();
		if (utils.removeNameSpace(e.getNodeName()).equals(localName)) {
			list.add(e);
			return list;
		}
		// Matches the local name in any namespace at any depth, in document order.
		NodeList nl = e.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < nl.getLength(); i++) {
			list.add((Element) nl.item(i));
		}
		return list;
	}

	/**
	 * The points of the positions, position lists (numbers apart by space, in tuples of the dimension) and
	 * coordinates (tuples apart by space, numbers by comma) under the element.
	 */
	private Line readPoints(Element e, int wkid, boolean reverse) {
		Line line = new Line(wkid);
		// The three kinds, STRINGS[8] to STRINGS[10], are read one after another, so all points of
		// one kind come before those of the next, whatever their order in the document.
		for (int k = 8; k <= 10; k++) {
			for (Element c : elements(e, STRINGS[k])) {
				String text = c.getTextContent().trim();
				if (text.isEmpty()) {
					continue;
				}
				if (k == 10) {
					// Each whitespace-separated tuple gives x from its first comma-separated
					// number and y from its second.
					for (String tuple : text.split("\\s+")) {
						String[] xy = tuple.split(",");
						addPoint(line, wkid, Double.parseDouble(xy[0]), Double.parseDouble(xy[1]), reverse);
					}
					continue;
				}
				String dimension = c.getAttribute(STRINGS[11]);
				// Without a dimension attribute, pairs are assumed; with 3, the text 1 2 5 3 4 6
				// gives the points (1,2) and (3,4), and the third number of each tuple is skipped.
				int dim = dimension.isEmpty() ? 2 : Integer.parseInt(dimension);
				String[] numbers = text.split("\\s+");
				// A trailing number that has no partner is dropped.
				for (int i = 0; i + 1 < numbers.length; i += dim) {
					addPoint(line, wkid, Double.parseDouble(numbers[i]), Double.parseDouble(numbers[i + 1]), reverse);
				}
			}
		}
		return line;
	}

	private void addPoint(Line line, int wkid, double x, double y, boolean reverse) {
		// When reverse is set, the first number becomes y and the second x, which turns
		// latitude-first order into x, y.
		line.addPoint(reverse ? new Point(wkid, y, x) : new Point(wkid, x, y));
	}
}
