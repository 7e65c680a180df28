package com.esri.gw.util.pkg;

import java.io.InputStream;

/**
 * Takes the entries of a package read by PkgReader.
 */
public interface PkgEntryCallback
{
    /**
     * One file entry: its name inside the folder the callback was registered for, and its content,
     * whose available() is the number of bytes left. The stream is closed by the reader.
     */
    void processEntry(String filename, InputStream is);
}
