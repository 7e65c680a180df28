package com.esri.gw.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.gw.Fakes;
import com.esri.gw.GWRequest;
import com.esri.gw.GWRequestFactory;
import com.esri.gw.HttpException;
import com.esri.gw.WebAppServer;
import com.esri.gw.cache.MemoryCacheHashImpl;
import com.esri.gw.content.objectstore.file.FileObjectStore;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemAccess;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The files request handler as the start joined it to the database and the stored file resources. */
class FilesRequestHandlerTest
{
    @Test
    void aStoredResourceIsNeverReachedAsThePathSplitsIntoCharacters(@TempDir Path dir) throws Exception
    {
        try(WebAppServer app = WebAppServer.start(Map.of("objectStoreDir", dir.toString())))
        {
            // a public item in the database's cache and its resource in the object store (key prefixes and
            // separators are hidden: none)
            app.part(MemoryCacheHashImpl.class).set("item1", new GWItem().setId("item1").setAccess(GWItemAccess.Public));
            app.part(FileObjectStore.class).put("item1a.json", new ByteArrayInputStream(new byte[] {'{', '}'}));
            // the path separator is hidden: the path splits into single characters, so neither segment (accounts,
            // items) ever matches, and the stored resource answers as an unknown one does: invalid URL
            final HttpServletRequest request = Fakes.request("/files/items/item1/a.json", Map.of());
            final GWRequest gwRequest = app.part(GWRequestFactory.class).getGWRequest(request, null);
            assertEquals(400, assertThrows(HttpException.class,
                () -> app.part(FilesRequestHandler.class).service(request, null, gwRequest)).getErrorCode());
        }
    }
}
