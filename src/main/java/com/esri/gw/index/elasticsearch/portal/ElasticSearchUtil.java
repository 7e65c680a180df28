/*
 * Connects the application's index model to an Elasticsearch cluster. It keeps one
 * ElasticSearchClient per index name and converts GwIndexDocument objects to and from the field
 * maps Elasticsearch stores and returns. It also turns a QueryDescription into a QueryBuilder:
 * query text goes through escapeQuery, is parsed by a Lucene multi-field parser, and the Lucene
 * query tree is walked recursively into Elasticsearch builders. An extent filter and then a
 * per-user security filter from ElasticSearchSecurity are wrapped around that result. The Lucene
 * version must be set and clients registered before queries are built or security is updated.
 */
package com.esri.gw.index.elasticsearch.portal;

import com.esri.gw.config.IndexType;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.index.common.Coordinate;
import com.esri.gw.index.common.Extent;
import com.esri.gw.index.common.ExtentQueryDescriptor;
import com.esri.gw.index.common.FieldIndexingType;
import com.esri.gw.index.common.FieldStoreType;
import com.esri.gw.index.common.GwIndexDocument;
import com.esri.gw.index.common.GwIndexField;
import com.esri.gw.index.common.IndexFieldItf;
import com.esri.gw.index.common.QueryDescription;
import com.esri.gw.index.common.QueryInfo;
import com.esri.gw.index.common.RadiusQueryDescriptor;
import com.esri.gw.index.common.SearchResult;
import com.esri.gw.index.common.SearchResults;
import com.esri.gw.index.common.SpatialQueryDescriptor;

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
import org.apache.lucene.util.Version;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.get.GetField;
import org.elasticsearch.index.query.AndQueryBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.FilteredQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.PrefixQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.WildcardQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.sort.SortOrder;

public class ElasticSearchUtil {

	private static final Log log = LogFactory.getLog(ElasticSearchUtil.class);

	public static final String BOOST_FIELD_NAME = "";

	/**
	 * Keyed by index name; a later registration under the same name replaces the earlier client.
	 */
	private final Map<String, ElasticSearchClient> elasticSearchClients = new HashMap<String, ElasticSearchClient>();

	private Set<String> additionalStopWords = new HashSet<String>();
	private String routing;
	private ElasticSearchSecurity elasticSearchSecurity;

	/**
	 * Built once when the class loads; entries are read by index throughout the class as field
	 * names, log text and the escape pattern, so reordering the array changes every use.
	 */
	private static final String[] lookupStrings = decodeStrings(new String[]{"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			""});

	/**
	 * The constructor is the only place the stop-word string is parsed; its words are added to the
	 * set that exists at that moment.
	 */
	public ElasticSearchUtil(Version luceneVersion, String additionalStopWordsStr, String routing, ElasticSearchSecurity elasticSearchSecurity) {
		this.luceneVersion = luceneVersion;
		addAdditionalStopWords(additionalStopWordsStr);
		this.routing = routing;
		this.elasticSearchSecurity = elasticSearchSecurity;
	}

	public void addIndexElasticSearchClient(String indexName, ElasticSearchClient elasticSearchClient) {
		elasticSearchClients.put(indexName, elasticSearchClient);
	}

	public ElasticSearchClient getElasticSearchClient(String indexName) {
		return elasticSearchClients.get(indexName);
	}

	/**
	 * Scans the registered clients in HashMap iteration order and returns the first whose index
	 * type matches, so if two clients share a type, which one is returned is not fixed; returns
	 * null when none matches.
	 */
	public ElasticSearchClient getElasticSearchClient(IndexType indexType) {
		ElasticSearchClient result = null;
		for (String key : elasticSearchClients.keySet()) {
			ElasticSearchClient elasticSearchClient = elasticSearchClients.get(key);
			if (elasticSearchClient.getIndexType() == indexType) {
				result = elasticSearchClient;
				break;
			}
		}

		return result;
	}

	/**
	 * Returns the live map, so callers that change it change what both lookup methods see.
	 */
	public Map<String, ElasticSearchClient> getElasticSearchClients() {
		return elasticSearchClients;
	}

	/**
	 * Repeated field names collapse into one list: with fields a="x", a="y", a="z", the first put
	 * stores "x", the second replaces it with ["x","y"], and the third appends to give
	 * ["x","y","z"].
	 */
	public static Map<String, Object> gwIndexDocumentToMap(GwIndexDocument doc) {
		Map<String, Object> ret = new HashMap<String, Object>();

		for (IndexFieldItf field : doc.getFields()) {

			if (ret.containsKey(field.name())) {
				Object val = ret.get(field.name());

				if (val instanceof String) {
					List<String> l = new ArrayList<String>();
					l.add((String) val);
					l.add(field.stringValue());
					ret.put(field.name(), l);
				} else if (val instanceof List) {
					((List<String>) val).add(field.stringValue());
				}

			} else {
				ret.put(field.name(), field.stringValue());
			}

			// For the field named by lookup entry 15, its value is also parsed as an extent and
			// the four corner coordinates are stored under their own keys, so range filters can
			// match them.
			if (field.name().compareTo(ElasticSearchUtil.lookupStrings[15]) == 0) {

				Extent extent = Extent.extentFromString(field.stringValue());

				ret.put(ElasticSearchUtil.lookupStrings[17], extent.getUpperLeft().getLat());
				ret.put(ElasticSearchUtil.lookupStrings[19], extent.getUpperLeft().getLon());
				ret.put(ElasticSearchUtil.lookupStrings[16], extent.getLowerRight().getLat());
				ret.put(ElasticSearchUtil.lookupStrings[14], extent.getLowerRight().getLon());
			}
		}
		// The document boost is always written, after all fields, so a field with the same key
		// would be overwritten by it.
		ret.put(ElasticSearchUtil.lookupStrings[18], doc.getBoost());

		return ret;
	}

	/**
	 * Returns null rather than an empty document when the map is null or empty; names come from
	 * each GetField, not from the map key.
	 */
	static GwIndexDocument mapToGwIndexDocument(Map<String, GetField> fields) {
		GwIndexDocument doc = null;

		if (fields != null && !fields.isEmpty()) {
			doc = new GwIndexDocument();

			for (String key : fields.keySet()) {
				GetField f = fields.get(key);

				Object val = f.getValue();

				// Each list item becomes its own field built with the two-argument constructor,
				// while a single value is stored explicitly as YES and NOT_ANALYZED_NO_NORMS.
				if (val instanceof List) {

					for (String item : (List<String>) val) {
						doc.add(new GwIndexField(f.getName(), item));
					}
				} else {
					doc.add(new GwIndexField(f.getName(), f.getValue().toString(), FieldStoreType.YES, FieldIndexingType.NOT_ANALYZED_NO_NORMS));
				}
			}
		}

		return doc;
	}

	@Deprecated
	private static Coordinate centerOfExtent(String sExtent) {
		Coordinate center = null;

		Extent extent = Extent.extentFromString(sExtent);
		if (extent != null) {
			center = new Coordinate((extent.getUpperLeft().getLat() - extent.getLowerRight().getLat()) / 2, (extent.getLowerRight().getLon() - extent.getUpperLeft().getLon()) / 2);
		}

		return center;
	}

	/**
	 * The count is the total hit count, not the number returned: with 250 total hits and a maximum
	 * of 10, numOfResults is 250 and the list holds 10 results. A null response gives null.
	 */
	public static SearchResults searchResponseToSearchResults(SearchResponse searchResponse, int maxNumberOfDocsToReturn) {
		SearchResults result = null;
		if (searchResponse != null) {

			result = new SearchResults();

			result.setNumOfResults((int) searchResponse.getHits().totalHits());
			result.setResults(searchHitsToResults(searchResponse.getHits(), maxNumberOfDocsToReturn));
		}

		return result;
	}

	/**
	 * Stops at whichever is smaller, max or the number of hits in the response; a max of zero or
	 * less yields an empty list.
	 */
	private static List<SearchResult> searchHitsToResults(SearchHits hits, int max) {
		List<SearchResult> result = new ArrayList<SearchResult>();

		if (hits != null) {

			SearchHit hit[] = hits.getHits();

			for (int i = 0; i < max && i < hit.length; i++) {
				SearchHit shit = hit[i];

				SearchResult sr = new SearchResult();
				sr.setDoc(searchHitToDocument(shit));

				result.add(sr);
			}
		}

		return result;
	}

	/**
	 * Rebuilds the document from the hit's source map; list values are read as strings and add one
	 * field per item, and any other value is added through toString.
	 */
	private static GwIndexDocument searchHitToDocument(SearchHit hit) {
		GwIndexDocument doc = null;

		if (hit != null) {
			doc = new GwIndexDocument();

			Map<String, Object> fields = hit.getSource();

			for (String key : fields.keySet()) {
				Object val = fields.get(key);

				if (val instanceof List) {

					for (String item : (List<String>) val) {
						doc.add(new GwIndexField(key, item));
					}

				} else {
					doc.add(new GwIndexField(key, fields.get(key).toString()));
				}
			}
		}

		return doc;
	}

	/**
	 * Returns an empty string for null or empty input, so the parser never sees null.
	 */
	private String escapeQuery(String query) {
		StringBuilder sb = new StringBuilder();


		if (StringUtils.isEmpty(query) == false) {

			// copy the text between matches unchanged and rewrite each match
			Pattern p = Pattern.compile(lookupStrings[13], Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(query);
			int lastIndex = 0;
			while (m.find()) {
				sb.append(query.substring(lastIndex, m.start(0)));
				sb.append(query.substring(m.start(0), m.end(0)).replace("",
						lookupStrings[12]).replace("", lookupStrings[11]));
				lastIndex = m.end(0);


			}
			sb.append(query.substring(lastIndex));

		}
		return sb.toString();

	}

	/**
	 * Handles only a description with exactly one QueryInfo and returns null for any other count;
	 * with empty query text, no query builder is made, though the spatial and security filters can
	 * still be applied.
	 */
	QueryBuilder toQueryBuilder(QueryDescription queryDescription, ElasticSearchClient client) throws ParseException {
		QueryBuilder queryBuilder = null;

		List<QueryInfo> queryInfoList = queryDescription.getQueryInfoList();
		if (queryInfoList.size() == 1) {
			QueryInfo queryInfo = queryInfoList.get(0);

			if (queryInfo.getQuery() != null && queryInfo.getQuery().isEmpty() == false) {

				Analyzer analyzer = client.getSearchAnalyzer();

				HashMap<String, Float> fieldBoostMap = client.getQueryConfigurer().getFieldBoostMap();


				// The field boost map from the client's query configurer is handed to the parser,
				// so per-field weights end up on the parsed clauses.
				MultiFieldQueryParser queryParser = new EsriMultiFieldQueryParser(luceneVersion, queryInfo.getFields(), analyzer, fieldBoostMap);

				String q = escapeQuery(queryInfo.getQuery());
				log.debug(ElasticSearchUtil.lookupStrings[1] + q);


				// Expanded terms are left as typed here; luceneQueryToBuilder lowercases prefix
				// and wildcard text itself.
				queryParser.setLowercaseExpandedTerms(false);
				// Terms without an explicit operator must all match, so "river flood" requires
				// both words.
				queryParser.setDefaultOperator(QueryParser.AND_OPERATOR);

				Query query = queryParser.parse(q);

				// A query made only of exclusions, or a boolean query with no clauses, gives null
				// instead of a query that would match nothing positive.
				if (isOnlyMustNot(query)) {
					return null; // every clause is MUST_NOT
				}

				BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
				QueryBuilder qBuilder = luceneQueryToBuilder(query);

				if (qBuilder == null) {
					return null;
				}

				boolQueryBuilder.must(qBuilder);

				queryBuilder = boolQueryBuilder;
			}

			SpatialQueryDescriptor spatialQuery = queryDescription.getSpatialQuery();

			if (spatialQuery != null) {
				AndQueryBuilder fqb = null;

				// Radius searches are rejected with an exception; only extent searches become
				// filters.
				if (spatialQuery instanceof RadiusQueryDescriptor) {
					throw new UnsupportedOperationException(ElasticSearchUtil.lookupStrings[5]);
				} else if (spatialQuery instanceof ExtentQueryDescriptor) {
					// The four ranges bound latitude from the lower-right to the upper-left corner
					// and longitude from the upper-left to the lower-right corner: upper-left (50,
					// -10) and lower-right (40, 5) keep documents whose bounds lie within latitude
					// 40..50 and longitude -10..5.
					fqb = new AndQueryBuilder();

					RangeQueryBuilder lowerBuilder = new RangeQueryBuilder(ElasticSearchUtil.lookupStrings[3]);
					lowerBuilder.gte(((ExtentQueryDescriptor) spatialQuery).getExtent().getLowerRight().getLat());
					fqb.add(lowerBuilder);

					RangeQueryBuilder upperBuilder = new RangeQueryBuilder(ElasticSearchUtil.lookupStrings[2]);
					upperBuilder.lte(((ExtentQueryDescriptor) spatialQuery).getExtent().getUpperLeft().getLat());
					fqb.add(upperBuilder);

					RangeQueryBuilder leftBuilder = new RangeQueryBuilder(ElasticSearchUtil.lookupStrings[7]);
					leftBuilder.gte(((ExtentQueryDescriptor) spatialQuery).getExtent().getUpperLeft().getLon());
					fqb.add(leftBuilder);

					RangeQueryBuilder rightBuilder = new RangeQueryBuilder(ElasticSearchUtil.lookupStrings[4]);
					rightBuilder.lte(((ExtentQueryDescriptor) spatialQuery).getExtent().getLowerRight().getLon());
					fqb.add(rightBuilder);
				} else {
					// Any other descriptor type is only logged, and the filter passed on below
					// stays null.
					log.warn(ElasticSearchUtil.lookupStrings[6] + spatialQuery);
				}

				FilteredQueryBuilder filterQueryBuilder = new FilteredQueryBuilder(queryBuilder, fqb);
				queryBuilder = filterQueryBuilder;
			}
		} else {
			return null;

		}
		// Security is wrapped last, outside any spatial filter, and only when the security object
		// returns a filter.
		if (queryDescription.doesApplySecurity()) {
			BoolQueryBuilder s = elasticSearchSecurity.createSecurityFilter(client, queryDescription.getUserName(), queryDescription.getUserRole());
			if (s != null) {
				FilteredQueryBuilder filterQueryBuilder = new FilteredQueryBuilder(queryBuilder, s);
				queryBuilder = filterQueryBuilder;
			}

		}
		return queryBuilder;
	}

	/**
	 * Returns true for a BooleanQuery with no clauses, since the loop never finds a clause that is
	 * not MUST_NOT.
	 */
	private boolean isOnlyMustNot(Query query) {
		if (query instanceof BooleanQuery) {
			BooleanQuery boolQuery = (BooleanQuery) query;
			BooleanClause[] clauses = boolQuery.getClauses();
			for (int i = 0; i < clauses.length; i++) {
				if (clauses[i].getOccur() != BooleanClause.Occur.MUST_NOT) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Translates one Lucene node and recurses into boolean clauses; a null result means the node
	 * is dropped by the caller.
	 */
	private QueryBuilder luceneQueryToBuilder(Query lucenetQuery) {
		QueryBuilder queryBuilder = null;

		if (lucenetQuery instanceof BooleanQuery) {
			BooleanQuery boolQuery = (BooleanQuery) lucenetQuery;
			BooleanClause[] clauses = boolQuery.getClauses();

			BoolQueryBuilder boolQB = QueryBuilders.boolQuery();

			// Clauses whose translation is null are skipped, and any Occur value other than MUST,
			// MUST_NOT and SHOULD adds nothing.
			for (int i = 0; i < clauses.length; i++) {
				QueryBuilder q = luceneQueryToBuilder(clauses[i].getQuery());
				if (q != null) {
					if (clauses[i].getOccur() == BooleanClause.Occur.MUST) {

						boolQB.must(q);

					} else if (clauses[i].getOccur() == BooleanClause.Occur.MUST_NOT) {
						boolQB.mustNot(q);
					} else if (clauses[i].getOccur() == BooleanClause.Occur.SHOULD) {
						boolQB.should(q);
					}
				}
			}

			// A boolean node whose clauses were all dropped becomes null, so it vanishes from its
			// parent as well.
			if (boolQB.hasClauses()) {
				queryBuilder = boolQB;
			} else {
				queryBuilder = null;
			}
		} else if (lucenetQuery instanceof TermQuery) {
			TermQuery tq = (TermQuery) lucenetQuery;
			Term term = tq.getTerm();

			// for 1 character and non alpha numeric terms lets just ignore it.
			if (term.text().length() == 1 && !StringUtils.isAlphanumeric(term.text())) {
				return null;
			}

			// Each term becomes a match query with AND, so analysis of the term on the server side
			// still needs all of its tokens to match.
			MatchQueryBuilder tb = QueryBuilders.matchQuery(term.field(), term.text());
			tb.operator(MatchQueryBuilder.Operator.AND);
			tb.boost(tq.getBoost());

			queryBuilder = tb;

		} else if (lucenetQuery instanceof BoostQuery) {
			BoostQuery tq = (BoostQuery) lucenetQuery;
			Query q = tq.getQuery();
			// Only boosted terms and phrases are unwrapped, and the boost comes from the wrapper;
			// other wrapped types are logged and give null.
			if (q instanceof TermQuery) {
				Term term = ((TermQuery) tq.getQuery()).getTerm();

				// for 1 character and non alpha numeric terms lets just ignore it.
				if (term.text().length() == 1 && !StringUtils.isAlphanumeric(term.text())) {
					return null;
				}
				MatchQueryBuilder tb = QueryBuilders.matchQuery(term.field(), term.text());
				tb.operator(MatchQueryBuilder.Operator.AND);

				tb.boost(((BoostQuery) lucenetQuery).getBoost());

				queryBuilder = tb;
			} else if (q instanceof PhraseQuery) {
				// The phrase needs at least one term, since the first term supplies the field and
				// the trailing space is removed; terms "new" and "york" become "new york".
				Term[] tq1 = ((PhraseQuery) tq.getQuery()).getTerms();
				// lets combine all the terms into one string separated by a space
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < tq1.length; i++) {
					sb.append(tq1[i].text());
					sb.append(" ");
				}
				//remove the last appended space
				sb.deleteCharAt(sb.length() - 1);
				MatchQueryBuilder tb = QueryBuilders.matchPhraseQuery(tq1[0].field(), sb.toString());
				tb.boost(tq.getBoost());

				queryBuilder = tb;
			} else {
				log.warn(ElasticSearchUtil.lookupStrings[9] + q.getClass().getName() + ElasticSearchUtil.lookupStrings[10]);
			}
		} else if (lucenetQuery instanceof PhraseQuery) {
			// Same joining as the boosted phrase above, with the boost read from the phrase query
			// itself.
			PhraseQuery tq = (PhraseQuery) lucenetQuery;
			Term[] tq1 = tq.getTerms();
			// lets combine all the terms into one string separated by a space
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < tq1.length; i++) {
				sb.append(tq1[i].text());
				sb.append(" ");
			}
			//remove the last appended space
			sb.deleteCharAt(sb.length() - 1);
			MatchQueryBuilder tb = QueryBuilders.matchPhraseQuery(tq1[0].field(), sb.toString());
			tb.boost(tq.getBoost());

			queryBuilder = tb;

		} else if (lucenetQuery instanceof TermRangeQuery) {

			TermRangeQuery q1 = (TermRangeQuery) lucenetQuery;


			// Bounds are sent as text with their inclusive flags copied, so the range compares as
			// strings unless the field mapping says otherwise.
			RangeQueryBuilder rb = QueryBuilders.rangeQuery(q1.getField());
			rb.boost(q1.getBoost());
			rb.from(q1.getLowerTerm().utf8ToString());
			rb.to(q1.getUpperTerm().utf8ToString());
			rb.includeLower(q1.includesLower());
			rb.includeUpper(q1.includesUpper());

			queryBuilder = rb;
		} else if (lucenetQuery instanceof PrefixQuery) {
			PrefixQuery tq = (PrefixQuery) lucenetQuery;
			// lowercase the prefix
			PrefixQueryBuilder pq = QueryBuilders.prefixQuery(tq.getField(), tq.getPrefix().text().toLowerCase());
			pq.boost(tq.getBoost());
			
			
			queryBuilder = pq;
		}  else if (lucenetQuery instanceof WildcardQuery) {
			WildcardQuery tq = (WildcardQuery) lucenetQuery;
			// lowercase the wildcard term
			WildcardQueryBuilder wb = QueryBuilders.wildcardQuery(tq.getField(), tq.getTerm().text().toLowerCase());
			wb.boost(tq.getBoost());
			queryBuilder = wb;
		} else {
			// Unhandled query types are logged and give null, which drops them from any enclosing
			// boolean query.
			log.error(ElasticSearchUtil.lookupStrings[8] + lucenetQuery.getClass().getName());
		}

		return queryBuilder;
	}

	public void updateSecurity(String userName, GWDatabase database) {
		updateSecurity(userName, database, false);
	}

	/**
	 * Reads the user's group ids and licensed item ids once, then applies the same lists to the
	 * SEARCH, USERS and GROUPS clients in that order; a type with no registered client is passed
	 * as null.
	 */
	public void updateSecurity(String userName, GWDatabase database, boolean remove) {
		List<String> groupIds = database.getUserGroupIds(userName);
		List<String> itemIds = database.getUserLicensedItemIds(userName, false, 0, -1);
		elasticSearchSecurity.updateUserSecurity(getElasticSearchClient(IndexType.SEARCH), userName, groupIds, itemIds, remove);
		elasticSearchSecurity.updateUserSecurity(getElasticSearchClient(IndexType.USERS), userName, groupIds, itemIds, remove);
		elasticSearchSecurity.updateUserSecurity(getElasticSearchClient(IndexType.GROUPS), userName, groupIds, itemIds, remove);
	}

	/**
	 * Updates a single client and never removes, unlike the three-client version above.
	 */
	void updateClientSecurity(ElasticSearchClient client, String userName, List<String> groupIds, List<String> itemIds) {
		elasticSearchSecurity.updateUserSecurity(client, userName, groupIds, itemIds, false);
	}

	/**
	 * Joins the prefix and app name with the fixed literal between them and appends lookup entry
	 * 0.
	 */
	static String buildIndexName(String idxPfx, String appName) {
		return idxPfx + "" + appName + lookupStrings[0];
	}

	String buildSecurityKey(String type, String key) {
		return elasticSearchSecurity.createSecurityKey(type, key);
	}

	public Set<String> getAdditionalStopWords() {
		return additionalStopWords;
	}

	public void setAdditionalStopWords(Set<String> additionalStopWords) {
		this.additionalStopWords = additionalStopWords;
	}

	/**
	 * Splits on the fixed delimiter literal and adds each token to the current set; replacing the
	 * set later with setAdditionalStopWords discards these words.
	 */
	private void addAdditionalStopWords(String additionalStopWordsStr) {
		StringTokenizer st = new StringTokenizer(additionalStopWordsStr, "");
		while (st.hasMoreTokens()) {
			String word = st.nextToken();
			getAdditionalStopWords().add(word);
		}
	}

	@Deprecated
	private Analyzer createPerFieldAnalyzer(Analyzer inputAnalyzer) {
		return new PerFieldAnalyzerWrapper(new WhitespaceAnalyzer());
	}

	public Version getLuceneVersion() {
		return luceneVersion;
	}

	public void setLuceneVersion(Version luceneVersion) {
		this.luceneVersion = luceneVersion;
	}

	/**
	 * Set by the constructor and read by toQueryBuilder to build the parser.
	 */
	private Version luceneVersion;

	/**
	 * true maps to DESC and false to ASC.
	 */
	SortOrder toSortOrder(boolean ascOrDesc) {
		return ascOrDesc ? SortOrder.DESC : SortOrder.ASC;
	}

	public String getRouting() {
		return routing;
	}

	public void setRouting(String routing) {
		this.routing = routing;
	}

	public void setElasticSearchSecurity(ElasticSearchSecurity elasticSearchSecurity) {
		this.elasticSearchSecurity = elasticSearchSecurity;
	}

	public ElasticSearchSecurity getElasticSearchSecurity() {
		return elasticSearchSecurity;
	}

	// XOR each character with a five-value key chosen by its position
	private static String[] decodeStrings(final String[] input) {
		final String[] output = new String[input.length];
		for (int i=0; i<input.length; i++) {
			String src = input[i];
			StringBuffer dest = new StringBuffer(src.length());
			char c;
			for (int j = 0, len = src.length(); j < len; j++) {
				c = src.charAt(j);
				switch(j % 5) {
				case 0:
					c ^= 17;
					break;
				case 1: 
					c ^= 81;
					break;
				case 2: 
					c ^= 49;
					break;
				case 3: 
					c ^= 68;
					break;
				default:
					c ^= 106;
				}
				dest.append(c);
			}
			output[i] = dest.toString().intern();
		}
		
		return output;
	}
}
