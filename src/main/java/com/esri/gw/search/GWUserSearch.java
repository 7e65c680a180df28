package com.esri.gw.search;

import com.esri.gw.config.IndexType;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWUser;
import com.esri.gw.index.common.GwIndexDocument;

/**
 * The search of users, on the users index; a user's document is made from the user in the database.
 */
public class GWUserSearch extends IndexSearch
{
	public GWUserSearch()
	{
		super( IndexType.USERS );
	}

	/** Indexes the user as the database holds it now; a user who is not there is taken off the index. */
	public void addUser( String username )
	{
		GWUser u = this.database.getUser( username );
		if( u == null )
		{
			delete( username );
			return;
		}
		GwIndexDocument doc = new GwIndexDocument();
		SearchUtil.addField( ID, u.getUsername(), doc, false );
		SearchUtil.addField( "", u.getFullName(), doc );
		SearchUtil.addField( "", u.getFirstName(), doc );
		SearchUtil.addField( "", u.getLastName(), doc );
		SearchUtil.addField( "", u.getEmail(), doc, false );
		SearchUtil.addField( "", u.getDescription(), doc );
		SearchUtil.addField( "", u.getTags(), doc );
		SearchUtil.addField( "", u.getAccountId(), doc, false );
		SearchUtil.addField( "", u.getRole() == null ? null : u.getRole().toString(), doc, false );
		SearchUtil.addDateField( "", u.getModified(), doc );
		index( u.getUsername(), doc );
	}

	public void deleteUser( String username )
	{
		delete( username );
	}

	/** The users the query finds, that the current user may see (in the organization's security when there is one). */
	public GWSearchResults<GWUser> search( String query, int start, int num, GWUser currentUser, GWAccount currentOrg, String sortField, boolean invertSort )
	{
		GWSearchResults<GWUser> results = new GWSearchResults<GWUser>();
		for( String username : find( describe( query, currentUser ), start, num, sortField, invertSort, results ) )
		{
			GWUser u = this.database.getUser( username );
			if( u != null )
			{
				results.getResults().add( u );
			}
		}
		return results;
	}
}
