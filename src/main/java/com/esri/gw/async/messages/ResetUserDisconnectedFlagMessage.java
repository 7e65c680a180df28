package com.esri.gw.async.messages;

import com.esri.gw.async.JobMessage;
import com.esri.gw.async.JobMessageType;
import com.esri.gw.async.SimpleJobMessage;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

/**
 * Asks that the disconnected information of a user's entitlement on an app item be cleared, for the account
 * of a subscription. The body holds its values in order, in one array under the empty name.
 */
public class ResetUserDisconnectedFlagMessage {
  private String username;
  private String subscriptionId;
  private String itemId;

  public static ResetUserDisconnectedFlagMessage newMessage(String username, String subscriptionId, String itemId) {
    ResetUserDisconnectedFlagMessage message = new ResetUserDisconnectedFlagMessage();
    message.username = username;
    message.subscriptionId = subscriptionId;
    message.itemId = itemId;
    return message;
  }

  public JobMessage toJobMessage() {
    JSONObject json = new JSONObject();
    json.put("", new JSONArray().put(this.username).put(this.subscriptionId).put(this.itemId));
    return new SimpleJobMessage(JobMessageType.RESET_USER_DISCONNECTED_FLAG, json);
  }

  public static ResetUserDisconnectedFlagMessage fromJobMessage(JobMessage message) {
    JSONArray values = message.getMessageBody().getJSONArray("");
    return newMessage(values.optString(0, null), values.optString(1, null), values.optString(2, null));
  }

  public String getUsername() {
    return this.username;
  }

  public String getSubscriptionId() {
    return this.subscriptionId;
  }

  public String getItemId() {
    return this.itemId;
  }
}
