package com.esri.gw.events;

import com.esri.gw.data.GWAuditEvent;
import com.esri.gw.data.GWUser;
import com.esri.gw.db.DBAudit;
import com.esri.gw.db.GWDatabase;

import java.util.Date;
import java.util.List;

/**
 * The events of sharing items, kept in the audit store. Each is stored under the id of whom it concerns (the item,
 * a group, an organization), with the sharing user as actor and owner, the user's organization, and the other end
 * of the sharing as its data; their kinds and actions are names this code keeps hidden (empty).
 */
public class GWEvents
{
	private DBAudit audit;
	private GWDatabase database;

	/** For the shared item: one event for each group it went to, and one for the user's organization when it went there. */
	public void addShareMyItemEvents(String itemId, String username, List<String> groupIds, boolean sharedWithOrg, Date created)
	{
		String orgId = orgId(username);
		for(String groupId : groupIds)
			save(itemId, username, orgId, groupId, created);
		if(sharedWithOrg)
			save(itemId, username, orgId, orgId, created);
	}

	/** For each group: the item shared with it. */
	public void addShareItemWithGroupEvents(String itemId, String username, List<String> groupIds, Date created)
	{
		String orgId = orgId(username);
		for(String groupId : groupIds)
			save(groupId, username, orgId, itemId, created);
	}

	/** For the user's organization: the item shared with it. */
	public void addShareItemWithOrgEvents(String itemId, String username, Date created)
	{
		String orgId = orgId(username);
		save(orgId, username, orgId, itemId, created);
	}

	private void save(String id, String username, String orgId, String data, Date created)
	{
		audit.saveEvent(new GWAuditEvent().setId(id).setIdType("").setAction("").setActor(username).setOwner(username)
				.setOrgId(orgId).setData(data).setCreated(created));
	}

	private String orgId(String username)
	{
		GWUser user = database.getUser(username);
		return (user == null) ? null : user.getAccountId();
	}

	public void setAudit(DBAudit audit)
	{
		this.audit = audit;
	}

	public void setDatabase(GWDatabase database)
	{
		this.database = database;
	}
}
