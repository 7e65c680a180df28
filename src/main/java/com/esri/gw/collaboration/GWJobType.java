package com.esri.gw.collaboration;

/**
 * The kinds of job a scheduler runs for collaborations.
 */
public enum GWJobType
{
    ConfigSync, ItemSync
}
