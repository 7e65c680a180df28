// Stand-in for the projection engine com.esri.sde.sdk.pe (outside code no registry serves):
// geographic WGS 84 and Web Mercator only, with the members the callers use.
package com.esri.sde.sdk.pe.engine;

public final class PeArrays {
    private PeArrays() {
    }

    /** The points {{x, y}, ...} as one array x, y, x, y, ... */
    public static double[] toSingleDimension(double[][] coords) {
        double[] result = new double[coords.length * 2];
        for (int i = 0; i < coords.length; i++) {
            result[2 * i] = coords[i][0];
            result[2 * i + 1] = coords[i][1];
        }
        return result;
    }
}
