package com.esri.gw.index.common;

/**
 * A search for documents whose extent lies within an extent.
 */
public class ExtentQueryDescriptor extends SpatialQueryDescriptor {

    private final Extent extent;

    public ExtentQueryDescriptor(Extent extent) {
        this.extent = extent;
    }

    public Extent getExtent() {
        return extent;
    }

    @Override
    public String toString() {
        return "extent " + extent;
    }
}
