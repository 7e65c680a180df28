/*
 * Altitude modes a KML geometry or overlay can name.
 */
package com.esri.gw.tools.kml.enums;

public enum AltitudeModeEnum {
    undefined, clampToGround, relativeToGround, absolute, clampToSeaFloor, relativeToSeaFloor
}
