/*
 * Carries an item share as a SHARE_ITEM job message and reads it back. toJobMessage writes the
 * values as one JSON array in a fixed order: item id, username, group ids as a nested array,
 * access name, then creation time in milliseconds. fromJobMessage reads the same positions, so the
 * two methods must change together.
 */
package com.esri.gw.async.messages;

import com.esri.gw.async.JobMessage;
import com.esri.gw.async.JobMessageType;
import com.esri.gw.async.SimpleJobMessage;
import com.esri.gw.data.GWItemAccess;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

import java.util.Date;
import java.util.List;

/**
 * A user shared an item: the groups it was shared with and its new access. The body holds its values in order,
 * in one array under the empty name.
 */
public class ShareItemMessage {
  private String itemId;
  private String username;
  private List<String> groupIds;
  private GWItemAccess newAccess;
  private Date created;

  public static ShareItemMessage newMessage(String itemId, String username, List<String> groupIds, GWItemAccess newAccess,
      Date created) {
    ShareItemMessage message = new ShareItemMessage();
    message.itemId = itemId;
    message.username = username;
    message.groupIds = groupIds;
    message.newAccess = newAccess;
    message.created = created;
    return message;
  }

  public JobMessage toJobMessage() {
    JSONObject json = new JSONObject();
    // The access goes in by its enum name and the date as milliseconds so that both fit in JSON.
    // fromJobMessage turns them back with GWItemAccess.fromString and GWUtil.millisToDate.
    json.put("", new JSONArray().put(this.itemId).put(this.username).put(new JSONArray(this.groupIds))
        .put(this.newAccess.name()).put(GWUtil.datemillis(this.created)));
    return new SimpleJobMessage(JobMessageType.SHARE_ITEM, json);
  }

  public static ShareItemMessage fromJobMessage(JobMessage message) {
    JSONArray values = message.getMessageBody().getJSONArray("");
    // Reads each value at the position toJobMessage wrote it to, then builds the message through
    // newMessage.
    return newMessage(values.optString(0, null), values.optString(1, null),
        JSONUtil.fromStringJsonArray(values.optJSONArray(2)), GWItemAccess.fromString(values.optString(3, null)),
        GWUtil.millisToDate(values.optLong(4)));
  }

  public String getItemId() {
    return this.itemId;
  }

  public String getUsername() {
    return this.username;
  }

  public List<String> getGroupIds() {
    return this.groupIds;
  }

  public GWItemAccess getNewAccess() {
    return this.newAccess;
  }

  public Date getCreated() {
    return this.created;
  }
}
