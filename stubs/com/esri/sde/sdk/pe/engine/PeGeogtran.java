// Stand-in for the projection engine com.esri.sde.sdk.pe (outside code no registry serves):
// geographic WGS 84 and Web Mercator only, with the members the callers use.
package com.esri.sde.sdk.pe.engine;

/** Transformation between two geographic coordinate systems. */
public class PeGeogtran {
    private final PeGeogcs geogcs1;
    private final PeGeogcs geogcs2;

    public PeGeogtran(PeGeogcs geogcs1, PeGeogcs geogcs2) {
        this.geogcs1 = geogcs1;
        this.geogcs2 = geogcs2;
    }

    public PeGeogcs getGeogcs1() {
        return geogcs1;
    }

    public PeGeogcs getGeogcs2() {
        return geogcs2;
    }
}
