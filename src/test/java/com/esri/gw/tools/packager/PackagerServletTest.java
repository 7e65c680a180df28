package com.esri.gw.tools.packager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.WebAppServer;
import com.esri.gw.cache.MemoryCacheHashImpl;
import com.esri.gw.content.objectstore.file.FileObjectStore;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemAccess;
import com.esri.gw.data.GWItemType;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The packager servlet on /packager, made by the start with the item packager. */
class PackagerServletTest
{
    @Test
    void aPublicItemIsPackagedWithItsData(@TempDir Path dir) throws Exception
    {
        try(WebAppServer app = WebAppServer.start(Map.of("objectStoreDir", dir.toString())))
        {
            // the item in the database's cache (its key prefix is hidden: none), its data in the object store under
            // its id and file name (their separator is hidden: none)
            app.part(MemoryCacheHashImpl.class).set("item1", new GWItem().setId("item1").setItemType(GWItemType.file).setItem("a.json").setAccess(GWItemAccess.Public));
            app.part(MemoryCacheHashImpl.class).set("item2", new GWItem().setId("item2").setItemType(GWItemType.file).setItem("a.json").setAccess(GWItemAccess.Private));
            app.part(FileObjectStore.class).put("item1a.json", new ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8)));

            // the names of the format and item parameters are hidden (empty): the one value names both
            final HttpURLConnection connection = (HttpURLConnection)new URL(app.url("/packager?=item1")).openConnection();
            assertEquals(200, connection.getResponseCode());
            assertEquals("application/zip", connection.getContentType());
            assertEquals("attachment; filename=\"item1.item1\"", connection.getHeaderField("Content-Disposition"));
            try(ZipInputStream zip = new ZipInputStream(connection.getInputStream()))
            {
                assertEquals("a.json", zip.getNextEntry().getName());
                assertEquals("{}", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                assertNull(zip.getNextEntry());
            }

            // no filter on /packager turns the servlet's exceptions into answers: Jetty answers 500 for the missing
            // format's HttpException (its message is hidden), for the private item's (invalid URL, its message key
            // is hidden: the bundle's "!!" for a missing key) and for the unknown item's GWException (the database
            // refuses the hidden statement)
            assertTrue(app.get("/packager").body.contains("HTTP ERROR 500 com.esri.gw.HttpException: </h2>"));
            assertTrue(app.get("/packager?=item2").body.contains("HTTP ERROR 500 com.esri.gw.HttpException: !!</h2>"));
            assertTrue(app.get("/packager?=none").body.contains("HTTP ERROR 500 com.esri.gw.GWException: !!</h2>"));
        }
    }
}
