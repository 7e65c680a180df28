package com.esri.gw.logging;

/**
 * An entry of the portal log: its numeric code and its message.
 */
public interface LogCode
{
    int value();

    String message();
}
