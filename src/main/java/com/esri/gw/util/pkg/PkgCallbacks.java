package com.esri.gw.util.pkg;

import java.util.HashMap;
import java.util.Map;

/**
 * The callbacks that take the entries of a package, each for the entries under a folder of it.
 */
public class PkgCallbacks
{
    private final Map<String, PkgEntryCallback> directories = new HashMap<String, PkgEntryCallback>();

    /** The callback takes the file entries under the folder ("": all of them). */
    public void registerDirectoryCallback(final String directory, final PkgEntryCallback callback)
    {
        String folder = directory.replace('\\', '/');
        while(folder.endsWith("/"))
            folder = folder.substring(0, folder.length() - 1);
        directories.put(folder, callback);
    }

    /** The folder nearest to the entry that has a callback, with it; null when none holds the entry. */
    Map.Entry<String, PkgEntryCallback> find(final String entryName)
    {
        Map.Entry<String, PkgEntryCallback> found = null;
        for(final Map.Entry<String, PkgEntryCallback> directory : directories.entrySet())
        {
            final String folder = directory.getKey();
            if((folder.isEmpty() || entryName.startsWith(folder + "/"))
                && (found == null || folder.length() > found.getKey().length()))
                found = directory;
        }
        return found;
    }
}
