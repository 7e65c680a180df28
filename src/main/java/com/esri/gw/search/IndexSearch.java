package com.esri.gw.search;

import com.esri.gw.config.IndexType;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.index.common.Clause;
import com.esri.gw.index.common.GwIndexDocument;
import com.esri.gw.index.common.QueryDescription;
import com.esri.gw.index.common.QueryInfo;
import com.esri.gw.index.common.SearchResult;
import com.esri.gw.index.common.SearchResults;
import com.esri.gw.index.common.UserRoleType;
import com.esri.gw.index.elasticsearch.ElasticSearchClient;
import com.esri.gw.index.elasticsearch.ElasticSearchUtil;
import com.esri.gw.util.GWUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The documents of one search index (the search server's index of the start, by its kind) and the database
 * they are made from. A document that can not be indexed or deleted is logged: the database stays as it is.
 */
abstract class IndexSearch
{
	private static final Log log = LogFactory.getLog( IndexSearch.class );

	/** The name of the field that holds the id of a document (hidden). */
	static final String ID = "";

	/** The fields that a query text is searched in (hidden). */
	static final String[] QUERY_FIELDS = { "" };

	protected ElasticSearchUtil searchUtil;
	protected GWDatabase database;
	private final IndexType indexType;

	IndexSearch( IndexType indexType )
	{
		this.indexType = indexType;
	}

	protected ElasticSearchClient client()
	{
		return this.searchUtil.getElasticSearchClient( this.indexType );
	}

	protected void index( String id, GwIndexDocument doc )
	{
		try
		{
			this.searchUtil.addDocument( client(), id, doc );
		}
		catch( Exception e )
		{
			log.error( "Could not index " + id + " in the " + this.indexType + " index", e );
		}
	}

	protected void delete( String id )
	{
		try
		{
			this.searchUtil.deleteDocument( client(), id );
		}
		catch( Exception e )
		{
			log.error( "Could not delete " + id + " from the " + this.indexType + " index", e );
		}
	}

	/** A search in the security of the user (none: public), for the query text when there is one. */
	protected static QueryDescription describe( String query, GWUser user )
	{
		UserRoleType role = ( user != null && GWUserRole.account_admin.equals( user.getRole() ) ) ? UserRoleType.ACCOUNT_ADMIN : UserRoleType.NONE;
		QueryDescription description = new QueryDescription( user == null ? null : user.getUsername(), role, true );
		if( !GWUtil.isEmpty( query ) )
		{
			description.getQueryInfoList().add( new QueryInfo( Clause.MUST, query, QUERY_FIELDS ) );
		}
		return description;
	}

	/** The ids of the documents found, from the 1-based start on. */
	protected List<String> find( QueryDescription description, int start, int num, String sortField, boolean desc, GWSearchResults<?> page )
	{
		SearchResults found = this.searchUtil.search( client(), description, Math.max( 0, start - 1 ), num, sortField, desc );
		List<String> ids = new ArrayList<String>();
		for( SearchResult r : found.getResults() )
		{
			ids.add( r.getDoc().get( ID ) );
		}
		page.setStart( start );
		page.setTotal( found.getNumOfResults() );
		page.setNum( num );
		return ids;
	}

	public void setElasticSearchUtil( ElasticSearchUtil searchUtil )
	{
		this.searchUtil = searchUtil;
	}

	public void setDatabase( GWDatabase database )
	{
		this.database = database;
	}
}
