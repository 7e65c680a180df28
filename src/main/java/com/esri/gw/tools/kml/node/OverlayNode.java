package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.Icon;

/**
 * The common part of the KML overlays: an image drawn with a color and an order.
 */
public abstract class OverlayNode extends FeatureNode {
    private String color;
    private int drawOrder = 0;
    private Icon icon;

    public OverlayNode(Utils utils) {
        super(utils);
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getDrawOrder() {
        return drawOrder;
    }

    public void setDrawOrder(int drawOrder) {
        this.drawOrder = drawOrder;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }
}
