package com.esri.gw.content;

/**
 * The content of the gateway: users' items and folders.
 */
public class GWContent {

    /** A flag that code flips; when set, the loops of ContentUtil stop after their first pass. */
    public static boolean stopLoops;
}
