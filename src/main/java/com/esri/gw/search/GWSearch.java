package com.esri.gw.search;

import com.esri.gw.config.IndexType;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWUser;
import com.esri.gw.index.common.BoolQueryInfo;
import com.esri.gw.index.common.Clause;
import com.esri.gw.index.common.Extent;
import com.esri.gw.index.common.ExtentQueryDescriptor;
import com.esri.gw.index.common.IndexTerm;
import com.esri.gw.index.common.QueryDescription;
import com.esri.gw.index.common.QueryInfoItf;
import com.esri.gw.index.common.SearchResult;
import com.esri.gw.index.common.SpatialRelationType;
import com.esri.gw.index.common.TermQueryInfo;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.sort.SortOrder;

/**
 * The search of items, on the search index; what a search finds is read from the database.
 */
public class GWSearch extends IndexSearch
{
	// the names of the fields (hidden)
	private static final String OWNER = "";
	private static final String TAGS = "";
	private static final String LISTED = "";
	private static final String CATEGORIES = "";

	/** The most items whose tags getUserTags counts. */
	private static final int MAX_TAGGED_ITEMS = 1000;

	public GWSearch()
	{
		super( IndexType.SEARCH );
	}

	/**
	 * The items the query finds that the user (none: anonymous) may see, in the categories (each entry: any
	 * of its categories) and within the extent when they are given, from the 1-based start on. The index
	 * answers one spatial relation, items within the extent, whichever is asked for.
	 */
	public GWSearchResults<GWSearchResult> search( String q, List<String>[] categories, int start, int num, String username,
			String sortField, String sortOrder, Extent extent, SpatialRelationType spRel )
	{
		GWUser user = username == null ? null : this.database.getUser( username );
		return search( q, categories, start, num, user, sortField, sortOrder, extent );
	}

	/** The same search for the user; the organization is the user's, whose security the search is made in. */
	public GWSearchResults<GWSearchResult> search( String q, int start, int num, GWUser user, GWAccount org,
			String sortField, String sortOrder, Extent extent, SpatialRelationType spRel )
	{
		return search( q, null, start, num, user, sortField, sortOrder, extent );
	}

	private GWSearchResults<GWSearchResult> search( String q, List<String>[] categories, int start, int num, GWUser user,
			String sortField, String sortOrder, Extent extent )
	{
		QueryDescription description = describe( q, user );
		if( categories != null )
		{
			for( List<String> anyOf : categories )
			{
				List<QueryInfoItf> terms = new ArrayList<QueryInfoItf>();
				for( String category : anyOf )
				{
					terms.add( new TermQueryInfo( Clause.SHOULD, new IndexTerm( CATEGORIES, category ) ) );
				}
				description.getQueryInfoList().add( new BoolQueryInfo( Clause.MUST, terms ) );
			}
		}
		if( extent != null )
		{
			description.setSpatialQuery( new ExtentQueryDescriptor( extent ) );
		}
		return items( description, start, num, sortField, SortOrder.DESC.toString().equalsIgnoreCase( sortOrder ) );
	}

	/** The listed items the query finds; the user's own only, for a search of the user's listings. */
	public GWSearchResults<GWSearchResult> searchListings( GWListingSearchOptions options )
	{
		QueryDescription description = describe( options.getQuery(), options.getUser() );
		description.getQueryInfoList().add( new TermQueryInfo( Clause.MUST, new IndexTerm( LISTED, String.valueOf( true ) ) ) );
		if( options.isMyListingsSearch() && options.getUser() != null )
		{
			description.getQueryInfoList().add( new TermQueryInfo( Clause.MUST, new IndexTerm( OWNER, options.getUser().getUsername() ) ) );
		}
		return items( description, options.getStart(), options.getNum(), options.getSortField(), SortOrder.DESC.toString().equalsIgnoreCase( options.getSortOrder() ) );
	}

	/** The JSON of a page of listings: its total, its number and the listing JSON of its items. */
	public JSONObject listingResultsToJson( GWSearchResults<GWSearchResult> results )
	{
		JSONArray items = new JSONArray();
		for( GWSearchResult r : results.getResults() )
		{
			items.put( r.getItem().toListingJson() );
		}
		JSONObject json = new JSONObject();
		json.put( "", results.getTotal() );
		json.put( "", results.getNum() );
		json.put( "", items );
		return json;
	}

	/** How many of the user's own items hold each tag. */
	public Map<String, Integer> getUserTags( String username )
	{
		QueryDescription description = new QueryDescription( username, null, false );
		description.getQueryInfoList().add( new TermQueryInfo( Clause.MUST, new IndexTerm( OWNER, username ) ) );
		Map<String, Integer> tags = new HashMap<String, Integer>();
		for( SearchResult r : this.searchUtil.search( client(), description, 0, MAX_TAGGED_ITEMS, null, false ).getResults() )
		{
			for( String tag : SearchUtil.tokenizedFieldSet( TAGS, r.getDoc() ) )
			{
				tags.put( tag, tags.containsKey( tag ) ? tags.get( tag ) + 1 : 1 );
			}
		}
		return tags;
	}

	private GWSearchResults<GWSearchResult> items( QueryDescription description, int start, int num, String sortField, boolean desc )
	{
		GWSearchResults<GWSearchResult> results = new GWSearchResults<GWSearchResult>();
		for( String itemId : find( description, start, num, sortField, desc, results ) )
		{
			GWItem item = this.database.getItem( itemId );
			if( item != null )
			{
				results.getResults().add( new GWSearchResult( item ) );
			}
		}
		return results;
	}
}
