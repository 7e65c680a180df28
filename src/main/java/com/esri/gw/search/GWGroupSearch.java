package com.esri.gw.search;

import com.esri.gw.config.IndexType;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWUser;
import com.esri.gw.index.common.GwIndexDocument;

/**
 * The search of groups, on the groups index.
 */
public class GWGroupSearch extends IndexSearch
{
	public GWGroupSearch()
	{
		super( IndexType.GROUPS );
	}

	/** Indexes the group as the database holds it now; a group that is not there is taken off the index. */
	public void addGroup( String groupId )
	{
		GWGroup g = this.database.getGroup( groupId );
		if( g == null )
		{
			delete( groupId );
			return;
		}
		addGroup( g );
	}

	public void addGroup( GWGroup g )
	{
		GwIndexDocument doc = new GwIndexDocument();
		SearchUtil.addField( ID, g.getGroupId(), doc, false );
		SearchUtil.addField( "", g.getTitle(), doc );
		SearchUtil.addField( "", g.getSnippet(), doc );
		SearchUtil.addField( "", g.getDescription(), doc );
		SearchUtil.addField( "", g.getTags(), doc );
		SearchUtil.addField( "", g.getOwner(), doc, false );
		SearchUtil.addField( "", g.getAccountId(), doc, false );
		SearchUtil.addField( "", g.getAccess() == null ? null : g.getAccess().toString(), doc, false );
		SearchUtil.addDateField( "", g.getModified(), doc );
		index( g.getGroupId(), doc );
	}

	public void deleteGroup( String groupId )
	{
		delete( groupId );
	}

	/** The groups the query finds, that the current user may see. */
	public GWSearchResults<GWGroup> search( String query, int start, int num, GWUser currentUser, GWAccount currentOrg, String sortField, boolean invertSort )
	{
		GWSearchResults<GWGroup> results = new GWSearchResults<GWGroup>();
		for( String groupId : find( describe( query, currentUser ), start, num, sortField, invertSort, results ) )
		{
			GWGroup g = this.database.getGroup( groupId );
			if( g != null )
			{
				results.getResults().add( g );
			}
		}
		return results;
	}
}
