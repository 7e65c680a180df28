/*
 * Option names for streetView, historicalImagery, sunlight, groundNavigation, plus undefined.
 */
package com.esri.gw.tools.kml.enums;

public enum OptionEnum {
    undefined, streetView, historicalImagery, sunlight, groundNavigation
}
