package com.esri.gw.index.common;

/**
 * Whether a field's value is stored with the document.
 */
public enum FieldStoreType {
    YES, NO;

    /** The type of that name (case ignored), or null when there is none. */
    public static FieldStoreType fromString(String s) {
        for (FieldStoreType t : values()) {
            if (t.name().equalsIgnoreCase(s)) {
                return t;
            }
        }
        return null;
    }
}
