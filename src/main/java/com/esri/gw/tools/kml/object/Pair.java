package com.esri.gw.tools.kml.object;

import com.esri.gw.tools.kml.enums.StyleStateEnum;

/**
 * One entry of a StyleMap: a style state and the style (by URL or inline) used in it.
 */
public class Pair {
    private StyleStateEnum key = StyleStateEnum.normal;
    private String styleUrl;
    private Style style;

    public StyleStateEnum getKey() {
        return key;
    }

    public void setKey(StyleStateEnum key) {
        this.key = key;
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    public void setStyleUrl(String styleUrl) {
        this.styleUrl = styleUrl;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }
}
