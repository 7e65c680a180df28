/*
 * Decides, from a list of regular expressions, whether a query string may be served from a shared
 * MemoryCache, and reads and writes result sets under a key hashed from every search parameter.
 * SearchRequestHandler calls isCacheable first and only then get or set. Both get and set derive
 * the key through computeKey, so a set and a later get with equal arguments reach the same entry.
 * The pattern list and the cache arrive through setters and must be set before any call.
 */
package com.esri.gw.search;

import com.esri.gw.cache.MemoryCache;
import com.esri.gw.index.common.Extent;
import com.esri.gw.index.common.SpatialRelationType;
import com.esri.gw.util.GWUtil;

import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Determines whether a given request should hit the cache or search server.
 *
 */
public class SearchQueryCache {

    /**
     * Regular expressions; a query qualifies only when one matches the whole string, since
     * String.matches anchors both ends.
     */
    protected List<String> cacheableQueries;
    protected MemoryCache cache;
    private static final String keyPrefix = "".intern();

    /**
     * Returns false for an empty query before the patterns are tried, so empty searches never
     * reach the cache.
     */
    public boolean isCacheable(String q) {
        if (GWUtil.isEmpty(q))
            return false;

        for (String queryPattern : cacheableQueries) {
            if (q.matches(queryPattern))
                return true;
        }

        return false;
    }

    /**
     * Null arguments become the text "null" through string concatenation, so the overloads that
     * pass a null filter list share keys with calls passing null explicitly.
     */
    protected String computeKey(String q, int start, int num, String username, String sortFields, String sortOrderList,
                                Extent extent, SpatialRelationType spRel, List<String>[] categoriesArr,
                                List<List<String>> categoryFiltersList) {
        String extentStr = extent != null ? extent.toString() : null;
        String spRelStr = spRel != null ? spRel.toString() : null;
        String catStr = categoriesArr != null ? java.util.Arrays.toString(categoriesArr) : null;
        String catFilterStr = categoryFiltersList != null ? categoryFiltersList.toString() : null;

        // The NUL separators keep fields apart, so q="a1",start=0 and q="a",start=10 give
        // different key text ("a1\00" versus "a\010").
        String keyData = q + '\0' + start + '\0' + num + '\0' + username + '\0' + sortFields + '\0' + sortOrderList + '\0' + extentStr
                + '\0' + spRelStr + '\0' + catStr + '\0' + catFilterStr;
        // The MD5 hex digest is always 32 characters, however long the query or category lists,
        // which bounds the key length.
        return keyPrefix + DigestUtils.md5Hex(keyData);
    }

    public GWSearchResults<GWSearchResult> get(String q, int start, int num, String username, String sortFields, String sortOrderList,
                                               Extent extent, SpatialRelationType spRel, List<String>[] categoriesArr) {
        return get(q, start, num, username, sortFields, sortOrderList, extent, spRel, categoriesArr, null);
    }

    public GWSearchResults<GWSearchResult> get(String q, int start, int num, String username, String sortFields, String sortOrderList,
                                               Extent extent, SpatialRelationType spRel, List<String>[] categoriesArr, List<List<String>> categoryFiltersList) {
        return (GWSearchResults) cache.get(computeKey(q, start, num, username, sortFields, sortOrderList, extent, spRel, categoriesArr, categoryFiltersList));
    }

    public void set(String q, int start, int num, String username, String sortFields, String sortOrderList,
                    Extent extent, SpatialRelationType spRel, List<String>[] categoriesArr, GWSearchResults<GWSearchResult> rs) {
        set(q, start, num, username, sortFields, sortOrderList, extent, spRel, categoriesArr, null, rs);
    }

    public void set(String q, int start, int num, String username, String sortFields, String sortOrderList,
                    Extent extent, SpatialRelationType spRel, List<String>[] categoriesArr, List<List<String>> categoryFiltersList, GWSearchResults<GWSearchResult> rs) {
        cache.set(computeKey(q, start, num, username, sortFields, sortOrderList, extent, spRel, categoriesArr, categoryFiltersList), rs);
    }

    public void setCacheableQueries(List<String> cacheableQueries) {
        this.cacheableQueries = cacheableQueries;
    }

    public void setCache(MemoryCache cache) {
        this.cache = cache;
    }

}
