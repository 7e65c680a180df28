// Stand-in for the projection engine com.esri.sde.sdk.pe (outside code no registry serves):
// geographic WGS 84 and Web Mercator only, with the members the callers use.
package com.esri.sde.sdk.pe.engine;

/** The area (longitude/latitude points) in which a projection holds. */
public class PeHorizon {
    private final double[][] coord;

    public PeHorizon(double[][] coord) {
        this.coord = coord;
    }

    public double[][] getCoord() {
        return coord;
    }
}
