/*
 * Value object for an x, y pair with units for each axis, defaulting to 0, 0 in fraction units.
 * isEquals compares all four fields, and clone rebuilds the object through the four-argument
 * constructor.
 */
package com.esri.gw.tools.kml.object;

import com.esri.gw.tools.kml.enums.UnitsEnum;

/**
 * A point in an image or on the screen, each coordinate with its units (hotSpot, overlayXY, screenXY, size).
 */
public class XY implements Cloneable {
    private double x = 0;
    private double y = 0;
    private UnitsEnum xUnits = UnitsEnum.fraction;
    private UnitsEnum yUnits = UnitsEnum.fraction;

    public XY() {
    }

    /**
     * The units are stored as given, so null is accepted and then compared by identity in
     * isEquals.
     */
    public XY(double x, double y, UnitsEnum xUnits, UnitsEnum yUnits) {
        this.x = x;
        this.y = y;
        this.xUnits = xUnits;
        this.yUnits = yUnits;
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

    public UnitsEnum getXUnits() {
        return xUnits;
    }

    public void setXUnits(UnitsEnum xUnits) {
        this.xUnits = xUnits;
    }

    public UnitsEnum getYUnits() {
        return yUnits;
    }

    public void setYUnits(UnitsEnum yUnits) {
        this.yUnits = yUnits;
    }

    public boolean isEquals(XY other) {
        // Uses == on the doubles, so only exact matches are equal: 0.1 and 0.1000001 differ, and
        // NaN never equals itself. Units compare by enum identity.
        return other != null && x == other.x && y == other.y && xUnits == other.xUnits && yUnits == other.yUnits;
    }

    @Override
    public XY clone() {
        return new XY(x, y, xUnits, yUnits);
    }
}
