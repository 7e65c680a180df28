/*
 * View refresh modes: never, onRequest, onStop and onRegion.
 */
package com.esri.gw.tools.kml.enums;

public enum ViewRefreshModeEnum {
    never, onRequest, onStop, onRegion
}
