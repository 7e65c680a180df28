/*
 * Serves one request, whatever its method, of the form groups/<id>/refreshMembership. It finds the
 * group, checks the requester's right to it, queues a membership refresh on a single background
 * thread and answers success at once, before the refresh has run.
 */
package com.esri.gw.community;

import com.esri.gw.GWRequest;
import com.esri.gw.GWRequestHandler;
import com.esri.gw.data.GWAccessor;
import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWGroupMemberType;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.security.GWIdentityStoreProvider;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.JSONUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The community requests. groups/&lt;id&gt;/refreshMembership: the group's owner, or an admin of its
 * organization, has its members refreshed from the identity store in the background.
 */
public class CommunityRequestHandler implements GWRequestHandler
{
	protected GWCommunity community;
	protected GWIdentityStoreProvider identityProvider;
	/**
	 * One worker thread, so queued refreshes run one at a time, in the order asked, apart from the
	 * request threads.
	 */
	private final ExecutorService refreshExecutor = Executors.newSingleThreadExecutor();

	@Override
	public void init()
	{
	}

	@Override
	public void service( HttpServletRequest request, HttpServletResponse response, GWRequest gwRequest ) throws ServletException, IOException
	{
		GWAccessor accessor = this.community.getRequestAccessor( request, gwRequest );
		GWUser user = accessor.getUser();
		List<String> tokens = gwRequest.getUriTokens();
		// Exactly three tokens are accepted: groups/g1/refreshMembership passes, while groups/g1
		// or groups/g1/refreshMembership/x is an invalid URL.
		GWMacros.throwInvalidUrlHE( tokens.size() != 3 || !"groups".equals( tokens.get( 0 ) ) || !"refreshMembership".equals( tokens.get( 2 ) ) );
		GWGroup g = this.community.getGroup( tokens.get( 1 ) );
		GWMacros.throwInvalidUrlHE( g == null );
		// Forbidden unless the user owns the group or is an account admin of the group's own
		// account; a group with no account id can be refreshed only by its owner.
		GWMacros.throwForbiddenHE( user == null || !( this.community.getGroupMemberType( g, user.getUsername() ) == GWGroupMemberType.owner
				|| ( GWUserRole.account_admin.equals( user.getRole() ) && g.getAccountId() != null && g.getAccountId().equals( user.getAccountId() ) ) ) );
		this.refreshExecutor.execute( new GroupMembershipRefreshTask( this, g.getTitle() ) );
		JSONUtil.jsonObjectResponse( GWUtil.successJson( true, null ), request, response );
	}

	/** Stops the refreshes not begun yet. */
	public void destroy()
	{
		// Besides dropping the queued refreshes, shutdownNow interrupts the one running, if any.
		this.refreshExecutor.shutdownNow();
	}

	public void setCommunity( GWCommunity community )
	{
		this.community = community;
	}

	public void setIdentityProvider( GWIdentityStoreProvider identityProvider )
	{
		this.identityProvider = identityProvider;
	}
}
