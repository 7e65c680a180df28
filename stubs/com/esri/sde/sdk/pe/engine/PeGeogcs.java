// Stand-in for the projection engine com.esri.sde.sdk.pe (outside code no registry serves):
// geographic WGS 84 and Web Mercator only, with the members the callers use.
package com.esri.sde.sdk.pe.engine;

/** Geographic coordinate system: WGS 84. */
public class PeGeogcs extends PeCoordsys {
    /** Semi-major axis of the WGS 84 ellipsoid, in metres. */
    public static final double WGS84_SEMI_MAJOR = 6378137.0;

    public PeGeogcs(int code) {
        super(code, "GCS_WGS_1984");
    }
}
