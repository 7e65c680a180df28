package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.Color;

/**
 * The common part of the KML color styles (IconStyle, LabelStyle, LineStyle, PolyStyle): a color and its mode.
 */
public abstract class ColorStyleNode extends Node {
    private Color color;
    private ColorModeNode.ColorMode colorMode = ColorModeNode.ColorMode.normal;

    public ColorStyleNode(Utils utils) {
        this.utils = utils;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public ColorModeNode.ColorMode getColorMode() {
        return colorMode;
    }

    public void setColorMode(ColorModeNode.ColorMode colorMode) {
        this.colorMode = colorMode;
    }

    /**
     * Takes the color and the mode of the given style.
     */
    public void override(ColorStyleNode colorStyle) {
        if (colorStyle != null) {
            if (colorStyle.getColor() != null) {
                this.setColor(colorStyle.getColor());
            }
            this.setColorMode(colorStyle.getColorMode());
        }
    }
}
