// Stand-in for the Base64 helper of the web services runtime com.esri.arcgisws (outside code no registry
// serves): it hands on to java.util.Base64.
package com.esri.arcgisws.runtime.util;

public final class Base64 {

    private Base64() {
    }

    /** The bytes in standard Base64, padded. */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
