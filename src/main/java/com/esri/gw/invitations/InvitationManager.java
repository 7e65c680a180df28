/*
 * Creates, looks up, accepts, approves and deletes invitations, storing them through the database
 * and carrying out their joins through the community for groups and the accounts for
 * organizations. Each create method builds the record with create and stores it with save; the
 * e-mail variants send the mail only after that, so a store failure sends nothing, while a mail
 * failure, which EmailManager logs, leaves the invitation stored. Accepting either joins at once
 * or records the acceptance for approveInvitation to finish, and a join deletes the invitation so
 * it is used once. The four collaborators come through the setters and must all be set before use.
 */
package com.esri.gw.invitations;

import com.esri.gw.GWException;
import com.esri.gw.HttpException;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.community.GWCommunity;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWInvitation;
import com.esri.gw.data.GWInvitation.GWInvitationRole;
import com.esri.gw.data.GWInvitation.GWInvitationTargetType;
import com.esri.gw.data.GWInvitation.GWInvitationType;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.notification.EmailManager;
import com.esri.gw.util.GWUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.time.DateUtils;

/**
 * The invitations to join a group or an organization, of a user or of an e-mail address (which gets the
 * invitation by mail). An invitation that must be approved is only marked accepted until an admin approves it;
 * otherwise accepting it adds the user to its group (through the community) or organization (through the accounts).
 */
public class InvitationManager
{
	private GWDatabase database;
	private EmailManager emailManager;
	private GWCommunity community;
	private GWAccounts accounts;

	public GWInvitation getInvitation( String invitationId )
	{
		return this.database.getInvitation( invitationId );
	}

	public GWInvitation getInvitationByUserAndTarget( String username, String targetId )
	{
		return this.database.getInvitationByUserAndTarget( username, targetId );
	}

	public List<GWInvitation> getInvitationsToUser( String username, int start, int num )
	{
		return this.database.getInvitationsToUser( username, start, num );
	}

	/**
	 * Sorting and paging are passed to the database as given; getNumInvitationsForTarget gives the
	 * total to page over.
	 */
	public List<GWInvitation> getInvitationsForTarget( String targetId, GWInvitationTargetType targetType, int start, int num, String sortField, boolean desc )
	{
		return this.database.getInvitationsForTarget( targetId, targetType, start, num, sortField, desc );
	}

	public int getNumInvitationsForTarget( String targetId, GWInvitationTargetType targetType )
	{
		return this.database.getNumInvitationsForTarget( targetId, targetType );
	}

	public void deleteInvitation( String invitationId )
	{
		this.database.deleteInvitation( invitationId );
	}

	public void deleteInvitationsForTarget( String targetId, GWInvitationTargetType targetType )
	{
		this.database.deleteInvitationsForTarget( targetId, targetType );
	}

	public void createGroupInvitationByUser( GWGroup g, String fromUsername, String username, GWInvitationRole role, boolean mustApprove, int expirationDays )
	{
		// The invitation names the user directly and keeps the default user type; no mail is sent,
		// it is only stored.
		save( create( g.getGroupId(), GWInvitationTargetType.group, fromUsername, role, mustApprove, expirationDays ).setUsername( username ) );
	}

	public void createGroupInvitationByEmail( GWGroup g, String fromUsername, String email, GWInvitationRole role, String subject, String text, String html, boolean mustApprove, int expirationDays )
	{
		GWInvitation invitation = create( g.getGroupId(), GWInvitationTargetType.group, fromUsername, role, mustApprove, expirationDays );
		// Saved before mailing: if createInvitation fails, save throws and no mail goes out. The
		// address replaces the username, and the null password keeps any password out of the mail.
		save( invitation.setEmail( email ).setType( GWInvitationType.email ) );
		this.emailManager.sendInvitation( invitation, g.getTitle(), null, subject, text, html );
	}

	public void createAccountInvitationByUser( GWAccount account, String fromUsername, String username, GWUserRole role, boolean mustApprove, int joinDays )
	{
		// accountRole maps the user role to an invitation role; joinDays sets the expiration as in
		// create.
		save( create( account.getId(), GWInvitationTargetType.account, fromUsername, accountRole( role ), mustApprove, joinDays ).setUsername( username ) );
	}

	public void createAccountInvitationByEmail( GWAccount account, String fromUsername, String email, GWUserRole role, String subject, String text, String html, boolean mustApprove, int joinDays )
	{
		GWInvitation invitation = create( account.getId(), GWInvitationTargetType.account, fromUsername, accountRole( role ), mustApprove, joinDays );
		save( invitation.setEmail( email ).setType( GWInvitationType.email ) );
		this.emailManager.sendInvitation( invitation, account.getName(), null, subject, text, html );
	}

	/** Invites a user who was just registered, by mail, with the password the user was given. */
	public void createAccountInvitationForUserByEmail( GWAccount account, String fromUsername, String password, GWUser user, GWUserRole role, String subject, String text, String html, boolean mustApprove, int joinDays )
	{
		GWInvitation invitation = create( account.getId(), GWInvitationTargetType.account, fromUsername, accountRole( role ), mustApprove, joinDays );
		// Unlike the other e-mail invitations, this one records both the new user's username and
		// address, so the user is known before accepting; the password goes only into the mail,
		// never into the invitation.
		save( invitation.setUsername( user.getUsername() ).setEmail( user.getEmail() ).setType( GWInvitationType.email ) );
		this.emailManager.sendInvitation( invitation, account.getName(), password, subject, text, html );
	}

	public void acceptInvitation( GWUser user, GWInvitation invitation )
	{
		// An invitation needing approval is not joined here: it records who accepted it (an e-mail
		// invitation has no username until now) and when, and waits for approveInvitation.
		if( invitation.isMustApprove() )
		{
			invitation.setUsername( user.getUsername() ).setAccepted( true ).setDateAccepted( new Date() );
			this.database.updateInvitation( invitation );
			return;
		}
		// Otherwise the user joins at once, which deletes the invitation; a group that refuses the
		// user makes join throw a 400.
		join( invitation, user.getUsername() );
	}

	/** Approves the invitation: the user who accepted it joins; one not accepted yet no longer needs approval. */
	public void approveInvitation( String invitationId )
	{
		GWInvitation invitation = this.database.getInvitation( invitationId );
		if( invitation == null )
		{
			throw new HttpException( HttpServletResponse.SC_NOT_FOUND, "No invitation " + invitationId );
		}
		// Once accepted, the username stored by acceptInvitation is the one that joins.
		if( invitation.isAccepted() )
		{
			join( invitation, invitation.getUsername() );
			return;
		}
		// Not accepted yet: clearing the flag lets a later acceptInvitation join directly instead
		// of waiting for a second approval.
		invitation.setMustApprove( false );
		this.database.updateInvitation( invitation );
	}

	// adds the user to the target of the invitation, which is then used up
	private void join( GWInvitation invitation, String username )
	{
		if( invitation.getTargetType() == GWInvitationTargetType.group )
		{
			GWGroup g = this.database.getGroup( invitation.getTargetId() );
			// Copied into ArrayLists so addUsers gets modifiable lists rather than the fixed-size
			// view of Arrays.asList.
			List<String> users = new ArrayList<String>( Arrays.asList( username ) );
			List<String> none = new ArrayList<String>();
			boolean asAdmin = invitation.getRole() == GWInvitationRole.admin;
			// An admin invitation passes the user in the second argument and an empty list in the
			// third, any other role the reverse; a non-empty result means the user was not added,
			// and throwing here leaves the invitation stored.
			if( !this.community.addUsers( g, asAdmin ? users : none, asAdmin ? none : users ).isEmpty() )
			{
				throw new HttpException( HttpServletResponse.SC_BAD_REQUEST, username + " can not join the group " + g.getGroupId() );
			}
		}
		else
		{
			// Only an account_admin invitation role gives account_admin; every other role, a group
			// role included, gives account_user.
			this.accounts.addUser( this.accounts.getAccount( invitation.getTargetId() ), username,
					invitation.getRole() == GWInvitationRole.account_admin ? GWUserRole.account_admin : GWUserRole.account_user );
		}
		// Reached only after the join; a refused group join throws before this, so the invitation
		// survives for another try.
		this.database.deleteInvitation( invitation.getId() );
	}

	private static GWInvitationRole accountRole( GWUserRole role )
	{
		// Constant-first equals maps a null role to account_user, as it does any role other than
		// account_admin.
		return GWUserRole.account_admin.equals( role ) ? GWInvitationRole.account_admin : GWInvitationRole.account_user;
	}

	// a new invitation of a user (by default); expires after the days given, when more than none
	private static GWInvitation create( String targetId, GWInvitationTargetType targetType, String fromUsername, GWInvitationRole role, boolean mustApprove, int days )
	{
		Date now = new Date();
		// Each setter returns the invitation, so callers chain setEmail or setType onto the
		// result. Example: days = 14 gives an expiration 14 days after now; days = 0 or -1 gives
		// null.
		return new GWInvitation().setId( GWUtil.getUniqueId() ).setTargetId( targetId ).setTargetType( targetType )
				.setFromUsername( fromUsername ).setRole( role ).setMustApprove( mustApprove ).setType( GWInvitationType.user )
				.setCreated( now ).setExpiration( days > 0 ? DateUtils.addDays( now, days ) : null );
	}

	private void save( GWInvitation invitation )
	{
		// A false result becomes a GWException naming the id, so the calling create method stops
		// before any mail is sent.
		if( !this.database.createInvitation( invitation ) )
		{
			throw new GWException( "The invitation " + invitation.getId() + " was not saved" );
		}
	}

	public void setDatabase( GWDatabase database )
	{
		this.database = database;
	}

	public void setEmailManager( EmailManager emailManager )
	{
		this.emailManager = emailManager;
	}

	public void setCommunity( GWCommunity community )
	{
		this.community = community;
	}

	public void setAccounts( GWAccounts accounts )
	{
		this.accounts = accounts;
	}
}
