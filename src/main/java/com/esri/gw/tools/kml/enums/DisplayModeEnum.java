/*
 * The two display modes available: defaultA and hide.
 */
package com.esri.gw.tools.kml.enums;

public enum DisplayModeEnum {
    defaultA, hide
}
