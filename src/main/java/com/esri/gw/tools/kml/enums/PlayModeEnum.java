/*
 * Play modes of a tour control; GxPlayModeNode falls back to undefined.
 */
package com.esri.gw.tools.kml.enums;

public enum PlayModeEnum {
    undefined, pause
}
