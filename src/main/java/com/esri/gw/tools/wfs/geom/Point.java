/*
 * Holds a mutable two-dimensional point with a spatial reference id (wkid) and implements the
 * shared geometry contract for it. transform reprojects the coordinates in place through
 * SRTransformations. The other methods turn the point into another geometry type, into JSON or GML
 * text, or into an extent-based OGC filter. The setters and transform change the same fields, so
 * any code holding the point sees the changes.
 */
package com.esri.gw.tools.wfs.geom;

import com.esri.gw.tools.wfs.EsriFeatureTypeEnum;
import com.esri.gw.tools.wfs.SRTransformations;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

import java.util.List;

public class Point implements AbstractGeometry {
    
    /**
     * A value of -1 means no reference was given, which is the case for the no-argument and (x, y)
     * constructors; transform passes this value as the source reference.
     */
    int wkid = -1;
    double x = 0.0d;
    double y = 0.0d;
    
    public Point() {
        super();
    }
    
    public Point(int wkid) {
        super();
        this.wkid = wkid;
    }    
    
    public Point(int wkid, double x, double y) {
        super();
        this.wkid = wkid;
        this.x = x;
        this.y = y;
    }
    public Point(double x, double y) {
        super();
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }        
    
    
    /**
     * @return Int
     */
    @Override
    public int getWkid() {
        return wkid;
    }
    
    @Override
    public void setWkid(int wkid) {
        this.wkid=wkid;
    }

    /**
     * @param inSR
     * @param outSR
     */
    @Override
    public boolean transform(int inSR, int outSR, List<String> messages) {
        // The coordinates are copied into a scratch array so that the fields change only after a
        // successful projection; the source reference passed to project is this.wkid, and inSR is
        // not read.
        double[] pt = new double[2];
        pt[0] = x;
        pt[1] = y;
        // On failure x, y and wkid keep their old values and false is returned; on success both
        // coordinates and the wkid move to outSR together.
        if (SRTransformations.project(pt, 1, this.wkid, outSR, messages)) {
            x = pt[0];
            y = pt[1];

            setWkid(outSR);
            return true;
        }
        return false;
    }

    /**
     * @param esriType
     * @return Geometry
     */
    @Override
    public AbstractGeometry convertGeometryTypeTo(EsriFeatureTypeEnum esriType) {
        switch (esriType) {
        case esriGeometryPoint:
            return this;
        // Builds a closed five-vertex square ring, 0.1 units on a side and centred on the point,
        // in the units of wkid; for (10, 20) the corners run (9.95, 19.95), (10.05, 19.95),
        // (10.05, 20.05), (9.95, 20.05) and back to the start.
        case esriGeometryPolyline:
                Polyline polyline = new Polyline(wkid);
                Line line = new Line(wkid);
                line.addPoint(new Point(wkid, x - 0.05, y - 0.05));
                line.addPoint(new Point(wkid, x + 0.05, y - 0.05));
                line.addPoint(new Point(wkid, x + 0.05, y + 0.05));
                line.addPoint(new Point(wkid, x - 0.05, y + 0.05));
                line.addPoint(new Point(wkid, x - 0.05, y - 0.05));
                polyline.addLine(line);
                return polyline;
        
        // The same closed square ring is used here, wrapped as a polygon rather than a polyline.
        case esriGeometryPolygon:
                Polygon polygon = new Polygon(wkid);
                Line line2 = new Line(wkid);
                line2.addPoint(new Point(wkid, x - 0.05, y - 0.05));
                line2.addPoint(new Point(wkid, x + 0.05, y - 0.05));
                line2.addPoint(new Point(wkid, x + 0.05, y + 0.05));
                line2.addPoint(new Point(wkid, x - 0.05, y + 0.05));
                line2.addPoint(new Point(wkid, x - 0.05, y - 0.05));
                polygon.addLine(line2);
                return polygon;
        
        case esriGeometryMultipoint:
                // The multipoint gets a new Point with the same values, so later changes to it do
                // not move this point.
                Multipoint multipoint = new Multipoint(wkid);
                multipoint.addPoint(new Point(wkid, x, y));
                return multipoint;
        
        // Any other requested type yields null, so callers must check the result.
        default:
            return null;
        }
    }

    @Override
    public boolean print2Json(Object json, List<String> messages) {
        Double _y = new Double(y); 
        Double _x = new Double(x); 
        // A NaN or infinite coordinate adds a message naming the class and both values, and
        // returns false before anything is written to json.
        if(_x.isNaN() || _x.isInfinite() || _y.isNaN() || _y.isInfinite()) {
            messages.add(this.getClass().getName() + stringTable[1] + x  + stringTable[0]  + y);      
            return false;
        }
        // Any json that is not a JSONObject is cast to JSONArray, so it must be one of the two
        // types; with an array the output is x then y.
        if (json instanceof JSONObject) {
            ((JSONObject)json).put("",  _x);
            ((JSONObject)json).put("",  _y);
            return true;
        }
        ((JSONArray)json).put(_x);
        ((JSONArray)json).put(_y);
        return true;
    }
    
    @Override
    public String getOGCFilterString(String geomFieldName, String version, List<String> messages){
        // The filter is built from a zero-area extent whose minimum and maximum are both this
        // point.
        return getFullExtent(messages).getOGCFilterString(geomFieldName, version, messages);
    }

    @Override
    public String print2Gml() {
        // The coordinates are written as x, a space and y, between fixed opening and closing table
        // entries.
        StringBuilder buf = new StringBuilder();
        buf.append(stringTable[2]);
        buf.append(stringTable[3]);
        buf.append(x);
        buf.append(" ");
        buf.append(y);
        buf.append(stringTable[4]);
        buf.append(stringTable[5]);
        return buf.toString();
    }

    /**
     * @return EsriFeatureType
     */
    @Override
    public EsriFeatureTypeEnum getEsriGeometryType() {
        return EsriFeatureTypeEnum.esriGeometryPoint;
    }        
    
    @Override
    public Extent getFullExtent(List<String> messages) {
        // Min and max are the same point, so the extent has zero width and height.
        return new Extent(wkid,x,y,x,y);
    }
    /**
     * Filled once when the class loads; print2Json and print2Gml read it by index.
     */
    private static final String[] stringTable;
    // Decodes the XOR-obfuscated string constants.
    static 
    {
        String[] encoded = {"", "", "", "", "", ""};
        char[] key = {114, 119, 90, 100, 123};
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
