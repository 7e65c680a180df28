package com.esri.gw.async.messages;

import com.esri.gw.async.JobMessage;
import com.esri.gw.async.JobMessageType;
import com.esri.gw.async.SimpleJobMessage;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

import java.util.List;

/**
 * The multifactor authentication of users was turned off: the users and the admins to tell, in order, in one array
 * under the empty name.
 */
public class DisableMfaMessage {
  private List<String> usernames;
  private List<String> mfaAdmins;

  public static DisableMfaMessage newMessage(List<String> usernames, List<String> mfaAdmins) {
    DisableMfaMessage message = new DisableMfaMessage();
    message.usernames = usernames;
    message.mfaAdmins = mfaAdmins;
    return message;
  }

  public JobMessage toJobMessage() {
    JSONObject json = new JSONObject();
    json.put("", new JSONArray().put(new JSONArray(this.usernames)).put(new JSONArray(this.mfaAdmins)));
    return new SimpleJobMessage(JobMessageType.DISABLE_MFA, json);
  }
}
