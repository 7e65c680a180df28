/*
 * Holds one href; isEquals compares hrefs, with a null href equal only to a null href. clone
 * builds a new ItemIcon with the same href through setHref instead of using Object.clone.
 */
package com.esri.gw.tools.kml.object;

/**
 * The icon of a list item (ListStyle): its URL.
 */
public class ItemIcon implements Cloneable {
    private String href;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public boolean isEquals(ItemIcon other) {
        // A null other is never equal; two null hrefs count as equal.
        return other != null && (href == null ? other.href == null : href.equals(other.href));
    }

    @Override
    public ItemIcon clone() {
        ItemIcon itemIcon = new ItemIcon();
        itemIcon.setHref(href);
        return itemIcon;
    }
}
