/*
 * Records who asked to join which group and when. toJobMessage packs the username, the group id
 * and the request time converted by GWUtil.datemillis into the body of a JOIN_GROUP_REQUEST job
 * message.
 */
package com.esri.gw.async.messages;

import com.esri.gw.async.JobMessage;
import com.esri.gw.async.JobMessageType;
import com.esri.gw.async.SimpleJobMessage;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.json.JSONObject;

import java.util.Date;

/**
 * A user applied to join a group.
 */
public class JoinGroupRequestMessage {
  private String username;
  private String groupId;
  private Date requested;

  /**
   * Stores the arguments without checks. The Date is kept by reference, so it is converted when
   * toJobMessage runs, not when the message is made.
   */
  public static JoinGroupRequestMessage newMessage(String username, String groupId, Date requested) {
    JoinGroupRequestMessage message = new JoinGroupRequestMessage();
    message.username = username;
    message.groupId = groupId;
    message.requested = requested;
    return message;
  }

  public JobMessage toJobMessage() {
    JSONObject json = new JSONObject();
    json.put("", this.username);
    json.put("", this.groupId);
    json.put("", GWUtil.datemillis(this.requested));
    return new SimpleJobMessage(JobMessageType.JOIN_GROUP_REQUEST, json);
  }
}
