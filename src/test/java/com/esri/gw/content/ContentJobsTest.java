package com.esri.gw.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.Fakes;
import com.esri.gw.GWException;
import com.esri.gw.GWRequest;
import com.esri.gw.GWRequestFactory;
import com.esri.gw.HttpException;
import com.esri.gw.WebAppServer;
import com.esri.gw.cache.MemoryCacheHashImpl;
import com.esri.gw.content.objectstore.file.FileObjectStore;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemAccess;
import com.esri.gw.data.GWItemInfo;
import com.esri.gw.data.GWItemStatus;
import com.esri.gw.data.GWItemStatusType;
import com.esri.gw.data.GWItemType;
import com.esri.gw.data.GWUser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The content jobs on the content manager, its request handler and the dependency parser as the start joined them:
 * items in the database's cache (its key prefixes are hidden: none), their objects in the object store under the
 * item id and their names (the separators are hidden: none).
 */
class ContentJobsTest
{
    @TempDir
    static Path dir;
    private static WebAppServer app;
    private static GWContent content;
    private static FileObjectStore store;

    @BeforeAll
    static void start() throws Exception
    {
        app = WebAppServer.start(Map.of("objectStoreDir", dir.toString()));
        content = app.part(GWContent.class);
        store = app.part(FileObjectStore.class);
        app.part(MemoryCacheHashImpl.class).set("u1", new GWUser().setUsername("u1").setFavGroupId("fav"));
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void anItemAddEndsAtTheHiddenStatementsOfItsStatus() throws Exception
    {
        final ContentRequestHandler handler = app.part(ContentRequestHandler.class);
        // the path separator is hidden: the path splits into single characters, which no segment of the handler matches
        final GWRequest request = app.part(GWRequestFactory.class).getGWRequest(Fakes.request("/content/users/u1/addItem", Map.of("", "json")), null);
        assertEquals(400, assertThrows(HttpException.class, () -> handler.service(null, null, request)).getErrorCode());

        // the task that the handler runs reads the item's status first: the database refuses the hidden statement,
        // and the failed status that the task then writes too; nothing reached the object store
        final GWItemParams params = new GWItemParams();
        params.itemId = "item1";
        params.text = "{}";
        final GWException failed = assertThrows(GWException.class,
            () -> new ItemAddTask(handler, "u1", null, false, params, new GWItemInfo(), null, "u1", null, null, false).run());
        assertInstanceOf(SQLException.class, failed.getCause());
        assertFalse(store.exists("item1"));
        assertThrows(GWException.class, () -> content.getItemStatus("item1"));

        // the add itself: an uploaded file's name goes through ContentUtil.getMultipartItemFileNameToStore, whose
        // separators are hidden: lastIndexOf("") is the name's length, and the name is cut one past its end
        final DiskFileItem file = new DiskFileItem("", "text/plain", false, "a.txt", 1024, dir.toFile());
        try(OutputStream out = file.getOutputStream())
        {
            out.write('a');
        }
        params.file = file;
        assertThrows(StringIndexOutOfBoundsException.class, () -> content.addItem(params, "u1", null, false, new GWItemInfo(), false));
        // a text is named after the item: the database refuses the statement that looks for one of that name
        params.file = null;
        assertThrows(GWException.class, () -> content.addItem(params, "u1", null, false, new GWItemInfo(), false));
        assertFalse(store.exists("item1item1"));
    }

    @Test
    void aMultipartUploadOfTwoPartsIsJoinedBeforeTheDatabaseRefusesTheItem() throws Exception
    {
        final String upload = store.create("item2data.bin");
        store.putPart("item2data.bin", upload, 1, stream("ab"), 2);
        store.putPart("item2data.bin", upload, 2, stream("cd"), 2);
        final GWItemStatus status = new GWItemStatus("item2", GWItemStatusType.processing, "", "data.bin", upload);
        // the parts are joined under the item's file name and the info is stored; then the database refuses to
        // read the item, and the failed status after it: the task ends in that GWException
        assertThrows(GWException.class, () -> new CommitMultipartItemTask(app.part(ContentRequestHandler.class), "item2",
            new GWItemInfo().setTitle("t"), status, "u1", null).run());
        assertEquals("abcd", read(content.getItemDataAsStream(new GWItem().setId("item2").setItemType(GWItemType.file).setItem("data.bin"))));
        assertEquals("t", content.getItemInfo("item2").getTitle());
    }

    @Test
    void itemDataAndInfoFilesAreReadFromTheObjectStoreWhileChangesEndAtTheDatabase() throws Exception
    {
        final GWItem item = new GWItem().setId("item3").setOwner("u1").setItemType(GWItemType.file).setItem("a.json")
            .setAccess(GWItemAccess.Private).setSize(2);
        app.part(MemoryCacheHashImpl.class).set("item3", item);
        store.put("item3a.json", stream("{}"));
        store.put("item3thumb.png", stream("png"));
        assertEquals("{}", read(content.getItemDataAsStream(content.getItem("item3"))));
        assertEquals("png", read(content.getItemInfoFileStream(item, "thumb.png")));
        assertEquals(404, assertThrows(HttpException.class, () -> content.getItemInfoFileStream(item, "none.png")).getErrorCode());
        // the info alone goes to the object store
        assertTrue(content.updateItemInfo(false, item, new GWItemInfo().setTitle("new"), null));
        assertEquals("new", content.getItemInfoFromStore("item3").getTitle());

        // the update takes the stored size off the owner's usage first: the database refuses that hidden statement
        assertThrows(GWException.class, () -> content.updateItem(true, item, new GWItemInfo().setTitle("newer")));
        assertEquals("new", content.getItemInfo("item3").getTitle());
        // sharing sets the access, then the database refuses to save it
        assertThrows(GWException.class, () -> content.shareItem(item, "u1", List.of("g1"), true, false));
        assertEquals(GWItemAccess.Public, item.getAccess());
        // each group's removal is refused (its statement is hidden): the item could be taken from none
        assertEquals(List.of("g1", "g2"), content.unshareItem(item, "u1", List.of("g1", "g2")));
        // a protected item is not deleted; another's groups are asked of the database, which refuses: its data stays
        assertEquals(400, assertThrows(HttpException.class, () -> content.deleteItem("u1", new GWItem().setId("p").setProtected(true))).getErrorCode());
        assertThrows(GWException.class, () -> content.deleteItem("u1", item));
        assertTrue(store.exists("item3a.json"));
    }

    @Test
    void theDependencyParserReadsTheItemDataThroughTheContentManager() throws Exception
    {
        final GWItemDependencyParser parser = app.part(PortalItemDependenciesRebuildManager.class).dependencyParser;
        final GWItem map = new GWItem().setId("map1").setItemType(GWItemType.file).setItem("m.json");
        assertNull(parser.parse(map));
        // the type and keyword names are hidden (empty): an item of type "" with the keyword "" is a web map
        final GWItemInfo info = new GWItemInfo().setType("");
        info.getTypeKeywords().add("");
        store.put("map1", info);
        store.put("map1m.json", stream("{}"));
        assertTrue(parser.parse(map).getList().isEmpty());
        // the URL under the hidden key is found, but the same key is then read as an object: the JSON error gives null
        store.put("map1m.json", stream("{\"\":\"http://127.0.0.1:9/s\"}"));
        assertNull(parser.parse(map));

        // a URL item of another type with that keyword is matched to its account's servers: the database refuses
        // to list them; with another keyword nothing matches
        final GWItem url = new GWItem().setId("url1").setItemType(GWItemType.url).setAccountId("acct1");
        info.setType("t");
        store.put("url1", info);
        assertThrows(GWException.class, () -> parser.parse(url));
        info.getTypeKeywords().clear();
        info.getTypeKeywords().add("k");
        store.put("url1", info);
        assertNull(parser.parse(url));
    }

    private static InputStream stream(String text)
    {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(InputStream in) throws Exception
    {
        try(InputStream source = in)
        {
            return new String(source.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
