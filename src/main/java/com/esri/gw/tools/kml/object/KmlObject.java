package com.esri.gw.tools.kml.object;

/**
 * Holds the switch that the KML writers read.
 */
public class KmlObject {
    public static boolean controlFlag;
}
