package com.esri.gw.notification;

import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWNotification;
import com.esri.gw.data.GWNotificationTargetType;
import com.esri.gw.data.GWNotificationType;
import com.esri.gw.data.GWUser;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.util.json.JSONObject;

import java.util.Date;

/**
 * A notification with the users it concerns looked up in the database: the user it is sent to
 * (its target) and the owner of the group named in its data.
 */
public class GWNotificationWrapper extends GWNotification
{
	private static final long serialVersionUID = 1L;

	private final transient GWDatabase database;

	public GWNotificationWrapper(String id, GWNotificationType type, String target, GWNotificationTargetType targetType,
		JSONObject data, Date created, GWDatabase database)
	{
		setId(id).setType(type).setTarget(target).setTargetType(targetType).setData(data).setCreated(created);
		this.database = database;
	}

	public GWUser getUser()
	{
		return database.getUser(getTarget());
	}

	public GWUser getGroupOwner()
	{
		final GWGroup group = database.getGroup(getData().optString("groupId", null));
		return (group == null) ? null : database.getUser(group.getOwner());
	}
}
