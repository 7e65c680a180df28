/*
 * Handles the community side of a portal: group membership, invitations and join applications,
 * user accounts and profiles, password resets, multi-factor authentication, and per-request
 * lookups of the current user, account and accessor. Most methods check account and privilege
 * rules first, then write through GWDatabase, then refresh the user, group or relation search
 * indexes, then send notifications, emails or broadcast job messages. Failures in those follow-up
 * sends are usually only logged, while a failure in the main write is passed to GWMacros.throwIfHE
 * and otherwise wrapped in a new HttpException. Every collaborator is injected through the setters
 * near the end and must be set before the methods that use it run. Instance state shared across
 * calls is limited to those collaborators and the fixed thread pool that records last-login times
 * in the background.
 */
package com.esri.gw.community;

import com.esri.arcgisws.runtime.util.Base64;
import com.esri.gw.GWException;
import com.esri.gw.GWRequest;
import com.esri.gw.HttpException;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.async.messages.EsriIdSyncMessage;
import com.esri.gw.async.messages.JoinGroupRequestMessage;
import com.esri.gw.async.messages.JoinedGroupMessage;
import com.esri.gw.async.messages.JoinedOrgMessage;
import com.esri.gw.broadcast.JobMessageBroadcaster;
import com.esri.gw.broadcast.OpenDataGroupBroadcastRequest;
import com.esri.gw.broadcast.PublicItemsBroadcaster;
import com.esri.gw.community.dp.DpStatus;
import com.esri.gw.content.GWContent;
import com.esri.gw.content.objectstore.IObjectStore;
import com.esri.gw.content.objectstore.ObjectNotFoundException;
import com.esri.gw.data.GWAccessor;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWGroupAccess;
import com.esri.gw.data.GWGroupApplication;
import com.esri.gw.data.GWGroupMemberType;
import com.esri.gw.data.GWGroupUserMembership;
import com.esri.gw.data.GWInvitation;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemInfo;
import com.esri.gw.data.GWNotification;
import com.esri.gw.data.GWPasswordPolicy;
import com.esri.gw.data.GWPasswordPolicyType;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserMfa;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.data.GWUserType;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.invitations.InvitationManager;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.notification.EmailManager;
import com.esri.gw.notification.GWEmail;
import com.esri.gw.notification.NotificationChannelType;
import com.esri.gw.notification.NotificationManager;
import com.esri.gw.resource.Messages;
import com.esri.gw.search.GWGroupSearch;
import com.esri.gw.search.GWRelationSearch;
import com.esri.gw.search.GWSearch;
import com.esri.gw.search.GWSearchResults;
import com.esri.gw.search.GWUserSearch;
import com.esri.gw.security.GWSecurityManager;
import com.esri.gw.security.GWSecurityPermissions;
import com.esri.gw.security.oath.GWMfaAuthenticator;
import com.esri.gw.security.oath.GWMfaAuthenticatorKey;
import com.esri.gw.security.oath.MfaQRGenerator;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.imagescaling.ImageManager;
import com.esri.gw.util.imagescaling.ImageTooLargeException;
import com.esri.gw.util.imagescaling.InvalidImageException;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GWCommunity
{
	/**
	 * Shared class logger, used mostly for follow-up failures that are logged instead of thrown,
	 * such as notification sends and cleanup after the main work.
	 */
	private final static Log log = LogFactory.getLog( GWCommunity.class );
	/**
	 * One strong random source shared by every instance; it draws the characters of generated
	 * passwords and shuffles them in generatePassword.
	 */
	private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();
	protected GWContent      content;
	protected GWDatabase     database;
	protected GWSearch       search;
	protected GWRelationSearch relationSearch;
	protected GWGroupSearch  groupSearch;
	protected GWUserSearch   userSearch;
	/**
	 * Holds the per-user and per-group info files that the four info-file stream and etag methods
	 * read by key.
	 */
	protected IObjectStore   objectStore = null;
	protected String         featuredItemsType = ""; // type of item allowed in featuredItemsId on groups
	/**
	 * Allowed preferred-view values; updateUser rejects any other non-null value with 400, so this
	 * list must be set before updateUser gets a user with a preferred view.
	 */
	protected List<String>   preferredViewValues;
	/**
	 * Allowed client-app values that updateUser checks each part of a user's client apps against,
	 * rejecting the update with 400 on the first part not listed.
	 */
	protected List<String>   clientAppsValues;
	protected ImageManager   imageManager;
	protected NotificationManager notificationManager;
	protected InvitationManager invitationManager;
	protected EmailManager   emailManager;
	protected GWSecurityManager securityManager;
	protected GWAccounts accounts;
	protected GWSecurityPermissions securityPermissions;
	/**
	 * Host-name suffix that getUrlKey strips from the server name to get an organization's url key
	 * outside portal mode.
	 */
	protected String orgUrlBase;
	/**
	 * Five worker threads run last-login writes so the caller does not wait on the database;
	 * destroy stops them only when portal is false.
	 */
	protected ExecutorService lastLoginExecutorService = Executors.newFixedThreadPool( 5 ); 
	/**
	 * Receives every user sync message built by broadcastUserSync; that method calls it without a
	 * null check.
	 */
	protected JobMessageBroadcaster esriSyncBroadcaster;
	/**
	 * Optional: when null, the join-group, join-request and joined-org job messages are skipped
	 * and nothing else changes.
	 */
	protected JobMessageBroadcaster jobMessageBroadcaster;
	/**
	 * Optional: when null, open-data group broadcasts after group create, update and delete are
	 * skipped.
	 */
	protected PublicItemsBroadcaster publicItemsBroadcaster;
	/**
	 * Selects how getRequestAccount finds the account (fixed default id versus host url key) and
	 * whether destroy shuts the last-login pool down.
	 */
	protected boolean portal;
	/**
	 * Account id that getRequestAccount returns for every request when portal is true.
	 */
	protected String defaultPortalAccountId;
	
	public void getCommunity()
	{
	}
	
	/**
	 * Returns none for a null name, owner when the name matches the group owner ignoring case, and
	 * otherwise whatever the database records for that name in the group; owner is checked first
	 * because the owner need not appear as an ordinary member.
	 */
	public GWGroupMemberType getGroupMemberType( GWGroup g, String uname )
	{
		GWGroupMemberType type = GWGroupMemberType.none;
        if(uname != null && uname.equalsIgnoreCase(g.getOwner()))
        {
        	type = GWGroupMemberType.owner;
        }
        else if(uname != null)
        {
        	type = this.database.getGroupMemberType( g.getGroupId(), uname );
        }
		return type;
	}
	
	/**
	 * Passes the owner along with group id and name so the database call can report the owner's
	 * membership as well as ordinary members.
	 */
	public GWGroupUserMembership getGroupUserMembership( GWGroup g, String uname )
	{
		return this.database.getGroupUserMembership(g.getGroupId(), uname, g.getOwner());
	}
	
	/**
	 * Checks group-invitation privileges before handing the invitation to the invitation manager;
	 * invitations to other target types, or users with no account, skip the checks.
	 */
	public void acceptInvitation( GWUser currentUser, GWInvitation anInvitation )
	{
		if( anInvitation.getTargetType() == GWInvitation.GWInvitationTargetType.group && currentUser.getAccountId() != null )
		{
			GWGroup grp = this.database.getGroup( anInvitation.getTargetId() );
			// A user joining a group of their own organization needs the privilege named by
			// stringTable[55]; lacking it yields 400.
			if( grp.getAccountId() != null && grp.getAccountId().equals( currentUser.getAccountId() ) &&
				!this.securityPermissions.hasPrivilegesIfCustomRole(currentUser, stringTable[55] ) )
			{
				throw new HttpException( 
						HttpServletResponse.SC_BAD_REQUEST,
						stringTable[58], 
						Messages.getString( stringTable[58] ) );
			}
			else if( ( grp.getAccountId() == null ||
					   !grp.getAccountId().equals( currentUser.getAccountId() ) ) &&
				!this.securityPermissions.hasPrivilegesIfCustomRole(currentUser, stringTable[56] ) )
			{
				throw new HttpException( 
						HttpServletResponse.SC_BAD_REQUEST,
						stringTable[58], 
						Messages.getString( stringTable[58] ) );
			}
		}
		// Reached only when neither privilege check threw, so the manager never records an
		// acceptance that failed those rules.
		this.invitationManager.acceptInvitation( currentUser, anInvitation );
	}

	/**
	 * Removes one member, refreshes the relation index, then unshares from this group every item
	 * that member had shared into it; items shared to other groups stay shared.
	 */
	public void leaveGroup( String unameOfUserLeavingGroup, GWGroup g )
	{
	        String groupId = g.getGroupId();
	        try
	        {
	            // Membership is removed before unsharing, so if an unshare fails the user is
	            // already out of the group and only some items may have been unshared.
	            this.database.removeGroupUsers( groupId, Arrays.asList( unameOfUserLeavingGroup ) );
	            this.relationSearch.addGroup(groupId);
	            
	            // Only items this user shared into this group are returned, so other members'
	            // shares are left in place.
	            List<String> sharedItems = this.database.getUserGroupItems(groupId, unameOfUserLeavingGroup);
	            if(!GWUtil.isEmptyCollection(sharedItems)){
	                List<String> groupIds = new ArrayList<String>();
	                groupIds.add(groupId);

	                for(String itemId : sharedItems)
	                {
	                	content.unshareItem(itemId, unameOfUserLeavingGroup, groupIds );
	                }
	            }
	            PortalLogger.log(Level.INFO, GWLogCode.USER_REMOVED_FROM_GROUP.params( g.toString(), unameOfUserLeavingGroup) );
	        }
	        catch( Exception e )
	        {
	            // Any failure is logged as severe, handed to GWMacros.throwIfHE, and otherwise
	            // wrapped in an HttpException keyed by the group id.
	            PortalLogger.debug( e );
	            PortalLogger.log( Level.SEVERE, GWLogCode.FAILED_TO_REMOVE_USER_FROM_GROUP.params(
	                               g.toString(), unameOfUserLeavingGroup, e.getLocalizedMessage() ) );
	            GWMacros.throwIfHE( e );
	            throw new HttpException( stringTable[70], Messages.getMessage( stringTable[70], groupId ), e );
	        }
	}
	
	public GWGroupApplication getGroupApplication( GWGroup g, String requestorUname )
	{
		// Returns the pending application of that user to the group, as stored by joinGroup.
		return this.database.getGroupApplication( g.getGroupId(), requestorUname );
	}
		
	/**
	 * Deletes the pending application and then notifies the applicant; a delete that reports false
	 * is an error, but a failed notification is only logged.
	 */
	public void declineGroupApplication( GWGroup g, GWGroupApplication groupApplication )
	{
		String groupId = g.getGroupId();
		String requestorUname = groupApplication.getUsername();
		try
		{
			// A false result means nothing was deleted; the HttpException thrown here is caught
			// below and passes through GWMacros.throwIfHE.
			if( !this.database.deleteGroupApplication( groupId, requestorUname ) ) 
	    	{
	    		throw new HttpException( stringTable[69], Messages.getMessage( stringTable[69], requestorUname ) );
	    	}
		}
		catch(Exception e)
		{
    		GWMacros.throwIfHE( e );
			throw new HttpException( stringTable[69], Messages.getMessage( stringTable[69], requestorUname ), e );
		}
		
		// Built after the delete succeeds, so an applicant is never told of a decline that did not
		// happen.
		GWNotification notification = GWNotification.createGroupApplicationDeclinedNotification(requestorUname,g);
		try
		{
			notificationManager.sendNotificationToChannels( notification, Arrays.asList( stringTable[21] ) );
		}
		catch (Exception e)
		{
			log.error(stringTable[68] + notification,e);
		}
	}
	
	/**
	 * Adds the applicant as a regular member, reindexes, notifies, and broadcasts a joined-group
	 * message; the finally block removes the application whether or not the add worked.
	 */
	public void acceptGroupApplication( GWGroup g, GWGroupApplication groupApplication )
	{
		String groupId = g.getGroupId();
		String requestorUname = groupApplication.getUsername();
		try
		{
			// Null admins and a single regular member; the returned list names users the database
			// did not add.
			List<String> ret = this.database.addGroupUsers(groupId, null, Arrays.asList( requestorUname ));
			// The applicant appearing in the not-added list means the add failed, so the request
			// fails instead of sending an acceptance.
			if(ret.contains(requestorUname)) 
			{
				throw new HttpException( 
						stringTable[89], 
						Messages.getMessage( stringTable[89], requestorUname ) );
			}
			this.relationSearch.addGroup(groupId);
			GWNotification notification = GWNotification.createGroupApplicationAcceptedNotification(requestorUname,g);
			try
			{
				notificationManager.sendNotificationToChannels( notification, Arrays.asList( stringTable[21] ) );
			}
			catch( Exception e )
			{
				log.error( stringTable[87] + notification,e );
			}
	    	// With no job broadcaster configured, the membership change still stands and only the
	    	// message is skipped.
	    	if(this.jobMessageBroadcaster!=null)
	    	{
	    		JoinedGroupMessage m = JoinedGroupMessage.newMessage(requestorUname, groupId, new Date());
	    		jobMessageBroadcaster.broadcastMessage(m.toJobMessage());
	    	}
		}
		catch(Exception e)
		{
    		GWMacros.throwIfHE(e);
			throw new HttpException( 
					stringTable[88], 
					Messages.getMessage(stringTable[88],requestorUname ), e );
		}
    	finally
    	{
	    	// Runs after success and after failure alike, so a failed acceptance also consumes the
	    	// application; a cleanup error is only logged so it cannot hide the real outcome.
	    	try
	    	{
	    		this.database.deleteGroupApplication(groupId,requestorUname);
	    	}
	    	catch( Exception e )
	    	{
	    		// Just log the error
	    		log.error( stringTable[86] + groupId + "" + requestorUname,e );
	    	}
    	}
	}
	
	public List<GWGroupApplication> getGroupApplications( GWGroup g )
	{
		return this.database.getGroupApplications( g.getGroupId() );
	}
	
	public GWInvitation getUserInvitation( String currentUname, String targId )
	{
		// Looks up the invitation addressed to that user for the given target id.
		return this.invitationManager.getInvitationByUserAndTarget( currentUname, targId );
	}
	
	public GWInvitation getInvitation( String invitationId )
	{
		return this.invitationManager.getInvitation( invitationId );
	}	
	
	/**
	 * Deletes the invitation first, then tells the group side about the decline; a failed
	 * notification is logged and the deletion stands.
	 */
	public void declineUserInvitation( GWInvitation anInvitation )
	{
		this.invitationManager.deleteInvitation( anInvitation.getId() );
		if( anInvitation.getTargetType() == GWInvitation.GWInvitationTargetType.group )
		{
			GWGroup grp = this.database.getGroup( anInvitation.getTargetId() );
			GWNotification notification = GWNotification.createUserInvitationDeclinedNotification(anInvitation.getUsername(), grp);
			try
			{
				notificationManager.sendNotificationToChannels( notification, Arrays.asList( stringTable[21] ) );
			}
			catch (Exception e)
			{
				log.error(stringTable[22] + notification,e);
			}
		}
	}
	
	/**
	 * Same steps as declineUserInvitation: delete, then notify for group targets only, logging
	 * notification failures.
	 */
	public void declineInvitation( GWInvitation anInvitation )
	{
		this.invitationManager.deleteInvitation( anInvitation.getId() );
		if( anInvitation.getTargetType() == GWInvitation.GWInvitationTargetType.group )
		{
			GWGroup grp = this.database.getGroup( anInvitation.getTargetId() );
	        GWNotification notification = GWNotification.createUserInvitationDeclinedNotification(anInvitation.getUsername(), grp);
			try
	        {
	        	notificationManager.sendNotificationToChannels( notification, Arrays.asList( stringTable[21] ) );
	        }
	        catch( Exception e )
	        {
	        	log.error( stringTable[22] + notification,e );
	        }
		}
	}
	
	/**
	 * Applies the same account and privilege checks as acceptInvitation, then accepts and notifies
	 * the group side of the acceptance.
	 */
	public void acceptUserInvitation( GWUser currentUser, GWInvitation anInvitation )
	{
		if( anInvitation.getTargetType() == GWInvitation.GWInvitationTargetType.group && currentUser.getAccountId() != null )
		{
			GWGroup grp = this.database.getGroup( anInvitation.getTargetId() );
			if( grp.getAccountId() != null && grp.getAccountId().equals( currentUser.getAccountId() ) &&
				!this.securityPermissions.hasPrivilegesIfCustomRole(currentUser, stringTable[55] ) )
			{
				throw new HttpException( 
						HttpServletResponse.SC_BAD_REQUEST,
						stringTable[58], 
						Messages.getString( stringTable[58] ) );
			}
			else if( ( grp.getAccountId() == null ||
					   !grp.getAccountId().equals( currentUser.getAccountId() ) ) &&
				!this.securityPermissions.hasPrivilegesIfCustomRole(currentUser, stringTable[56] ) )
			{
				throw new HttpException( 
						HttpServletResponse.SC_BAD_REQUEST,
						stringTable[58], 
						Messages.getString( stringTable[58] ) );
			}
		}
		// Accepted before the notification is built, so a notification failure cannot undo the
		// acceptance.
		this.invitationManager.acceptInvitation( currentUser, anInvitation );
		try
		{
			if( anInvitation.getTargetType() == GWInvitation.GWInvitationTargetType.group )
			{
				// The group is read again here because the earlier lookup only happens inside the
				// privilege branch, which users without an account skip.
				GWGroup group = this.database.getGroup( anInvitation.getTargetId() );
				GWNotification notification = GWNotification.createUserInvitationAcceptedNotification(anInvitation.getUsername(),group);
				try
				{
		 			notificationManager.sendNotificationToChannels( notification, Arrays.asList( stringTable[21] ) );
				}
				catch( Exception e )
				{
			       log.error( stringTable[59] + notification, e );
				}
			}
		}
		catch( Exception e )
		{
    		GWMacros.throwIfHE(e);
			throw new HttpException( stringTable[57], 
					Messages.getMessage( stringTable[57], anInvitation.getId() ), e );
		}
	}
	
	public List<GWInvitation> getUserInvitations( String currentUname )
	{
		// Passes 1 and Integer.MAX_VALUE as the paging arguments so a single call covers all of
		// the user's invitations.
		return this.invitationManager.getInvitationsToUser( currentUname, 1, Integer.MAX_VALUE );
	}
	
	/**
	 * Removes the named users from the group and returns those that stayed in it: the owner, who
	 * is never removed, plus any the database could not remove.
	 */
	public List<String> removeUsers( GWGroup g, List<String> userNames )
	{
		String groupId = g.getGroupId();
        List<String> usernames = new ArrayList<String>();
        String owner = g.getOwner();
        // Mutates the caller's list: the owner is taken out so the database never sees it, which
        // needs a modifiable list; an Arrays.asList list throws UnsupportedOperationException
        // here. Only the first occurrence is removed.
        if(userNames.contains(owner)){
            usernames.add(owner);
            userNames.remove(owner);
        }
        
        try
        {
        	// With the owner as the only requested name, the list is now empty and the database is
        	// not called.
        	if(!GWUtil.isEmptyCollection(userNames)){
	        	 
	            // Returns the names it could not remove; those are reported back and kept out of
	            // the unsharing loop below.
	            List<String> membersNotRemoved = this.database.removeGroupUsers( groupId, userNames );
	           
		        if( !GWUtil.isEmptyCollection( membersNotRemoved ) )
		        {
		        	usernames.addAll( membersNotRemoved );
		        }
	            this.relationSearch.addGroup(groupId);
		        // remove shared content for members
	            userNames.removeAll(membersNotRemoved);
	            for( String aUser : userNames )
		        {
	                List<String> sharedItems = this.database.getUserGroupItems(groupId, aUser);
	                if(!GWUtil.isEmptyCollection(sharedItems)){
		                List<String> groupIds = new ArrayList<String>();
		                groupIds.add(groupId);
		
		                for(String itemId : sharedItems)
		                {
		                	content.unshareItem(itemId, aUser, groupIds );
		                }
	                }
		        }
	            // Logs the names that were actually removed, since the list now excludes the owner
	            // and the failures.
	            PortalLogger.log(Level.INFO, GWLogCode.USERS_REMOVED_FROM_GROUP.params(userNames.toString(), g.toString()));
	        }
        } 
        catch( Exception e )
        {
	        PortalLogger.debug( e );
	        PortalLogger.log( Level.SEVERE, GWLogCode.FAILED_TO_REMOVE_USERS_FROM_GROUP.params(
	                           userNames.toString(), g.toString(), e.getLocalizedMessage() ) );
	        GWMacros.throwIfHE( e );
	        throw new HttpException( stringTable[36], Messages.getMessage( stringTable[36], groupId ), e );
        }
		return usernames;
	}

    /**
     * Same as the four-argument form with users from other organizations allowed.
     */
    public List<String> addUsers( GWGroup g, List<String> admins, List<String> users_ )
	{
	    return this.addUsers(g, admins, users_, true);
	}
    
	/**
	 * Adds admins and regular members after dropping anyone who breaks the account rules, and
	 * returns the dropped names together with any the database refused. Names with no user record
	 * pass every filter and are left to the database.
	 */
	public List<String> addUsers( GWGroup g, List<String> admins, List<String> users_, boolean nonOrganizationUsers)
	{
		String groupId = g.getGroupId();

		Set<String> disallowedUsers = new HashSet<String>();
		
	    // Avoid adding dups as owner/admins
	    if(!GWUtil.isEmptyCollection(admins) && !GWUtil.isEmptyCollection(users_)){
	         for(String user : admins)
	         {
	             if(users_.contains(user))
	                 users_.remove(user);
	         }
	     }
	     
		List<String> members = new ArrayList<String>();

		if(!GWUtil.isEmptyCollection(admins)){
			members.addAll(admins);
			// Several rules can match one admin; the later remove calls then find nothing, and the
			// set keeps a single entry for that name.
			for(String admin : admins){
				GWUser user = this.database.getUser(admin);
				if(user != null){
					// A group with no account takes only users with no account, and an account
					// group takes only users with an account.
					if (g.getAccountId() == null && user.getAccountId() != null){
						members.remove(admin);
						disallowedUsers.add(admin);
					}
					if (g.getAccountId() != null && user.getAccountId() == null){
						members.remove(admin);
						disallowedUsers.add(admin);
					}
					// A same-organization user also needs the privilege named by stringTable[55].
					if (g.getAccountId() != null && g.getAccountId().equals( user.getAccountId() ) &&
							!this.securityPermissions.hasPrivilegesIfCustomRole(user, stringTable[55] ) )
					{
						members.remove(admin);
						disallowedUsers.add(admin);
					}
				    // With nonOrganizationUsers false, users from any other organization are
				    // dropped too.
				    if (nonOrganizationUsers == false && g.getAccountId() != null && !g.getAccountId().equals( user.getAccountId() ) )
				    {
                        members.remove(admin);
                        disallowedUsers.add(admin);
				    }
				}
			}
		}

		List<String> regularMembers = new ArrayList<String>();

		if(!GWUtil.isEmptyCollection(users_)){
			regularMembers.addAll(users_);
			// Same four rules as for admins, applied to regular members.
			for(String user : users_){
				GWUser u = this.database.getUser(user);
				if(u != null){
					if (g.getAccountId() == null && u.getAccountId() != null){
						regularMembers.remove(user);
						disallowedUsers.add(user);
					}
					if (g.getAccountId() != null && u.getAccountId() == null){
						regularMembers.remove(user);
						disallowedUsers.add(user);
					}
					if (g.getAccountId() != null && g.getAccountId().equals( u.getAccountId() ) &&
						!this.securityPermissions.hasPrivilegesIfCustomRole(u, stringTable[55] ) )
					{
						regularMembers.remove(user);
						disallowedUsers.add(user);
					}
				    if (nonOrganizationUsers == false && g.getAccountId() != null && !g.getAccountId().equals( u.getAccountId() ) )
				    {
	                    regularMembers.remove(user);
	                    disallowedUsers.add(user);
				    }
				}
			}
		}

		// Example: account group of org A, admins [x], users_ [x, y, z], y in org B, z with no
		// account, nonOrganizationUsers false; users_ becomes [y, z], both are dropped, only x is
		// added as admin, and the result is [y, z] plus any database refusals.
		try
		{
			// When every name was filtered out, nothing is written, reindexed or broadcast and
			// only the dropped names come back.
			if(!GWUtil.isEmptyCollection(members) || !GWUtil.isEmptyCollection(regularMembers))
			{
		        List<String> usersNotAdded = this.database.addGroupUsers(groupId, members, regularMembers);
                this.relationSearch.addGroup(groupId);
                disallowedUsers.addAll(usersNotAdded);
            	
            	if(this.jobMessageBroadcaster!=null)
            	{            	
        	        // A set so a name present in both lists is announced once; names the database
        	        // refused are removed so only real additions get a message.
        	        HashSet<String> addedUsernames = new HashSet<String>();
        			if(!GWUtil.isEmptyCollection(members)){
        				addedUsernames.addAll(members);
        			}
        			if(!GWUtil.isEmptyCollection(regularMembers)){
        				addedUsernames.addAll(regularMembers);
        			}
	        		if(!GWUtil.isEmptyCollection(usersNotAdded))
	        		{
	        			addedUsernames.removeAll(usersNotAdded);
	        		}
        			for(String anAddedMember : addedUsernames)
        			{
	            		JoinedGroupMessage m = JoinedGroupMessage.newMessage(anAddedMember, groupId, new Date());
	            		this.jobMessageBroadcaster.broadcastMessage(m.toJobMessage());
        			}
            	}
	                
		        // Logs regular members only; admins added in the same call are not listed in this
		        // entry.
		        PortalLogger.log(Level.INFO, GWLogCode.ADDING_USERS_TO_GROUP.params(regularMembers.toString(), g.toString()));
	        }
			return new ArrayList<String>(disallowedUsers);
		}
		catch( Exception e )
		{
	        PortalLogger.debug( e );
	        PortalLogger.log( Level.SEVERE, GWLogCode.FAILED_TO_ADD_USERS_TO_GROUP.params(
	                           users_.toString(), g.toString(), e.getLocalizedMessage() ) );
	        GWMacros.throwIfHE( e );
	        throw new HttpException( stringTable[84], Messages.getMessage( stringTable[84], groupId ), e );
		}
	}
	
	/**
	 * Invites each user in order; an exception from one invitation stops the loop, and users
	 * already processed keep their invitations.
	 */
	public void inviteToGroup( GWGroup g, String inviter, List<String> users, GWInvitation.GWInvitationRole role, int expiration )
	{
		for(String uname : users)
		{
			inviteToGroup(g, inviter, uname, role, expiration);
		}
	}
	
	/**
	 * Validates one user against the group's account rules, creates the invitation, and sends the
	 * invite notification, logging a notification failure without failing the call.
	 */
	public void inviteToGroup( GWGroup g, String currentUname, String uname, GWInvitation.GWInvitationRole role, int expiration )
	{
		String groupId = g.getGroupId();
		try
		{
             GWUser user = this.database.getUser( uname );
             if( user == null )
             {
            	 // An unknown username is skipped silently rather than reported as an error.
            	 return;
             }
             // Account mismatch in either direction is a 400 with its own key, before any
             // privilege check.
             if (g.getAccountId() != null && user.getAccountId() == null )
            {
             	throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, stringTable[71], Messages.getMessage( stringTable[71], uname, groupId ) );
            }
             if (g.getAccountId() == null && user.getAccountId() != null )
             {
            	 throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, stringTable[75], Messages.getMessage( stringTable[75], uname, groupId ) );
             }
            // Users with an account face the same privilege pair as acceptInvitation:
            // stringTable[55] within their own organization, stringTable[56] outside it.
            if ( user.getAccountId() != null )
            {
            	if ( g.getAccountId() != null && g.getAccountId().equals( user.getAccountId() ) &&
							!this.securityPermissions.hasPrivilegesIfCustomRole(user, stringTable[55] ) )
				{
					throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, stringTable[73], Messages.getMessage( stringTable[73], uname, groupId ) );
				}
				else if ( ( g.getAccountId() == null ||
						   !g.getAccountId().equals( user.getAccountId() ) ) &&
					!this.securityPermissions.hasPrivilegesIfCustomRole(user, stringTable[56] ) )
				{
					throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, stringTable[73], Messages.getMessage( stringTable[73], uname, groupId ) );
				}
            }
            // Invites under the stored username; the false argument is passed through to
            // createGroupInvitationByUser unchanged.
            this.invitationManager.createGroupInvitationByUser(g, currentUname, user.getUsername(), role, false, expiration );
            PortalLogger.log(Level.INFO, GWLogCode.USER_INVITED_TO_GROUP_AS.params(user.getUsername(), g.toString(), role.getFriendlyName()));
            GWNotification notification = GWNotification.createUserInviteNotification(uname, g);
            try
            {
                notificationManager.sendNotificationToChannels( notification, Arrays.asList( stringTable[21] ) );
            }
            catch( Exception e )
            {
                PortalLogger.debug( e );
                PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CREATE_INVITE_NOTIFICATION_FOR_USER_TO_GROUP.params(
                        uname, g.toString(), e.getLocalizedMessage() ) );
                log.error( stringTable[74] + notification, e );
            }
		}
		catch( Exception e )
		{
            PortalLogger.debug( e );
            PortalLogger.log( Level.SEVERE, GWLogCode.FAILED_TO_INVITE_USER_TO_GROUP_AS.params(
                    uname, g.toString(), role.getFriendlyName(), e.getLocalizedMessage() ) );
            GWMacros.throwIfHE( e );
			throw new HttpException( stringTable[72], Messages.getMessage( stringTable[72], uname, groupId ), e );
		}
	}
	
	/**
	 * Creates one email invitation per address; a failure stops the loop and earlier invitations
	 * stay created. A null or empty list does nothing.
	 */
	public void inviteUsersByEmail( GWGroup g, String fromUser, List<String> emails, GWInvitation.GWInvitationRole role, String subject, String text, String html, boolean mustApprove, int expiration )
	{
		try
		{
			if(!GWUtil.isEmptyCollection(emails))
			{
				for(String e : emails)
					this.invitationManager.createGroupInvitationByEmail( g, fromUser, e, role, subject, text, html, mustApprove, expiration );
			}
		}
		catch( Exception e )
		{
			GWMacros.throwIfHE( e );
			throw new HttpException( stringTable[102], Messages.getMessage( stringTable[102], g.getGroupId() ), e );
		}
	}
	
	/**
	 * Records a request to join instead of adding the user: it checks account rules, refuses a
	 * second pending application, stores a new application, then notifies and broadcasts.
	 */
	public void joinGroup( GWGroup g, String uname )
	{
		String groupId = g.getGroupId();
		try
		{
            GWUser user = this.database.getUser( uname );
            if( user == null )
            {
            	// An unknown username returns without error, as in inviteToGroup.
            	return;
            }
            if (g.getAccountId() != null && user.getAccountId() == null )
            {
            	throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, stringTable[80], Messages.getMessage( stringTable[71], uname, groupId ) );
            }
            if (g.getAccountId() == null && user.getAccountId() != null )
            {
            	throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, stringTable[81], Messages.getMessage( stringTable[75], uname, groupId ) );
            }
	        // A pending application already exists, so a second one is refused with 400 rather
	        // than duplicated.
	        if(this.database.getGroupApplication(groupId,uname)!=null)
	        {
	        	throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, stringTable[78], Messages.getString( stringTable[78] ) );
	        }
	        GWGroupApplication ga = new GWGroupApplication();
	        ga.setGroupId( groupId ).setUsername( uname );
	        // A false result from the store is turned into an error so the notification and
	        // broadcast below are not sent for an application that does not exist.
	        boolean created = this.database.createGroupApplication( ga );
	        if( !created )
	        {
	        	throw new HttpException( stringTable[79], 
							 				  Messages.getMessage( stringTable[79], groupId ) );
	        }
	    	PortalLogger.log(Level.INFO, GWLogCode.USER_APPLIED_TO_JOIN_GROUP.params( user.getUsername(), g.toString() ) );
	        GWNotification notification = GWNotification.createGroupJoinNotification(uname, g);
	        try
	        {
	        	notificationManager.sendNotificationToChannels( notification, Arrays.asList( stringTable[21] ) );
	        }
	        catch( Exception e )
	        {
	            PortalLogger.debug( e );
	            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CREATE_JOIN_NOTIFICATION_FOR_GROUP_BY_USER.params(
	                    g.toString(), uname, e.getLocalizedMessage() ) );
	            log.error( stringTable[76] + notification, e );
	        }
	    	// A join-request message, not a joined-group message, since membership is granted
	    	// later by acceptGroupApplication.
	    	if(this.jobMessageBroadcaster!=null)
	    	{
	    		JoinGroupRequestMessage m = JoinGroupRequestMessage.newMessage(uname, groupId, new Date());
	    		jobMessageBroadcaster.broadcastMessage(m.toJobMessage());
	    	}
		}
		catch( Exception e )
		{
            PortalLogger.debug( e );
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_ADD_USER_TO_GROUP.params( 
                    g.toString(), uname, e.getLocalizedMessage() ) );
			GWMacros.throwIfHE( e );
			throw new HttpException( stringTable[77], Messages.getMessage( stringTable[77], groupId ), e );
		}
	}
	
	/**
	 * Removes the group's thumbnail, invitations and item shares, then the group row, then its
	 * search entries, and finally broadcasts if it was open data.
	 */
	public void deleteGroup( GWGroup g )
	{
		String groupId = g.getGroupId();
		try
		{
				// The thumbnail key joins the group prefix, group id and current thumbnail name,
				// the same layout updateThumbnail uses.
				this.imageManager.deleteThumbnail(stringTable[30]+groupId+""+g.getThumbnail(), ImageManager.ImageRuleType.GROUP);
				this.invitationManager.deleteInvitationsForTarget( groupId, GWInvitation.GWInvitationTargetType.group );
	            // Each item is unshared from this group as its own owner before the row is
	            // deleted, so no share points at a missing group.
	            for(GWItem item : this.database.getGroupItems(groupId)){
	                content.unshareItem(item, item.getOwner(), Arrays.asList( groupId ));
	            }
	            // Steps before this call are not rolled back if the delete reports false or
	            // throws.
	            boolean success = this.database.deleteGroup( groupId );
				if( success )
				{			
                    // A group whose text form contains the entry at stringTable[42] is logged with
                    // a warning code instead of the ordinary deletion message.
                    if(g.toString() != null && !g.toString().isEmpty() && g.toString().contains(stringTable[42])){
                        PortalLogger.log( Level.WARNING , GWLogCode.SYSTEM_PUBLISHER_DELETED_FROM_GROUP );
                    }else{
				        PortalLogger.log( Level.INFO, GWLogCode.GROUP_DELETED.params( g.toString() ) );
                    }
                    
					// Search entries are removed only after a successful delete, so a failed
					// delete leaves the group searchable.
					this.groupSearch.deleteGroup( groupId );
					this.relationSearch.deleteGroup( groupId );
					if( this.publicItemsBroadcaster != null && g.isOpenData() )
					{
						this.publicItemsBroadcaster.broadcastOpenDataGroup( OpenDataGroupBroadcastRequest.newRequest( groupId ) );
					}
				}
				else
				{
					PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_DELETE_GROUP.params( g.toString(), "" ) );
					throw new HttpException( stringTable[54], Messages.getMessage( stringTable[54], groupId ) );
				}
		}
		catch( Exception e )
		{
            PortalLogger.debug( e );
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_DELETE_GROUP.params( g.toString(), e.getLocalizedMessage() ) );
			GWMacros.throwIfHE( e );
			throw new HttpException( stringTable[33], Messages.getMessage( stringTable[54], groupId ), e );
		}
	}

		/**
		 * Makes the target user the owner: both the target and the current owner are removed, the
		 * target is re-added as admin and the old owner as a regular member, then the group row is
		 * saved with the new owner.
		 */
		public void reassignGroup( GWGroup g, String targetUname )
		{
			String groupId = g.getGroupId();
			try
			{
				GWUser user = this.database.getUser( targetUname );
				if( user == null )
				{
					// The target must exist; otherwise 400 before any membership change.
					throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, stringTable[33], Messages.getString( stringTable[33] ) );
				}
				List<String> users = new ArrayList<>();
				users.add( targetUname );
				users.add( g.getOwner() );
				// Both names are removed first so neither keeps its old role when added back with
				// the new one.
				this.database.removeGroupUsers( groupId, users );
				List<String> newAdmins = new ArrayList<>();
				newAdmins.add( targetUname );
				List<String> newUsers = new ArrayList<>();
				newUsers.add( g.getOwner() );
				this.database.addGroupUsers( groupId, newAdmins, newUsers );
					this.relationSearch.addGroup(groupId);
				g.setOwner( targetUname );
				// updateGroup also checks the featured-items id, so an invalid one makes the
				// reassignment fail after the membership changes above.
				this.updateGroup( g );
				PortalLogger.log(Level.INFO, GWLogCode.OWNER_OF_GROUP_CHANGED_TO_USER.params( g.toString(), user.getUsername() ) );
			}
			catch( Exception e )
			{
	            PortalLogger.debug( e );
	            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CHANGE_OWNER_OF_GROUP_TO_USER.params(
	                    g.toString(), targetUname ) );
				GWMacros.throwIfHE( e );
				throw new HttpException( stringTable[34], 
											  Messages.getMessage( stringTable[34], groupId, targetUname ), e );
			}
		}
		
		/**
		 * Checks the featured-items id, stamps the modified time, saves, reindexes unless the
		 * group is a favorites group, and broadcasts if open data is on before or after the
		 * change.
		 */
		public void updateGroup( GWGroup modgroup )
		{
		    // Runs outside the try block, so an invalid featured id fails with its own key and is
		    // not logged as a failed update.
		    if (!validateFeaturedItemsId(modgroup)){
		    	throw new HttpException( stringTable[101], Messages.getString( stringTable[101] ) );
		    }

		    modgroup.setModified( new Date() );
		    String groupId = modgroup.getGroupId();
			try
			{
			    // Read before the save so the broadcast check below can see the previous open-data
			    // flag.
			    GWGroup oldGroup = database.getGroup( groupId );
			    
				boolean success = this.database.updateGroup( modgroup );
				if( !success )
				{
					throw new HttpException( stringTable[100], 
											 Messages.getMessage( stringTable[100], groupId ) );
				}
				PortalLogger.log(Level.INFO, GWLogCode.GROUP_UPDATED.params( modgroup.toString() ) );
				// Favorites groups are not added to the group search index.
				if( !modgroup.isFav() )
				{
					this.groupSearch.addGroup( groupId );
				}
				// Either flag being set triggers the broadcast, so switching open data off is
				// announced as well as switching it on; a missing old row suppresses it.
				if( this.publicItemsBroadcaster != null &&
					oldGroup != null &&
					( oldGroup.isOpenData() ||
					modgroup.isOpenData() ) )
				{
					this.publicItemsBroadcaster.broadcastOpenDataGroup( 
							OpenDataGroupBroadcastRequest.newRequest( groupId ) );
				}
			}
			catch( Exception e )
			{
	            PortalLogger.debug( e );
	            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_UPDATE_GROUP.params(
	                    modgroup.toString(), e.getLocalizedMessage() ) );
				GWMacros.throwIfHE( e );
				throw new HttpException( stringTable[99], Messages.getMessage( stringTable[99], groupId ), e );
			}		
		}
		
		public List<String> getGroupOrganizations( GWGroup g )
		{
			return this.database.getGroupOrganizations( g.getGroupId() );
		}
		
		public String[] getGroupUsers( GWGroup g )
		{
			String groupId = g.getGroupId();
			// The database returns two arrays: admins at index 0 and members at index 1; null when
			// it has nothing for the group.
			String[][] groupUsers = this.database.getGroupUsers( groupId );
			if( groupUsers != null )
			{
				return groupUsers[1]; // members
			}
			return null;
		}
		
		public String[] getGroupAdmins( GWGroup g )
		{
			String[][] groupUsers = this.database.getGroupUsers( g.getGroupId() );
			if( groupUsers != null )
			{
				return groupUsers[0]; // admins
			}
			return null;
		}
		
		public GWGroup getGroup( String gid )
		{
		    return this.database.getGroup( gid );
		}
		
		/**
		 * Stores a new thumbnail under the user's prefix, deletes the old file when the new name
		 * differs ignoring case, then saves the user through updateUser.
		 */
		public void updateThumbnail( GWUser u, FileItem file ) throws ImageTooLargeException, InvalidImageException
		{
			String uname = u.getUsername();
			String thumbName = this.imageManager.createThumbnail(stringTable[12]+uname, file, ImageManager.ImageRuleType.USER);
			// A null name from createThumbnail means nothing was stored, so the user record is
			// left unchanged.
			if(thumbName != null )
			{
	            // Equal names mean the file was overwritten in place; deleting the old name would
	            // remove the new file.
	            if(u.getThumbnail() != null && !u.getThumbnail().equalsIgnoreCase(thumbName))
	            {
	                this.imageManager.deleteThumbnail(stringTable[12]+uname+ "" +u.getThumbnail(), ImageManager.ImageRuleType.USER);
	            }
				u.setThumbnail( thumbName );
				// Goes through updateUser, so all of its validation and sync broadcasts apply to a
				// thumbnail change too.
				updateUser( u );
			}
		}
		
		/**
		 * Same flow as the user version, with the group prefix and updateGroup, which also checks
		 * the featured-items id.
		 */
		public void updateThumbnail( GWGroup g, FileItem file ) throws ImageTooLargeException, InvalidImageException
		{
			String groupId = g.getGroupId();
			String thumbName = this.imageManager.createThumbnail(stringTable[30]+groupId, file, ImageManager.ImageRuleType.GROUP);
			if( thumbName != null )
			{
	            if(g.getThumbnail() != null && !g.getThumbnail().equalsIgnoreCase(thumbName))
	            {
	                this.imageManager.deleteThumbnail(stringTable[30]+groupId+ "" +g.getThumbnail(), ImageManager.ImageRuleType.GROUP);
	            }
				g.setThumbnail( thumbName );
				this.updateGroup( g );
			}
		}
		
		
		/**
		 * The key joins the user prefix, username and file name; a missing file and a store error
		 * both reach the caller as IOException.
		 */
		public InputStream getUserInfoFileStream(String username, String fileName) throws IOException
    	{
        	String key = stringTable[12] + username + "" + fileName;
        	try
        	{
        		// The 404 HttpException thrown here is caught by the catch below, so callers
        		// receive an IOException in every failure case.
        		if( !this.objectStore.exists( key ) )
            	{
            		throw new HttpException( HttpServletResponse.SC_NOT_FOUND, 
            								 stringTable[10], 
            								 Messages.getMessage( stringTable[10], key ) ); 
            	}
        		return this.objectStore.getAsInputStream( key );
        	}
        	catch( Exception e )
        	{
        		log.error(stringTable[13], e);
            	throw new IOException(Messages.getString(stringTable[11]));
        	}
    	}

    	/**
    	 * Reads the etag from the stored object's info; a missing object logs the key, other
    	 * errors log the exception, and both surface as the same IOException message.
    	 */
    	public String getUserInfoFileEtag(String username, String fileName) throws IOException
    	{
        	String key = stringTable[12] + username + "" + fileName;
	        try
	        {
	        	return this.objectStore.getInfo( key ).getEtag();
	        }
	        catch (ObjectNotFoundException e)
	        {
	            log.error(stringTable[64] + key);
	            throw new IOException(Messages.getString(stringTable[66]));
	        }    		
	        catch( Exception e )
	        {
	        	log.error( stringTable[65], e);
	            throw new IOException(Messages.getString(stringTable[66]));
	        }
    	}

    	/**
    	 * Group counterpart of getUserInfoFileStream, keyed by group prefix, group id and file
    	 * name; the 404 is likewise turned into an IOException.
    	 */
    	public InputStream getGroupInfoFileStream(GWGroup g, String fileName) throws IOException
    	{
        	String key = stringTable[30] + g.getGroupId() + "" + fileName;
        	try
        	{
        		if( !this.objectStore.exists( key ) )
            	{
            		throw new HttpException( HttpServletResponse.SC_NOT_FOUND, 
            								 stringTable[60], 
            								 Messages.getMessage( stringTable[60], key ) ); 
            	}
        		return this.objectStore.getAsInputStream( key );
        	}
        	catch( Exception e )
        	{
        		log.error( stringTable[61], e );
            	throw new IOException(Messages.getString(stringTable[62]));
        	}
    	}

    	/**
    	 * Group counterpart of getUserInfoFileEtag with its own log and message keys.
    	 */
    	public String getGroupInfoFileEtag(GWGroup g, String fileName) throws IOException
    	{
        	String key = stringTable[30] + g.getGroupId() + "" + fileName;
	        try
	        {
	        	return this.objectStore.getInfo( key ).getEtag();
	        }
	        catch (ObjectNotFoundException e)
	        {
	            log.error(stringTable[29] + key);
	            throw new IOException(Messages.getString(stringTable[32]));
	        }    		
	        catch( Exception e )
	        {
	        	log.error( stringTable[31], e);
	            throw new IOException(Messages.getString(stringTable[32]));
	        }
    	}
		
		/**
		 * Checks the featured-items id, gives the group the creator's account, blocks public
		 * groups when the account forbids public sharing, then saves, indexes and broadcasts.
		 */
		public void createGroup( GWGroup g, String creator )
		{
		    if (!validateFeaturedItemsId(g)){
		    	throw new HttpException( stringTable[16], Messages.getString( stringTable[16] ) );
		    }
	        String groupId = g.getGroupId();
            try
            {
    			GWUser user = this.database.getUser( creator );
    			
    			// The group takes the creator's account id, so a creator with no account makes a
    			// group with no account.
    			g.setAccountId(user.getAccountId());
    			// Account admins are exempt; any other org member making a public group needs an
    			// account with public sharing allowed.
    			if( g.getAccess() == GWGroupAccess.Public &&
					user.getAccountId() != null &&
					!user.getRole().equals( GWUserRole.account_admin ) )
				{
					GWAccount acct = this.database.getAccount( user.getAccountId() );
					if( !acct.isCanSharePublic() )
					{
						throw new HttpException( stringTable[15], 
												 Messages.getString( stringTable[15] ) );
					}
				}
                boolean success = this.database.createGroup( g );

                if( success )
                {
                    PortalLogger.log(Level.INFO, GWLogCode.GROUP_CREATED.params( g.toString() ) );
                    // Indexed only after a successful save, so a failed create leaves nothing in
                    // search.
                    this.groupSearch.addGroup( g );
                    this.relationSearch.addGroup( groupId );
            		if( this.publicItemsBroadcaster != null && 
            			g.isOpenData() )
            		{
            			this.publicItemsBroadcaster.broadcastOpenDataGroup(
            					OpenDataGroupBroadcastRequest.newRequest( groupId ) );
            		}
                }
                else
                {
                    throw new HttpException( stringTable[17], Messages.getMessage( stringTable[17], groupId ) );
                }
            }
            catch( Exception e )
            {
                PortalLogger.debug( e );
                PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CREATE_GROUP.params(
                        g.getTitle(), e.getLocalizedMessage() ) );
                GWMacros.throwIfHE( e );
                log.error(stringTable[18],e);
                throw new HttpException( stringTable[17], Messages.getMessage( stringTable[17], groupId ), e );
            }
		}
	    /**
	     * Refreshes the group in both search indexes without touching the database.
	     */
	    public void indexGroup( GWGroup group )
	    {
	        this.groupSearch.addGroup( group );
	        this.relationSearch.addGroup( group.getGroupId() );
	    }		
		/**
		 * A false result from the delete is treated as failure and reported with the notification
		 * id.
		 */
		public void deleteNotification( GWNotification n )
		{
			String unid = n.getId();
			try
			{
				boolean success = this.database.deleteNotification( unid );
				if( !success )
				{
					throw new HttpException( stringTable[82], 
											  Messages.getMessage( stringTable[82], unid ) );
				}
			}
			catch( Exception e )
			{
				GWMacros.throwIfHE( e );
				throw new HttpException( stringTable[82], 
										 Messages.getMessage( stringTable[82], unid ), e );
			}
		}
		
		/**
		 * Deletes and sends sync status messages.
		 */
		public void deleteUser( String uname )
		{
		    deleteUser( uname, true );
		}
		
		/**
		 * Deletes a user only when they own no items or groups and have no disconnected sessions
		 * or item entitlements; then it deletes either through the accounts service or directly,
		 * followed by the favorites group and sync messages.
		 */
		public void deleteUser( String uname, boolean sendStatus )
		{
			try
			{
				// Each precondition fails with 400 and its own key, in this order: owned items or
				// groups, disconnected sessions, item entitlements.
				if( this.database.getNumUserItems( uname ) != 0 ||
					this.database.getNumUserOwnedGroups( uname ) != 0 )
				{
					PortalLogger.log(Level.WARNING, GWLogCode.FAILED_TO_DELETE_USER_CANNOT_OWN_ITEMS_OR_GROUPS.params( uname ) );
					throw new HttpException( HttpServletResponse.SC_BAD_REQUEST,
											  stringTable[46], 
											  Messages.getMessage( stringTable[46], uname ) );
				}
				if( this.database.getNumUserDisconnectedSessions( uname ) != 0 )
				{
					throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, 
											  stringTable[44], 
											  Messages.getMessage( stringTable[44], uname ) );
				}
				if ( this.database.getItemUserEntitlementsCountForUser( uname ) != 0 ) 
				{
					throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, 
											stringTable[45], 
											Messages.getMessage( stringTable[45], uname ) );
				}				
				GWUser u = this.database.getUser( uname );
				// A user of type both with no account is refused with 400.
				if (u.getAccountId() == null && u.getUserType() == GWUserType.both)
					{
					throw new HttpException( HttpServletResponse.SC_BAD_REQUEST,
							stringTable[39], 
							Messages.getMessage( stringTable[39], uname ) );
				}
				// Users of type both in an account with a provider matching stringTable[38] or
				// stringTable[47] are removed through the accounts service; any id it returns
				// means that removal failed.
				if (u.getUserType() == GWUserType.both && u.getAccountId() != null && (stringTable[38].equalsIgnoreCase(u.getProvider()) || stringTable[47].equalsIgnoreCase(u.getProvider()) ))
				{
					GWAccount account = this.accounts.getAccount(u.getAccountId());
					List<String> ids = this.accounts.removeUsers(account, Arrays.asList(u.getUsername()));
					if(ids.size()>0)
					{
						throw new HttpException( stringTable[40] , Messages.getMessage( stringTable[40] , uname ) );
					}
				}
				else
				{
			        // The favorites group id is read before the user row is deleted, since it is
			        // taken from that row.
			        String favGroupId = null;
			        if(u != null)
			        {
			            favGroupId = u.getFavGroupId();
			        }
			        GWGroup defGroup = null;
			        if(!GWUtil.isEmpty(favGroupId))
			        {
			            defGroup = this.getGroup( favGroupId );
			        }
			        
			        // Notifications and the search entry go first, then the user row.
			        this.database.deleteUserNotifications( uname );
                    this.userSearch.deleteUser( uname );
					this.database.deleteUser( uname );
					if(defGroup != null)
					{
						// The user is already gone, so a failure deleting the favorites group is
						// only logged.
						try
						{
							this.deleteGroup( defGroup );
						}
						catch( Exception e )
						{
							 // log msg here, no point of throwing exception
						     // when user is already deleted
							log.error( stringTable[41], e );
						}
					}
					// Type both sends a delete_user sync; type arcgisonly with the wasBoth flag
					// sends hard_delete_user; no message when sendStatus is false.
					if(sendStatus && u.getUserType() == GWUserType.both) {
						broadcastUserSync(EsriIdSyncMessage.SyncType.delete_user, u);
					}
					if(sendStatus && u.getUserType() == GWUserType.arcgisonly && u.isWasBoth()) {
						broadcastUserSync(EsriIdSyncMessage.SyncType.hard_delete_user, u);
					}					
                    // A user whose full name equals stringTable[42] and whose role name equals
                    // stringTable[43] gets a warning code; every other user gets the ordinary
                    // deletion entry.
                    if( u != null && !u.getFullName().isEmpty() && u.getFullName().equals(stringTable[42])) {
                        GWUserRole urole = u.getRole();
                        if(urole != null && urole.getFriendlyName() != null && !urole.getFriendlyName().isEmpty() && urole.getFriendlyName().equals(stringTable[43])) {
                            PortalLogger.log(Level.WARNING, GWLogCode.SYSTEM_PUBLISHER_DELETED);
                        }
                    } else {
                        PortalLogger.log( Level.INFO, GWLogCode.USER_DELETED.params( uname ) );
                    }
				} 
			} 
			catch (Exception e) 
			{
				PortalLogger.debug( e );
				PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_DELETE_USER.params( uname, e.getLocalizedMessage() ) );
				GWMacros.throwIfHE(e);
				throw new HttpException( stringTable[40], Messages.getMessage( stringTable[40], uname ), e );
			}
		}
		
		
		/**
		 * Updates and sends sync status messages.
		 */
		public void updateUser( GWUser moduser )
		{
	            updateUser( moduser, true );
		}
		
		/**
		 * Validates profile values, saves the user, reindexes, sends sync messages for type or
		 * profile changes, and resets the password expiration when a password was supplied.
		 */
		public void updateUser( GWUser moduser, boolean sendStatus )
		{
			String username = moduser.getUsername();
			String preferredView = moduser.getPreferredView();
			// These checks run before the try block, so their 400 errors are not logged as failed
			// updates.
			if(preferredView != null && !this.preferredViewValues.contains(preferredView)){
				throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, stringTable[8], Messages.getString( stringTable[8] ) );
			}
			String clientApps = moduser.getClientApps();
			if(clientApps != null){
				for(String appStr : clientApps.split("")){
					if(!this.clientAppsValues.contains(appStr.trim())){
        				throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, stringTable[5], Messages.getString( stringTable[5] ) );
					}
				}
			}
			
			String defGid = moduser.getDefaultGroupId();
			// A default group must exist, and unless it is public the user must be a member of it.
			if(defGid != null){
				GWGroup defGroup = this.getGroup(defGid);
				if(defGroup == null){
					throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, stringTable[4], Messages.getString( stringTable[4] ) );
				}
				else{
					GWGroupUserMembership gum = this.getGroupUserMembership(defGroup, username);
					if(defGroup.getAccess() != GWGroupAccess.Public && (gum == null || gum.getMemberType() == GWGroupMemberType.none)){
						throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, stringTable[7], Messages.getString( stringTable[7] ) );
					}
				}
			}
			
			moduser.setModified( new Date() );
			// Read before the save so the type and profile comparisons below see the stored
			// values.
			GWUser oldUser = this.database.getUser(moduser.getUsername());
			try
			{
				boolean success = this.database.updateUser( moduser );
				if( !success )
				{
					throw new HttpException( stringTable[6], Messages.getMessage( stringTable[6], username ) );
				}
				// Going from both to arcgisonly sets the wasBoth flag that deleteUser later uses
				// to choose a hard delete.
				if(oldUser.getUserType() == GWUserType.both && moduser.getUserType() != null && moduser.getUserType() == GWUserType.arcgisonly) {
					this.database.updateUserWasBoth(moduser.getUsername(), true);
				}
				this.userSearch.addUser( moduser.getUsername() );
				if(sendStatus) {
					// Only a user staying of type both is checked for profile changes; a null type
					// on the incoming object counts as unchanged.
					if(oldUser.getUserType() == GWUserType.both && (moduser.getUserType() == null ||  moduser.getUserType() == GWUserType.both)) {
						// A field counts as unchanged when it is empty on the incoming object or
						// equal to the stored one. Example: only the culture differs, so the else
						// branch sends update_user.
						if(((GWUtil.isEmpty(moduser.getFullName()) || moduser.getFullName().equals(oldUser.getFullName())) &&
						    (GWUtil.isEmpty(moduser.getFirstName()) || moduser.getFirstName().equals(oldUser.getFirstName())) &&
							(GWUtil.isEmpty(moduser.getLastName()) || moduser.getLastName().equals(oldUser.getLastName())) &&
							(GWUtil.isEmpty(moduser.getEmail()) || moduser.getEmail().equals(oldUser.getEmail())) &&
							(GWUtil.isEmpty(moduser.getCulture()) || moduser.getCulture().equals(oldUser.getCulture())))) {
						} else {
							// Sets the type on the outgoing message, since the incoming object may
							// carry a null type.
							moduser.setUserType(GWUserType.both);
							broadcastUserSync(EsriIdSyncMessage.SyncType.update_user, moduser);
						}
					}
					if(oldUser.getUserType() == GWUserType.both && moduser.getUserType() != null && moduser.getUserType() == GWUserType.arcgisonly) {
						broadcastUserSync(EsriIdSyncMessage.SyncType.delete_user, moduser);				
					}
					if(oldUser.getUserType() == GWUserType.arcgisonly && moduser.getUserType() != null && moduser.getUserType() == GWUserType.both) {
						// Reread after the save so the create_user message carries the full stored
						// record instead of a partial update object.
						GWUser currentUser = this.database.getUser(moduser.getUsername());
						broadcastUserSync(EsriIdSyncMessage.SyncType.create_user, currentUser);
					}
					
				}
				PortalLogger.log(Level.INFO, GWLogCode.USER_UPDATED.params( moduser.getUsername() ) );
			} 
			catch( Exception e )
			{
		        PortalLogger.debug( e );
		        PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_UPDATE_USER.params(
		                            username, e.getLocalizedMessage() ) );
				GWMacros.throwIfHE( e );
				log.error( stringTable[9], e );
				throw new HttpException( stringTable[6], Messages.getMessage( stringTable[6], username ), e );
			}
			// Runs after the save and outside the try, so an expiration failure cannot be reported
			// as a failed profile update.
			if( moduser.getPassword() != null )
			{
				GWPasswordPolicy policy = this.accounts.getSecurityPolicy(oldUser.getAccountId()).getPasswordPolicy();
				
				// No expiration days in the policy clears the expiration.
				if(policy.getExpirationInDays()==null)
				{
					this.updateUserPasswordExpiration(username, null);
				}
				else
				{
					Date date = new Date();
					// Example: 90 days from a morning on day D gives a time on day D+90, and the
					// ceiling to Calendar.DATE moves it to the start of the following day.
					Date expiration = DateUtils.addDays(date, policy.getExpirationInDays());
					this.updateUserPasswordExpiration(username, DateUtils.ceiling(expiration, Calendar.DATE));
				}
			}
		}
		
		/**
		 * Writes the status and its modified date for the user's name straight to the database,
		 * without search or sync updates.
		 */
		public void updateUserDpStatus(GWUser user, DpStatus dpStatus, Date modified){
		    this.database.updateUserDpStatus(user.getUsername(), dpStatus, modified);
		}
		
		/**
		 * Requires the current password, then saves a new security question index and answer
		 * through updateUser.
		 */
		public void resetSecurityQuestion(GWUser u, String pwd, int idx, String secAnswer )
		{
			// Fails when the password is empty, or when the answer is empty and the index is -1,
			// meaning neither new value was given.
			if( GWUtil.isEmpty( pwd ) ||
				( GWUtil.isEmpty( secAnswer ) && idx == -1 ) )
			{
				throw new HttpException( HttpServletResponse.SC_BAD_REQUEST,
										 stringTable[2], 
										 Messages.getString( stringTable[2] ) );
			}
			if( !this.database.validateUser( u.getUsername(), pwd ) )
			{
				throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, 
										 stringTable[0],
										 Messages.getString( stringTable[0] ) );
			}
			
			// A fresh object carrying only the name, access and disabled flags plus the new
			// question fields is saved, not the caller's full user.
			GWUser user = new GWUser();
			user.setUsername( u.getUsername() )
				.setAccess( u.getAccess() )
				.setDisabled( u.isDisabled() )
                .setAccountAdminDisabled( u.isAccountAdminDisabled() )
                .setCustomerServiceDisabled( u.isCustomerServiceDisabled() );
			user.setSecurityQuestionIdx( idx );
			user.setSecurityAnswer( secAnswer );
			this.updateUser( user );
		}
		
		/**
		 * Checks the security answer, then resets by email; organization users get the reset
		 * signed by the oldest account admin, others get it with no admin.
		 */
		public void resetPasswordByEmailWithSecAnswer( GWUser u, String secAnswer )
		{
            if(!this.database.validateUserSecurityAnswer( u.getUsername(), secAnswer ) )
            {
                throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, 
                                         stringTable[0],
                                         Messages.getString( stringTable[0] ) );
            }
            String accountId = u.getAccountId();
            if(accountId != null)
            {
                GWAccount account = this.database.getAccount(accountId);

                // An organization with no account admin cannot send an admin-signed reset, so the
                // request fails instead of falling back.
                String oldAccountAdminUsername = this.database.getOldestAccountAdminUserName(accountId);
                if(oldAccountAdminUsername != null)
                {
                    GWUser accountAdminUser = this.database.getUser(oldAccountAdminUsername);
                    this.resetPasswordByEmail(u, accountAdminUser, account);
                    return;
                }
                else
                {
                    throw new HttpException( stringTable[1], 
                            Messages.getString( stringTable[1] ) );
                }
            }
            else
            {
                this.resetPasswordByEmail(u, null, null);
                return;
            }

		}

		/**
		 * Generates a temporary password by policy, saves it, forces it to count as expired, and
		 * emails it from the admin or from the default sender.
		 */
		public void resetPasswordByEmail( GWUser u, GWUser adminUser, GWAccount adminAccount)
		{
            GWUser user = new GWUser();
            user.setUsername( u.getUsername() )
                .setAccess( u.getAccess() )
                .setDisabled( u.isDisabled() )
                .setAccountAdminDisabled( u.isAccountAdminDisabled() )
                .setCustomerServiceDisabled( u.isCustomerServiceDisabled() );
            
            
            String newPassword = null;

            GWPasswordPolicy policy = this.accounts.getSecurityPolicy(u.getAccountId()).getPasswordPolicy();
            // Default policies use the fixed 12-character layout below; any other policy type goes
            // through generatePassword with its minimums.
            if(policy.getType()==GWPasswordPolicyType.DEFAULT)
            {
                // Temporary random password: 8 alphanumeric characters, then 2 letters and 2 digits
                newPassword = RandomStringUtils.random( 8, 0, 0, true, true, null, PASSWORD_RANDOM )
                        + RandomStringUtils.random( 2, 0, 0, true, false, null, PASSWORD_RANDOM )
                        + RandomStringUtils.random( 2, 0, 0, false, true, null, PASSWORD_RANDOM );
            }
            else
            {
                newPassword = this.generatePassword(policy);
            }

            user.setPassword( newPassword );
            // updateUser sets the expiration from the policy because a password is present, so the
            // override below must come after it.
            this.updateUser( user );	
            
            // Need to force new password on next login
            this.updateUserPasswordExpiration(u.getUsername(), new Date(System.currentTimeMillis() - 86400000l));
            // The default sender is used when no admin or account was given, or when the admin is
            // the user whose password was reset.
            if(adminUser==null || adminAccount==null || adminUser.getUsername().equals(u.getUsername()))
            {
            	this.emailManager.sendPasswordResetFromEsri( u.getEmail(), u.getFullName(), newPassword, stringTable[50] );
            }
            else
            {
            	this.emailManager.sendPasswordResetFromAdmin( u.getEmail(), u.getFullName(), adminUser.getFullName(), adminUser.getEmail(), adminAccount.getName(),newPassword, stringTable[50] );
            }
		}
		
	    /**
	     * Builds a password meeting the policy's per-class minimums, pads it to the minimum length
	     * from the remaining character set, then shuffles so the classes do not appear in fixed
	     * blocks.
	     */
	    private String generatePassword(GWPasswordPolicy policy)
	    {
            String allLowercase = stringTable[94];
            String allUppercase = stringTable[93];
            String allNumbers = stringTable[96];
            String allSpecial = stringTable[95];
            String others = stringTable[97];
            
            StringBuffer newPassword = new StringBuffer();
            
            // A null minimum adds nothing for that class.
            if(policy.getMinDigit()!=null)
            {
                newPassword.append(randomFrom( policy.getMinDigit(),allNumbers));
            }
            
            if(policy.getMinUpper()!=null)
            {
                newPassword.append(randomFrom( policy.getMinUpper(),allUppercase));
            }

            if(policy.getMinLower()!=null)
            {
                newPassword.append(randomFrom( policy.getMinLower(),allLowercase));
            }
            
            if(policy.getMinOther()!=null)
            {
                newPassword.append(randomFrom( policy.getMinOther(),allSpecial));
            }
            
            // Example: two digits, one upper, one lower, no other class, minimum length 8: four
            // characters so far, so four more come from stringTable[97]. A count of 0 adds
            // nothing; RandomStringUtils throws IllegalArgumentException for a negative count,
            // which happens when the minimums add up to more than the minimum length.
            newPassword.append(randomFrom( policy.getMinLength()-newPassword.length(),others));
            
            // Splitting on the empty pattern gives one string per character, which
            // Collections.shuffle can reorder.
            List<String> chars = Arrays.asList(newPassword.toString().split( "" ));
            Collections.shuffle( chars, PASSWORD_RANDOM );
            return StringUtils.join( chars,  "" );
	    }

	    // Picks count characters from chars using a cryptographically strong generator
	    private static String randomFrom(int count, String chars)
	    {
	        // Uses chars as the whole alphabet: indices 0 to its length, letters and numbers flags
	        // off, drawn from the shared strong generator.
	        return RandomStringUtils.random( count, 0, chars.length(), false, false, chars.toCharArray(), PASSWORD_RANDOM );
	    }

		/**
		 * Requires the old password, then records the current password in history, trims history
		 * to the policy size, and saves the new one.
		 */
		public void resetPasswordWithOldPassword(GWUser u, String newPwd, String oldPwd, GWPasswordPolicy policy)
		{
		    if( GWUtil.isEmpty( oldPwd ) ||
		        GWUtil.isEmpty( newPwd ) )
		    {
		        throw new HttpException( HttpServletResponse.SC_BAD_REQUEST,
		                                 stringTable[2], 
	                                         Messages.getString( stringTable[2] ) );
		    }
		    // A wrong old password is logged as severe and rejected with 400.
		    if( !this.database.validateUser( u.getUsername(), oldPwd ) )
		    {
		        PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_RESET_PASSWORD_INVALID_CREDENTIALS.params( u.getUsername() ) );
		        throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, 
		                                 stringTable[0],
		                                 Messages.getString( stringTable[0] ) );
		    }
		    
		    GWUser user = new GWUser();
		    user.setUsername( u.getUsername() )
		        .setAccess( u.getAccess() )
		        .setDisabled( u.isDisabled() )
                .setAccountAdminDisabled( u.isAccountAdminDisabled() )
                .setCustomerServiceDisabled( u.isCustomerServiceDisabled() );
		    user.setPassword( newPwd );  
		    // Copied before the save so the outgoing password, not the new one, enters the
		    // history.
		    this.database.copyPasswordToHistory(u.getUsername());
		    this.database.deleteOldPasswordHistory(u.getUsername(), policy.getHistorySize());
		    this.updateUser( user );
		    PortalLogger.log(Level.INFO, GWLogCode.PASSWORD_RESET_ORIGINAL_PASSWORD_PROVIDED_TO_RESET.params( u.getUsername() ) );
		}
		
        /**
         * Same flow as resetPasswordWithOldPassword, with the security answer in place of the old
         * password as proof.
         */
        public void resetPasswordWithSecAnswer(GWUser u, String newPwd, String secAnswer, GWPasswordPolicy policy)
        {
            if( GWUtil.isEmpty( newPwd ) ||
                GWUtil.isEmpty( secAnswer ) )
            {
                throw new HttpException( HttpServletResponse.SC_BAD_REQUEST,
                                         stringTable[2], 
                                         Messages.getString( stringTable[2] ) );
            }
            if( !this.database.validateUserSecurityAnswer( u.getUsername(), secAnswer ) )
            {
                PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_RESET_PASSWORD_INVALID_SECURITY_ANSWER.params( u.getUsername() ) );
                throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, 
                                         stringTable[0],
                                         Messages.getString( stringTable[0] ) );
            }
            
            GWUser user = new GWUser();
            user.setUsername( u.getUsername() )
                .setAccess( u.getAccess() )
                .setDisabled( u.isDisabled() )
                .setAccountAdminDisabled( u.isAccountAdminDisabled() )
                .setCustomerServiceDisabled( u.isCustomerServiceDisabled() );
            user.setPassword( newPwd );  
            this.database.copyPasswordToHistory(u.getUsername());
            this.database.deleteOldPasswordHistory(u.getUsername(), policy.getHistorySize());
            this.updateUser( user );
            PortalLogger.log(Level.INFO, GWLogCode.PASSWORD_RESET_SECURITY_ANSWER_PROVIDED_TO_RESET.params( u.getUsername() ) );
        }        

        /**
         * Message prefix for a failed background last-login write; the username is appended.
         */
        private static final String LAST_LOGIN_WARNING = decode( "", new int[]{ 50, 100, 63, 41, 63 } );
		
        /**
         * Queues the last-login write on the pool and returns at once; a null name is ignored and
         * a failed write is only logged as a warning. Once destroy has shut the pool down, execute
         * throws RejectedExecutionException.
         */
        public void updateUserLastLogin(final String username)
        {
            if(username != null)
            {               
                 lastLoginExecutorService.execute( new Runnable(){
                     
                    @Override
                    public void run()
                    {
                        try 
                        {
                            GWCommunity.this.database.updateUserLastLogin(username);
                        } 
                        catch (Exception e)
                        {
                           log.warn( LAST_LOGIN_WARNING + username , e );
                        }
                        
                    }
                    
                }  );
            }
        }
		
		public GWNotification getNotification(String unid)
		{
			return this.database.getNotification( unid );
		}
		
		public List<GWNotification> getNotifications( String uname )
		{
			try
			{
				return this.database.getUserNotifications( uname );
			}
			catch(Exception e)
			{
				GWMacros.throwIfHE(e);
				throw new HttpException( stringTable[3], Messages.getMessage( stringTable[3], uname ), e );
			}
		}
		
		public Map<String, Integer> getUserTags(String uname)
		{
			try
			{
				// Starts from the item tag counts that search returns for the user and adds one
				// per tag of each group the user owns.
				Map<String, Integer> tags = this.search.getUserTags(uname);
				List<GWGroup> groups = this.database.getUserGroups(uname);
				for(GWGroup g : groups)
				{
					GWGroupMemberType mtype = this.getGroupMemberType(g, uname);
					if(mtype == GWGroupMemberType.owner)
					{
						String gTags = g.getTags();
						if(gTags != null)
						{
							// Tags are split with stringTable[20] as a regular expression.
							// Example: counts holding t1=2 and an owned group tagged t1 and t2
							// give t1=3 and t2=1.
							for(String t : gTags.split(stringTable[20]))
							{
								if(!tags.containsKey( t ))
								{
									tags.put(t, 1);
								}
								else
								{
									tags.put(t, tags.get(t)+1);
								}
							}
						}
					}
				}
				return tags;
			}
			catch(Exception e)
			{
				GWMacros.throwIfHE(e);
				throw new HttpException( stringTable[19], 
							 				  Messages.getMessage( stringTable[19], uname ), e );
			}
		}
		
		public GWUser getUser( String uname )
		{
			// Looks the name up case-sensitively.
			return this.getUser( uname, true );
		}
		
		public GWUser getUser( String uname, boolean isCaseSensitive)
		{
			return this.database.getUser( uname, isCaseSensitive );
		}
		
		public boolean doesUserGroupTitleExist( String uname, String title )
		{
		    return this.database.doesUserGroupTitleExist(uname, title);
		}
		
		public boolean doesUserExist( String uname )
		{
			return this.database.doesUserExist( uname );
		}
		
		public boolean doesUserExist( String uname, boolean isCaseSensitive )
		{
			return this.database.doesUserExist( uname, isCaseSensitive );
		}
	    
	    public boolean doesEmailExist( String email )
	    {
	    	return this.database.doesEmailExist( email );
	    } 

		public List<GWGroup> getUserGroups( String uname )
		{
			return this.database.getUserGroups( uname );
		}
		
		/**
		 * Clamps paging before searching: start below 1 becomes 1, num below 1 becomes 10, and num
		 * above 100 becomes 100; for example start -3 and num 250 search with 1 and 100.
		 */
		public GWSearchResults<GWUser> searchUsers( String query, int start, int num, GWUser currentUser, GWAccount currentOrg, String sortField, boolean invertSort )
		{
		    start = (start<1)? 1: start;
		    num   = (num<1)? 10: ( num>100 )? 100: num;
		    try
		    {
                return this.userSearch.search( query, start, num, currentUser, currentOrg, sortField, invertSort );
		    }
		    catch( Exception e )
		    {
		        // return empty result set on err
		        log.error(stringTable[63], e );
		    	// Search errors are logged and answered with an empty result of total 0 instead of
		    	// an exception.
		    	GWSearchResults<GWUser> emptyResults = new GWSearchResults<GWUser>();
		        emptyResults.setTotal( 0 );
		        return emptyResults;
		    }
		}
		
		public GWSearchResults<GWGroup> searchGroups( String query, int start, int num, GWUser currentUser, GWAccount currentOrg, String sortField, boolean invertSort )
		{
		    // Same paging limits as searchUsers: start at least 1, num between 1 and 100, 10 when
		    // below 1.
		    start = (start<1)? 1: start;
		    num   = (num<1)? 10: ( num>100 )? 100: num;
		    try
		    {
		        return this.groupSearch.search( query, start, num, currentUser, currentOrg, sortField, invertSort );
		    }
		    catch( Exception e )
		    {
		        // return empty result set on err
		        log.error(stringTable[67], e);
		        GWSearchResults<GWGroup> emptyResults = new GWSearchResults<GWGroup>();
		        emptyResults.setTotal( 0 );
		        return emptyResults;
		    }
		}
		
		/**
		 * Creates the user when the name is free, otherwise updates the existing record through
		 * updateUser; either way an organization user then gets a joined-org message.
		 */
		public void createUser( GWUser u )
		{
		    try
		    {
		    	if(!this.database.doesUserExist( u.getUsername() ))
		    	{ 	    		
			        this.database.createUser( u );
			        PortalLogger.log(Level.INFO, GWLogCode.USER_CREATED.params( u.toString() ) );
			        this.userSearch.addUser( u.getUsername() );
					// Only type both is announced with a create_user sync.
					if(u.getUserType() == GWUserType.both) {
						broadcastUserSync(EsriIdSyncMessage.SyncType.create_user, u);
					}

		    	} else 
		    	{
		    		this.updateUser(u);
		    	}
		    	// Sent after both create and update, whenever the user has an account id and a job
		    	// broadcaster is set.
		    	if( this.jobMessageBroadcaster!=null && !GWUtil.isEmpty( u.getAccountId() ) )
		    	{
		    		JoinedOrgMessage m = JoinedOrgMessage.newMessage(u.getUsername(), new Date());
		    		jobMessageBroadcaster.broadcastMessage(m.toJobMessage());
		    	}
		    }
		    catch( Exception e )
		    {
		        PortalLogger.debug( e );
		        PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CREATE_USER.params( 
		                u.getUsername(), e.getLocalizedMessage() ) );
		        log.info( Messages.getMessage(stringTable[48], u.getUsername() ), e );
		        GWMacros.throwIfHE( e );
		        throw new HttpException( stringTable[48], Messages.getMessage( stringTable[48], u.getUsername() ), e );
		    }
		}

		/**
		 * Picks the email variant: the client id matching stringTable[85] wins, then users with no
		 * account, then org users signed by the oldest account admin, and the plain variant
		 * otherwise.
		 */
		public void sendUpdateUser(GWUser u, String clientId, String lang)
		{
			if(clientId != null && clientId.equals( stringTable[85] )){
	            this.emailManager.sendUpdateEsriUser( u.getEmail(), u.getUsername(), lang );
	            return;
			}
            if(u.getAccountId() == null ){
                this.emailManager.sendUpdateUser( u.getEmail(), u.getUsername(), lang );
                return;
            }

	        String oldestAdminUsername = this.database.getOldestAccountAdminUserName(u.getAccountId());
	        // An org user who is the oldest admin, or whose organization has none, gets the plain
	        // variant.
	        if( oldestAdminUsername != null &&
	        	!u.getUsername().equals( oldestAdminUsername ) )
	        {
		        GWUser oldestAdminUser = this.database.getUser(oldestAdminUsername);
	            this.emailManager.sendUpdateOrgUser( u.getEmail(), u.getUsername(), 
	            									 oldestAdminUser.getFullName(), 
	            									 oldestAdminUser.getEmail(), 
	            									 lang );
	            return;
	        }
	        this.emailManager.sendUpdateUser( u.getEmail(), u.getUsername(), lang );
		}
		
		/**
		 * Does nothing for a null user; the message carries the username, name parts, type, email,
		 * culture, denied-party status and date, and the customer-service disabled flag.
		 */
		private void broadcastUserSync(EsriIdSyncMessage.SyncType type, 
				GWUser u) {
			if(u==null) {return;}
			log.info(stringTable[53] + type.toString() + 
					stringTable[52] +u.getUsername());
			EsriIdSyncMessage m = EsriIdSyncMessage.newEsriIdSyncMessage(type, u.getUsername(), u.getFullName(), u.getFirstName(), u.getLastName(), u.getUserType(), u.getEmail(), u.getCulture(), u.getDeniedPartyStatus(), u.getDeniedPartyDate(), u.isCustomerServiceDisabled());
			this.esriSyncBroadcaster.broadcastMessage(m.toJobMessage());
		}
		
		public boolean isUserPasswordExpired(String username)
		{
			return this.database.isUserPasswordExpired(username);
		}
		
		/**
		 * Returns whether the database accepted the new expiration; null clears it.
		 */
		public boolean updateUserPasswordExpiration(String username, Date newExpiration)
		{
			return this.database.updateUserPasswordExpiration(username, newExpiration);
		}	
		
		/**
		 * Requires an existing new owner, then hands every item and then every owned group to
		 * them; failures surface as GWException rather than HttpException.
		 */
		public void reassignUser(GWUser user, String newUserOwner)
        {
		    try
		    {
		    	if(this.database.getUser(newUserOwner)==null)
		    	{
		            throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, 
		                                      stringTable[90], Messages.getString( stringTable[90] ) );
		    	}
		        List<GWItem> allUserContent = this.database.getAllUserContent(user.getUsername());
		        for( GWItem item : allUserContent )
		        {
		            // Passes null as the third argument of reassignItem.
		            this.content.reassignItem(item, newUserOwner, null);
		        }

		        List<GWGroup> allOwnedGroups = this.database.getUserOwnedGroups( user.getUsername() );
		        for( GWGroup grp : allOwnedGroups )
		        {
		            // Each group goes through reassignGroup, so the old owner stays in it as a
		            // regular member.
		            this.reassignGroup(grp, newUserOwner);
		        }
		        PortalLogger.log(Level.INFO, GWLogCode.ALL_ITEMS_AND_GROUPS_OWNED_BY_USER_REASSIGNED.params( user.getUsername(), newUserOwner) );
		    }
		    catch (Exception e)
		    {
		        PortalLogger.debug( e );
		        PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_REASSIGN_ALL_ITEMS_AND_GROUPS_OWNED_BY_USER.params( 
		                user.getUsername(), newUserOwner, e.getLocalizedMessage() ) );
		        GWMacros.throwIfHE( e );
		        throw new GWException(Messages.getMessage( stringTable[91], user.getUsername() ), e );
		    }
        }

        /**
         * Acts only when the stored record is not already admin-disabled: sets the flag, bumps the
         * session generation, logs, and turns off multi-factor authentication with admins
         * notified.
         */
        public void disableUser(GWUser user)
        {
            try
            {
            	// Reads the stored user, not the passed object, so a stale flag on the caller's
            	// copy cannot skip or repeat the steps.
            	if(!this.database.getUser( user.getUsername() ).isAccountAdminDisabled())
            	{
	                this.database.accountAdminDisableUser(user.getUsername(),true);
	                // The same call invalidateUserSessions makes, run right after the disable flag
	                // is set.
	                this.database.incrementUserSessionGeneration(user.getUsername());
	                PortalLogger.log( Level.INFO, GWLogCode.USER_DISABLED.params( user.getUsername() ));
	                // false marks this as not a user request, so disableMultiFactorAuth emails the
	                // account's MFA admins.
	                this.disableMultiFactorAuth( user.getUsername(), false );
            	}
            }
            catch (Exception e)
            {
                PortalLogger.debug( e );
                PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_DISABLE_USER.params( 
                        user.getUsername(), e.getLocalizedMessage() ) );
                GWMacros.throwIfHE( e );
                throw new GWException(Messages.getMessage( stringTable[35], user.getUsername() ), e );
            }
            
        }

        /**
         * Clears the admin-disabled flag only when it is set; sessions and multi-factor settings
         * are left as they are.
         */
        public void enableUser(GWUser user)
        {
            try
            {
            	if(this.database.getUser( user.getUsername() ).isAccountAdminDisabled())
            	{
	                this.database.accountAdminDisableUser( user.getUsername(),false);
	                PortalLogger.log( Level.INFO, GWLogCode.USER_ENABLED.params( user.getUsername() ));
            	}
            }
            catch (Exception e)
            {
                PortalLogger.debug( e );
                PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_ENABLE_USER.params( 
                        user.getUsername(), e.getLocalizedMessage() ) );
                GWMacros.throwIfHE( e );
                throw new GWException(Messages.getMessage( stringTable[37], user.getUsername() ), e );
            }
        }
        
        public void createNotification(GWEmail gwEmail)
        {
            this.notificationManager.sendNotificationByChannelType( gwEmail, NotificationChannelType.email );
        }

		/**
		 * Finds the request's account once and caches it in a request attribute; portal mode
		 * always uses the default account id, otherwise the host's url key.
		 */
		public GWAccount getRequestAccount(HttpServletRequest httpReq)
		{
			final String sessionKey = stringTable[83];
			GWAccount org = (GWAccount)httpReq.getAttribute(sessionKey);
			if(org!=null)
			{
				return org;
			}

			if(this.portal) {
				String defaultAccountId = this.defaultPortalAccountId;
				org = this.database.getAccount(defaultAccountId);
			} 
			else 
			{
				String urlKey = this.getUrlKey(httpReq);
				// A host that does not end with the base yields no key, so no account is looked
				// up.
				org = (urlKey==null)?null:this.database.getAccountByUrlKey(urlKey);
			}
			// Only a found account is cached, so a request with none repeats the lookup on every
			// call.
			if(org!=null)
			{
				httpReq.setAttribute(sessionKey,org);
			}
			return org;
		}
		
		public String getUrlKey(HttpServletRequest httpReq)
		{
            // Removes the base text from the server name and returns the rest as the url key; null
            // when the name does not end with the base.
            if(httpReq.getServerName().endsWith(this.orgUrlBase) ){
                return httpReq.getServerName().replace(""+this.orgUrlBase, "");
            }else{
                return null;
            }

		}
		
		/**
		 * Caches the resolved user in a request attribute; an unknown or absent username returns
		 * null and is not cached.
		 */
		public GWUser getRequestUser(HttpServletRequest httpReq, GWRequest greq)
		{
			if(httpReq.getAttribute( stringTable[98] )!=null)
			{
				return (GWUser)httpReq.getAttribute( stringTable[98] );
			}
            if(greq.getUsername()!=null){
                GWUser user = this.getUser(greq.getUsername());
                if(user!=null){
                	httpReq.setAttribute( stringTable[98], user);
                    return user;
                }
            }
			return null;
		}
		
		/**
		 * Builds the accessor from the request's user and registered app and caches it even when
		 * both are null, so later calls in the same request reuse it.
		 */
		public GWAccessor getRequestAccessor(HttpServletRequest httpReq, GWRequest greq)
		{
			final String sessionKey = stringTable[14];
			if(httpReq.getAttribute( sessionKey )!=null)
			{
				return (GWAccessor)httpReq.getAttribute( sessionKey );
			}
			
			String uname = greq.getUsername();
			GWUser user = null;
			if(uname!=null)
			{
				user = this.database.getUser( uname );
			}
			
			// A weak token ignores the client id, so no registered app is attached.
			String clientId = greq.isWeakToken()?null:greq.getClientId();
			GWRegisteredApp app = null;
			if(clientId!=null)
			{
				app = this.database.getRegisteredAppByClientId(clientId);
			}
            GWAccessor accessor = new GWAccessor(user, app); 
			httpReq.setAttribute( sessionKey, accessor );
			return accessor;
		}

		/**
		 * True when no url key was given; otherwise the user must exist and belong to an existing
		 * account whose url key equals the given one ignoring case.
		 */
		public boolean orgUrlKeyMatches(String uname, String urlKey)
		{
		    if(urlKey==null){
		        return true;
		    }else if(uname==null){
		        return false;
		    }
		    
		    GWUser userOfRequest = this.database.getUser(uname);
		    if(userOfRequest==null){
		        return false;
		    }else{
		        String orgId = userOfRequest.getAccountId();
		        if(orgId==null){
		            return false;
		        }else{
		            GWAccount org = this.database.getAccount(orgId);
		            if(org==null){
		                return false;
		            }else{
		                return urlKey.equalsIgnoreCase( org.getUrlKey() );
		            }
		        }
		    }
		}
		
		/**
		 * Bumps the user's session generation, the same step disableUser uses.
		 */
		public boolean invalidateUserSessions( String uname )
		{
		    return this.database.incrementUserSessionGeneration(uname);
		}
		
        /**
         * Passes when there is no featured id or no configured type; otherwise the item must exist
         * and its type must equal featuredItemsType exactly.
         */
        protected boolean validateFeaturedItemsId( GWGroup g )
        {
            String featuredId = g.getFeaturedItemsId();
            if(!GWUtil.isEmpty(featuredId) && this.featuredItemsType!=null){
                GWItemInfo item = this.content.getItemInfo( featuredId );
                if(item!=null && item.getType().equals( this.featuredItemsType)){
                    return true;
                }
                return false;
            }
            return true;
        }
        
        /**
         * Emails every username tied to the address; when none match, nothing is sent and the
         * caller gets no error.
         */
        public void forgotUsername( String emailAddress )
        {
            List<String> usernames = this.database.getUsernamesForEmail(emailAddress);
            if(!GWUtil.isEmptyCollection( usernames )){
                this.emailManager.sendForgotUsername(emailAddress, usernames, stringTable[50]);
            }
        }
		
		/**
		 * Checks the user's code against the secret key with a new authenticator.
		 */
		public final boolean validateMultiFactorAuth( String secretKey, int userCode )
		{
			GWMfaAuthenticator authenticator = new GWMfaAuthenticator();
			
			return authenticator.authorize( secretKey, userCode );
		}
		
		/**
		 * Turns multi-factor authentication off for every user of the account who has it and
		 * returns their names so the caller can notify them.
		 */
		public List<String> deleteAccountMfa( String accountId )
		{
			List<String> usernames = this.database.getMultiFactorUsers( accountId );
			
			this.database.disableMultiFactorAuth( accountId, usernames );
			
			return usernames;
		}
		
		/**
		 * Returns an empty list when the account has MFA disabled or lists no MFA admins;
		 * otherwise one looked-up user per listed admin id.
		 */
		private List<GWUser> getMfaAdminUsers( String accountId )
		{
			List<GWUser> users = new ArrayList<GWUser>();
			
			GWAccount org = this.database.getAccount(accountId);
			if( !org.isMfaEnabled() || 
				GWUtil.isEmptyCollection( org.getMfaAdmins() ) )
			{
				return users;
			}
			for( String adminId : org.getMfaAdmins() )
			{
				users.add( this.getUser( adminId ) );
			}
			return users;
		}
		
		/**
		 * Requires a correct security answer, then emails the account's MFA admins a request to
		 * disable; users with no account or MFA already off return without email.
		 */
		public void disableMfaRequest( GWUser user, String securityAnswer )
		{
			if( GWUtil.isEmpty( securityAnswer ) )
			{
				throw new HttpException( HttpServletResponse.SC_BAD_REQUEST,
						stringTable[49], 
						Messages.getString( stringTable[49] ) );
			}

			if( !this.database.validateUserSecurityAnswer( user.getUsername(), securityAnswer ) )
			{
				throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, 
						stringTable[51], 
						Messages.getString( stringTable[51] ) );
			}
			if( user.getAccountId() == null ||
				!user.isMfaEnabled() )
			{
				return;
			}
			List<GWUser> admins = this.getMfaAdminUsers( user.getAccountId() );
			
			this.emailManager.sendDisableMfaRequest( admins, user, stringTable[50] );
		}		
		
		/**
		 * Stores the secret before setting the enabled flag.
		 */
		public void enableMultiFactorAuth( String uname, GWUserMfa mfa )
		{
		    this.database.saveMultiFactorAuthCredentials( uname, mfa.getSecretKey() );
		    this.database.enableMultiFactorAuth( uname, true );
		}
		
		/**
		 * Does nothing when MFA is already off; otherwise clears the flag and the stored secret,
		 * and notifies the MFA admins unless the user asked for it.
		 */
		public void disableMultiFactorAuth( String uname, boolean isUserRequest )
		{
		    GWUser user = this.getUser( uname );
		    if( !user.isMfaEnabled() )
		    {
		    	return;
		    }
		    this.database.enableMultiFactorAuth( uname, false );
		    this.database.saveMultiFactorAuthCredentials( uname, null );
		    if( !isUserRequest )
		    {
		    	List<GWUser> mfaAdminUsers = this.getMfaAdminUsers( user.getAccountId() );
		    	this.notifyMfaDisabled(user, mfaAdminUsers);
		    }
		}
		
		/**
		 * Looks up each admin once and sends one notification per listed user with the same admin
		 * list.
		 */
		public void notifyMfaDisabled( List<String> usernames, List<String> admins )
		{
			List<GWUser> adminUsers = new ArrayList<>();
			for( String adminId : admins )
			{
				adminUsers.add( this.getUser( adminId ) );
			}
			for( String uname : usernames )
			{
				this.notifyMfaDisabled(this.getUser( uname ), adminUsers);
			}
		}
		
		public void notifyMfaDisabled( GWUser user, List<GWUser> admins )
		{
               emailManager.sendMfaDisabled(user, admins, stringTable[50]);
		}
		
		public GWUserMfa generateMultiFactorAuthKey()
		{
		    GWMfaAuthenticator gwa = new GWMfaAuthenticator();
		    GWMfaAuthenticatorKey key = gwa.createCredentials();
		    return new GWUserMfa( key.getKey() );
		}
		
		/**
		 * No stored key, or an empty one, means MFA is not set up and gives null.
		 */
		public GWUserMfa getUserMultiFactorAuth( String uname )
		{
		    String key = this.database.getMultiFactorAuthSecretKey( uname );
		    return ( GWUtil.isEmpty(key) )?null:new GWUserMfa( key );
		}
		
		/**
		 * Substitutes defaults from the string table for a null org or issuer, renders the
		 * assembled text as a 150 by 150 QR image, and returns it Base64-encoded after the
		 * stringTable[24] prefix.
		 */
		public String generateQRCode(String uname, String key, String org, String issuer )
		{
		    if(org==null){
		        org = stringTable[28];
		    }
		    if(issuer==null){
		        issuer = stringTable[23];
		    }
		    MfaQRGenerator mfaQR = new MfaQRGenerator( 150, 150 );
		    byte[] image = mfaQR.generateImage( stringTable[25]+uname+""+org+stringTable[26]+key+stringTable[27]+issuer );
		    return stringTable[24] + Base64.encode( image );
		}

		public boolean deleteOldPasswordHistory(String username, Integer historyCount)
		{
			return this.database.deleteOldPasswordHistory(username, historyCount);
		}
		
		/**
		 * The last-login pool is stopped only when portal is false; shutdownNow also drops writes
		 * still queued.
		 */
		public void destroy()
		{
		        if(!portal){
                   lastLoginExecutorService.shutdownNow();
        		}
		}
		
        /**
         * The item type a group's featured-items id must point to; null turns that check off.
         */
        public void setFeaturedItemsType(String featuredItemsType)
        {
            this.featuredItemsType = featuredItemsType;
        }
        
        public void setPreferredViewValues(List<String> preferredViewValues)
        {
            this.preferredViewValues = preferredViewValues;
        }
        
        public void setClientAppsValues(List<String> clientAppsValues)
        {
            this.clientAppsValues = clientAppsValues;
        }
		
		public void setContent(GWContent content)
		{
			this.content = content;
		}
		
		public void setDatabase(GWDatabase database)
		{
			this.database = database;
		}
		
		public void setSearch(GWSearch search)
		{
			this.search = search;
		}
		
	    public void setRelationSearch( GWRelationSearch relationSearch )
	    {
	        this.relationSearch = relationSearch;
	    }
	    
		public void setGroupSearch(GWGroupSearch groupSearch)
		{
			this.groupSearch = groupSearch;
		}
		
	    public void setUserSearch( GWUserSearch userSearch )
	    {
	        this.userSearch = userSearch;
	    }	    
		
		public void setObjectStore(IObjectStore objectStore)
		{
			this.objectStore = objectStore;
		}
		
		public void setImageManager( ImageManager im )
		{
			this.imageManager = im;
		}

		public void setNotificationManager(NotificationManager notificationManager)
		{
			this.notificationManager = notificationManager;
		}
	
		public void setInvitationManager(InvitationManager invitationManager)
		{
			this.invitationManager = invitationManager;
		}
		
		public void setEmailManager(EmailManager emailManager)
		{
			this.emailManager = emailManager;
		}
		
		public void setAccounts(GWAccounts accounts)
		{
			this.accounts = accounts;
		}
		
		/**
		 * Host suffix used by getUrlKey; only read when portal is false.
		 */
		public void setOrgUrlBase(String orgUrlBase)
		{
			this.orgUrlBase = orgUrlBase;
		}
		
		public void setSecurityPermissions(GWSecurityPermissions securityPermissions)
		{
		    this.securityPermissions = securityPermissions;
		}

		public void setEsriSyncBroadcaster(JobMessageBroadcaster esriSyncBroadcaster)
		{
			this.esriSyncBroadcaster = esriSyncBroadcaster;
		}

		public JobMessageBroadcaster getJobMessageBroadcaster()
		{
			return this.jobMessageBroadcaster;
		}
		
		/**
		 * Null turns off the job messages sent by group and user methods.
		 */
		public void setJobMessageBroadcaster(JobMessageBroadcaster jobMessageBroadcaster)
		{
			this.jobMessageBroadcaster = jobMessageBroadcaster;
		}

		/**
		 * Null turns off open-data group broadcasts.
		 */
		public void setPublicItemsBroadcaster( PublicItemsBroadcaster publicItemsBroadcaster )
		{
			this.publicItemsBroadcaster = publicItemsBroadcaster;
		}

		/**
		 * Switches account resolution to the default account id and keeps destroy from stopping
		 * the last-login pool.
		 */
		public void setPortal(boolean portal) {
			this.portal = portal;
		}
		
		public void setDefaultPortalAccountId(String defaultPortalAccountId) {
			this.defaultPortalAccountId = defaultPortalAccountId;
		}

		public GWAccounts getAccounts() {
			return accounts;
		}

    /**
     * Message keys, log prefixes and other constants, filled once when the class is initialized
     * and read by index throughout.
     */
    private static final String[] stringTable;

    static
    {
        int[] key = { 106, 112, 96, 68, 21 };
        // Sized 103 because the methods above read indexes 0 through 102.
        stringTable = new String[103];
        for( int i = 0; i < stringTable.length; i++ )
        {
            stringTable[i] = decode( "", key );
        }
    }

    // Stored strings are masked with a repeating five-value XOR key
    private static String decode( String s, int[] key )
    {
        char[] chars = s.toCharArray();
        for( int i = 0; i < chars.length; i++ )
        {
            // The key index wraps with i % 5, so each key array must hold at least five values;
            // both arrays passed here do.
            chars[i] = (char) ( chars[i] ^ key[i % 5] );
        }
        // Interning returns the canonical instance, so equal results share one String object.
        return new String( chars ).intern();
    }
}
