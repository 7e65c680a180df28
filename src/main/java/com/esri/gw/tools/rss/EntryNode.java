/*
 * Builds one feed entry from a stream of SAX events. startElement picks a child node for each
 * element inside the entry, and endElement passes the end event to that child. Once the child
 * reports itself closed, endElement copies its text or geometry into this entry's fields and
 * lists. Geometry from point, line, polygon, box, circle, GML-where and separate
 * latitude/longitude children is gathered into three lists, and each kind found is recorded once
 * in geometryTypes. Only one child is active at a time, so nested elements reach it by forwarding
 * rather than through this node's dispatch.
 */
package com.esri.gw.tools.rss;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EntryNode extends Node {

    /**
     * Supplies ids: when an id element closes, the entry's id comes from rootNode.generateId() and
     * the element's own text is not read.
     */
    RootNode rootNode = null;
    String title;
    String link;
    String id;
    String updated;
    String summary;
    String content;
    /**
     * Kept free of duplicates by addGeometryType, in the order each kind was first seen.
     */
    List<RssFeatureTypeEnum> geometryTypes = new ArrayList<RssFeatureTypeEnum>();
    /**
     * Latitude and longitude arrive as separate elements; the last of each seen is held here and
     * joined into one point when the entry closes.
     */
    LatitudeNode latitudeNode = null;
    LongitudeNode longitudeNode = null;
    List<PointNode> points = new ArrayList<PointNode>();
    List<LineNode> lines = new ArrayList<LineNode>();
    List<PolygonNode> polygons = new ArrayList<PolygonNode>();
    List<CustomNode> customNodes = new ArrayList<CustomNode>();

    // Tag names, stored encoded and decoded when the class is loaded
    private static final String[] tagNames = new String[]{
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };

    public EntryNode(RootNode rootNode) {
        super();
        this.rootNode = rootNode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * A linear scan with == is enough because enum constants are single instances.
     */
    public boolean hasGeometryType(RssFeatureTypeEnum fType) {
        for (RssFeatureTypeEnum geometryType : geometryTypes) {
            if (fType == geometryType) {
                return true;
            }
        }
        return false;
    }

    public void addGeometryType(RssFeatureTypeEnum fType) {
        if (!hasGeometryType(fType))
            geometryTypes.add(fType);
    }

    /**
     * Returns the list itself rather than a copy, so a caller's changes show up in this entry; the
     * same holds for the line, polygon and custom node getters.
     */
    public List<PointNode> getPoints() {
        return points;
    }

    public void addPoint(PointNode point) {
        points.add(point);
    }

    public List<LineNode> getLines() {
        return lines;
    }

    public void addLine(LineNode line) {
        lines.add(line);
    }

    public List<PolygonNode> getPolygons() {
        return polygons;
    }

    public void addPolygon(PolygonNode polygon) {
        polygons.add(polygon);
    }

    public List<CustomNode> getCustomNodes() {
        return customNodes;
    }

    public void addCustomNode(CustomNode customNode) {
        customNodes.add(customNode);
    }

    @Override
    public void startElement(String name, Attributes atts)
            throws SAXException {
        // The entry's own opening tag, the name at index 14, is taken only when this node is
        // closed and no child is active. The node then opens itself, and the event goes no
        // further.
        if (name.equalsIgnoreCase(tagNames[14]) && isTagClosed() && child == null) {
            OpenTag();
            return;
        }
        // With no active child, the element name picks the child type. Any name not in the table
        // becomes a CustomNode, so unknown elements are kept rather than dropped.
        if (child == null) {
            if (name.equalsIgnoreCase(tagNames[6]))
                child = new TitleNode();
            else if (name.equalsIgnoreCase(tagNames[9]))
                child = new LinkNode();
            else if (name.equalsIgnoreCase(tagNames[3]))
                child = new IdNode();
            else if (name.equalsIgnoreCase(tagNames[4]))
                child = new UpdatedNode();
            else if (name.equalsIgnoreCase(tagNames[8]))
                child = new SummaryNode();
            else if (name.equalsIgnoreCase(tagNames[10]))
                child = new ContentNode();
            else if (name.equalsIgnoreCase(tagNames[11]))
                child = new PointNode();
            else if (name.equalsIgnoreCase(tagNames[1]))
                child = new LineNode();
            else if (name.equalsIgnoreCase(tagNames[2]))
                child = new PolygonNode();
            else if (name.equalsIgnoreCase(tagNames[7]))
                child = new BoxNode();
            else if (name.equalsIgnoreCase(tagNames[5]))
                child = new CircleNode();
            else if (name.equalsIgnoreCase(tagNames[12]))
                child = new LatitudeNode();
            else if (name.equalsIgnoreCase(tagNames[13]))
                child = new LongitudeNode();
            else if (name.equalsIgnoreCase(tagNames[0]))
                child = new GmlWhereNode();
            else
                child = new CustomNode();
        }
        // The start event is forwarded to the child, including one just created, so the child sees
        // its own opening tag. While a child is active, nested start events go straight to it and
        // skip the dispatch above.
        if (child != null)
            child.startElement(name, atts);
    }

    @Override
    public void endElement(String name)
            throws SAXException {
        // The end event always reaches the active child first, and its results are copied here
        // only when it reports itself closed.
        if (child != null) {
            child.endElement(name);
            if (child.isTagClosed()) {
                if (child instanceof TitleNode) {
                    setTitle(((TitleNode) child).getTitle());
                }

                if (child instanceof LinkNode) {
                    setLink(((LinkNode) child).getLink());
                }

                if (child instanceof IdNode) {
                    IdNode idNode = (IdNode) child;
                    setId(rootNode.generateId());
                }

                if (child instanceof UpdatedNode) {
                    setUpdated(((UpdatedNode) child).getUpdated());
                }

                if (child instanceof SummaryNode) {
                    setSummary(((SummaryNode) child).getSummary());
                }

                if (child instanceof ContentNode) {
                    setContent(((ContentNode) child).getContent());
                }

                // A lone latitude or longitude already records the point type, although a point is
                // built only at entry close and only if both were seen.
                if (child instanceof LatitudeNode) {
                    latitudeNode = (LatitudeNode) child;
                    addGeometryType(RssFeatureTypeEnum.esriGeometryPoint);
                }

                if (child instanceof LongitudeNode) {
                    longitudeNode = (LongitudeNode) child;
                    addGeometryType(RssFeatureTypeEnum.esriGeometryPoint);
                }

                if (child instanceof PointNode) {
                    addPoint((PointNode) child);
                    addGeometryType(RssFeatureTypeEnum.esriGeometryPoint);
                }

                if (child instanceof LineNode) {
                    addLine((LineNode) child);
                    addGeometryType(RssFeatureTypeEnum.esriGeometryPolyline);
                }

                if (child instanceof PolygonNode) {
                    addPolygon((PolygonNode) child);
                    addGeometryType(RssFeatureTypeEnum.esriGeometryPolygon);
                }

                // Box and circle children are stored as the polygon each produces, so callers see
                // them only as polygons.
                if (child instanceof BoxNode) {
                    addPolygon(((BoxNode) child).getPolygon());
                    addGeometryType(RssFeatureTypeEnum.esriGeometryPolygon);
                }

                if (child instanceof CircleNode) {
                    addPolygon(((CircleNode) child).getPolygon());
                    addGeometryType(RssFeatureTypeEnum.esriGeometryPolygon);
                }

                if (child instanceof CustomNode) {
                    CustomNode customNode = (CustomNode) child;
                    // The custom node is named after the element whose end event closed it.
                    customNode.setTagName(name);
                    addCustomNode(customNode);
                }

                if (child instanceof GmlWhereNode) {
                    GmlWhereNode gmlWhereNode = (GmlWhereNode) child;
                    List<PointNode> points = gmlWhereNode.getPoints();
                // The flags register a geometry type only if the GML block held at least one shape
                // of that kind. For example, two points and no lines add the point type only.
                boolean pointsFlag = false;

                for (PointNode point : points) {
                addPoint(point);
                pointsFlag = true;
                }

                List<LineNode> lines = gmlWhereNode.getLines();
                boolean linesFlag = false;

                for (LineNode line : lines) {
                addLine(line);
                linesFlag = true;
                }

                List<PolygonNode> polygons = gmlWhereNode.getPolygons();
                boolean polygonsFlag = false;

                for (PolygonNode polygon : polygons) {
                addPolygon(polygon);
                polygonsFlag = true;
                }

                if (pointsFlag)
                addGeometryType(RssFeatureTypeEnum.esriGeometryPoint);

                if (linesFlag)
                addGeometryType(RssFeatureTypeEnum.esriGeometryPolyline);

                if (polygonsFlag)
                addGeometryType(RssFeatureTypeEnum.esriGeometryPolygon);
                }

                // Clearing child lets the next sibling element be dispatched by startElement.
                // Returning here keeps the child's end tag from being tested as the entry's
                // closing tag.
                child = null;
                return;
            }
        }

        // The entry closes only on the name at index 15, and only while it is open with no child
        // pending; any other end event is ignored.
        if (!name.equalsIgnoreCase(tagNames[15]))
            return;
        if (!isTagOpen())
            return;
        if (child != null)
            return;
        // The point is built longitude first and latitude second. If only one of the pair
        // appeared, no point is added.
        if ((latitudeNode != null) && (longitudeNode != null))
            points.add(new PointNode(longitudeNode.getLongitude(), latitudeNode.getLatitude()));
        CloseTag();
    }

    /**
     * Each character is XORed with one of five keys, chosen by its position modulo 5. For example,
     * the character at position 7 uses the case 2 key. Because XOR undoes itself, the same routine
     * maps text in both directions. The result is interned.
     */
    private static String decode(String inStr) {
        char[] inChars = inStr.toCharArray();
        int inLen = inChars.length;
        for (int index = 0; index < inLen; index++) {
            switch (index % 5) {
                case 0:
                    inChars[index] = (char) (inChars[index] ^ 0x1C);
                    break;
                case 1:
                    inChars[index] = (char) (inChars[index] ^ 0x61);
                    break;
                case 2:
                    inChars[index] = (char) (inChars[index] ^ 0x50);
                    break;
                case 3:
                    inChars[index] = (char) (inChars[index] ^ 0x50);
                    break;
                default:
                    inChars[index] = (char) (inChars[index] ^ 0x24);
            }
        }
        return new String(inChars).intern();
    }
}
