/*
 * Builds one item element from a stream of SAX-style start and end events, collecting text fields
 * and geometry lists. startElement first opens this node on its own tag, then for each nested tag
 * picks a specialised child node by case-insensitive name match and forwards events to it.
 * endElement keeps forwarding until that child reports itself closed, then copies the child's
 * value or geometry into this item and drops the child. Only one child is active at a time, held
 * in the inherited child field, so deeper nesting is handled inside that child. A separate
 * latitude and longitude pair becomes a single point when the item's own end tag arrives.
 */
package com.esri.gw.tools.rss;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemNode extends Node {

    String title;
    String link;
    String description;
    /**
     * Kept as the whole node, not a string, so getAuthor can build its combined text on demand.
     */
    AuthorNode author;
    String category;
    String comments;
    String enclosure;
    String guid;
    String pubDate;
    String source;
    /**
     * Distinct geometry kinds seen so far, in order of first appearance; filled only through
     * addGeometryType, which skips kinds already present.
     */
    List<RssFeatureTypeEnum> geometryTypes = new ArrayList<RssFeatureTypeEnum>();
    /**
     * Latitude and longitude arrive as separate elements and stay null until seen; both are needed
     * before a point is built at item close.
     */
    LatitudeNode latitude = null;
    LongitudeNode longitude = null;
    /**
     * The four lists below start empty, never null, so callers can iterate them even when the item
     * carried no geometry.
     */
    List<PointNode> points = new ArrayList<PointNode>();
    List<LineNode> lines = new ArrayList<LineNode>();
    List<PolygonNode> polygons = new ArrayList<PolygonNode>();
    List<CustomNode> customNodes = new ArrayList<CustomNode>();

    /**
     * Indexed lookup table for the element names matched in startElement and endElement; the
     * indices used there are fixed and must stay aligned with the array order.
     */
    private static final String tagNames[];
    static
    {
        // Tag names are stored XOR-encoded and decoded once when the class is loaded.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[20];
        for(int n = 0; n < encoded.length; n++)
        {
            // Each character is XORed with one of five key characters chosen by its position
            // modulo 5, so the key repeats every five characters.
            char ac[] = encoded[n].toCharArray();
            int index = 0;
            while (index < ac.length)
            {
                char c1;
                switch (index % 5)
                {
                case 0:
                    c1 = '&';
                    break;

                case 1:
                    c1 = '+';
                    break;

                case 2:
                    c1 = '\'';
                    break;

                case 3:
                    c1 = 'D';
                    break;

                default:
                    c1 = '=';
                    break;
                }
                ac[index] = (char)(ac[index] ^ c1);
                index++;
            }
            // Interned so equal decoded names share one String instance.
            decoded[n] = new String(ac).intern();
        }
        tagNames = decoded;
    }

    public ItemNode()
    {
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String inTitle)
    {
        title = inTitle;
    }

    public String getLink()
    {
        return link;
    }

    public void setLink(String inLink)
    {
        link = inLink;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String inDescription)
    {
        description = inDescription;
    }

    /**
     * Returns the author's combined text, or null when no author element has been closed inside
     * this item.
     */
    public String getAuthor()
    {
        if(author != null)
            return author.getAuthorAndEmail();
        else
            return null;
    }

    public void setAuthor(AuthorNode inAuthor)
    {
        author = inAuthor;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String inCategory)
    {
        category = inCategory;
    }

    public String getComments()
    {
        return comments;
    }

    public void setComments(String inComments)
    {
        comments = inComments;
    }

    public String getEnclosure()
    {
        return enclosure;
    }

    public void setEnclosure(String inEnclosure)
    {
        enclosure = inEnclosure;
    }

    public String getGuid()
    {
        return guid;
    }

    public void setGuid(String inGuid)
    {
        guid = inGuid;
    }

    public String getPubDate()
    {
        return pubDate;
    }

    public void setPubDate(String inPubDate)
    {
        pubDate = inPubDate;
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String inSource)
    {
        source = inSource;
    }

    /**
     * Compares enum constants by identity, which is sufficient because each enum value is a single
     * instance.
     */
    public boolean hasGeometryType(RssFeatureTypeEnum fType)
    {
        for(RssFeatureTypeEnum theFType : geometryTypes)
        {
            if(fType == theFType)
            {
                return true;
            }
            if(strictMode)
                break;
        }

        return false;
    }

    public void addGeometryType(RssFeatureTypeEnum fType)
    {
        if(!hasGeometryType(fType))
            geometryTypes.add(fType);
    }

    /**
     * Returns the live list itself, so changes made by a caller show up in this item.
     */
    public List<PointNode> getPoints()
    {
        return points;
    }

    public void addPoint(PointNode point)
    {
        points.add(point);
    }

    public List<LineNode> getLines()
    {
        return lines;
    }

    public void addLine(LineNode line)
    {
        lines.add(line);
    }

    public List<PolygonNode> getPolygons()
    {
        return polygons;
    }

    public void addPolygon(PolygonNode polygon)
    {
        polygons.add(polygon);
    }

    public List<CustomNode> getCustomNodes()
    {
        return customNodes;
    }

    public void addCustomNode(CustomNode customNode)
    {
        customNodes.add(customNode);
    }

    /**
     * Events for nested tags go to the active child; only when no child is active is the tag
     * checked against this item's own closing name.
     */
    @Override
    public void endElement(String tagName)
        throws SAXException
    {
        if(child != null)
        {
            child.endElement(tagName);
            // A child may receive several end events for its own nested tags before it closes;
            // values are copied only once it reports closed, so partial data never reaches this
            // item.
            if(child.isTagClosed())
            {
                if(child instanceof TitleNode)
                    setTitle(((TitleNode)child).getTitle());
                if(child instanceof LinkNode)
                    setLink(((LinkNode)child).getLink());
                if(child instanceof DescriptionNode)
                    setDescription(((DescriptionNode)child).getDescription());
                // The author node is stored whole instead of a single string, unlike the other
                // text children above.
                if(child instanceof AuthorNode)
                    setAuthor((AuthorNode)child);
                if(child instanceof CategoryNode)
                    setCategory(((CategoryNode)child).getCategory());
                if(child instanceof CommentsNode)
                    setComments(((CommentsNode)child).getComments());
                if(child instanceof EnclosureNode)
                    setEnclosure(((EnclosureNode)child).getEnclosure());
                if(child instanceof GuidNode)
                    setGuid(((GuidNode)child).getGuid());
                if(child instanceof PubDateNode)
                    setPubDate(((PubDateNode)child).getPubDate());
                if(child instanceof SourceNode)
                    setSource(((SourceNode)child).getSource());
                // Latitude and longitude each mark the item as holding a point right away, even if
                // the other half never arrives and no point is built.
                if(child instanceof LatitudeNode)
                {
                    latitude = (LatitudeNode)child;
                    addGeometryType(RssFeatureTypeEnum.esriGeometryPoint);
                }
                if(child instanceof LongitudeNode)
                {
                    longitude = (LongitudeNode)child;
                    addGeometryType(RssFeatureTypeEnum.esriGeometryPoint);
                }
                if(child instanceof PointNode)
                {
                    addPoint((PointNode)child);
                    addGeometryType(RssFeatureTypeEnum.esriGeometryPoint);
                }
                if(child instanceof LineNode)
                {
                    addLine((LineNode)child);
                    addGeometryType(RssFeatureTypeEnum.esriGeometryPolyline);
                }
                if(child instanceof PolygonNode)
                {
                    addPolygon((PolygonNode)child);
                    addGeometryType(RssFeatureTypeEnum.esriGeometryPolygon);
                }
                // Box and circle shapes are not stored as such; only the polygon each one produces
                // is added, so they count as polygon geometry.
                if(child instanceof BoxNode)
                {
                    addPolygon(((BoxNode)child).getPolygon());
                    addGeometryType(RssFeatureTypeEnum.esriGeometryPolygon);
                }
                if(child instanceof CircleNode)
                {
                    addPolygon(((CircleNode)child).getPolygon());
                    addGeometryType(RssFeatureTypeEnum.esriGeometryPolygon);
                }
                // Geometry kinds are added from whether each source list is non-empty, not from
                // how many elements were copied across.
                if(child instanceof GmlWhereNode)
                {
                    GmlWhereNode gmlWhere = (GmlWhereNode)child;
                    List<PointNode> gmlPoints = gmlWhere.getPoints();
                    for(PointNode p : gmlPoints)
                    {
                        addPoint(p);
                        if(strictMode)
                            break;
                    }

                    List<LineNode> gmlLines = gmlWhere.getLines();
                    for(LineNode l : gmlLines)
                    {
                        addLine(l);
                        if(strictMode)
                            break;
                    }

                    List<PolygonNode> gmlPolygons = gmlWhere.getPolygons();
                    for(PolygonNode p : gmlPolygons)
                    {
                        addPolygon(p);
                        if(strictMode)
                            break;
                    }

                    if(!gmlPoints.isEmpty())
                        addGeometryType(RssFeatureTypeEnum.esriGeometryPoint);
                    if(!gmlLines.isEmpty())
                        addGeometryType(RssFeatureTypeEnum.esriGeometryPolyline);
                    if(!gmlPolygons.isEmpty())
                        addGeometryType(RssFeatureTypeEnum.esriGeometryPolygon);
                }
                // The name passed here is the end tag that closed the node, recorded so any
                // element without a dedicated node keeps its name.
                if(child instanceof CustomNode)
                {
                    CustomNode customNode = (CustomNode)child;
                    customNode.setTagName(tagName);
                    addCustomNode(customNode);
                }
                // Clearing the child lets the next start tag choose a fresh node instead of
                // sending events to the finished one.
                child = null;
            }
        } else
        if(tagName.equalsIgnoreCase(tagNames[0]) && isTagOpen() && child == null)
        {
            // The point is built with longitude first, then latitude; for example, latitude 34.05
            // and longitude -118.25 give PointNode(-118.25, 34.05).
            if(latitude != null && longitude != null)
                points.add(new PointNode(longitude.getLongitude(), latitude.getLatitude()));
            CloseTag();
        }
    }

    /**
     * The item's own start tag only opens this node and is not forwarded; every later tag goes to
     * a child, new or already active.
     */
    @Override
    public void startElement(String tagName, Attributes attributes)
        throws SAXException
    {
        if(tagName.equalsIgnoreCase(tagNames[9]) && isTagClosed() && child == null)
        {
            OpenTag();
            return;
        }
        // While a child is active, start tags for its nested elements skip this selection and go
        // straight to that child.
        if(child == null)
        {
            // Matching is case-insensitive and the first match in this chain wins, so the order of
            // these tests matters if two names ever coincide.
            if(tagName.equalsIgnoreCase(tagNames[15]))
            {
                child = new TitleNode();
            } else
            if(tagName.equalsIgnoreCase(tagNames[2]))
            {
                child = new LinkNode();
            } else
            if(tagName.equalsIgnoreCase(tagNames[12]))
            {
                child = new DescriptionNode();
            } else
            if(tagName.equalsIgnoreCase(tagNames[16]))
            {
                child = new AuthorNode();
            } else
            if(tagName.equalsIgnoreCase(tagNames[14]))
            {
                child = new CategoryNode();
            } else
            if(tagName.equalsIgnoreCase(tagNames[19]))
            {
                child = new CommentsNode();
            } else
            if(tagName.equalsIgnoreCase(tagNames[4]))
            {
                child = new EnclosureNode();
            } else
            if(tagName.equalsIgnoreCase(tagNames[18]))
            {
                child = new GuidNode();
            } else
            if(tagName.equalsIgnoreCase(tagNames[5]))
            {
                child = new PubDateNode();
            } else
            if(tagName.equalsIgnoreCase(tagNames[3]))
            {
                child = new SourceNode();
            } else
            if(tagName.equalsIgnoreCase(tagNames[6]))
            {
                child = new LatitudeNode();
            } else
            if(tagName.equalsIgnoreCase(tagNames[10]))
            {
                child = new LongitudeNode();
            } else
            if(tagName.equalsIgnoreCase(tagNames[13]))
            {
                child = new PointNode();
            } else
            if(tagName.equalsIgnoreCase(tagNames[7]))
            {
                child = new LineNode();
            } else
            if(tagName.equalsIgnoreCase(tagNames[1]))
            {
                child = new PolygonNode();
            } else
            if(tagName.equalsIgnoreCase(tagNames[8]))
            {
                child = new BoxNode();
            } else
            if(tagName.equalsIgnoreCase(tagNames[11]))
            {
                child = new CircleNode();
            } else
            if(tagName.equalsIgnoreCase(tagNames[17]))
            {
                child = new GmlWhereNode();
            } else
            {
                // Any nested tag that matches none of the names above is still captured, as a
                // generic node, rather than being dropped.
                child = new CustomNode();
            }
        }
        // The opening tag is also passed to a newly created child, so the child sees its own start
        // event and can open itself before later events arrive.
        if(child != null)
            child.startElement(tagName, attributes);
    }
}
