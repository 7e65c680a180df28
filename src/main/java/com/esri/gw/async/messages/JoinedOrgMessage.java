/*
 * Packs the fact that a user joined an organization into a JOINED_ORG job message. newMessage sets
 * the username and join date, and toJobMessage puts the username and the date, as milliseconds,
 * into the JSON body.
 */
package com.esri.gw.async.messages;

import com.esri.gw.async.JobMessage;
import com.esri.gw.async.JobMessageType;
import com.esri.gw.async.SimpleJobMessage;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.json.JSONObject;

import java.util.Date;

/**
 * A user joined an organization.
 */
public class JoinedOrgMessage {
  private String username;
  private Date joined;

  public static JoinedOrgMessage newMessage(String username, Date joined) {
    JoinedOrgMessage message = new JoinedOrgMessage();
    message.username = username;
    message.joined = joined;
    return message;
  }

  public JobMessage toJobMessage() {
    JSONObject json = new JSONObject();
    json.put("", this.username);
    json.put("", GWUtil.datemillis(this.joined));
    return new SimpleJobMessage(JobMessageType.JOINED_ORG, json);
  }
}
