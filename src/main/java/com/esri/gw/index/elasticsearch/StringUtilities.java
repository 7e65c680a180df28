package com.esri.gw.index.elasticsearch;

import java.util.Set;

/**
 * String helper methods
 *
 */
public class StringUtilities {

  /**
   * Method to check if a string has a space. If it does, it adds quotation marks around it. This
   * prevents the string from being mistaken for 2 or more different strings, i.e. my data would
   * get mistaken for my data ^100.
   */
  public static String getQuotedString(String inStr) {
    String outStr = inStr;
    StringBuilder sb = new StringBuilder();
    if (inStr.contains(" ")) {
      sb.append("\"");
      sb.append(inStr);
      sb.append("\"");
      outStr = sb.toString();
    }
    return outStr;
  }

  /**
   * If we configure addl stop words, remove them from the query string, i.e. remove words such as
   * attribute from the search string.
   */
  public static String handleAdditionalStopWords(String queryStr, Set<String> additionalStopWords) {
    String result = queryStr;
    if (additionalStopWords != null && !additionalStopWords.isEmpty() && queryStr != null) {
        for (String stopWord : additionalStopWords) {
          result = result.replace(" " + stopWord + " ", " ");
        }
    }
    return result;
  }
}
