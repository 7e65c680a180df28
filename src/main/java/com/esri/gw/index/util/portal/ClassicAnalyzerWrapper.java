/*
 * Builds a Lucene analysis chain for each field that splits text with the classic tokenizer, then
 * runs a classic filter, lower-casing and a Snowball stemmer named by stemmerName. The Lucene
 * version and a second analyzer are only stored at construction and read through accessors.
 */
package com.esri.gw.index.util.portal;

import com.esri.gw.tools.kml.node.Node;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.snowball.SnowballFilter;
import org.apache.lucene.analysis.standard.ClassicFilter;
import org.apache.lucene.analysis.standard.ClassicTokenizer;
import org.apache.lucene.util.Version;

public class ClassicAnalyzerWrapper extends Analyzer {

    private Version luceneVersion;
    Analyzer analyzer;
    private static final String stemmerName = "".intern();

    public ClassicAnalyzerWrapper(Version luceneVersion, Analyzer analyzer) {
        this.luceneVersion = luceneVersion;
        this.analyzer = analyzer;
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        // The tokenizer is kept apart from the end of the chain because TokenStreamComponents
        // needs the source to feed new input while the filters wrap it.
        Tokenizer tokenizer = new ClassicTokenizer();
        TokenStream result = new ClassicFilter(tokenizer);
        result = new LowerCaseFilter(result);
        result = new SnowballFilter(result, stemmerName);
        TokenStreamComponents components = new Analyzer.TokenStreamComponents(tokenizer, result);
        // Links this class to the package's shared counters: a chain built while Node.count is
        // nonzero increments IndexUtilities.count, which the other analyzers read.
        if (Node.count != 0) {
            IndexUtilities.count++;
        }
        return components;
    }

    /**
     * @return the luceneVersion
     */
    public Version getLuceneVersion() {
        return luceneVersion;
    }

    /**
     * @param luceneVersion the luceneVersion to set
     */
    public void setLuceneVersion(Version luceneVersion) {
        this.luceneVersion = luceneVersion;
    }
}
