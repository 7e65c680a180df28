package com.esri.gw.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.gw.HttpException;
import com.esri.gw.WebAppServer;
import com.esri.gw.content.objectstore.file.FileObjectStore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Item file resources, as the start joins the manager to the database, the object store, the package
 * reader and its temp folder.
 */
class ItemFileResourceManagerTest
{
    @Test
    void itemResourceGoesToTheDatabaseFirstAndIsReadFromTheObjectStore(@TempDir Path dir) throws Exception
    {
        try(WebAppServer app = WebAppServer.start(Map.of("objectStoreDir", dir.resolve("store").toString(),
            "contentTempDir", dir.resolve("tmp").toString())))
        {
            final ItemFileResourceManager resources = app.part(ItemFileResourceManager.class);
            final FileObjectStore store = app.part(FileObjectStore.class);

            // the record is looked up before the object is written: the database has no table of item
            // resources, the call ends in an HttpException and nothing is stored; the upload's temp file is gone
            assertThrows(HttpException.class, () -> resources.addItemFileResource(item("a.json", "{}".getBytes(StandardCharsets.UTF_8)), null, "item1", false, null));
            assertFalse(store.exists("item1a.json"));
            assertFalse(dir.resolve("tmpitem1").resolve("a.json").toFile().exists());
            assertEquals(404, assertThrows(HttpException.class, () -> resources.getItemFileResourceStream("a.json", "item1")).getErrorCode());

            // what the store holds is read under the item id and the file name (their separators are hidden: none)
            store.put("item1a.json", new ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8)));
            assertEquals("{}", read(resources.getItemFileResourceStream("a.json", "item1")));
        }
    }

    @Test
    void packageEntryLeavingTheExtractionFolderIsRefused(@TempDir Path dir) throws Exception
    {
        try(WebAppServer app = WebAppServer.start(Map.of("objectStoreDir", dir.resolve("store").toString(),
            "contentTempDir", dir.resolve("tmp").toString(), "itemResourceTypes", "j")))
        {
            final ItemFileResourceManager resources = app.part(ItemFileResourceManager.class);
            final byte[] pkg = zip("x.j", "../evil.j");
            final HttpException refused = assertThrows(HttpException.class,
                () -> resources.addItemFileResource(item("pkg.zip", pkg), null, "item1", true, null));
            assertEquals("Invalid file name: ../evil.j", refused.getMessage());
            assertFalse(dir.resolve("evil.j").toFile().exists());
            // the extraction folder (the temp folder and the item id: the separator is hidden) is removed
            assertFalse(dir.resolve("tmpitem1").resolve("x.j").toFile().exists());
        }
    }

    private static byte[] zip(String... names) throws Exception
    {
        final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try(ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for(String name : names)
            {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static FileItem item(String name, byte[] content) throws Exception
    {
        final DiskFileItem item = new DiskFileItem("file", "application/octet-stream", false, name, 1 << 20, null);
        try(OutputStream out = item.getOutputStream())
        {
            out.write(content);
        }
        return item;
    }

    private static String read(InputStream in) throws Exception
    {
        try(InputStream source = in)
        {
            return new String(source.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
