/*
 * A point given by latitude and longitude; Extent stores its corners as these.
 */
package com.esri.gw.index.common;

/**
 * A point by latitude and longitude.
 */
public class Coordinate {

    private final double lat;
    private final double lon;

    public Coordinate(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
