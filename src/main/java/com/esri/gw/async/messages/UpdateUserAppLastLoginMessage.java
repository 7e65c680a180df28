/*
 * Records that a user logged in to the app of an item provision, as an UPDATE_USER_APP_LAST_LOGIN
 * job message. The factory copies the item id and purchaser account id out of the provision and
 * turns the login date into milliseconds. toJson puts the four values under their named fields,
 * and toJobMessage wraps that object.
 */
package com.esri.gw.async.messages;

import com.esri.gw.async.JobMessage;
import com.esri.gw.async.JobMessageType;
import com.esri.gw.async.SimpleJobMessage;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.json.JSONObject;

import java.util.Date;

/**
 * Asks for the last login of a user to the app of an item provision to be recorded.
 */
public class UpdateUserAppLastLoginMessage {
  // the names of its JSON fields (kept hidden)
  private static final String ITEM_ID_FIELD = "";
  /**
   * These are the JSON field names that toJson writes under, so a reader of this message must look
   * the values up by the same names.
   */
  private static final String PURCHASER_ACCOUNT_ID_FIELD = "";
  private static final String USERNAME_FIELD = "";
  private static final String LAST_LOGIN_FIELD = "";

  private String itemId;
  private String purchaserAccountId;
  private String username;
  private long lastLogin;

  public static UpdateUserAppLastLoginMessage newUpdateUserAppLastLoginMessage(GWItemProvision itemProvision, String username, Date lastLogin) {
    UpdateUserAppLastLoginMessage message = new UpdateUserAppLastLoginMessage();
    message.itemId = itemProvision.getItemId();
    message.purchaserAccountId = itemProvision.getPurchaserAccountId();
    message.username = username;
    // The date is held as milliseconds from GWUtil.datemillis, so the JSON carries a number rather
    // than a date.
    message.lastLogin = GWUtil.datemillis(lastLogin);
    return message;
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    json.put(ITEM_ID_FIELD, this.itemId);
    json.put(PURCHASER_ACCOUNT_ID_FIELD, this.purchaserAccountId);
    json.put(USERNAME_FIELD, this.username);
    json.put(LAST_LOGIN_FIELD, this.lastLogin);
    return json;
  }

  public JobMessage toJobMessage() {
    return new SimpleJobMessage(JobMessageType.UPDATE_USER_APP_LAST_LOGIN, this.toJson());
  }
}
