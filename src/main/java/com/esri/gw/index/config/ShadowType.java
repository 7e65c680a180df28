package com.esri.gw.index.config;

/**
 * What a shadow field (a second indexing of a field) is for: sorting or exact matching.
 */
public enum ShadowType {
    SORT, EXACT;

    /** The type of that name (case ignored), or null when there is none. */
    public static ShadowType fromString(String s) {
        for (ShadowType t : values()) {
            if (t.name().equalsIgnoreCase(s)) {
                return t;
            }
        }
        return null;
    }
}
