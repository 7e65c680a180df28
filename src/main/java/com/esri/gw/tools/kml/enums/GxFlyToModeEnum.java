/*
 * Fly-to modes bounce and smooth, plus an undefined constant.
 */
package com.esri.gw.tools.kml.enums;

public enum GxFlyToModeEnum {
    undefined, bounce, smooth
}
