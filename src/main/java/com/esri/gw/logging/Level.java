package com.esri.gw.logging;

/**
 * The levels of the portal log, most severe first.
 */
public enum Level
{
    SEVERE, WARNING, INFO, FINE, VERBOSE, DEBUG
}
