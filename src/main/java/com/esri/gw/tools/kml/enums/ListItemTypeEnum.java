/*
 * List item types: check, checkOffOnly, checkHideChildren and radioFolder.
 */
package com.esri.gw.tools.kml.enums;

public enum ListItemTypeEnum {
    check, checkOffOnly, checkHideChildren, radioFolder
}
