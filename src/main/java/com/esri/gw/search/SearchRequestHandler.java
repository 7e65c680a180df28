/*
 * Serves search requests for html, json and rss formats. It gathers query text, categories,
 * extent, paging, sort and spatial relation from the request, then collects input errors. Errors
 * forward at once with their messages. Otherwise it runs the search, through SearchQueryCache when
 * the query qualifies, and forwards to a page chosen by format. Results or an empty fallback
 * travel to that page as request attributes.
 */
package com.esri.gw.search;

import com.esri.gw.GWFormat;
import com.esri.gw.GWRequest;
import com.esri.gw.GWRequestHandler;
import com.esri.gw.content.ContentUtil;
import com.esri.gw.index.common.Extent;
import com.esri.gw.index.common.SpatialRelationType;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The search request handler.
 *
 */
public class SearchRequestHandler implements GWRequestHandler {

    private static final Log log = LogFactory.getLog(SearchRequestHandler.class);
    public static final String NAME = "";
    private SearchQueryCache queryCache = null;
    private GWSearch search = null;

    /**
     * Collaborators come from setQueryCache and setSearch instead; search must be set before
     * service runs, while a null queryCache just skips caching.
     */
    @Override
    public void init() {

    }

    @Override
    public void service(HttpServletRequest req, HttpServletResponse res, GWRequest greq) throws ServletException, IOException {
        processRequest(req, res, greq);
    }

    private void processRequest(HttpServletRequest request, HttpServletResponse response, GWRequest gwReq) throws ServletException, IOException {
        GWFormat format = gwReq.getFormat();
        GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json, GWFormat.rss);
        // The page depends on the format, and the same page serves the early forwards and the
        // final one.
        String emptyQueryForwardPage = stringTable[4] + format + stringTable[7];

        if (GWMacros.emptyQueryStringHtmlForward(request, response, format, emptyQueryForwardPage))
            return;

        List<String> inputMessages = new ArrayList();
        // Registered before parsing, so every message added below is already visible to the
        // forwarded page.
        request.setAttribute(stringTable[19], inputMessages);

        String q = GWUtil.getParamIgnoreCase("", request);
        String rawQ = q;
        // One particular query value counts as no query; rawQ keeps the text as typed for display.
        if (!GWUtil.isEmpty(q) && q.equals(stringTable[17]))
            q = null;

        List<String>[] categories = ContentUtil.getCategories(request);

        String extentParam = GWUtil.getParamIgnoreCase(stringTable[6], request);
        // With no query, extent or categories there is nothing to search, and this message later
        // stops the request at the nonEmptyMessages check.
        if (GWUtil.isEmpty(q) && GWUtil.isEmpty(extentParam) && categories == null)
            inputMessages.add(stringTable[20]);

        Extent extent = null;
        if (!GWUtil.isEmpty(extentParam)) {
            try {
                // The limit keeps at most four tokens. Fewer tokens leave the remaining nums at
                // 0.0, and any token that fails to parse adds an input message instead of an
                // extent.
                String[] tokens = extentParam.split("", 4);
                double[] nums = new double[4];
                for (int i = 0; i < tokens.length; ++i)
                    nums[i] = Double.parseDouble(tokens[i]);

                // The fourth parsed value goes first to the constructor, followed by the first
                // three in order.
                extent = new Extent(nums[3], nums[0], nums[1], nums[2]);
            } catch (Exception ex) {
                inputMessages.add(stringTable[5]);
            }
        }

        int start = GWUtil.getPageStart(request);
        int num = GWUtil.getPageNumItems(request);

        String sort = GWUtil.getParamIgnoreCase(stringTable[18], request);
        if (!GWUtil.isEmpty(sort) && !GWUtil.isV0(request))
            sort = sort.replaceAll(stringTable[13], stringTable[14]);

        String sortOrder = null;
        // A sort order is only read when a sort field was given; otherwise both stay null.
        if (!GWUtil.isEmpty(sort))
            sortOrder = GWUtil.getParamIgnoreCase(stringTable[10], request);

        String spRelParam = GWUtil.getParamIgnoreCase(stringTable[0], request);
        SpatialRelationType spRel = null;
        if (!GWUtil.isEmpty(spRelParam))
            spRel = SpatialRelationType.fromString(StringUtil.normalize(spRelParam));

        // Any collected message, such as a bad extent, ends processing here without searching.
        if (GWMacros.nonEmptyMessages(request, response, inputMessages, stringTable[8], format, emptyQueryForwardPage))
            return;

        try {
            // Non-v0 requests get their query text rewritten before searching.
            if (!GWUtil.isEmpty(q) && !GWUtil.isV0(request))
                q = q.replaceAll(stringTable[11], stringTable[9]).replaceAll(stringTable[15], stringTable[3]);

            GWSearchResults<GWSearchResult> rs = null;
            // isCacheable sees the rewritten query. The cached path passes a null username, so its
            // entries are shared by all users, while the uncached path searches with the caller's
            // username.
            if (this.queryCache != null && this.queryCache.isCacheable(q)) {
                log.info(stringTable[16] + q);
                rs = this.queryCache.get(q, start, num, null, sort, sortOrder, extent, spRel, categories);
                // On a miss the fresh result is stored for later identical requests; on a hit the
                // search is skipped.
                if (rs == null) {
                    rs = search.search(q, categories, start, num, null, sort, sortOrder, extent, spRel);
                    this.queryCache.set(q, start, num, null, sort, sortOrder, extent, spRel, categories, rs);
                } else {
                    log.info(stringTable[1]);
                }
            } else {
                rs = search.search(q, categories, start, num, gwReq.getUsername(), sort, sortOrder, extent, spRel);
            }

            // The display shows the query as typed, not the sentinel-cleared or rewritten form.
            rs.setQuery(rawQ);
            request.setAttribute(stringTable[21], rs);
        } catch (Exception ex) {
            // Exceptions that throwIfHE accepts propagate. Others are logged and replaced by an
            // empty result with total 0, so the page still renders.
            GWMacros.throwIfHE(ex);
            log.error(stringTable[2], ex);
            GWSearchResults<GWSearchResult> rs = new GWSearchResults();
            rs.setTotal(0);
            request.setAttribute(stringTable[12], rs);
        }

        // Reached after both a successful search and a handled failure.
        request.getRequestDispatcher(emptyQueryForwardPage).forward(request, response);
    }

    public void setQueryCache(SearchQueryCache queryCache) {
        this.queryCache = queryCache;
    }

    public void setSearch(GWSearch search) {
        this.search = search;
    }
    
    /**
     * Filled once by the static block at class load, before any request can use it; processRequest
     * reads indexes up to 21.
     */
    private static final String[] stringTable;

    
    // Decodes the obfuscated string table; each char is XORed with a key picked by its position.
    static {
        // The array needs at least 22 entries, matching the highest index that processRequest
        // reads.
        final String[] rawStrings = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        
        for (int i = 0; i < rawStrings.length; ++i) {
             char[] data = rawStrings[i].toCharArray();
             for (int j = 0; j < data.length; ++j) {
                 int key;
                 switch (j % 5) {
                    case 0:  key = 9; break;
                    case 1:  key = 1; break;
                    case 2:  key = 40; break;
                    case 3:  key = 13; break;
                    default: key = 92; break;
                 }
                 data[j] ^= key;
             }

             // Each string is rebuilt from its transformed characters and interned before
             // replacing its own entry.
             rawStrings[i] = new String(data).intern();
         }

         stringTable = rawStrings;
    }

}
