package com.esri.gw.tools.kml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SRTransformationsTest
{
    @Test
    void geographicPointsAreProjectedToWebMercator()
    {
        final SRTransformations sr = new SRTransformations();
        assertTrue(sr.setOutSR("102100"));
        assertEquals(102100, sr.getWKID());
        final double[] pts = {-122.0, 37.0, 180.0, 85.0511287798066};
        assertTrue(sr.project(pts, 2));
        assertArrayEquals(new double[] {-13580977.876779376, 4439106.787250583, 20037508.342789244, 20037508.342789244}, pts, 1e-6);
    }

    @Test
    void aPointWithoutAProjectionIsLeftAsItWas()
    {
        final SRTransformations mercator = new SRTransformations();
        assertTrue(mercator.setOutSR("3857"));
        final double[] pole = {10.0, 90.0};
        assertFalse(mercator.project(pole, 1));
        assertArrayEquals(new double[] {10.0, 90.0}, pole);

        final SRTransformations geographic = new SRTransformations();
        assertTrue(geographic.setOutSR("4326"));
        final double[] pt = {-122.0, 37.0};
        assertTrue(geographic.project(pt, 1));
        assertArrayEquals(new double[] {-122.0, 37.0}, pt);

        // the default output reference is a hidden string (empty): without one the output is refused
        assertFalse(new SRTransformations().setOutSR(null));
    }
}
