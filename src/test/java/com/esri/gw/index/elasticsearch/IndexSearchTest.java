package com.esri.gw.index.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.WebAppServer;
import com.esri.gw.cache.MemoryCacheHashImpl;
import com.esri.gw.config.IndexType;
import com.esri.gw.data.GWItem;
import com.esri.gw.index.common.Clause;
import com.esri.gw.index.common.Extent;
import com.esri.gw.index.common.ExtentQueryDescriptor;
import com.esri.gw.index.common.GwIndexDocument;
import com.esri.gw.index.common.QueryDescription;
import com.esri.gw.index.common.QueryInfo;
import com.esri.gw.index.common.RadiusQueryDescriptor;
import com.esri.gw.index.common.SearchResults;
import com.esri.gw.search.GWSearchResult;
import com.esri.gw.search.GWSearchResults;
import com.esri.gw.search.SearchQueryCache;
import com.esri.gw.search.SearchUtil;

import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.mapper.MapperParsingException;
import org.elasticsearch.index.query.QueryBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IndexSearchTest
{
    private static final String[] FIELDS = {"item", "owner"};
    private static WebAppServer app;
    private static ElasticSearchUtil util;
    private static ElasticSearchClient client;

    @BeforeAll
    static void start() throws Exception
    {
        app = WebAppServer.start(Map.of("indexHome", Files.createTempDirectory("index").toString(),
            "searchPublicAccessField", "access", "searchPublicAccessValue", "public", "searchGroupField", "groups",
            "searchLicensedItemField", "licensed"));
        util = app.part(ElasticSearchUtil.class);
        client = util.getElasticSearchClient(IndexType.SEARCH);
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    /** The search of the query text in the fields, through the query the code builds. */
    private static SearchResults search(String q)
    {
        final QueryDescription query = new QueryDescription(null, null, false);
        query.getQueryInfoList().add(new QueryInfo(Clause.MUST, q, FIELDS));
        final SearchResponse response = client.getClient().prepareSearch(client.getName())
            .setQuery(util.queryDescriptionToBuilder(query, client)).get();
        return ElasticSearchUtil.searchResponseToSearchResults(response, response.getHits().getHits().length);
    }

    @Test
    void indexesAnItemAndSearchesItBack()
    {
        final GWItem item = new GWItem().setId("i1").setItem("Harbour map of Lisbon").setOwner("alice").setModified(new Date());
        final GwIndexDocument doc = new GwIndexDocument();
        SearchUtil.addField("item", item.getItem(), doc);
        SearchUtil.addField("owner", item.getOwner(), doc, false);
        SearchUtil.addDateField("modified", item.getModified(), doc);
        final Map<String, Object> source = ElasticSearchUtil.gwIndexDocumentToMap(doc);

        // the boost goes in under its hidden (empty) field name, which the node refuses
        final MapperParsingException refused = assertThrows(MapperParsingException.class, () -> client.getClient()
            .prepareIndex(client.getName(), "item", item.getId()).setSource(source).get());
        assertTrue(refused.getCause().getMessage().endsWith("[]"));

        source.remove(ElasticSearchUtil.BOOST_FIELD_NAME);
        client.getClient().prepareIndex(client.getName(), "item", item.getId()).setSource(source).setRefreshPolicy("true").get();
        final SearchResults results = search("harbour");
        assertEquals(1, results.getNumOfResults());
        final GwIndexDocument found = results.getResults().get(0).getDoc();
        assertEquals("Harbour map of Lisbon", found.get("item"));
        assertEquals("19", found.get("modified")); // the date's format is hidden: only its width is left

        assertEquals(1, search("Harb*").getNumOfResults()); // prefixes are lowercased for the node
        assertEquals(0, search("lisbon -harbour").getNumOfResults());
    }

    @Test
    void aSecuredSearchFindsThePublicDocumentsAndThoseOfTheSearchersGroupsAndLicences()
    {
        final Map<String, Map<String, Object>> docs = Map.of("d1", Map.of("item", "chart one", "access", "public"),
            "d2", Map.of("item", "chart two", "groups", "g1"), "d3", Map.of("item", "chart three", "licensed", "d3"),
            "d4", Map.of("item", "chart four", "access", "private", "groups", "g2"));
        docs.forEach((id, source) -> client.getClient().prepareIndex(client.getName(), "item", id).setSource(source)
            .setRefreshPolicy("true").get());
        // the security data of an anonymous searcher (no user to look up) in group g1 with item d3 licensed, kept in
        // the in-JVM cache; its filter is made of the terms of the start's settings
        util.applySecurity(client, null, List.of("g1"), List.of("d3"));
        final QueryDescription query = new QueryDescription(null, null, true);
        query.getQueryInfoList().add(new QueryInfo(Clause.MUST, "chart", FIELDS));
        final SearchResponse response = client.getClient().prepareSearch(client.getName())
            .setQuery(util.queryDescriptionToBuilder(query, client)).get();
        final Set<String> found = new TreeSet<String>();
        response.getHits().forEach(hit -> found.add(hit.getId()));
        assertEquals(Set.of("d1", "d2", "d3"), found);
    }

    @Test
    void queryRulesDropWildcardsAndNegationsAndRefuseSpatialQueries()
    {
        final QueryDescription wildcard = new QueryDescription(null, null, false);
        wildcard.getQueryInfoList().add(new QueryInfo(Clause.MUST, "h?rbour", FIELDS));
        assertNull(util.queryDescriptionToBuilder(wildcard, client)); // every wildcard is taken for a leading one

        final QueryDescription negation = new QueryDescription(null, null, false);
        negation.getQueryInfoList().add(new QueryInfo(Clause.MUST, "-harbour", FIELDS));
        assertNull(util.queryDescriptionToBuilder(negation, client));

        final QueryDescription extent = new QueryDescription(null, null, false);
        extent.setSpatialQuery(new ExtentQueryDescriptor(new Extent(45, -10, 30, 5)));
        assertEquals("field name is null or empty", assertThrows(IllegalArgumentException.class,
            () -> util.queryDescriptionToBuilder(extent, client)).getMessage()); // the range fields' names are hidden

        final QueryDescription radius = new QueryDescription(null, null, false);
        radius.setSpatialQuery(new RadiusQueryDescriptor());
        assertThrows(UnsupportedOperationException.class, () -> util.queryDescriptionToBuilder(radius, client));
    }

    @SuppressWarnings("unchecked")
    @Test
    void queryCacheFindsTheSameCategoriesAgain()
    {
        final SearchQueryCache queryCache = new SearchQueryCache();
        queryCache.setCache(app.part(MemoryCacheHashImpl.class));
        queryCache.setCacheableQueries(List.of("harbour.*"));
        assertTrue(queryCache.isCacheable("harbour map"));
        final GWSearchResults<GWSearchResult> results = new GWSearchResults<>();
        queryCache.set("harbour map", 0, 10, null, null, null, null, null, new List[] {List.of("maps")}, results);
        // each request brings its own array of categories
        assertEquals(results, queryCache.get("harbour map", 0, 10, null, null, null, null, null, new List[] {List.of("maps")}));
    }
}
