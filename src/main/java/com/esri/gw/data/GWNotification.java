/*
 * Builds and holds notifications made of an id, a creation time, a type, a target with its target
 * type, and a free-form JSON data object. Each public create method chooses one GWNotificationType
 * and passes it to toUser. toUser fills in the user target, the current time and the group's id
 * and title, and leaves the id for callers to set.
 */
package com.esri.gw.data;

import com.esri.gw.util.json.JSONObject;

import java.io.Serializable;
import java.util.Date;

public class GWNotification implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Set by toUser to new Date(), which is the moment the factory runs.
   */
  private Date created;
  /**
   * From toUser it carries groupId and groupTitle, both taken from the group.
   */
  private JSONObject data;
  /**
   * No factory here sets it; callers assign it with setId.
   */
  private String id;
  private String target;
  private GWNotificationTargetType targetType;
  private GWNotificationType type;

  public Date getCreated() {
    return created;
  }

  public JSONObject getData() {
    return data;
  }

  public String getId() {
    return id;
  }

  public String getTarget() {
    return target;
  }

  public GWNotificationTargetType getTargetType() {
    return targetType;
  }

  public GWNotificationType getType() {
    return type;
  }

  public GWNotification setCreated(Date created) {
    this.created = created;
    return this;
  }

  public GWNotification setData(JSONObject data) {
    this.data = data;
    return this;
  }

  public GWNotification setId(String id) {
    this.id = id;
    return this;
  }

  public GWNotification setType(GWNotificationType type) {
    this.type = type;
    return this;
  }

  /**
   * The six create methods differ only in the notification type they pass to toUser.
   */
  public static GWNotification createGroupJoinNotification(String username, GWGroup group) {
    return toUser(username, GWNotificationType.group_join, group);
  }

  public static GWNotification createGroupApplicationAcceptedNotification(String username, GWGroup group) {
    return toUser(username, GWNotificationType.group_application_accepted, group);
  }

  public static GWNotification createGroupApplicationDeclinedNotification(String username, GWGroup group) {
    return toUser(username, GWNotificationType.group_application_declined, group);
  }

  public static GWNotification createUserInviteNotification(String username, GWGroup group) {
    return toUser(username, GWNotificationType.user_invite, group);
  }

  public static GWNotification createUserInvitationAcceptedNotification(String username, GWGroup group) {
    return toUser(username, GWNotificationType.user_invitation_accepted, group);
  }

  public static GWNotification createUserInvitationDeclinedNotification(String username, GWGroup group) {
    return toUser(username, GWNotificationType.user_invitation_declined, group);
  }

  /** A notification of the given type to one user about a group; its data names the group. */
  private static GWNotification toUser(String username, GWNotificationType type, GWGroup group) {
    JSONObject data = new JSONObject();
    // A null group throws NullPointerException here, before any notification is built.
    data.put("groupId", group.getGroupId());
    data.put("groupTitle", group.getTitle());
    // The target type is user on this path, and the id stays null.
    return new GWNotification().setTarget(username).setTargetType(GWNotificationTargetType.user)
        .setType(type).setCreated(new Date()).setData(data);
  }

  public GWNotification setTarget(String target) {
    this.target = target;
    return this;
  }

  public GWNotification setTargetType(GWNotificationTargetType targetType) {
    this.targetType = targetType;
    return this;
  }
}
