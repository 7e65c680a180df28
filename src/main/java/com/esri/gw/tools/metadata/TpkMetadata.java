package com.esri.gw.tools.metadata;

/**
 * The metadata of a tile package; its file records (FileRecord) flip this flag.
 */
class TpkMetadata {
    public static boolean flag;
}
