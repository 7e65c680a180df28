/*
 * Plain holder for four edges and a rotation, all starting at 0. Setters store each value as
 * given, with no range or order check.
 */
package com.esri.gw.tools.kml.object;

/**
 * The bounds of a ground overlay in degrees, and its rotation.
 */
public class LatLonBox {
    private double north;
    private double south;
    private double east;
    private double west;
    /**
     * Stored as given, with no wrapping into a fixed range of degrees.
     */
    private double rotation;

    public double getNorth() {
        return north;
    }

    public void setNorth(double north) {
        this.north = north;
    }

    public double getSouth() {
        return south;
    }

    public void setSouth(double south) {
        this.south = south;
    }

    public double getEast() {
        return east;
    }

    public void setEast(double east) {
        this.east = east;
    }

    public double getWest() {
        return west;
    }

    public void setWest(double west) {
        this.west = west;
    }

    public double getRotation() {
        return rotation;
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }
}
