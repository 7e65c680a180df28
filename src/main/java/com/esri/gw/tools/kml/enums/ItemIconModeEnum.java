/*
 * Item icon states: open, closed, error and three fetching stages.
 */
package com.esri.gw.tools.kml.enums;

public enum ItemIconModeEnum {
    open, closed, error, fetching0, fetching1, fetching2
}
