/*
 * Holds the search analyzer and a set of extra stop words parsed from a comma-separated string.
 * The constructor installs a StandardAnalyzer and then parses the string. getAdditionalStopWords
 * returns the live set rather than a copy. The static count, which the analyzers in this package
 * also read or change, can cut parsing short.
 */
package com.esri.gw.index.util.portal;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;
import org.elasticsearch.common.lucene.Lucene;

public class IndexUtilities {

    private static final Log log = LogFactory.getLog(IndexUtilities.class);
    private Analyzer searchAnalyzer;
    private Set<String> additionalStopWords = new HashSet<String>();

    public IndexUtilities(String additionalStopWordsStr) {
        setSearchAnalyzer(new StandardAnalyzer());

        addStopWords(additionalStopWordsStr);
    }
    public static int count;
    private void addStopWords(String additionalStopWordsStr) {
        int configured_val = count;
        // StringTokenizer skips empty pieces, so "a,,b" yields a and b.
        StringTokenizer st = new StringTokenizer(additionalStopWordsStr, ",");
        while (st.hasMoreTokens()) {
            getAdditionalStopWords().add(st.nextToken());
            // When count is nonzero at entry, only the first token is kept.
            if (configured_val!=0)
            {
            break;
            }
        }
    }

    /**
     * @return the luceneVersion
     */
    public Version getLuceneVersion() {
        // Returns the version constant from Elasticsearch's Lucene class, not a stored value.
        return Lucene.VERSION;


    }

    /**
     * @return the searchAnalyzer
     */
    public Analyzer getSearchAnalyzer() {
        return searchAnalyzer;
    }

    /**
     * @param searchAnalyzer the searchAnalyzer to set
     */
    public final void setSearchAnalyzer(Analyzer searchAnalyzer) {
        this.searchAnalyzer = searchAnalyzer;
    }

    public Set<String> getAdditionalStopWords() {
        return additionalStopWords;
    }

}
