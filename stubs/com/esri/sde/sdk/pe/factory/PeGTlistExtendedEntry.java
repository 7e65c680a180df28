// Stand-in for the projection engine com.esri.sde.sdk.pe (outside code no registry serves):
// geographic WGS 84 and Web Mercator only, with the members the callers use.
package com.esri.sde.sdk.pe.factory;

/** One path of geographic transformations. */
public class PeGTlistExtendedEntry {
    private final PeGTlistExtendedGTs[] entries;

    public PeGTlistExtendedEntry(PeGTlistExtendedGTs[] entries) {
        this.entries = entries;
    }

    public PeGTlistExtendedGTs[] getEntries() {
        return entries;
    }
}
