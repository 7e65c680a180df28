// Stand-in for the projection engine com.esri.sde.sdk.pe (outside code no registry serves):
// geographic WGS 84 and Web Mercator only, with the members the callers use.
package com.esri.sde.sdk.pe.engine;

public final class PeGTTransformations {
    private PeGTTransformations() {
    }

    /**
     * Moves points from the first to the second system of the transformation, in place when out is null.
     * With WGS 84 as the only datum the coordinates are unchanged.
     */
    public static int geog1ToGeog2(PeGeogtran tran, int num_pnts, double[] in, double[] out) {
        if (out != null) {
            System.arraycopy(in, 0, out, 0, num_pnts * 2);
        }
        return num_pnts;
    }

    /** Moves points from the second to the first system of the transformation: unchanged, as above. */
    public static int geog2ToGeog1(PeGeogtran tran, int num_pnts, double[] in, double[] out) {
        return geog1ToGeog2(tran, num_pnts, in, out);
    }
}
