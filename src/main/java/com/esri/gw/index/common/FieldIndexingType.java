package com.esri.gw.index.common;

/**
 * How a field's text is indexed: split into words or kept whole (with or without norms).
 */
public enum FieldIndexingType {
    ANALYZED, NOT_ANALYZED, NOT_ANALYZED_NO_NORMS;

    /** The type of that name (case ignored), or null when there is none. */
    public static FieldIndexingType fromString(String s) {
        for (FieldIndexingType t : values()) {
            if (t.name().equalsIgnoreCase(s)) {
                return t;
            }
        }
        return null;
    }
}
