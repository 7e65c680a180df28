package com.esri.gw.tools.kml.object;

/**
 * A KML color: eight hex digits in the order alpha, blue, green, red (aabbggrr).
 */
public class Color {
    private String color = "ffffffff";

    /**
     * Sets the color from its aabbggrr text; text that is not eight hex digits leaves the color as it was.
     */
    public void setColor(String value) {
        if (value != null) {
            String hex = value.trim().toLowerCase();
            if (hex.matches("[0-9a-f]{8}")) {
                color = hex;
            }
        }
    }

    public String getAlpha() {
        return color.substring(0, 2);
    }

    public String getBlue() {
        return color.substring(2, 4);
    }

    public String getGreen() {
        return color.substring(4, 6);
    }

    public String getRed() {
        return color.substring(6, 8);
    }

    public boolean isEquals(Color other) {
        return other != null && color.equals(other.color);
    }

    @Override
    public String toString() {
        return color;
    }
}
