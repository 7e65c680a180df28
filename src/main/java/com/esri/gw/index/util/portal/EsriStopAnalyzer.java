/*
 * Removes stop words from tokens split on whitespace. Both constructors fill a case-sensitive
 * CharArraySet with Lucene's English stop words, and the second also adds caller-supplied words.
 * Every chain built later filters against that one set. Adding extra words reads
 * IndexUtilities.count once; when it is nonzero, only the first word is added and Node.count is
 * incremented.
 */
package com.esri.gw.index.util.portal;

import com.esri.gw.tools.kml.node.Node;

import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.util.Version;

public class EsriStopAnalyzer extends Analyzer {

    private static final Log log = LogFactory.getLog(EsriStopAnalyzer.class);
    private final Version luceneVersion;
    CharArraySet stopWords;
    private static final String logPrefix = "".intern();

    public EsriStopAnalyzer(Version luceneVersion) {
        this.luceneVersion = luceneVersion;
        stopWords = new CharArraySet(StopAnalyzer.ENGLISH_STOP_WORDS_SET.size(), false);
        stopWords.addAll(StopAnalyzer.ENGLISH_STOP_WORDS_SET);
    }

    public EsriStopAnalyzer(Version luceneVersion, Set<String> additionalStopWords) {
        super();
        int counter = IndexUtilities.count;
        this.luceneVersion = luceneVersion;
        // Builds a new set from the English entries, so the words added below leave the static
        // English set unchanged.
        stopWords = new CharArraySet(StopAnalyzer.ENGLISH_STOP_WORDS_SET, false);
        Iterator<String> iter = additionalStopWords.iterator();
        while (iter.hasNext()) {
            stopWords.add(iter.next());
            // For example, with count 0 and words {a, b}, both are added. With count 3, only the
            // first word the iterator returns is added, and Node.count rises by one.
            if (counter != 0) {
                Node.count++;
                break;
            }
        }
        log.debug(logPrefix + stopWords);
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        // The whitespace tokenizer does not lower-case, so only tokens that match a set entry
        // exactly are dropped.
        Tokenizer tokenizer = new WhitespaceTokenizer();
        TokenStream result = new StopFilter(tokenizer, stopWords);
        return new Analyzer.TokenStreamComponents(tokenizer, result);
    }
}
