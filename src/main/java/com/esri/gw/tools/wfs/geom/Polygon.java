/*
 * Represents a polygon as a list of rings (Line objects) tagged with a wkid, and builds most
 * operations on the rings. transform, print2Json and getFullExtent call the same method on each
 * ring and combine the results. convertGeometryTypeTo reuses the ring and point objects rather
 * than copying them. The ring list stays null until addLine or setLines is called. size, transform
 * and print2Gml iterate it directly and so need it set, while conversion, JSON output and extent
 * check for null.
 */
package com.esri.gw.tools.wfs.geom;

import com.esri.gw.tools.wfs.EsriFeatureTypeEnum;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Polygon implements AbstractGeometry {
    
    /**
     * The no-argument constructor sets this to -1, and the int constructor takes it from the
     * caller.
     */
    int wkid;
    /**
     * setLines stores the given list reference as it is, so the caller and this polygon share that
     * list.
     */
    List<Line> lines;

    public Polygon(){
        super();
        wkid = -1;
    }

    public Polygon(int wkid){
        super();
        this.wkid = wkid;
    }

    /**
     * Dereferences lines directly, so a ring list must already be set.
     */
    public int size(){
        return lines.size();
    }
            
    public List<Line> getLines(){
        return lines;
    }

    public void setLines(List<Line> lines){
        this.lines = lines;
    }

    /**
     * The list is created even when line is null, so after addLine(null) the size is 0 rather than
     * an error.
     */
    public void addLine(Line line) {
        if(lines == null){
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
    public void setWkid(int wkid) {
        this.wkid=wkid;
    }


    @Override
    public boolean transform(int inSR, int outSR, List<String> messages) {
        // Stops at the first ring that fails and returns false; rings before it stay reprojected,
        // and wkid is left unchanged.
        for (Line line : lines) {
            if(!line.transform(inSR, outSR, messages)){
                return false;
            }
        }
        setWkid(outSR);
        return true;
    }
    
    @Override
    public AbstractGeometry convertGeometryTypeTo(EsriFeatureTypeEnum esriType) {
        switch (esriType) {
        // Returns the first point of the first ring whose point list is non-null and non-empty; it
        // is the same object, not a copy.
        case esriGeometryPoint:
            if (lines != null) {
                for (Line line : lines) {
                    List<Point> points = line.getPoints();
                    if (points != null) {
                        for (Point point : points) {
                            return point;
                        }
                    }
                    
                }
            }
            return null;
        // The polyline shares these Line objects, so reprojecting one of them changes the other;
        // null is returned when there are no rings.
        case esriGeometryPolyline:
                Polyline polyline = new Polyline(wkid);
                if (lines != null) {
                    for (Line line : lines) {
                        polyline.addLine(line);
                    }
                    return polyline;
                }
                return null;
        
        case esriGeometryPolygon:
                return this;
        
        // Null rings and null points are skipped, and with no rings the result is an empty
        // multipoint rather than null.
        case esriGeometryMultipoint:
                Multipoint multipoint = new Multipoint(wkid);
                if (lines != null) {
                    for (Line line : lines) {
                        if (line != null) {
                            List<Point> points = line.getPoints();
                            if (points != null) {
                                for (Point point : points) {
                                    if (point != null) {
                                        multipoint.addPoint(point);
                                    }
                                }
                            }
                        }
                    }
                }
                return multipoint;
        
        default:
            return null;
        }
    }

    @Override
    public boolean print2Json(Object json, List<String> messages) {
        // Each ring appends to the same jRings array, and the loop continues after a failure so
        // that every ring's messages are collected.
        if (lines != null) {
           JSONArray jRings=new JSONArray();
           boolean ok = true;
           for (Line line : lines) {
               if(!line.print2Json(jRings, messages)) {
                    ok = false;
               }
           }
           // The rings are attached only if every ring succeeded; json must be a JSONObject, and a
           // null ring list writes nothing and still returns true.
           if(ok){
              ((JSONObject)json).put(stringTable[0],jRings);
           }
           return ok;
        }
        return true;
    }

    @Override
    public String getOGCFilterString(String geomFieldName, String version, List<String> messages){
        return getFullExtent(messages).getOGCFilterString(geomFieldName, version, messages);
    }

    @Override
    public String print2Gml() {
        // For each ring, the coordinates go between fixed table entries as space-separated x y
        // pairs; points (1, 2) and (3, 4) give "1.0 2.0 3.0 4.0".
        StringBuilder buf = new StringBuilder();
        buf.append(stringTable[9]) ;
        for (Line ring : lines) {
            buf.append(stringTable[4]);
            buf.append(stringTable[8]);
            buf.append(stringTable[5]);
            buf.append(stringTable[11]);
            buf.append(stringTable[6]);
            List<Point> points = ring.getPoints();
            for (int i=0;i<points.size();i++) {
                Point point = points.get(i);
                // A space goes before every pair except the first, so there is no leading or
                // trailing separator.
                if(i!=0){
                    buf.append(" ");
                }
                buf.append(point.getX());
                buf.append(" ");
                buf.append(point.getY());
            }
            buf.append(stringTable[3]);
            buf.append(stringTable[1]);
            buf.append(stringTable[12]);
            buf.append(stringTable[10]);
            buf.append(stringTable[2]);
        }
        buf.append(stringTable[7]);
        return buf.toString();
    }

    @Override
    public EsriFeatureTypeEnum getEsriGeometryType() {
        return EsriFeatureTypeEnum.esriGeometryPolygon;
    }
    
    @Override
    public Extent getFullExtent(List<String> messages){
        // Starts from an extent that carries only the wkid and grows it by each ring's extent;
        // with no rings that starting extent is returned.
        Extent extent = new Extent(wkid);
        if(lines != null){
            for (Line ring : lines) {
                extent.addExtent(ring.getFullExtent(messages), messages);
            }
        }
        return extent;        
    }
    /**
     * Filled once when the class loads; print2Json and print2Gml read it by index.
     */
    private static final String[] stringTable;
    // Decodes the XOR-obfuscated string constants.
    static 
    {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", ""};
        char[] key = {9, 7, 91, 100, 41};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ key[k % 5]);
            }
            decoded[n] = new String(chars).intern();
        }
        stringTable = decoded;
    }
}
