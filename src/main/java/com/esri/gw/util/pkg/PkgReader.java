/*
 * Walks the archive's entries in the zip's order, skipping folders and files under no registered
 * folder, and passes each other file to the callback of its nearest registered folder, named
 * relative to it.
 */
package com.esri.gw.util.pkg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a package: a zip archive whose file entries are handed, in their order, to the callbacks
 * registered for their folders.
 */
public class PkgReader
{
    public void decompress(final File pkg, final PkgCallbacks callbacks) throws IOException
    {
        try(ZipFile zip = new ZipFile(pkg))
        {
            final Enumeration<? extends ZipEntry> entries = zip.entries();
            while(entries.hasMoreElements())
            {
                final ZipEntry entry = entries.nextElement();
                if(entry.isDirectory())
                    continue;
                final String name = entry.getName().replace('\\', '/');
                final Map.Entry<String, PkgEntryCallback> directory = callbacks.find(name);
                if(directory == null)
                    continue;
                // Folder "maps/tiles" and entry "maps/tiles/a/b.png" give "a/b.png"; the empty
                // root folder passes the whole name.
                final String filename = directory.getKey().isEmpty() ? name : name.substring(directory.getKey().length() + 1);
                // The entry's stream is closed once the callback returns or throws.
                try(InputStream in = zip.getInputStream(entry))
                {
                    directory.getValue().processEntry(filename, in);
                }
            }
        }
    }
}
