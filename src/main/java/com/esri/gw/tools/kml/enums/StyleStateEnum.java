/*
 * The two style map keys: normal and highlight.
 */
package com.esri.gw.tools.kml.enums;

public enum StyleStateEnum {
    normal, highlight
}
