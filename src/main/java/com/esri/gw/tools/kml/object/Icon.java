/*
 * Holds one href; isEquals compares hrefs, with a null href equal only to a null href. clone
 * builds a new Icon with the same href through setHref instead of using Object.clone.
 */
package com.esri.gw.tools.kml.object;

/**
 * The image of an IconStyle or an overlay: its URL.
 */
public class Icon implements Cloneable {
    private String href;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public boolean isEquals(Icon other) {
        // A null other is never equal; two null hrefs count as equal.
        return other != null && (href == null ? other.href == null : href.equals(other.href));
    }

    @Override
    public Icon clone() {
        Icon icon = new Icon();
        icon.setHref(href);
        return icon;
    }
}
