/*
 * Builds Lucene prefix and wildcard queries for a multi-field parser. When the parser passes a
 * null field, meaning the term named no field, each method calls itself once per configured field
 * and joins the per-field results as SHOULD clauses of one boolean query. With a named field it
 * may lowercase the term and then wraps it in a single prefix or wildcard query. The wildcard path
 * can instead return a match-all query, or null when leading wildcards are disallowed, and the
 * per-field loop drops those nulls.
 */
package com.esri.gw.index.elasticsearch.portal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;

/**
 * Query parser that overrides getWildcardQuery and getPrefixQuery of Lucene's QueryParserBase.
 */
public class EsriMultiFieldQueryParser extends MultiFieldQueryParser {
    @Resource
    private ElasticSearchUtil luceneUtilities;
    /**
     * Decoded once at class load and logged each time a wildcard term is rejected.
     */
    private final static String message = decode("");
    private static final Log log = LogFactory.getLog(EsriMultiFieldQueryParser.class);

    /**
     * The version argument is ignored; only the fields and analyzer reach the parent constructor.
     */
    public EsriMultiFieldQueryParser(Version luceneVersion, String[] fields, Analyzer analyzer) {
        super(fields, analyzer);
    }

    /**
     * The boosts map is handed to the parent, which applies a per-field boost to the clauses it
     * builds.
     */
    public EsriMultiFieldQueryParser(Version matchVersion, String[] fields, Analyzer analyzer, Map<String, Float> boosts) {
        super(fields, analyzer, boosts);
    }

    // XOR-decodes a stored string with a repeating five-value key
    private static String decode(String encoded) {
        // The decoded text is interned, so equal results share one String instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask depends only on the position modulo 5, so the key pattern repeats every
            // five characters.
            switch (i % 5) {
                case 0:
                    mask = 107;
                    break;
                case 1:
                    mask = 36;
                    break;
                case 2:
                    mask = 114;
                    break;
                case 3:
                    mask = 119;
                    break;
                default:
                    mask = 62;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    protected Query getPrefixQuery(String field, String termStr)
            throws ParseException {
        if (field == null) {
            List<BooleanClause> clauses = new ArrayList<BooleanClause>();
            for (int i = 0; i < fields.length; i++) {
                // The recursive call always passes a field name from the array, so recursion stops
                // after one level.
                clauses.add(new BooleanClause(getPrefixQuery(fields[i], termStr),
                        BooleanClause.Occur.SHOULD));
            }
            // The second argument disables coord scoring on the combined query.
            return getBooleanQuery(clauses, true);
        }
        // Lowercasing uses the default locale, and the term is lowercased here because prefix
        // terms are not run through the analyzer.
        if (getLowercaseExpandedTerms()) {
            termStr = termStr.toLowerCase();
        }
        Query query = newPrefixQuery(new Term(field, termStr));
        return query;
    }

    /**
     * Builds a wildcard query; certain field/term combinations become a
     * MatchAllDocsQuery, and disallowed leading wildcards are skipped (null).
     */
    protected Query getWildcardQuery(String field, String termStr)
            throws ParseException {
        if (field == null) {
            List<BooleanClause> clauses = new ArrayList<BooleanClause>();
            for (int i = 0; i < fields.length; i++) {
                Query temp = getWildcardQuery(fields[i], termStr);
                // Fields whose query was rejected give null and are left out, so the joined query
                // covers only the remaining fields.
                if (temp != null) {
                    clauses.add(new BooleanClause(temp, BooleanClause.Occur.SHOULD));
                }
            }
            return getBooleanQuery(clauses, true);
        }
        // This field/term pair becomes a match-all query before any leading-wildcard check.
        if ("".equals(field) && "".equals(termStr)) {
            return newMatchAllDocsQuery();
        }
        // With leading wildcards disallowed, a rejected term is logged and gives null instead of
        // throwing a ParseException.
        if (!getAllowLeadingWildcard()) {
            if (termStr.startsWith("") || termStr.startsWith("")) {
                log.info(message);
                return null;
            }
        }
        if (getLowercaseExpandedTerms()) {
            termStr = termStr.toLowerCase();
        }
        Query query = newWildcardQuery(new Term(field, termStr));
        return query;
    }

    public ElasticSearchUtil getLuceneUtilities() {
        return luceneUtilities;
    }

    public void setLuceneUtilities(ElasticSearchUtil elasticSearchUtil) {
        this.luceneUtilities = elasticSearchUtil;
    }
}
