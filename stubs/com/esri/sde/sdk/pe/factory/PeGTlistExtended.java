// Stand-in for the projection engine com.esri.sde.sdk.pe (outside code no registry serves):
// geographic WGS 84 and Web Mercator only, with the members the callers use.
package com.esri.sde.sdk.pe.factory;

import com.esri.sde.sdk.pe.engine.PeCoordsys;
import com.esri.sde.sdk.pe.engine.PeGCSExtent;
import com.esri.sde.sdk.pe.engine.PeGeogcs;
import com.esri.sde.sdk.pe.engine.PeGeogtran;
import com.esri.sde.sdk.pe.engine.PeInteger;

public final class PeGTlistExtended {
    private PeGTlistExtended() {
    }

    /**
     * The geographic transformations from one system to another: none between equal systems,
     * else the one transformation; count is set to the number of entries.
     */
    public static PeGTlistExtendedEntry[] getGTlist(PeCoordsys from, PeCoordsys to, int gridPref,
            int steps, PeGCSExtent extent, PeInteger count) {
        if (from == null || to == null || from.isEqual(to)) {
            count.val = 0;
            return new PeGTlistExtendedEntry[0];
        }
        PeGeogtran tran = new PeGeogtran((PeGeogcs) from, (PeGeogcs) to);
        count.val = 1;
        return new PeGTlistExtendedEntry[] {
            new PeGTlistExtendedEntry(new PeGTlistExtendedGTs[] { new PeGTlistExtendedGTs(tran) }) };
    }
}
