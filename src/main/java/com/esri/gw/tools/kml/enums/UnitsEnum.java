/*
 * Units of an offset or size: fraction, pixels or insetPixels.
 */
package com.esri.gw.tools.kml.enums;

public enum UnitsEnum {
    fraction, pixels, insetPixels
}
