package com.esri.gw.index.common;

/**
 * The type a field is sorted by.
 */
public enum FieldSortType {
    STRING, LONG, DOUBLE;

    /** The type of that name (case ignored), or null when there is none. */
    public static FieldSortType fromString(String s) {
        for (FieldSortType t : values()) {
            if (t.name().equalsIgnoreCase(s)) {
                return t;
            }
        }
        return null;
    }
}
