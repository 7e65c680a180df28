/*
 * Plain holder for four edges, a minimum and maximum altitude, and an altitude mode. The edges and
 * altitudes start at 0 and the mode at clampToGround. Every setter stores its value as given, with
 * no range or order check, so north below south or min above max is kept as is.
 */
package com.esri.gw.tools.kml.object;

import com.esri.gw.tools.kml.enums.AltitudeModeEnum;

/**
 * The bounds of a Region in degrees, with its altitudes.
 */
public class LatLonAltBox {
    private double north;
    private double south;
    private double east;
    private double west;
    private double minAltitude;
    private double maxAltitude;
    /**
     * This stays clampToGround unless setAltitudeMode is called; that setter stores null as given.
     */
    private AltitudeModeEnum altitudeMode = AltitudeModeEnum.clampToGround;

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

    public double getMinAltitude() {
        return minAltitude;
    }

    /**
     * Nothing ties this to maxAltitude; the two are set independently.
     */
    public void setMinAltitude(double minAltitude) {
        this.minAltitude = minAltitude;
    }

    public double getMaxAltitude() {
        return maxAltitude;
    }

    public void setMaxAltitude(double maxAltitude) {
        this.maxAltitude = maxAltitude;
    }

    public AltitudeModeEnum getAltitudeMode() {
        return altitudeMode;
    }

    public void setAltitudeMode(AltitudeModeEnum altitudeMode) {
        this.altitudeMode = altitudeMode;
    }
}
