/*
 * Carries a username and account id for a USER_CREDIT_TURNED_ZERO job message, converting between
 * the object, a JSONObject body and a SimpleJobMessage. toJobMessage wraps toJson, while
 * fromJobMessage passes the message body to fromJson, which builds the object through newMessage.
 * JSON key names come from lookupStrings, which the static block fills at class load.
 */
package com.esri.gw.async.messages;

import com.esri.gw.async.JobMessage;
import com.esri.gw.async.JobMessageType;
import com.esri.gw.async.SimpleJobMessage;
import com.esri.gw.util.json.JSONObject;

public class UserCreditTurnedZeroMessage {
  private String username;
  private String accountId;

  /**
   * Sets both fields directly; null arguments are kept as null.
   */
  public static UserCreditTurnedZeroMessage newMessage(String username, String accountId) {
    UserCreditTurnedZeroMessage message = new UserCreditTurnedZeroMessage();
    message.username = username;
    message.accountId = accountId;
    return message;
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    // Keys come from table slots 2 and 3, filled by the last two passes of the static block.
    json.put(lookupStrings[2], this.username);
    json.put(lookupStrings[3], this.accountId);
    return json;
  }

  public static UserCreditTurnedZeroMessage fromJson(JSONObject json) {
    // optString with a null default leaves a field null when its key is absent instead of
    // throwing.
    return newMessage(json.optString(lookupStrings[1], null), json.optString(lookupStrings[0], null));
  }

  public JobMessage toJobMessage() {
    return new SimpleJobMessage(JobMessageType.USER_CREDIT_TURNED_ZERO, this.toJson());
  }

  public static UserCreditTurnedZeroMessage fromJobMessage(JobMessage message) {
    return fromJson(message.getMessageBody());
  }

  public String getUsername() {
    return this.username;
  }

  public String getAccountId() {
    return this.accountId;
  }

  /**
   * Four entries, assigned only after the static block fills slot 3.
   */
  private static String[] lookupStrings;

  // Decodes the class's string table.
  static {
    // Works like the other string table: default fills slot 0, cases 0 to 2 fill slots 1 to 3, and
    // case 2 publishes the table.
    String[] table = new String[4];
    String[] target = table;
    int slot = 0;
    String encoded = "";
    int next = -1;
    outer:
    while (true) {
      int current = next;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      int end = length;
      char[] buffer = chars;
      int ready;
      if (length == 1) {
        ready = 0;
      } else {
        ready = 1;
      }
      while (true) {
        if (ready == 0) {
          char[] work = buffer;
          int at = pos;
          while (true) {
            char ch = work[at];
            int key;
            // Five keys repeat by index, so index 6 uses key 27 and index 9 uses key 100.
            switch (pos % 5) {
              case 0:
                key = 100;
                break;
              case 1:
                key = 27;
                break;
              case 2:
                key = 78;
                break;
              case 3:
                key = 127;
                break;
              default:
                key = 100;
                break;
            }
            work[at] = (char) (ch ^ key);
            pos++;
            if (end != 0) {
              break;
            }
            work = buffer;
            at = end;
          }
          ready = 1;
          continue;
        }
        if (end <= pos) {
          // Interned so that equal key strings share one instance.
          String value = new String(buffer).intern();
          switch (current) {
            case 0:
              target[slot] = value;
              target = table;
              slot = 2;
              encoded = "";
              next = 1;
              continue outer;
            case 1:
              target[slot] = value;
              target = table;
              slot = 3;
              encoded = "";
              next = 2;
              continue outer;
            case 2:
              target[slot] = value;
              lookupStrings = table;
              break outer;
            default:
              target[slot] = value;
              target = table;
              slot = 1;
              encoded = "";
              next = 0;
              continue outer;
          }
        }
        ready = 0;
      }
    }
  }
}
