package com.esri.gw.index.common;

/**
 * A search for documents within a distance of a point.
 */
public class RadiusQueryDescriptor extends SpatialQueryDescriptor {
}
