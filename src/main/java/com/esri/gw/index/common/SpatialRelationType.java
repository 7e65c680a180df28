package com.esri.gw.index.common;

/**
 * How the extent of a search relates to the extents of the documents.
 */
public enum SpatialRelationType {
    INTERSECTS, WITHIN
}
