package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.object.TimeExtent;

/**
 * The common part of TimeSpan and TimeStamp.
 */
public abstract class TimePrimitiveNode extends Node {
    /**
     * The span of time that the primitive covers.
     */
    public abstract TimeExtent getTimeExtent();
}
