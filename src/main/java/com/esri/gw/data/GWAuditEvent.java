/*
 * Holds the fields of one audit event as nullable strings plus a creation Date. Each field has a
 * getter and a setter that returns this for chaining. No field is checked or given a default, so
 * an event built with only some of the setters keeps null in the others.
 */
package com.esri.gw.data;

import java.io.Serializable;
import java.util.Date;

public class GWAuditEvent implements Serializable {
  private static final long serialVersionUID = 1L;
  private String action;
  private String actor;
  /**
   * Free-form text; the class sets no limit on its size or format.
   */
  private String data;
  private String id;
  private String idType;
  private String ip;
  private String orgId;
  private String owner;
  private String reqId;
  private String request;
  /**
   * The Date is shared by reference through both setCreated and getCreated, so changing it after
   * either call changes the event as well.
   */
  private Date created;

  public String getAction() {
    return action;
  }

  public String getActor() {
    return actor;
  }

  public Date getCreated() {
    return created;
  }

  public String getData() {
    return data;
  }

  public String getId() {
    return id;
  }

  public String getIdType() {
    return idType;
  }

  public String getIp() {
    return ip;
  }

  public String getOrgId() {
    return orgId;
  }

  public String getOwner() {
    return owner;
  }

  public String getReqId() {
    return reqId;
  }

  public String getRequest() {
    return request;
  }

  public GWAuditEvent setAction(String action) {
    this.action = action;
    return this;
  }

  public GWAuditEvent setActor(String actor) {
    this.actor = actor;
    return this;
  }

  public GWAuditEvent setData(String data) {
    this.data = data;
    return this;
  }

  public GWAuditEvent setId(String id) {
    this.id = id;
    return this;
  }

  public GWAuditEvent setIdType(String idType) {
    this.idType = idType;
    return this;
  }

  public GWAuditEvent setIp(String ip) {
    this.ip = ip;
    return this;
  }

  public GWAuditEvent setOrgId(String orgId) {
    this.orgId = orgId;
    return this;
  }

  public GWAuditEvent setOwner(String owner) {
    this.owner = owner;
    return this;
  }

  public GWAuditEvent setReqId(String reqId) {
    this.reqId = reqId;
    return this;
  }

  public GWAuditEvent setRequest(String request) {
    this.request = request;
    return this;
  }

  public GWAuditEvent setCreated(Date created) {
    this.created = created;
    return this;
  }
}
