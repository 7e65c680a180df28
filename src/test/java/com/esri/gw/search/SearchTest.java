package com.esri.gw.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.Fakes;
import com.esri.gw.GWException;
import com.esri.gw.GWRequestFactory;
import com.esri.gw.HttpException;
import com.esri.gw.WebAppServer;
import com.esri.gw.config.IndexType;
import com.esri.gw.index.common.Extent;
import com.esri.gw.index.common.GwIndexDocument;
import com.esri.gw.index.elasticsearch.ElasticSearchUtil;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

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
        app = WebAppServer.start(Map.of("indexHome", Files.createTempDirectory("index").toString()));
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
        // ...json and rss answer 400
        assertEquals(400, assertThrows(HttpException.class, () -> search("x", Map.of("", "json"))).getErrorCode());
        assertEquals(400, assertThrows(HttpException.class, () -> search("x", Map.of("", "rss"))).getErrorCode());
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
        Throwable cause = assertThrows(GWException.class, () -> search.search("harbour", null, 1, 10, null, null, null, null, null));
        while(cause != null && !(cause instanceof SQLException))
            cause = cause.getCause();
        assertTrue(cause instanceof SQLException);
    }
}
