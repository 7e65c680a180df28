package com.esri.gw.index.common;

/**
 * The spatial part of a search.
 */
public abstract class SpatialQueryDescriptor {
}
