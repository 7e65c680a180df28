package com.esri.gw.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.Fakes;
import com.esri.gw.GWException;
import com.esri.gw.GWRequestFactory;
import com.esri.gw.HttpException;
import com.esri.gw.WebAppServer;
import com.esri.gw.config.IndexType;
import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWUser;
import com.esri.gw.index.common.Extent;
import com.esri.gw.index.common.GwIndexDocument;
import com.esri.gw.index.elasticsearch.ElasticSearchClient;
import com.esri.gw.index.elasticsearch.ElasticSearchUtil;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.index.mapper.MapperParsingException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The search of items on the search node that the start runs, and its request handler, as the start joins them. */
class SearchTest
{
    private static WebAppServer app;
    private static final List<String> forwards = new ArrayList<String>();

    @BeforeAll
    static void start() throws Exception
    {
        app = WebAppServer.start(Map.of("indexHome", Files.createTempDirectory("index").toString(),
            "searchCacheableQueries", "harbour.*, chart"));
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    /** The handler's answer to a GET with that query string and parameters; the pages forwarded to are kept. */
    private static Map<String, Object> search(String queryString, Map<String, String> params) throws Exception
    {
        final Map<String, Object> attributes = new HashMap<String, Object>();
        final HttpServletRequest request = (HttpServletRequest)Proxy.newProxyInstance(SearchTest.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                switch(method.getName())
                {
                    case "getMethod": return "GET";
                    case "getContextPath": return "";
                    case "getRequestURI": return "/search";
                    case "getQueryString": return queryString;
                    case "getParameterNames": return Collections.enumeration(params.keySet());
                    case "getParameter": return params.get(args[0]);
                    case "getAttributeNames": return Collections.enumeration(attributes.keySet());
                    case "getAttribute": return attributes.get(args[0]);
                    case "setAttribute": attributes.put((String)args[0], args[1]); return null;
                    case "getRequestDispatcher": return Proxy.newProxyInstance(SearchTest.class.getClassLoader(),
                        new Class<?>[] {RequestDispatcher.class}, (p, m, a) -> forwards.add((String)args[0]));
                    default: return null;
                }
            });
        app.part(SearchRequestHandler.class).service(request, Fakes.response(new ByteArrayOutputStream()),
            app.part(GWRequestFactory.class).getGWRequest(request, null));
        return attributes;
    }

    /** The document of that id on the client's index, as the node holds it. */
    private static GetResponse get(ElasticSearchClient client, String id)
    {
        return client.getClient().prepareGet(client.getName(), client.getName(), id)
            .setRouting(app.part(ElasticSearchUtil.class).getRouting()).get();
    }

    /** Puts the source on the client's index (fields of plain names, which the node takes) under that id. */
    private static void put(ElasticSearchClient client, String id, Map<String, Object> source)
    {
        client.getClient().prepareIndex(client.getName(), client.getName(), id).setSource(source)
            .setRouting(app.part(ElasticSearchUtil.class).getRouting()).setRefreshPolicy("true").get();
    }

    @Test
    void handlerTakesFormatQueryAndExtentFromOneHiddenParameter() throws Exception
    {
        // no format asked for is html; a GET of it without a query string goes to the page (hidden name + format)
        search(null, Map.of());
        assertEquals(List.of("html"), forwards);
        // the format, the query text and the extent are all named "": the format's name is also the extent, which
        // is not four numbers, so the input message comes instead of a search: html shows it on the page...
        assertEquals(List.of(""), search("x", Map.of("", "html")).get(""));
        assertEquals(List.of("html", "html"), forwards);
        // ...json (and rss, which takes json's branch) answers 400
        assertEquals(400, assertThrows(HttpException.class, () -> search("x", Map.of("", "json"))).getErrorCode());
    }

    @SuppressWarnings("unchecked")
    @Test
    void itemsOnTheIndexAreSearchedInTheSearchersSecurity()
    {
        // an item's document as the code indexes it carries its boost under a hidden (empty) name: the node refuses it
        final ElasticSearchUtil index = app.part(ElasticSearchUtil.class);
        final GwIndexDocument doc = new GwIndexDocument();
        SearchUtil.addField("item", "Harbour map of Lisbon", doc);
        assertThrows(MapperParsingException.class, () -> index.addDocument(index.getElasticSearchClient(IndexType.SEARCH), "i1", doc));

        // the extent and the categories are searched in fields whose names are hidden: the node's client refuses them
        final GWSearch search = app.part(GWSearch.class);
        assertEquals("field name is null or empty", assertThrows(IllegalArgumentException.class,
            () -> search.search("harbour", null, 1, 10, null, null, null, new Extent(45, -10, 30, 5), null)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> search.search(null, new List[] {List.of("maps")}, 1, 10, null, null, null, null, null));
        // a query's security data (the searcher's groups, anonymous too) is read from the database, which refuses it
        Fakes.refused(GWException.class, () -> search.search("harbour", null, 1, 10, null, null, null, null, null));
    }

    @SuppressWarnings("unchecked")
    @Test
    void queryCacheOfTheStartKeepsTheResultsOfTheSettingsQueries()
    {
        // the handler's query cache, on the in-JVM cache, with the patterns of its setting (its query text, extent and
        // format share one hidden parameter name, so no request of the handler gets as far as the cache)
        final SearchQueryCache queryCache = app.part(SearchQueryCache.class);
        assertTrue(queryCache.isCacheable("harbour map"));
        assertFalse(queryCache.isCacheable("charts"));
        final GWSearchResults<GWSearchResult> results = new GWSearchResults<>();
        queryCache.set("harbour map", 0, 10, null, null, null, null, null, new List[] {List.of("maps")}, results);
        // each request brings its own array of categories
        assertEquals(results, queryCache.get("harbour map", 0, 10, null, null, null, null, null, new List[] {List.of("maps")}));
        // another query and start whose texts run together the same way are another request
        queryCache.set("harbour map1", 0, 10, null, null, null, null, null, null, results);
        assertNull(queryCache.get("harbour map", 10, 10, null, null, null, null, null, null));
    }

    @Test
    void usersGroupsAndRelationsAreKeptOnTheirIndexesAndSearched()
    {
        final ElasticSearchUtil index = app.part(ElasticSearchUtil.class);
        final GWUserSearch users = app.part(GWUserSearch.class);
        // a user is indexed as the database holds it: the database refuses the lookup's hidden (empty) statement
        Fakes.refused(GWException.class, () -> users.addUser("alice"));

        // a group given whole: its document's fields all have hidden (empty) names, which are taken for the extent field,
        // so its map is not made (IndexSearchTest); the search logs that and the group's document stays as it was
        final ElasticSearchClient groups = index.getElasticSearchClient(IndexType.GROUPS);
        put(groups, "g1", Map.of("title", "Harbours"));
        app.part(GWGroupSearch.class).addGroup(new GWGroup().setGroupId("g1").setTitle("Charts"));
        assertEquals(Map.of("title", "Harbours"), get(groups, "g1").getSource());

        // a deleted group's document leaves the relations index
        final ElasticSearchClient relations = index.getElasticSearchClient(IndexType.RELATIONS);
        put(relations, "g1", Map.of("members", "alice bob"));
        app.part(GWRelationSearch.class).deleteGroup("g1");
        assertFalse(get(relations, "g1").isExists());

        // the searcher's security filter is only added to the query of a query text: without one, carol's security data
        // is not read from the database (which would refuse it) and every user's document is counted; the ids are read
        // from a field of hidden name that no document has, so no user is looked up
        put(index.getElasticSearchClient(IndexType.USERS), "bob", Map.of("name", "bob"));
        final GWSearchResults<GWUser> found = users.search(null, 1, 10, new GWUser().setUsername("carol"), null, null, false);
        assertEquals(1, found.getTotal());
        assertEquals(List.of(), found.getResults());
        // a query text that the parser refuses is no search without criteria: it fails before the security data is read
        assertThrows(IllegalArgumentException.class, () -> users.search("name:(bob", 1, 10, new GWUser().setUsername("carol"), null, null, false));
    }
}
