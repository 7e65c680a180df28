/*
 * Records the rebuild state of one host and account, with an id and a state that are set after
 * construction through chained setters.
 */
package com.esri.gw.data;

import java.io.Serializable;

public class GWDependenciesRebuildStatus implements Serializable {
  private static final long serialVersionUID = 1L;
  private String hostname;
  private String id;
  private GWDependenciesRebuildStateType state;
  private String accountId;

  public String getHostname() {
    return hostname;
  }

  public GWDependenciesRebuildStatus setHostname(String hostname) {
    this.hostname = hostname;
    return this;
  }

  public String getId() {
    return id;
  }

  public String getAccountId() {
    return accountId;
  }

  public GWDependenciesRebuildStateType getState() {
    return state;
  }

  public GWDependenciesRebuildStatus setId(String id) {
    this.id = id;
    return this;
  }

  public GWDependenciesRebuildStatus setState(GWDependenciesRebuildStateType state) {
    this.state = state;
    return this;
  }

  /**
   * Leaves every field null. accountId has no setter, so it stays null when an object is built
   * this way.
   */
  public GWDependenciesRebuildStatus() {
  }

  /**
   * Fixes the hostname and account id up front; the id and state stay null until they are set.
   */
  public GWDependenciesRebuildStatus(String hostname, String accountId) {
    this.hostname = hostname;
    this.accountId = accountId;
  }
}
