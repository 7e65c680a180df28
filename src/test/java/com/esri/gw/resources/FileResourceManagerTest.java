package com.esri.gw.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.HttpException;
import com.esri.gw.WebAppServer;
import com.esri.gw.content.objectstore.file.FileObjectStore;
import com.esri.gw.data.GWAccount;
import com.esri.gw.util.virusscan.VirusFoundException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Account file resources, as the start joins the manager to the database, the object store and its temp folder.
 */
class FileResourceManagerTest
{
    @Test
    void accountResourceGoesToTheDatabaseFirstAndIsReadFromTheObjectStore(@TempDir Path dir) throws Exception
    {
        // the scan command: exit 3 (virus) when the file holds the test signature
        final Path command = Files.writeString(dir.resolve("scan.sh"), "grep -q EICAR-TEST \"$1\" && exit 3\nexit 0\n");
        try(WebAppServer app = WebAppServer.start(Map.of("objectStoreDir", dir.resolve("store").toString(),
            "contentTempDir", dir.resolve("tmp").toString(), "virusScanCommand", "/bin/sh " + command)))
        {
            final FileResourceManager files = app.part(FileResourceManager.class);
            final FileObjectStore store = app.part(FileObjectStore.class);
            final GWAccount account = new GWAccount().setId("acct1");

            // a clean body passes the scan; the record is written before the object: the database refuses the
            // (hidden) statement, the call ends in an HttpException with the SQL error among its causes
            assertTrue(cause(assertThrows(HttpException.class,
                () -> files.addAccountFileResource("logo", "{\"a\":1}", null, account)), SQLException.class));
            // an infected body ends at the scan
            assertTrue(cause(assertThrows(HttpException.class,
                () -> files.addAccountFileResource("logo", "EICAR-TEST", null, account)), VirusFoundException.class));
            assertFalse(store.exists("acct1logo"));
            assertEquals(404, assertThrows(HttpException.class, () -> files.getAccountFileResourceStream("logo", account)).getErrorCode());
            // the temp file of the body is gone again
            assertEquals(0, dir.resolve("tmp").toFile().list().length);

            // what the store holds is read under the account id and the key (their separator is hidden: none)
            store.put("acct1logo", new ByteArrayInputStream("png".getBytes(StandardCharsets.UTF_8)));
            assertEquals("png", read(files.getAccountFileResourceStream("logo", account)));
            store.put("defaults/logo", new ByteArrayInputStream("default".getBytes(StandardCharsets.UTF_8)));
            assertEquals("default", read(files.getDefaultAccountFileResourceStream(List.of("defaults/none", "defaults/logo"))));
        }
    }

    private static boolean cause(Throwable thrown, Class<?> type)
    {
        while(thrown != null && !type.isInstance(thrown))
            thrown = thrown.getCause();
        return thrown != null;
    }

    private static String read(InputStream in) throws Exception
    {
        try(InputStream source = in)
        {
            return new String(source.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
