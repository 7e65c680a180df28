package com.esri.gw.search;

import com.esri.gw.db.GWDatabase;
import com.esri.gw.index.elasticsearch.ElasticSearchUtil;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The relations of users and groups that the searches' security is made of: when the members of a group
 * change, the security data of its members is made again from the database. A user whose data can not be
 * made again is logged: the database stays as it is.
 */
public class GWRelationSearch
{
	private static final Log log = LogFactory.getLog( GWRelationSearch.class );

	private ElasticSearchUtil searchUtil;
	private GWDatabase database;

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

	/**
	 * The group is gone from the database with its members: there is nobody to make the data of again. The
	 * security data that still names the group runs out with the cache that holds it.
	 */
	public void deleteGroup( String groupId )
	{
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
