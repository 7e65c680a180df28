package com.esri.gw.index.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.gw.WebAppServer;
import com.esri.gw.config.IndexType;
import com.esri.gw.index.common.Clause;
import com.esri.gw.index.common.GwIndexDocument;
import com.esri.gw.index.common.QueryDescription;
import com.esri.gw.index.common.QueryInfo;
import com.esri.gw.index.common.RadiusQueryDescriptor;
import com.esri.gw.search.SearchUtil;

import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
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

    /** The query the code builds for the query text in the fields, with no security. */
    private static QueryBuilder query(String q)
    {
        final QueryDescription query = new QueryDescription(null, null, false);
        query.getQueryInfoList().add(new QueryInfo(Clause.MUST, q, FIELDS));
        return util.queryDescriptionToBuilder(query, client);
    }

    /** One term searched in each of the fields: any field may hold it. */
    private static BoolQueryBuilder inAnyField(BiFunction<String, String, QueryBuilder> term, String text)
    {
        final BoolQueryBuilder fields = QueryBuilders.boolQuery();
        for(String field : FIELDS)
            fields.should(term.apply(field, text));
        return fields;
    }

    /** A query text's query as the code wraps it: in a bool query for the text, and in one for the list of texts. */
    private static QueryBuilder wrapped(QueryBuilder text)
    {
        return QueryBuilders.boolQuery().must(QueryBuilders.boolQuery().must(text));
    }

    @Test
    void anItemsDocumentAndItsQueryAreBuiltForTheNode()
    {
        final GwIndexDocument doc = new GwIndexDocument();
        SearchUtil.addField("item", "Harbour map of Lisbon", doc);
        SearchUtil.addField("owner", "alice", doc, false);
        SearchUtil.addDateField("modified", new Date(), doc);
        // the date's format is hidden: only its width is left; the boost goes in under its hidden (empty) name, which
        // the node refuses (SearchTest)
        assertEquals(Map.of("item", "Harbour map of Lisbon", "owner", "alice", "modified", "19",
            ElasticSearchUtil.BOOST_FIELD_NAME, 1.0f), ElasticSearchUtil.gwIndexDocumentToMap(doc));
        // a field of hidden (empty) name, as all those of the user, group and relation searches' documents are, is taken
        // for the extent field (whose name is hidden too); a value that is no extent leaves no extent to read, and the
        // map fails
        final GwIndexDocument hidden = new GwIndexDocument();
        SearchUtil.addField("", "g1", hidden, false);
        assertThrows(NullPointerException.class, () -> ElasticSearchUtil.gwIndexDocumentToMap(hidden));

        // each term is looked for in any field, all terms must be there
        final BiFunction<String, String, QueryBuilder> match = (field, text) -> QueryBuilders.matchQuery(field, text)
            .operator(Operator.AND);
        assertEquals(wrapped(inAnyField(match, "harbour")), query("harbour"));
        assertEquals(wrapped(inAnyField(QueryBuilders::prefixQuery, "harb")), query("Harb*")); // lowercased for the node
        assertEquals(wrapped(QueryBuilders.boolQuery().must(inAnyField(match, "lisbon")).mustNot(inAnyField(match, "harbour"))),
            query("lisbon -harbour"));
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
    void queryRulesDropWildcardsAndNegationsAndRefuseRadiusQueries()
    {
        final QueryDescription wildcard = new QueryDescription(null, null, false);
        wildcard.getQueryInfoList().add(new QueryInfo(Clause.MUST, "h?rbour", FIELDS));
        assertNull(util.queryDescriptionToBuilder(wildcard, client)); // every wildcard is taken for a leading one

        final QueryDescription negation = new QueryDescription(null, null, false);
        negation.getQueryInfoList().add(new QueryInfo(Clause.MUST, "-harbour", FIELDS));
        assertNull(util.queryDescriptionToBuilder(negation, client));

        final QueryDescription radius = new QueryDescription(null, null, false);
        radius.setSpatialQuery(new RadiusQueryDescriptor());
        assertThrows(UnsupportedOperationException.class, () -> util.queryDescriptionToBuilder(radius, client));
    }
}
