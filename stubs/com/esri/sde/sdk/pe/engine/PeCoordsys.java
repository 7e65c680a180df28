// Stand-in for the projection engine com.esri.sde.sdk.pe (outside code no registry serves):
// geographic WGS 84 and Web Mercator only, with the members the callers use.
package com.esri.sde.sdk.pe.engine;

public abstract class PeCoordsys {
    private final int code;
    private final String name;

    protected PeCoordsys(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** Same system: same kind and name (codes may differ, e.g. 3857 and 102100). */
    public boolean isEqual(PeCoordsys other) {
        return other != null && getClass() == other.getClass() && name.equals(other.getName());
    }

    /** A coordinate system from its well-known text. */
    public static PeCoordsys fromString(String wkt) throws PeProjectionException {
        String text = wkt == null ? "" : wkt.trim().toUpperCase();
        if (text.startsWith("GEOGCS") && text.contains("WGS")) {
            return new PeGeogcs(4326);
        }
        if (text.startsWith("PROJCS") && text.contains("MERCATOR")) {
            return new PeProjcs(3857);
        }
        throw new PeProjectionException("unsupported coordinate system: " + wkt);
    }
}
