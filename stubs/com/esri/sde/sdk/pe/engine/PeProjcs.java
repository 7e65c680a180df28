// Stand-in for the projection engine com.esri.sde.sdk.pe (outside code no registry serves):
// geographic WGS 84 and Web Mercator only, with the members the callers use.
package com.esri.sde.sdk.pe.engine;

/** Projected coordinate system: Web Mercator (auxiliary sphere) on WGS 84. */
public class PeProjcs extends PeCoordsys {
    private final PeGeogcs geogcs = new PeGeogcs(4326);

    public PeProjcs(int code) {
        super(code, "WGS_1984_Web_Mercator_Auxiliary_Sphere");
    }

    public PeGeogcs getGeogcs() {
        return geogcs;
    }

    /**
     * The horizon in geographic coordinates: the lower left and upper right corners of the square that Web
     * Mercator covers (latitude up to atan(sinh(pi)), about 85.0511 degrees).
     */
    public PeHorizon[] horizonGcsGenerate() {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI)));
        return new PeHorizon[] { new PeHorizon(new double[][] { { -180.0, -lat }, { 180.0, lat } }) };
    }
}
