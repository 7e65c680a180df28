/*
 * Builds the job message for an identity sync. The factory turns each of its eleven arguments into
 * a string, or into JSONObject.NULL when the argument is null, and puts it into one JSON object.
 * toJobMessage wraps that object as an ESRI_ID_SYNC job.
 */
package com.esri.gw.async.messages;

import com.esri.gw.async.JobMessage;
import com.esri.gw.async.JobMessageType;
import com.esri.gw.async.SimpleJobMessage;
import com.esri.gw.community.dp.DpStatus;
import com.esri.gw.data.GWUserType;
import com.esri.gw.util.json.JSONObject;

import java.util.Date;

/**
 * A change of a user that is kept in step with the user's identity elsewhere.
 */
public class EsriIdSyncMessage {

  /** The kind of change. */
  public enum SyncType {
    create_user, update_user, delete_user, hard_delete_user
  }

  private final JSONObject json = new JSONObject();

  public static EsriIdSyncMessage newEsriIdSyncMessage(SyncType type, String username, String fullName, String firstName,
      String lastName, GWUserType userType, String email, String culture, DpStatus deniedPartyStatus, Date deniedPartyDate,
      boolean customerServiceDisabled) {
    EsriIdSyncMessage message = new EsriIdSyncMessage();
    // The date goes in as epoch milliseconds before toString, so a Date one second after the epoch
    // becomes "1000". The boolean becomes "true" or "false".
    Object[] values = { type, username, fullName, firstName, lastName, userType, email, culture, deniedPartyStatus,
        deniedPartyDate == null ? null : deniedPartyDate.getTime(), customerServiceDisabled };
    for (Object value : values) {
      // SyncType has no toString override, so its constant name goes in, such as update_user.
      message.json.put("", value == null ? JSONObject.NULL : value.toString());
    }
    return message;
  }

  public JobMessage toJobMessage() {
    return new SimpleJobMessage(JobMessageType.ESRI_ID_SYNC, this.json);
  }
}
