package com.esri.gw.async.messages;

import com.esri.gw.async.JobMessage;
import com.esri.gw.async.JobMessageType;
import com.esri.gw.async.SimpleJobMessage;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

/**
 * Asks that the marketplace emails of a change to a provision be sent. The body holds its values in order
 * (the provision in its JSON form), in one array under the empty name.
 */
public class SendMarketplaceEmailsMessage {

  /** The change to the provision that the emails tell of. */
  public enum EmailType {
    PROVISION_PURCHASE, PROVISION_PURCHASE_CHANGE_DATE, PROVISION_TRIAL, PROVISION_TRIAL_CHANGE_DATE,
    PROVISION_DELETED, PROVISION_USER_ENTITLEMENTS, PROVISION_INTEREST
  }

  private EmailType emailType;
  private GWItemProvision provision;
  private boolean suppressCustomerEmail;
  private boolean suppressProviderEmail;

  /** A minimal message leaves out the customer's email; the provider's is sent. */
  public static SendMarketplaceEmailsMessage newSendMarketplaceEmailsMessage(EmailType emailType,
      GWItemProvision provision, boolean minimal) {
    SendMarketplaceEmailsMessage message = new SendMarketplaceEmailsMessage();
    message.emailType = emailType;
    message.provision = provision;
    message.suppressCustomerEmail = minimal;
    return message;
  }

  public JobMessage toJobMessage() {
    JSONObject json = new JSONObject();
    json.put("", new JSONArray().put(this.emailType.name()).put(this.provision.toJson())
        .put(this.suppressCustomerEmail).put(this.suppressProviderEmail));
    return new SimpleJobMessage(JobMessageType.SEND_MARKETPLACE_EMAILS, json);
  }

  public static SendMarketplaceEmailsMessage fromJobMessage(JobMessage message) {
    JSONArray values = message.getMessageBody().getJSONArray("");
    SendMarketplaceEmailsMessage result = newSendMarketplaceEmailsMessage(EmailType.valueOf(values.getString(0)),
        GWItemProvision.fromJson(values.getJSONObject(1)), values.optBoolean(2));
    result.suppressProviderEmail = values.optBoolean(3);
    return result;
  }

  public EmailType getEmailType() {
    return this.emailType;
  }

  public GWItemProvision getProvision() {
    return this.provision;
  }

  public boolean isSuppressCustomerEmail() {
    return this.suppressCustomerEmail;
  }

  public boolean isSuppressProviderEmail() {
    return this.suppressProviderEmail;
  }
}
