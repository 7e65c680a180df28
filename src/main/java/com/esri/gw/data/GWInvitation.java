/*
 * Bundles the data of one invitation: who sent it and to whom, the target and what kind of target
 * it is, the role it carries, and its approval, acceptance and date fields. Three nested enums
 * hold the allowed roles, invitation types and target types. Every field has a getter and a
 * chained setter, and no field is checked against the others.
 */
package com.esri.gw.data;

import java.io.Serializable;
import java.util.Date;

public class GWInvitation implements Serializable {
  private static final long serialVersionUID = 1L;
  private String id;
  /**
   * Set independently of type: nothing here requires a username for user invitations or an email
   * for email invitations.
   */
  private String username;
  private String fromUsername;
  private String targetId;
  private String email;
  private GWInvitationRole role;
  private Date created;
  /**
   * mustApprove and accepted default to false. accepted and dateAccepted are set separately, so
   * one can change without the other.
   */
  private boolean mustApprove;
  private boolean accepted;
  private Date dateAccepted;
  /**
   * Only stored; nothing here compares it with the current time.
   */
  private Date expiration;
  private GWInvitationType type;
  private GWInvitationTargetType targetType;

  public enum GWInvitationRole {
    /**
     * The constant names are lower case with underscores, and they are exactly what
     * getFriendlyName returns.
     */
    member, admin, account_user, account_admin;

    /**
     * Returns name() unchanged; for example, account_admin gives "account_admin".
     */
    public String getFriendlyName() {
      return name();
    }
  }

  /**
   * The names are lower case, so name() gives the same text as the constant; for example, group
   * gives "group".
   */
  public enum GWInvitationType { user, email }

  public enum GWInvitationTargetType { account, group }

  public String getId() {
    return id;
  }

  public GWInvitation setId(String id) {
    this.id = id;
    return this;
  }

  public String getUsername() {
    return username;
  }

  public GWInvitation setUsername(String username) {
    this.username = username;
    return this;
  }

  public String getFromUsername() {
    return fromUsername;
  }

  public GWInvitation setFromUsername(String fromUsername) {
    this.fromUsername = fromUsername;
    return this;
  }

  public String getTargetId() {
    return targetId;
  }

  public GWInvitation setTargetId(String targetId) {
    this.targetId = targetId;
    return this;
  }

  public String getEmail() {
    return email;
  }

  public GWInvitation setEmail(String email) {
    this.email = email;
    return this;
  }

  public GWInvitationRole getRole() {
    return role;
  }

  public GWInvitation setRole(GWInvitationRole role) {
    this.role = role;
    return this;
  }

  public Date getCreated() {
    return created;
  }

  public GWInvitation setCreated(Date created) {
    this.created = created;
    return this;
  }

  public boolean isMustApprove() {
    return mustApprove;
  }

  public GWInvitation setMustApprove(boolean mustApprove) {
    this.mustApprove = mustApprove;
    return this;
  }

  public boolean isAccepted() {
    return accepted;
  }

  public GWInvitation setAccepted(boolean accepted) {
    this.accepted = accepted;
    return this;
  }

  public Date getDateAccepted() {
    return dateAccepted;
  }

  public GWInvitation setDateAccepted(Date dateAccepted) {
    this.dateAccepted = dateAccepted;
    return this;
  }

  public Date getExpiration() {
    return expiration;
  }

  public GWInvitation setExpiration(Date expiration) {
    this.expiration = expiration;
    return this;
  }

  public GWInvitationType getType() {
    return type;
  }

  public GWInvitation setType(GWInvitationType type) {
    this.type = type;
    return this;
  }

  public GWInvitationTargetType getTargetType() {
    return targetType;
  }

  public GWInvitation setTargetType(GWInvitationTargetType targetType) {
    this.targetType = targetType;
    return this;
  }
}
