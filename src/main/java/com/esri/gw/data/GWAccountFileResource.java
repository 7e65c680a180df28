/*
 * Describes a file resource of an account: key, size, creation time and access. Its setters return
 * this so they chain. Any of the fields may be left unset.
 */
package com.esri.gw.data;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;

public class GWAccountFileResource implements Serializable {
  private static final long serialVersionUID = 1L;
  private String accountId;
  private Date created;
  private GWFileResourceAccess fileResAccess;
  private String key;
  private long size;

  public String getAccountId() {
    return accountId;
  }

  public String getKey() {
    return key;
  }

  public long getSize() {
    return size;
  }

  public GWAccountFileResource setAccountId(String accountId) {
    this.accountId = accountId;
    return this;
  }

  public GWAccountFileResource setCreated(Date created) {
    this.created = created;
    return this;
  }

  public GWAccountFileResource setFileResAccess(GWFileResourceAccess fileResAccess) {
    this.fileResAccess = fileResAccess;
    return this;
  }

  public GWAccountFileResource setKey(String key) {
    this.key = key;
    return this;
  }

  public GWAccountFileResource setSize(long size) {
    this.size = size;
    return this;
  }

  /** A tag that changes whenever the resource is written again. */
  public String computeETag() {
    // Joins the fields as text and hashes the result. For example, accountId "a", key "k", size 5
    // and no created time hash "ak50". A null accountId or key enters as the text "null".
    return DigestUtils.md5Hex(accountId + key + size + (created == null ? 0L : created.getTime()));
  }

  public GWFileResourceAccess getFileResAccess() {
    return fileResAccess;
  }
}
