/*
 * Refresh modes: on change, on interval and on expire.
 */
package com.esri.gw.tools.kml.enums;

public enum RefreshModeEnum {
    onChange, onInterval, onExpire
}
