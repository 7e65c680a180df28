/*
 * Holds the purchaser side and the provider side of a marketplace email. Each getter that takes
 * isToPurchaserEmail picks a side: true selects the purchaser and false the provider. Every setter
 * returns this, so a caller can chain them. The template map is shared state: getTemplateData
 * writes the recipient's expiration date into it before returning it.
 */
package com.esri.gw.data;

import com.esri.gw.notification.EmailManager;
import com.esri.gw.util.GWUtil;

import java.util.HashMap;
import java.util.Map;

public final class GWMarketplaceEmailData {
  private String purchaserUsername;
  private String providerUsername;
  private String purchaserEmail;
  private String providerAdminAddresses;
  private String purchaserLanguage;
  private String providerLanguage;
  private String purchaserActId;
  private String providerActId;
  private String purchaserExpirationDate;
  private String providerExpirationDate;
  private static final String constant;

  /**
   * Starts as an empty HashMap. setTemplateData replaces it with the caller's map, which
   * getTemplateData then changes in place.
   */
  private Map<String,String> templateData = new HashMap<>();

  private static final String[] STRINGS;

  static {
    constant = decode("");
    STRINGS = new String[] { decode(""), decode(""), decode(""), decode("") };
  }

  // Restores a string constant that is stored XOR-encoded with a five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 75;
          break;
        case 1:
          key = 9;
          break;
        case 2:
          key = 39;
          break;
        case 3:
          key = 88;
          break;
        default:
          key = 88;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Writes into the shared map and returns it. The purchaser and provider dates go under different
   * keys, so calling with true and then false leaves both entries in the map.
   */
  public Map<String,String> getTemplateData(boolean isToPurchaserEmail) {
    if (isToPurchaserEmail) {
      templateData.put(STRINGS[3], getPurchaserExpirationDate());
    } else {
      templateData.put(STRINGS[2], getProviderExpirationDate());
    }
    return templateData;
  }

  public String getAccoutId(boolean isToPurchaserEmail) {
    return (isToPurchaserEmail) ? purchaserActId : providerActId;
  }

  public GWMarketplaceEmailData setPurchaserActId(String purchaserActId) {
    this.purchaserActId = purchaserActId;
    return this;
  }

  public GWMarketplaceEmailData setProviderActId(String providerActId) {
    this.providerActId = providerActId;
    return this;
  }

  public String getUserName(boolean isToPurchaserEmail, String emailTemplateId) {
    String userName = null;
    // The purchaser gets the real purchaser username only when the template id equals STRINGS[0],
    // ignoring case. The provider always gets the marketplaceProvider type name.
    if (!GWUtil.isEmpty(emailTemplateId) && emailTemplateId.equalsIgnoreCase(STRINGS[0])) {
      userName = (isToPurchaserEmail) ? purchaserUsername :
                   EmailManager.NotificationUserType.marketplaceProvider.toString();
    } else {
      // For any other template id, both sides get a notification user type name,
      // marketplaceCustomer or marketplaceProvider, and no username.
      userName = (isToPurchaserEmail) ? EmailManager.NotificationUserType.marketplaceCustomer.toString() :
                   EmailManager.NotificationUserType.marketplaceProvider.toString();
    }
    return userName;
  }

  public GWMarketplaceEmailData setPurchaserUsername(String purchaserUsername) {
    this.purchaserUsername = purchaserUsername;
    return this;
  }

  public GWMarketplaceEmailData setProviderUsername(String providerUsername) {
    this.providerUsername = providerUsername;
    return this;
  }

  public GWMarketplaceEmailData setTemplateData(Map<String,String> templateData) {
    this.templateData = templateData;
    return this;
  }

  public String getToAddresses(boolean isToPurchaserEmail) {
    // Sends to the purchaser's address or to the provider's admin addresses, depending on the side
    // chosen.
    return (isToPurchaserEmail) ? purchaserEmail : providerAdminAddresses;
  }

  public String getReplyToAddresses(boolean isToPurchaserEmail) {
    // Reply-to is the opposite side of getToAddresses: mail to the purchaser replies to the
    // provider admins, and mail to the provider replies to the purchaser.
    return (isToPurchaserEmail) ? providerAdminAddresses : purchaserEmail;
  }

  public String getLanguage(boolean isToPurchaserEmail) {
    String language = (isToPurchaserEmail) ? purchaserLanguage : providerLanguage;
    // A side with no language set falls back to the STRINGS[1] default, so the result is never
    // null.
    return (language != null) ? language : STRINGS[1];
  }

  public GWMarketplaceEmailData setPurchaserEmail(String purchaserEmail) {
    this.purchaserEmail = purchaserEmail;
    return this;
  }

  public GWMarketplaceEmailData setProviderAdminAddresses(String providerAdminEmails) {
    this.providerAdminAddresses = providerAdminEmails;
    return this;
  }

  public GWMarketplaceEmailData setPurchaserLanguage(String purchaserLanguage) {
    this.purchaserLanguage = purchaserLanguage;
    return this;
  }

  /**
   * This is the only setter for providerLanguage, which getLanguage reads for provider emails.
   */
  public GWMarketplaceEmailData setProviderOrgLanguage(String providerLanguage) {
    this.providerLanguage = providerLanguage;
    return this;
  }

  public String getPurchaserExpirationDate() {
    return purchaserExpirationDate;
  }

  public GWMarketplaceEmailData setPurchaserExpirationDate(String purchaserExpirationDate) {
    this.purchaserExpirationDate = purchaserExpirationDate;
    return this;
  }

  public String getProviderExpirationDate() {
    return providerExpirationDate;
  }

  public GWMarketplaceEmailData setProviderExpirationDate(String providerExpirationDate) {
    this.providerExpirationDate = providerExpirationDate;
    return this;
  }

}
