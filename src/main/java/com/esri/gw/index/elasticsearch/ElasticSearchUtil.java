/*
 * Converts between the program's index model and Elasticsearch, and builds Elasticsearch queries
 * from the program's query descriptions. It keeps named ElasticSearchClient instances and turns
 * GwIndexDocument objects into source maps for indexing. Search hits come back as documents. A
 * search runs from search() through queryDescriptionToBuilder, which merges the query-info list
 * via queryInfoListToBoolQuery and queryInfoToBuilder, then adds extent range filters and a
 * security filter. The request is then executed and its response is converted by
 * searchResponseToSearchResults. Free-text query strings are parsed by a Lucene
 * MultiFieldQueryParser, and luceneQueryToBuilder maps the resulting Query tree node by node. The
 * routing value and the ElasticSearchSecurity object are shared by every index, delete and search
 * call, and lookupStrings supplies field names and log texts once the class is loaded.
 */
package com.esri.gw.index.elasticsearch;

import com.esri.gw.config.IndexType;
import com.esri.gw.data.GWListingLicenseByType;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.index.common.BoolQueryInfo;
import com.esri.gw.index.common.Clause;
import com.esri.gw.index.common.Coordinate;
import com.esri.gw.index.common.Extent;
import com.esri.gw.index.common.ExtentQueryDescriptor;
import com.esri.gw.index.common.FieldIndexingType;
import com.esri.gw.index.common.FieldStoreType;
import com.esri.gw.index.common.GwAggregations;
import com.esri.gw.index.common.GwIndexDocument;
import com.esri.gw.index.common.GwIndexField;
import com.esri.gw.index.common.GwNestedIndexField;
import com.esri.gw.index.common.GwTermsAggregation;
import com.esri.gw.index.common.GwTermsBucket;
import com.esri.gw.index.common.IndexFieldItf;
import com.esri.gw.index.common.NestedQueryInfo;
import com.esri.gw.index.common.QueryDescription;
import com.esri.gw.index.common.QueryInfo;
import com.esri.gw.index.common.QueryInfoItf;
import com.esri.gw.index.common.RadiusQueryDescriptor;
import com.esri.gw.index.common.SearchResult;
import com.esri.gw.index.common.SearchResults;
import com.esri.gw.index.common.SpatialQueryDescriptor;
import com.esri.gw.index.common.TermQueryInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.join.ScoreMode;
import org.apache.lucene.util.Version;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.index.get.GetField;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchPhraseQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.sort.SortOrder;

public class ElasticSearchUtil {

    private static final Log log = LogFactory.getLog(ElasticSearchUtil.class);
    private Version luceneVersion;
    /**
     * Keyed by client name. getElasticSearchClient(IndexType) scans the values, so if two clients
     * share a type, HashMap iteration order decides which one is returned.
     */
    private final Map<String, ElasticSearchClient> elasticSearchClients = new HashMap<>();
    /**
     * Filled by the constructor from the given string. The getter hands out this set itself, so
     * callers who add to it change this instance's stop words.
     */
    private Set<String> additionalStopWords = new HashSet<>();
    /**
     * Passed to every index, delete and search request, so documents are written, deleted and
     * searched with the same routing value.
     */
    private String routing;
    private ElasticSearchSecurity elasticSearchSecurity;

    public ElasticSearchUtil(Version luceneVersion, String additionalStopWordsStr,
            String routingStr, ElasticSearchSecurity security) {
        this.luceneVersion = luceneVersion;

        // Runs after the field initializer has created the set, so the tokens are added to that
        // fresh set.
        addAdditionalStopWords(additionalStopWordsStr);
        this.routing = routingStr;
        this.elasticSearchSecurity = security;
    }

    /**
     * A client registered under an existing name replaces the earlier one.
     */
    public void addIndexElasticSearchClient(String indexElasticSearchClientName,
            ElasticSearchClient indexElasticSearchClient) {
        elasticSearchClients.put(indexElasticSearchClientName, indexElasticSearchClient);
    }

    public ElasticSearchClient getElasticSearchClient(String indexElasticSearchClientName) {

        return elasticSearchClients.get(indexElasticSearchClientName);
    }

    /**
     * Linear scan of the registered clients that returns the first whose getIndexType() matches,
     * or null when none does.
     */
    public ElasticSearchClient getElasticSearchClient(IndexType indexType) {
        ElasticSearchClient indexElasticSearchClient = null;

        for (String index : elasticSearchClients.keySet()) {
            ElasticSearchClient lindexElasticSearchClient = elasticSearchClients.get(index);
            if (lindexElasticSearchClient.getIndexType() == indexType) {
                indexElasticSearchClient = lindexElasticSearchClient;
                break;
            }
        }

        return indexElasticSearchClient;
    }

    /**
     * Returns the registry map itself, not a copy, so changes made through it affect later
     * lookups.
     */
    public Map<String, ElasticSearchClient> getElasticSearchClients() {
        return elasticSearchClients;
    }

    /**
     * Builds the source map sent for indexing. Plain fields with a repeated name are merged: tag=a
     * gives "a", then tag=b turns it into ["a","b"], and tag=c appends to give ["a","b","c"].
     * Nested fields always become a list of maps, even when there is only one. The field named
     * lookupStrings[3] also adds four numeric corner entries, and the document boost is written
     * last.
     */
    public static Map<String, Object> gwIndexDocumentToMap(GwIndexDocument doc) {
        Map<String, Object> m = new HashMap();

        for (IndexFieldItf field : doc.getFields()) {
            if (field instanceof GwNestedIndexField) {
                // Recursion turns the nested document into its own map, with the same merging and
                // boost rules.
                Map<String, Object> nm = gwIndexDocumentToMap(((GwNestedIndexField) field).value());
                if (m.containsKey(field.name())) {
                    ((List) m.get(field.name())).add(nm);
                } else {
                    List l = new java.util.ArrayList<>();
                    l.add(nm);
                    m.put(field.name(), l);
                }
            } else {
                if (m.containsKey(field.name())) {
                    Object obj = m.get(field.name());

                    // The first repeated value is stored as a String, so the second occurrence
                    // replaces it with a two-element list. Later occurrences find the list and
                    // append to it.
                    if (obj instanceof String) {
                        List<String> l = new ArrayList<>();
                        l.add((String) obj);
                        l.add(field.stringValue());
                        m.put(field.name(), l);
                    } else if (obj instanceof List) {
                        ((List) obj).add(field.stringValue());
                    }
                } else {
                    m.put(field.name(), field.stringValue());
                }

                // That field's value is parsed as an Extent, and its upper-left and lower-right
                // latitudes and longitudes are stored under four separate keys so that range
                // filters can compare plain numbers.
                if (field.name().compareTo(lookupStrings[3]) == 0) {
                    Extent extent = Extent.extentFromString(field.stringValue());

                    m.put(lookupStrings[8], extent.getUpperLeft().getLat());
                    m.put(lookupStrings[6], extent.getUpperLeft().getLon());

                    m.put(lookupStrings[5], extent.getLowerRight().getLat());
                    m.put(lookupStrings[7], extent.getLowerRight().getLon());

                }
            }
        }
        // Written after all fields, so it overwrites any document field that happens to use the
        // same name.
        m.put(lookupStrings[4], doc.getBoost());

        return m;
    }

    /**
     * Inverse of indexing for get-by-id results: returns null for a null or empty map. Otherwise
     * each field becomes one GwIndexField, or one per element when the value is a list.
     */
    static GwIndexDocument fieldsToIndexDocument(Map<String, GetField> fields) {
        GwIndexDocument doc = null;

        if (fields != null && !fields.isEmpty()) {
            doc = new GwIndexDocument();

            Set<String> keys = fields.keySet();

            for (String key : keys) {
                GetField fld = fields.get(key);

                Object value = fld.getValue();

                if (value instanceof List) {
                    // List elements are cast to String, so only string-valued multi-value fields
                    // can be read this way.
                    for (String obj : (List<String>) value) {
                        doc.add(new GwIndexField(fld.getName(), obj));
                    }
                } else {
                    // Scalars are stringified and given explicit store and indexing flags, while
                    // list elements use the two-argument constructor.
                    doc.add(new GwIndexField(fld.getName(), fld.getValue().toString(), FieldStoreType.YES, FieldIndexingType.NOT_ANALYZED_NO_NORMS));
                }
            }
        }

        return doc;
    }

    @Deprecated
    private static Coordinate extentCenter(String extent) {
        Coordinate coordinate = null;

        Extent e = Extent.extentFromString(extent);

        if (e != null) {
            coordinate = new Coordinate(
                    (e.getUpperLeft().getLat() - e.getLowerRight().getLat()) / 2,
                    (e.getLowerRight().getLon() - e.getUpperLeft().getLon()) / 2);
        }

        return coordinate;
    }

    /**
     * Returns null for a null response. Otherwise it copies the total hit count, converts the
     * first numOfResultsToDisplay hits and copies every aggregation. Each aggregation must be a
     * terms aggregation with string bucket keys, because of the casts below.
     */
    public static SearchResults searchResponseToSearchResults(SearchResponse resp,
            int numOfResultsToDisplay) {

        SearchResults results = null;

        if (resp != null) {
            results = new SearchResults();
            // The total hit count is a long and is narrowed to int here.
            results.setNumOfResults((int) resp.getHits().totalHits());

            results.setResults(searchHitsToResults(resp.getHits(), numOfResultsToDisplay));

            Aggregations aggregations = resp.getAggregations();

            if (aggregations != null && aggregations.asList().size() > 0) {
                GwAggregations gwaggs = new GwAggregations();

                for (Aggregation aggregation : aggregations) {
                    // The aggregation is fetched again by name and cast to Terms so that its
                    // buckets and the count of documents outside the buckets can be read.
                    Terms a = (Terms) aggregations.get(aggregation.getName());

                    GwTermsAggregation ta = new GwTermsAggregation();
                    ta.setName(a.getName());
                    ta.setSumOfOtherDocCounts(a.getSumOfOtherDocCounts());

                    for (Terms.Bucket b : a.getBuckets()) {
                        String key = (String) b.getKey();
                        long docCount = b.getDocCount();

                        GwTermsBucket gwb = new GwTermsBucket(key, docCount);

                        ta.addBucket(gwb);
                    }

                    gwaggs.addAggregation(ta);
                }

                results.setAggregations(gwaggs);
            }

        }

        return results;
    }

    /**
     * Reads exactly numberOfResults hits by index, so the count must not exceed the length of the
     * hits array. search() passes that length itself.
     */
    private static List<SearchResult> searchHitsToResults(SearchHits hits, int numberOfResults) {
        List<SearchResult> results = new ArrayList();
        if (hits != null) {
            SearchHit[] docs = hits.getHits();

            for (int i = 0; i < numberOfResults; i++) {
                final SearchHit doc = docs[i];
                SearchResult result = new SearchResult();
                result.setDoc(searchHitToDocument(doc));
                results.add(result);
            }
        }

        return results;
    }

    private static GwIndexDocument searchHitToDocument(SearchHit hit) {
        GwIndexDocument doc = null;

        if (hit != null) {
            // Documents are rebuilt from the hit's _source map, not from stored fields.
            doc = sourceMapToDocument(hit.getSource());
        }

        return doc;
    }

    /**
     * Rebuilds a GwIndexDocument from a source map. Lists are classified by their first element:
     * strings become repeated fields, and maps become nested fields built recursively. Lists of
     * other types add nothing. An empty list makes l.get(0) throw IndexOutOfBoundsException.
     */
    private static GwIndexDocument sourceMapToDocument(Map<String, Object> source) {
        GwIndexDocument doc = new GwIndexDocument();
        for (String field : source.keySet()) {

            Object obj = source.get(field);

            if (obj instanceof java.util.List) {
                java.util.List l = (List) obj;

                if (l.get(0) instanceof String) {
                    for (String s : (java.util.List<String>) obj) {
                        doc.add(new GwIndexField(field, s));
                    }
                } else if (l.get(0) instanceof java.util.Map) {

                    // nested object structure
                    for (Map<String, Object> map : (List<Map<String, Object>>) obj) {
                        doc.add(new GwNestedIndexField(field,
                                sourceMapToDocument(map)));
                    }
                }
            } else {
                // Scalars such as the numeric boost or corner coordinates come back as strings via
                // toString().
                doc.add(new GwIndexField(field, source.get(field).toString()));
            }
        }

        return doc;
    }

    /**
     * Field names, log messages and patterns shared by the whole class. Indexes 9 to 12 name the
     * range-filter fields, and 19 to 21 are query-parse log prefixes.
     */
    private static final String[] lookupStrings;

    // the strings are stored XOR-encoded and decoded once when the class is loaded
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];

        // Each character is XORed with one of five key characters chosen by its position modulo 5.
        // Positions 0 to 4 use the five keys in order, and position 5 starts over with the first.
        for (int x = 0; x < encoded.length; x++) {
            char[] ca = encoded[x].toCharArray();

            for (int z = 0; z < ca.length; z++) {
                int d = (int) ca[z];
                switch (z % 5) {
                    case 0:
                        d = d ^ '%';
                        break;
                    case 1:
                        d = d ^ ']';
                        break;
                    case 2:
                        d = d ^ 'q';
                        break;
                    case 3:
                        d = d ^ 'q';
                        break;
                    default:
                        d = d ^ '*';
                        break;
                }

                ca[z] = (char) d;
            }
            // Interned so that each decoded value is the canonical String instance for its text.
            decoded[x] = new String(ca).intern();
        }

        lookupStrings = decoded;
    }

    /**
     * Maps one query node to a builder, testing BoolQueryInfo, TermQueryInfo, NestedQueryInfo and
     * QueryInfo in that order; the first type that matches wins. It returns null for an empty bool
     * list, an empty query string, a parsed query made only of MUST_NOT clauses, or a parse tree
     * with nothing translatable. Callers then drop the node.
     */
    QueryBuilder queryInfoToBuilder(QueryInfoItf queryInfoItf, ElasticSearchClient elasticSearchClient) {
        QueryBuilder q = null;
        if (queryInfoItf instanceof BoolQueryInfo) {
            List<QueryInfoItf> queryInfoList = ((BoolQueryInfo) queryInfoItf).
                    getQueryInfoList();

            if (queryInfoList == null || queryInfoList.isEmpty()) {
                return q;
            }
            q = queryInfoListToBoolQuery(queryInfoList, elasticSearchClient);
        } else if (queryInfoItf instanceof TermQueryInfo) {
            // An Elasticsearch term query matches the stored value exactly, without running it
            // through an analyzer.
            q = QueryBuilders.termQuery(((TermQueryInfo) queryInfoItf).getTerm().getFieldName(),
                    ((TermQueryInfo) queryInfoItf).getTerm().getFieldValue());
        } else if (queryInfoItf instanceof NestedQueryInfo) {
            // The inner node is converted recursively. ScoreMode.Max gives the parent document the
            // best score among its matching nested objects.
            q = QueryBuilders.nestedQuery(((NestedQueryInfo) queryInfoItf).getPath(),
                    queryInfoToBuilder(((NestedQueryInfo) queryInfoItf).getQueryInfo(),
                            elasticSearchClient), ScoreMode.Max);
        } else if (queryInfoItf instanceof QueryInfo) {
            if (queryInfoItf.getQueryStr() == null
                    || queryInfoItf.getQueryStr().isEmpty()) {
                return q;
            }
            // convert QueryInfo to Lucene query.

            final Analyzer sAnalyzer = elasticSearchClient.getSearchAnalyzer();

            // Per-field boosts from the client's configuration are handed to the parser, which
            // applies them to the fields it expands the query into.
            HashMap<String, Float> boostFields = elasticSearchClient.getQueryConfigurer().
                    getFieldBoostMap();

            final MultiFieldQueryParser queryParser
                    = new EsriMultiFieldQueryParser(luceneVersion,
                            ((QueryInfo) queryInfoItf).getFields(),
                            sAnalyzer, boostFields);

            String queryStr = queryInfoItf.getQueryStr();

            // The pattern rewrite must happen before parsing, because the parser only sees the
            // rewritten text.
            queryStr = rewritePatternMatches(queryStr);

            log.debug(lookupStrings[19] + queryStr);

            // Prefix and wildcard terms keep their case here; luceneQueryToBuilder lowercases them
            // itself when it builds prefix and wildcard queries.
            queryParser.setLowercaseExpandedTerms(false);
            // Unqualified terms become required, so "river map" needs both words rather than
            // either one.
            queryParser.setDefaultOperator(QueryParser.AND_OPERATOR);
            Query mainQuery = null;
            try {
                mainQuery = queryParser.parse(queryStr);
            } catch (ParseException pe) {
                log.warn(lookupStrings[20] + queryStr);
                log.debug(lookupStrings[21] + pe);
                // A parse failure is logged, then reported to the caller as
                // IllegalArgumentException with the ParseException kept as its cause.
                throw new IllegalArgumentException(lookupStrings[20] + queryStr, pe);
            }

            // A query that only excludes, such as "-draft", yields null, so
            // queryInfoListToBoolQuery leaves it out of the combined bool query.
            if (isAllMustNot(mainQuery)) {
                return null;
            }
            // convert mainQuery to a query builder
            BoolQueryBuilder bq = QueryBuilders.boolQuery();
            // Null means no clause of the parsed query could be translated, so this node
            // contributes nothing.
            QueryBuilder b = luceneQueryToBuilder(mainQuery);
            if (b == null) {
                return null;
            }
            bq.must(b);

            q = bq;

        }

        return q;
    }

    /**
     * Builds the full search query: the query-info list becomes a bool query, an extent adds four
     * range filters, and security adds a filter over the result. It returns null when there is
     * neither a query list entry nor a spatial query. The query list must be non-null.
     */
    QueryBuilder queryDescriptionToBuilder(
            QueryDescription queryDescription,
            ElasticSearchClient elasticSearchClient) {
        List<QueryInfoItf> queryInfoList = queryDescription.getQueryInfoList();
        if (queryInfoList.isEmpty() && queryDescription.getSpatialQuery() == null) {
            return null;
        }

        // convert the queryInfoList to a bool query.
        BoolQueryBuilder mainQuery = queryInfoListToBoolQuery(queryInfoList, elasticSearchClient);

        // Every list entry may translate to null. Without a spatial query, the whole search then
        // has no query.
        if (mainQuery == null && queryDescription.getSpatialQuery() == null) {
            return null;
        }

        SpatialQueryDescriptor sqd = queryDescription.getSpatialQuery();
        BoolQueryBuilder bq = null;

        // Example extent with upper-left (lat 50, lon -10) and lower-right (lat 40, lon 5): field
        // 9 must be at least 40, field 12 at most 50, field 10 at least -10, and field 11 at most
        // 5. Filters restrict the results without affecting scoring.
        if (sqd != null) {
            if (sqd instanceof RadiusQueryDescriptor) {
                // radius queries are not supported
                throw new UnsupportedOperationException(lookupStrings[14]);
            } else if (sqd instanceof ExtentQueryDescriptor) {
                bq = QueryBuilders.boolQuery();

                RangeQueryBuilder rq = new RangeQueryBuilder(lookupStrings[9]);// lat
                rq.gte(((ExtentQueryDescriptor) sqd).getExtent().getLowerRight().getLat());
                bq.filter(rq);

                rq = new RangeQueryBuilder(lookupStrings[12]);//top lat
                rq.lte(((ExtentQueryDescriptor) sqd).getExtent().getUpperLeft().getLat());
                bq.filter(rq);

                rq = new RangeQueryBuilder(lookupStrings[10]);// lon
                rq.gte(((ExtentQueryDescriptor) sqd).getExtent().getUpperLeft().getLon());
                bq.filter(rq);

                rq = new RangeQueryBuilder(lookupStrings[11]);// lon
                rq.lte(((ExtentQueryDescriptor) sqd).getExtent().getLowerRight().getLon());
                bq.filter(rq);
            } else {
                // spatial query not supported
                log.warn(lookupStrings[13] + sqd);
            }

            BoolQueryBuilder combined;
            // The text query stays a scoring must clause, and the extent is attached as a
            // non-scoring filter.
            if (mainQuery != null) {
                combined = QueryBuilders.boolQuery();
                combined = combined.must(mainQuery);
                combined.filter(bq);
            } else {
                combined = QueryBuilders.boolQuery();
                combined = combined.filter(bq);
            }

            mainQuery = combined;
        }

        // The security filter comes from ElasticSearchSecurity for the description's user name and
        // role. When it is non-null, the query built so far becomes the must clause and the
        // security filter is added alongside it.
        if (queryDescription.doesApplySecurity()) {
            QueryBuilder securityFilter = elasticSearchSecurity.getSecurityFilter(
                    elasticSearchClient, queryDescription.getUserName(),
                    queryDescription.getUserRole());
            if (securityFilter != null) {
                bq = QueryBuilders.boolQuery();
                bq = bq.must(mainQuery);
                bq.filter(securityFilter);

                mainQuery = bq;
            }
        }

        return mainQuery;

    }

    /**
     * Combines nodes into one bool query, using each node's Clause to choose should, must or
     * must_not. For example, [A MUST, B SHOULD] gives bool{must A, should B}. It returns null when
     * every node translated to null, because the builder is only created for the first usable
     * node.
     */
    private BoolQueryBuilder queryInfoListToBoolQuery(List<QueryInfoItf> queryInfoList,
            ElasticSearchClient elasticSearchClient) {
        BoolQueryBuilder bq = null;
        for (QueryInfoItf qi : queryInfoList) {
            QueryBuilder b = queryInfoToBuilder(qi, elasticSearchClient);

            // Untranslatable nodes are skipped, unless ElasticSearchClient.earlyExit is set, in
            // which case the first node is used even when null.
            if (b == null && !ElasticSearchClient.earlyExit) {
                continue;
            }

            if (bq == null) {
                bq = QueryBuilders.boolQuery();
            }

            Clause c = qi.getClause();
            switch (c) {
                case SHOULD:
                    bq = bq.should(b);
                    break;
                case MUST:
                    bq = bq.must(b);
                    break;
                case MUST_NOT:
                    bq = bq.mustNot(b);
            }
            // With ElasticSearchClient.earlyExit set, only the first list entry is ever used.
            if (ElasticSearchClient.earlyExit) {
                break;
            }
        }
        return bq;

    }

    /**
     * True only for a BooleanQuery in which no clause has an occur other than MUST_NOT. A
     * BooleanQuery with no clauses therefore counts as all MUST_NOT. It is false for null and for
     * any other query type.
     */
    private boolean isAllMustNot(Query query) {

        boolean ret = false;
        if (query == null) {
            return ret;
        }

        if (query instanceof BooleanQuery) {
            BooleanQuery bq = (BooleanQuery) query;

            List<BooleanClause> bcl = bq.clauses();

            ret = true;
            for (BooleanClause bc : bcl) {
                // The flag follows the latest clause, and the loop stops at the first clause that
                // is not MUST_NOT. For example, [MUST_NOT x, MUST y] stops at y and returns false.
                ret = bc.getOccur() == BooleanClause.Occur.MUST_NOT;
                if (!ret || ElasticSearchClient.earlyExit) {
                    break;
                }
            }

        }

        return ret;
    }

    /**
     * Recursively maps a parsed Lucene query to an Elasticsearch builder. Supported are boolean,
     * term, boost over a term or phrase, phrase, term-range, prefix and wildcard queries. Anything
     * else, or any node that translates to nothing, returns null so that the parent can drop it.
     */
    private QueryBuilder luceneQueryToBuilder(Query basicQuery) {
        if (basicQuery == null) {
            return null;
        }

        QueryBuilder queryBuilderRet;
        if (basicQuery instanceof BooleanQuery) {
            BooleanQuery bq = (BooleanQuery) basicQuery;

            List<BooleanClause> bcl = bq.clauses();

            BoolQueryBuilder ret = QueryBuilders.boolQuery();

            // Children keep their MUST, MUST_NOT or SHOULD role. Null children are dropped, and
            // clauses with any other occur add nothing.
            for (BooleanClause childClause : bcl) {
                QueryBuilder qb = luceneQueryToBuilder(childClause.getQuery());

                if (qb == null) {
                    if (ElasticSearchClient.earlyExit) {
                        break;
                    } else {
                        continue;
                    }
                }

                if (childClause.getOccur() == BooleanClause.Occur.MUST) {
                    ret.must(qb);
                } else if (childClause.getOccur() == BooleanClause.Occur.MUST_NOT) {
                    ret.mustNot(qb);
                } else if (childClause.getOccur() == BooleanClause.Occur.SHOULD) {
                    ret.should(qb);
                }
                if (ElasticSearchClient.earlyExit) {
                    break;
                }
            }

            // A bool whose children all vanished becomes null, so an empty bool query is never
            // emitted.
            if (ret.hasClauses()) {
                queryBuilderRet = ret;
            } else {
                queryBuilderRet = null;
            }

        } else if (basicQuery instanceof TermQuery) {
            Term t = ((TermQuery) basicQuery).getTerm();

            // A term that is a single non-alphanumeric character, such as "&", is dropped, while
            // "a" or "7" is kept.
            if (t.text().length() == 1 && StringUtils.isAlphanumeric(t.text()) == false) {
                queryBuilderRet = null;
            } else {

                // A match query is analyzed by Elasticsearch. Operator.AND requires every token
                // that analysis produces, matching the parser's default operator.
                MatchQueryBuilder mq = QueryBuilders.matchQuery(t.field(), t.text());
                mq.operator(Operator.AND);

                queryBuilderRet = mq;
            }
        } else if (basicQuery instanceof BoostQuery) {
            BoostQuery bq = (BoostQuery) basicQuery;

            Query q = bq.getQuery();
            if (q instanceof TermQuery) {
                Term t = ((TermQuery) ((BoostQuery) basicQuery).getQuery()).getTerm();

                if (t.text().length() == 1 && StringUtils.isAlphanumeric(t.text()) == false) {
                    queryBuilderRet = null;
                } else {

                    MatchQueryBuilder mq = QueryBuilders.matchQuery(t.field(), t.text());
                    mq.operator(Operator.AND);
                    // The boost the parser attached from the field boost map is carried onto the
                    // match query.
                    mq.boost(bq.getBoost());
                    queryBuilderRet = mq;
                }
            } else if (q instanceof PhraseQuery) {
                PhraseQuery pq = (PhraseQuery) ((BoostQuery) basicQuery).getQuery();

                Term[] terms = pq.getTerms();
                StringBuilder b = new StringBuilder();
                // Only the term texts and the first term's field are used. For example, terms
                // "new" and "york" become the phrase text "new york".
                for (int a = 0; a < terms.length; a++) {
                    b.append(terms[a].text()).append(" ");
                    if (ElasticSearchClient.earlyExit) {
                        break;
                    }
                }
                b.deleteCharAt(b.length() - 1);

                MatchPhraseQueryBuilder mpqb = QueryBuilders.matchPhraseQuery(terms[0].field(), b.toString());

                mpqb.boost(bq.getBoost());
                queryBuilderRet = mpqb;
            } else {
                // Boosted queries of any other kind are logged and translated to nothing.
                log.warn(lookupStrings[0] + q.getClass().getName() + lookupStrings[2]);

                if (!ElasticSearchClient.earlyExit) {
                    return null;
                }
                queryBuilderRet = null;
            }
        } else if (basicQuery instanceof PhraseQuery) {
            PhraseQuery pq = (PhraseQuery) basicQuery;

            Term[] terms = pq.getTerms();

            StringBuilder b = new StringBuilder();
            for (int a = 0; a < terms.length; a++) {
                b.append(terms[a].text()).append(" ");
                if (ElasticSearchClient.earlyExit) {
                    break;
                }
            }
            // Removes the single space left after the last term.
            b.deleteCharAt(b.length() - 1); // removes last space added

            MatchPhraseQueryBuilder mpqb = QueryBuilders.matchPhraseQuery(terms[0].field(), b.toString());
            queryBuilderRet = mpqb;
        } else if (basicQuery instanceof TermRangeQuery) {
            TermRangeQuery trq = (TermRangeQuery) basicQuery;
            RangeQueryBuilder rangeBuilder = QueryBuilders.rangeQuery(trq.getField());
            // Both bounds are taken as text, and the parser's inclusive or exclusive flags are
            // copied unchanged.
            rangeBuilder.from(trq.getLowerTerm().utf8ToString());
            rangeBuilder.to(trq.getUpperTerm().utf8ToString());
            rangeBuilder.includeLower(trq.includesLower());
            rangeBuilder.includeUpper(trq.includesUpper());

            queryBuilderRet = rangeBuilder;
        } else if (basicQuery instanceof PrefixQuery) {
            PrefixQuery query = (PrefixQuery) basicQuery;
            // Lowercased here because the parser was told not to lowercase expanded terms.
            QueryBuilder builder = QueryBuilders.prefixQuery(query.getField(), query.getPrefix().text().toLowerCase());
            queryBuilderRet = builder;
        } else if (basicQuery instanceof WildcardQuery) {
            WildcardQuery query = (WildcardQuery) basicQuery;
            QueryBuilder builder = QueryBuilders.wildcardQuery(query.getField(), query.getTerm().text().toLowerCase());
            queryBuilderRet = builder;
        } else {
            // Unsupported Lucene query types are logged and yield null, so their parent bool query
            // omits them.
            log.error(lookupStrings[1] + basicQuery.getClass().getName());
            queryBuilderRet = null;
        }
        return queryBuilderRet;
    }

    /** Indexes the document under the id, in the index of the client (named after it, as its type is). */
    public void addDocument(ElasticSearchClient client, String id, GwIndexDocument doc) {
        // Uses the shared routing so that deleteDocument and search reach the same shard.
        // RefreshPolicy.IMMEDIATE makes the document visible to searches once get() returns.
        client.getClient().prepareIndex(client.getName(), client.getName(), id).setSource(gwIndexDocumentToMap(doc))
                .setRouting(routing).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE).get();
    }

    /**
     * Must use the same routing as addDocument to reach the shard holding the id. It refreshes
     * immediately, like indexing does.
     */
    public void deleteDocument(ElasticSearchClient client, String id) {
        client.getClient().prepareDelete(client.getName(), client.getName(), id).setRouting(routing)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE).get();
    }

    /**
     * The documents of the client's index that the search describes, from the 0-based position on,
     * sorted by the field when one is given.
     */
    public SearchResults search(ElasticSearchClient client, QueryDescription description, int from, int size,
            String sortField, boolean desc) {
        // Searches the alias that securityKey derives from the index name and the user, so each
        // user's searches are addressed through their own alias name.
        SearchRequestBuilder request = client.getClient().prepareSearch(securityKey(client.getName(), description.getUserName()))
                .setQuery(queryDescriptionToBuilder(description, client)).setFrom(from).setSize(size).setRouting(routing);
        if (!StringUtils.isEmpty(sortField)) {
            request.addSort(sortField, toSortOrder(desc));
        }
        SearchResponse resp = request.get();
        // The length of the returned page is passed as the display count, so conversion reads
        // exactly the hits this response contains.
        return searchResponseToSearchResults(resp, resp.getHits().getHits().length);
    }

    /**
     * Refreshes a user's security entries without deleting the user.
     */
    public void updateSecurity(String userName, GWDatabase db) {
        updateSecurity(userName, db, false);
    }

    /**
     * Reads the user's group ids and user-licensed item ids once, then pushes the same lists to
     * the SEARCH, USERS and GROUPS clients in that order. deleteUser is passed through to each of
     * those calls.
     */
    public void updateSecurity(String userName, GWDatabase db, boolean deleteUser) {
        List<String> userGroupIds = db.getUserGroupIds(userName);
        List<String> userLicensedItemIds = db.getUserLicensedItemIds(userName,
                GWListingLicenseByType.LICENSE_BY_USER, false, null, null, 0, -1);

        elasticSearchSecurity.updateSecurity(getElasticSearchClient(IndexType.SEARCH), userName,
                userGroupIds, userLicensedItemIds, deleteUser);
        elasticSearchSecurity.updateSecurity(getElasticSearchClient(IndexType.USERS), userName,
                userGroupIds, userLicensedItemIds, deleteUser);
        elasticSearchSecurity.updateSecurity(getElasticSearchClient(IndexType.GROUPS), userName,
                userGroupIds, userLicensedItemIds, deleteUser);

    }

    /**
     * Applies security for a single client, always with deleteUser false.
     */
    void applySecurity(ElasticSearchClient elasticSearchClient,
            String userName, List<String> groupIds, List<String> licensedItems) {
        elasticSearchSecurity.updateSecurity(elasticSearchClient, userName, groupIds, licensedItems, false);
    }

    public static final String BOOST_FIELD_NAME = "";

    /**
     * Joins the index name and user key, then appends the suffix from lookupStrings[15].
     */
    static String getAliasName(String name, String userKey) {
        return name + "" + userKey + lookupStrings[15];
    }

    /**
     * Alias naming is left entirely to ElasticSearchSecurity, so search() addresses whatever alias
     * it builds for this index and user.
     */
    String securityKey(String indexName, String userName) {
        return elasticSearchSecurity.buildAliasName(indexName, userName);
    }

    /**
     * Returns a copy of the string in which each case-insensitive match of the pattern in
     * lookupStrings[16] is passed through two replace calls; text between matches is unchanged.
     * Null or empty input gives an empty string. The pattern is compiled anew on every call.
     */
    private String rewritePatternMatches(String s) {
        StringBuilder sBuffer
                = new StringBuilder();

        if (!StringUtils.isEmpty(s)) {
            Pattern pattern = Pattern.compile(lookupStrings[16],
                    Pattern.CASE_INSENSITIVE);

            Matcher matcher = pattern.matcher(s);
            int index = 0;
            while (matcher.find()) {
                sBuffer.append(s.substring(index, matcher.start(0)));
                sBuffer.
                        append(s.substring(matcher.start(0), matcher.end(0)).
                                replace("",
                                        lookupStrings[17]).
                                replace("",
                                        lookupStrings[18]));
                // The next copy starts after the current match, so matches are rewritten exactly
                // once.
                index = matcher.end(0);

                if (ElasticSearchClient.earlyExit) {
                    break;
                }
            }

            // Appends whatever follows the last match, or the whole string when nothing matched.
            sBuffer.append(s.substring(index));
        }

        return sBuffer.toString();
    }

    public Set<String> getAdditionalStopWords() {
        return additionalStopWords;
    }

    public void setAdditionalStopWords(Set<String> additionalStopWords) {
        this.additionalStopWords = additionalStopWords;
    }

    /**
     * Adds each token to the current stop-word set, so repeated words are stored once. With
     * ElasticSearchClient.earlyExit set, only the first token is added.
     */
    private void addAdditionalStopWords(String additionalStopWordsStr) {
        StringTokenizer tokenizer = new StringTokenizer(additionalStopWordsStr, "");
        while (tokenizer.hasMoreTokens()) {
            getAdditionalStopWords().add(tokenizer.nextToken());
            if (ElasticSearchClient.earlyExit) {
                break;
            }
        }
    }

    /**
     * Returns a per-field wrapper around a whitespace analyzer.
     * @param original ignored
     * @return the wrapping analyzer
     * @deprecated The given analyzer is not used.
     */
    @Deprecated
    private Analyzer wrapAnalyzer(Analyzer original) {
        PerFieldAnalyzerWrapper wrapper
                = new PerFieldAnalyzerWrapper(new WhitespaceAnalyzer()
                );

        return wrapper;
    }

    public Version getLuceneVersion() {
        return luceneVersion;
    }

    public void setLuceneVersion(Version luceneVersion) {
        this.luceneVersion = luceneVersion;
    }

    /**
     * True maps to descending order and false to ascending; search() uses this only when a sort
     * field is given.
     */
    SortOrder toSortOrder(boolean desc) {
        if (desc) {
            return SortOrder.DESC;
        } else {
            return SortOrder.ASC;
        }
    }

    public String getRouting() {
        return routing;
    }

    public void setRouting(String routing) {
        this.routing = routing;
    }

    /**
     * Replacing the security object changes the alias names, filters and security updates used by
     * all later calls.
     */
    public void setElasticSearchSecurity(ElasticSearchSecurity elasticSearchSecurity) {
        this.elasticSearchSecurity = elasticSearchSecurity;
    }

    public ElasticSearchSecurity getElasticSearchSecurity() {
        return elasticSearchSecurity;
    }
}
