/*
 * Records that a user joined a group. toJobMessage puts the username, the group id and the join
 * time, converted by GWUtil.datemillis, into the body of a JOINED_GROUP job message.
 */
package com.esri.gw.async.messages;

import com.esri.gw.async.JobMessage;
import com.esri.gw.async.JobMessageType;
import com.esri.gw.async.SimpleJobMessage;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.json.JSONObject;

import java.util.Date;

/**
 * A user became a member of a group.
 */
public class JoinedGroupMessage {
  private String username;
  private String groupId;
  private Date joined;

  /**
   * No argument is checked. The join Date is held by reference until toJobMessage converts it.
   */
  public static JoinedGroupMessage newMessage(String username, String groupId, Date joined) {
    JoinedGroupMessage message = new JoinedGroupMessage();
    message.username = username;
    message.groupId = groupId;
    message.joined = joined;
    return message;
  }

  public JobMessage toJobMessage() {
    JSONObject json = new JSONObject();
    json.put("", this.username);
    json.put("", this.groupId);
    json.put("", GWUtil.datemillis(this.joined));
    return new SimpleJobMessage(JobMessageType.JOINED_GROUP, json);
  }
}
