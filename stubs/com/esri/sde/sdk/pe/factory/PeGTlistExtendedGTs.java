// Stand-in for the projection engine com.esri.sde.sdk.pe (outside code no registry serves):
// geographic WGS 84 and Web Mercator only, with the members the callers use.
package com.esri.sde.sdk.pe.factory;

import com.esri.sde.sdk.pe.engine.PeGeogtran;

/** One step of a path of geographic transformations. */
public class PeGTlistExtendedGTs {
    private final PeGeogtran geogtran;

    public PeGTlistExtendedGTs(PeGeogtran geogtran) {
        this.geogtran = geogtran;
    }

    public PeGeogtran getGeogtran() {
        return geogtran;
    }
}
