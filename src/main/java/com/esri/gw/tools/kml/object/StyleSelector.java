package com.esri.gw.tools.kml.object;

/**
 * The common part of Style and StyleMap: the id that style URLs name.
 */
public abstract class StyleSelector {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
