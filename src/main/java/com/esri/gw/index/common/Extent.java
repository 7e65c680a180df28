package com.esri.gw.index.common;

/**
 * A rectangle by its upper left and lower right corners. Its text is "xmin,ymin,xmax,ymax".
 */
public class Extent {

    private final Coordinate upperLeft;
    private final Coordinate lowerRight;

    public Extent(double upperLeftLat, double upperLeftLon, double lowerRightLat, double lowerRightLon) {
        upperLeft = new Coordinate(upperLeftLat, upperLeftLon);
        lowerRight = new Coordinate(lowerRightLat, lowerRightLon);
    }

    /** The extent of the text "xmin,ymin,xmax,ymax", or null when the text is not one. */
    public static Extent extentFromString(String s) {
        String[] parts = (s == null) ? new String[0] : s.split(",");
        if (parts.length != 4) {
            return null;
        }
        try {
            double xmin = Double.parseDouble(parts[0].trim());
            double ymin = Double.parseDouble(parts[1].trim());
            double xmax = Double.parseDouble(parts[2].trim());
            double ymax = Double.parseDouble(parts[3].trim());
            return new Extent(ymax, xmin, ymin, xmax);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Coordinate getUpperLeft() {
        return upperLeft;
    }

    public Coordinate getLowerRight() {
        return lowerRight;
    }

    @Override
    public String toString() {
        return upperLeft.getLon() + "," + lowerRight.getLat() + "," + lowerRight.getLon() + "," + upperLeft.getLat();
    }
}
