/*
 * Pairs an account with a JSON object of account settings and writes both under the keys account
 * and accountSettings.
 */
package com.esri.gw.data;

import com.esri.gw.util.json.JSONObject;

import java.io.Serializable;

public class GWListingAccount implements Serializable {
  private static final long serialVersionUID = 1L;
  private JSONObject accountSettings;
  private GWAccount account;

  public GWAccount getAccount() {
    return account;
  }

  public GWListingAccount setAccountSettings(JSONObject accountSettings) {
    this.accountSettings = accountSettings;
    return this;
  }

  public GWListingAccount(GWAccount account) {
    this.account = account;
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    // The constructor does not check its argument, so a null account throws NullPointerException
    // here.
    json.put("account", account.toListingJson());
    json.put("accountSettings", accountSettings);
    return json;
  }
}
