package com.esri.gw.index.elasticsearch;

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
 * A MultiFieldQueryParser implementation that handles the use case passing "" as the search term.
 */
public class EsriMultiFieldQueryParser extends MultiFieldQueryParser {
  
  private static final Log log = LogFactory.getLog(EsriMultiFieldQueryParser.class);

  private static final String LEADING_WILDCARD_MESSAGE = decode("");
  
  @Resource
  private ElasticSearchUtil luceneUtilities;

  /**
   * Reverses the XOR encoding of the embedded string constants.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 68;
          break;
        case 1:
          mask = 57;
          break;
        case 2:
          mask = 66;
          break;
        case 3:
          mask = 76;
          break;
        default:
          mask = 122;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
  
  public EsriMultiFieldQueryParser(Version matchVersion, String[] fields, Analyzer analyzer) {
    super(fields, analyzer);
  }

  public EsriMultiFieldQueryParser(Version matchVersion, String[] fields, Analyzer analyzer, Map<String, Float> boosts) {
    super(fields, analyzer, boosts);
  }

  /**
   * Builds a prefix query; without a field, one clause per configured field is combined.
   */
  @Override
  protected Query getPrefixQuery(String field, String termStr) throws ParseException {
    if (field == null) {
      List<BooleanClause> clauses = new ArrayList<BooleanClause>();
      for (int i = 0; i < fields.length; i++) {
        clauses.add(new BooleanClause(getPrefixQuery(fields[i], termStr), BooleanClause.Occur.SHOULD));
      }
      return getBooleanQuery(clauses);
    }
    if (getLowercaseExpandedTerms()) {
      termStr = termStr.toLowerCase();
    }
    return newPrefixQuery(new Term(field, termStr));
  }
  
  /**
   * Overridden to allow for an empty string to be passed as the search term and to log the
   * leading wildcard cases instead of failing on them; those cases return null.
   */
  @Override
  protected Query getWildcardQuery(String field, String termStr) throws ParseException {
    Query retVal = null;
    if (field == null) {
      // no field given: combine the wildcard query of each configured field
      List<BooleanClause> clauses = new ArrayList<BooleanClause>();
      for (String field1 : fields) {
        Query q = getWildcardQuery(field1, termStr);
        if (q != null) {
          clauses.add(new BooleanClause(q, BooleanClause.Occur.SHOULD));
        }
      }
      return getBooleanQuery(clauses);
    } else if ("".equals(field) && "".equals(termStr)) {
      // empty field and term match all documents
      return newMatchAllDocsQuery();
    } else if (!getAllowLeadingWildcard() && termStr.startsWith("")) {
      // leading wildcards are not allowed: only log it, this is not an error case
      log.info(LEADING_WILDCARD_MESSAGE);
    } else if (!getAllowLeadingWildcard() && termStr.startsWith("")) {
      // leading wildcards are not allowed: only log it, this is not an error case
      log.info(LEADING_WILDCARD_MESSAGE);
    } else {
      if (getLowercaseExpandedTerms()) {
        termStr = termStr.toLowerCase();
      }
      Query wildCardQuery = newWildcardQuery(new Term(field, termStr));
      retVal = wildCardQuery;
    }
    return retVal;
  }

  public ElasticSearchUtil getLuceneUtilities() {
    return luceneUtilities;
  }

  public void setLuceneUtilities(ElasticSearchUtil luceneUtilities) {
    this.luceneUtilities = luceneUtilities;
  }
}
