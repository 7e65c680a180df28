// Stand-in for the projection engine com.esri.sde.sdk.pe (outside code no registry serves):
// geographic WGS 84 and Web Mercator only, with the members the callers use.
package com.esri.sde.sdk.pe.engine;

/** Area of use that may narrow a list of geographic transformations. */
public class PeGCSExtent {
}
