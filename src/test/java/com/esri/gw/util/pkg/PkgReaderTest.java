package com.esri.gw.util.pkg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PkgReaderTest
{
    @Test
    void entriesGoToTheCallbackOfTheirFolderWithTheirSizeAvailable(@TempDir Path dir) throws Exception
    {
        final File pkg = dir.resolve("resources.zip").toFile();
        try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg)))
        {
            for(String[] entry : new String[][] {{"a.json", "{\"a\":1}"}, {"img/", null}, {"img/b.png", "0123456789"}, {"img/sub/c.txt", "c"}})
            {
                zip.putNextEntry(new ZipEntry(entry[0]));
                if(entry[1] != null)
                    zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        final Map<String, String> all = new TreeMap<String, String>();
        final Map<String, String> images = new TreeMap<String, String>();
        final PkgCallbacks callbacks = new PkgCallbacks();
        callbacks.registerDirectoryCallback("", (name, in) -> all.put(name, read(in)));
        callbacks.registerDirectoryCallback("img/", (name, in) -> images.put(name, read(in)));
        new PkgReader().decompress(pkg, callbacks);
        assertEquals(Map.of("a.json", "7:{\"a\":1}"), all);
        assertEquals(Map.of("b.png", "10:0123456789", "sub/c.txt", "1:c"), images);
    }

    /** The bytes available before reading, then the text. */
    private static String read(java.io.InputStream in)
    {
        try
        {
            return in.available() + ":" + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch(java.io.IOException e)
        {
            throw new RuntimeException(e);
        }
    }
}
