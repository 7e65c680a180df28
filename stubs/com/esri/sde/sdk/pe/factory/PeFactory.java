// Stand-in for the projection engine com.esri.sde.sdk.pe (outside code no registry serves):
// geographic WGS 84 and Web Mercator only, with the members the callers use.
package com.esri.sde.sdk.pe.factory;

import com.esri.sde.sdk.pe.engine.PeCoordsys;
import com.esri.sde.sdk.pe.engine.PeGeogcs;
import com.esri.sde.sdk.pe.engine.PeProjcs;

public final class PeFactory {
    private PeFactory() {
    }

    /** The coordinate system of a well-known id: 4326, or Web Mercator as 3857 or 102100; else null. */
    public static PeCoordsys coordsys(int code) {
        switch (code) {
            case 4326:
                return new PeGeogcs(code);
            case 3857:
            case 102100:
                return new PeProjcs(code);
            default:
                return null;
        }
    }
}
