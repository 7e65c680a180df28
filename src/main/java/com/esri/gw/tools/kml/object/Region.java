package com.esri.gw.tools.kml.object;

import com.esri.gw.tools.kml.node.LodNode;

/**
 * A Region: the box in which a feature shows and its level of detail.
 */
public class Region {
    private LatLonAltBox latLonAltBox;
    private LodNode lod;

    public LatLonAltBox getLatLonAltBox() {
        return latLonAltBox;
    }

    public void setLatLonAltBox(LatLonAltBox latLonAltBox) {
        this.latLonAltBox = latLonAltBox;
    }

    public LodNode getLod() {
        return lod;
    }

    public void setLod(LodNode lod) {
        this.lod = lod;
    }
}
