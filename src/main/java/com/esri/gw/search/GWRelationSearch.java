package com.esri.gw.search;

import com.esri.gw.config.IndexType;
import com.esri.gw.index.common.GwIndexDocument;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The relations of users and groups, on the relations index: a group's document names its members. When
 * the members of a group change, its document and the security data of its members are made again from the
 * database; a user whose data can not be made again is logged: the database stays as it is.
 */
public class GWRelationSearch extends IndexSearch
{
	private static final Log log = LogFactory.getLog( GWRelationSearch.class );

	public GWRelationSearch()
	{
		super( IndexType.RELATIONS );
	}

	public void addGroup( String groupId )
	{
		Set<String> users = new LinkedHashSet<String>();
		String[][] groupUsers = this.database.getGroupUsers( groupId );
		for( int i = 0; groupUsers != null && i < groupUsers.length; i++ )
		{
			if( groupUsers[i] != null )
			{
				users.addAll( Arrays.asList( groupUsers[i] ) );
			}
		}
		GwIndexDocument doc = new GwIndexDocument();
		SearchUtil.addField( ID, groupId, doc, false );
		SearchUtil.addField( "", String.join( " ", users ), doc );
		index( groupId, doc );
		for( String username : users )
		{
			try
			{
				this.searchUtil.updateSecurity( username, this.database );
			}
			catch( Exception e )
			{
				log.error( "Could not update the search security of " + username, e );
			}
		}
	}

	/** The group is gone from the database with its members: its document is taken off the index. */
	public void deleteGroup( String groupId )
	{
		delete( groupId );
	}
}
