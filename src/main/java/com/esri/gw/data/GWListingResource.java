/*
 * Bundles an item, its item info and its listing account, and turns them into one listing JSON.
 * toJson fills the object only when all three parts are present, the item is listed and the info
 * carries a listing. Otherwise it returns an empty object. toUserProvisionedListingsJson and
 * toString both build on toJson.
 */
package com.esri.gw.data;

import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.Serializable;

public class GWListingResource implements Serializable {
  
  private static final long serialVersionUID = 1L;

  private GWItem item;
  
  private GWItemInfo itemInfo;
  
  private GWListingAccount listingAccount;

  private static final String[] STRINGS;

  static {
    STRINGS = new String[] { decode(""), decode("") };
  }

  // Restores a string constant that is stored XOR-encoded with a five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for(int i = 0; i < chars.length; i++) {
      int key;
      switch(i % 5) {
        case 0:
          key = 69;
          break;
        case 1:
          key = 17;
          break;
        case 2:
          key = 93;
          break;
        case 3:
          key = 1;
          break;
        default:
          key = 105;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public GWListingResource(GWItem item, GWItemInfo itemInfo, GWListingAccount listingAccount) {
    this.item = item;
    this.itemInfo = itemInfo;
    this.listingAccount = listingAccount;
  }

  public GWItem getItem() {
    return item;
  }

  public GWItemInfo getItemInfo() {
    return itemInfo;
  }

  public GWListingAccount getListingAccount() {
    return listingAccount;
  }
  
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    // The listing is used only if all three parts are non-null and item.isListed() is true. For
    // example, an unlisted item yields a null listing and an empty JSON object.
    GWListing listing = (item != null && itemInfo != null && listingAccount != null && item.isListed()) ? itemInfo.getListing() : null;
    if(listing != null) {
      // The listing's JSON is merged with the info's listing JSON, and that result is then merged
      // with the item's listing JSON, always in this order.
      json = JSONUtil.mergeJsonOrdered(listing.toJson(), itemInfo.toListingJson());
      json = JSONUtil.mergeJsonOrdered(json, item.toListingJson());
      // The account JSON is added last, under its own key.
      json.put(STRINGS[1], listingAccount.toJson());
    }
    return json;
  }
  
  public JSONObject toUserProvisionedListingsJson() {
    JSONObject json = toJson();
    if(itemInfo != null) {
      // The URL is added even when toJson returned an empty object, so an unlisted item still
      // yields a one-key object while itemInfo is set.
      json.put(STRINGS[0], itemInfo.getUrl());
    }
    return json;
  }
  
  @Override
  public String toString() {
    return toJson().toString();
  }

}
