/*
 * Static helpers for query text: one wraps a value in double quotes when it contains a space, the
 * other removes extra stop words that stand between spaces.
 */
package com.esri.gw.index.elasticsearch.portal;

import java.util.Set;

public class StringUtilities {

	public static String getQuotedString(String inStr){
		String ret = inStr;
		StringBuilder strBuf = new StringBuilder();
		// A null input throws a NullPointerException here.
		if(inStr.contains(" ")){			
			strBuf.append("\"");
			strBuf.append(inStr);
			strBuf.append("\"");
			ret = strBuf.toString();
		}
		return ret;
	}
	
	public static String handleAdditionalStopWords(String original, Set<String> additionalStopWords){
        final String WHITESPACE = " ";
        String tempString = original;
        
        if( additionalStopWords != null && !additionalStopWords.isEmpty() && tempString != null){        	
        	for(String key : additionalStopWords){
        		// Example: "a the the b" with key "the" gives "a the b", because the first match
        		// uses up the shared space; a key at the very start or end has no surrounding
        		// spaces and stays.
        		tempString = tempString.replace(WHITESPACE + key + WHITESPACE, WHITESPACE);
        	}
        }
        return tempString;
    }

	
}
