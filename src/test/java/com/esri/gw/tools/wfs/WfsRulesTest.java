package com.esri.gw.tools.wfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.gw.tools.wfs.geom.AbstractGeometry;
import com.esri.gw.tools.wfs.geom.Extent;
import com.esri.gw.tools.wfs.geom.Line;
import com.esri.gw.tools.wfs.geom.MultiPolygon;
import com.esri.gw.tools.wfs.geom.Point;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class WfsRulesTest
{
    private static String filter(String where) throws WfsException
    {
        return new OGCFilter("EPSG:4326", 4326, 4326, where, "", "geom", "", "").toOGCFilterString(new ArrayList<String>());
    }

    @Test
    void aWhereClauseIsTranslatedOnlyWhenReadToItsEnd() throws Exception
    {
        // the filter's XML fragments are hidden strings (empty): what stays is the field names and the values,
        // quotes taken off; an always true clause is no filter
        assertEquals("NAMEit's", filter("NAME = 'it''s'"));
        assertEquals("a1bx", filter("(a = 1) AND b <> 'x'"));
        assertEquals("", filter("1 = 1"));
        // the parser reads two joined comparisons: a third must not be dropped silently, nor a clause left unfinished
        assertThrows(WfsException.class, () -> filter("a = 1 AND b = 2 AND c = 3"));
        assertThrows(WfsException.class, () -> filter("a ="));
    }

    @Test
    void aJsonGeometryIsParsedWithItsAxesAndItsExtentProjectedAndClippedToTheMap()
    {
        // the JSON keys are hidden strings (empty): an array of points under the empty key is a multipoint
        final List<String> messages = new ArrayList<String>();
        final double half = Math.PI * 6378137.0;
        final AbstractGeometry points = new JsonGeometryParser().parse("{\"\": [[10, 20], [30, 40]]}", 4326, true);
        assertEquals(EsriFeatureTypeEnum.esriGeometryMultipoint, points.getEsriGeometryType());
        final Extent extent = points.getFullExtent(messages);
        assertArrayEquals(new double[] {20, 10, 40, 30}, new double[] {extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax()});
        assertNull(new JsonGeometryParser().parse("NAME = 'x'", 4326, false));
        // projected, the points of a multipoint or a line are in the new reference: a second projection to it and
        // their extent keep them
        assertEquals(true, points.transform(4326, 102100, messages));
        assertEquals(true, points.transform(102100, 102100, messages));
        final Extent projected = points.getFullExtent(messages);
        assertEquals(102100, projected.getWkid());
        assertEquals(40 * half / 180, projected.getXMax(), 1e-3);
        final Line line = new Line(4326);
        line.addPoint(new Point(4326, 30, 0));
        assertEquals(true, line.transform(4326, 102100, messages));
        assertEquals(30 * half / 180, line.getFullExtent(messages).getXMax(), 1e-3);

        // the world (the capabilities' fallback extent) in Web Mercator: the poles are clipped to the map's square
        final Extent map = new Extent(102100);
        map.addExtent(new Extent(4326, -180, -90, 180, 90), messages);
        assertArrayEquals(new double[] {-half, -half, half, half}, new double[] {map.getXMin(), map.getYMin(), map.getXMax(), map.getYMax()}, 1e-3);
        assertEquals(List.of(), messages);

        // a line whose points were all missing becomes an empty polygon
        final Line empty = new Line(4326);
        empty.addPoint(null);
        assertNull(((MultiPolygon)empty.convertGeometryTypeTo(EsriFeatureTypeEnum.esriGeometryPolygon)).getPolygons());
    }
}
