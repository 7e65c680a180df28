package com.esri.gw.index.common;

/**
 * How the extent of a search relates to the extents of the documents.
 */
public enum SpatialRelationType {
    INTERSECTS, WITHIN;

    /** The relation of that name (any case); null when there is none. */
    public static SpatialRelationType fromString(String text) {
        for (SpatialRelationType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
