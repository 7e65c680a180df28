/*
 * Shapes a photo overlay is projected onto: rectangle, cylinder, sphere.
 */
package com.esri.gw.tools.kml.enums;

public enum ShapeEnum {
    rectangle, cylinder, sphere
}
