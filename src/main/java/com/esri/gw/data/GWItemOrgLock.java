/*
 * Holds a lock record's account, item, lock id, timestamp and purchaser account; it has getters
 * only, with no setters and no constructor that takes values.
 */
package com.esri.gw.data;

import java.io.Serializable;
import java.util.Date;

public class GWItemOrgLock implements Serializable {
  private static final long serialVersionUID = 1L;
  private String accountId;
  private String itemId;
  private String lockId;
  private Date lockTimestamp;
  private String purchaserAccountId;

  public String getAccountId() {
    return accountId;
  }

  public String getItemId() {
    return itemId;
  }

  public String getLockId() {
    return lockId;
  }

  public Date getLockTimestamp() {
    return lockTimestamp;
  }

  public String getPurchaserAccountId() {
    return purchaserAccountId;
  }
}
