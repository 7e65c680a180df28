// Stand-in for the projection engine com.esri.sde.sdk.pe (outside code no registry serves):
// geographic WGS 84 and Web Mercator only, with the members the callers use.
package com.esri.sde.sdk.pe.engine;

public class PeProjectionException extends Exception {
    public PeProjectionException(String message) {
        super(message);
    }
}
