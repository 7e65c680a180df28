// Stand-in for the projection engine com.esri.sde.sdk.pe (outside code no registry serves):
// geographic WGS 84 and Web Mercator only, with the members the callers use.
package com.esri.sde.sdk.pe.engine;

public final class PeCSTransformations {
    private PeCSTransformations() {
    }

    /**
     * Projects num_pnts longitude/latitude pairs (degrees) in place to Web Mercator metres.
     * Returns the number of points projected; the poles (latitude +-90 and beyond) have no finite y.
     */
    public static int geogToProj(PeProjcs projcs, int num_pnts, double[] coords) {
        double a = PeGeogcs.WGS84_SEMI_MAJOR;
        for (int i = 0; i < num_pnts; i++) {
            double lon = Math.toRadians(coords[2 * i]);
            double lat = Math.toRadians(coords[2 * i + 1]);
            coords[2 * i] = a * lon;
            coords[2 * i + 1] = (Math.abs(lat) >= Math.PI / 2) ? Math.copySign(Double.POSITIVE_INFINITY, lat)
                    : a * Math.log(Math.tan(Math.PI / 4 + lat / 2));
        }
        return num_pnts;
    }

    /** Projects num_pnts Web Mercator points (metres) in place back to longitude/latitude degrees. */
    public static int projToGeog(PeProjcs projcs, int num_pnts, double[] coords) {
        double a = PeGeogcs.WGS84_SEMI_MAJOR;
        for (int i = 0; i < num_pnts; i++) {
            coords[2 * i] = Math.toDegrees(coords[2 * i] / a);
            coords[2 * i + 1] = Math.toDegrees(Math.atan(Math.sinh(coords[2 * i + 1] / a)));
        }
        return num_pnts;
    }
}
