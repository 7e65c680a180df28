/*
 * Sorts a set of item provisions into purchases, interests and trials, and serializes them
 * together with the listing that each item id maps to. The constructor does all the sorting in one
 * pass. A purchased provision lands only in purchases. Any other provision can land in interests,
 * trials, both or neither. toJson writes the three lists as arrays, and toJsonArray pairs each
 * provision's JSON with its listing's JSON, which getListing finds in the map given at
 * construction.
 */
package com.esri.gw.data;

import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GWListingPurchases {
  private List<GWItemProvision> purchases;
  
  private List<GWItemProvision> interests;
  
  private List<GWItemProvision> trials;
  
  private Map<String, GWListingResource> listings;
  
  /**
   * JSON keys used by toJson and toJsonArray, read by fixed index 0 to 4, so the array order must
   * stay as built.
   */
  private static final String[] STRINGS;
  
  static {
    STRINGS = new String[] { decode(""), decode(""), decode(""), decode(""), decode("") };
  }
  
  // Restores a string constant that is stored XOR-encoded with a five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for(int i = 0; i < chars.length; i++) {
      int key;
      switch(i % 5) {
        case 0:
          key = 86;
          break;
        case 1:
          key = 43;
          break;
        case 2:
          key = 16;
          break;
        case 3:
          key = 116;
          break;
        default:
          key = 80;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning makes equal decoded keys share one String instance.
    return new String(chars).intern();
  }
  
  public GWListingPurchases(List<GWItemProvision> itemProvisions, Map<String, GWListingResource> listings) {
    purchases = new ArrayList<GWItemProvision>();
    interests = new ArrayList<GWItemProvision>();
    trials = new ArrayList<GWItemProvision>();
    // The map is kept by reference, so later changes to it by the caller show up in getListing and
    // toJson.
    this.listings = listings;
    if(itemProvisions != null) {
      for(GWItemProvision itemProvision : itemProvisions) {
        if(itemProvision != null) {
          // The continue keeps a purchased provision out of interests and trials even when its
          // interested or trial flag is also set.
          if(itemProvision.isPurchased()) {
            purchases.add(itemProvision);
            continue;
          }
          // These two checks are independent: a provision that is both interested and a trial goes
          // into both lists, and one that is neither is dropped.
          if(itemProvision.isInterested()) {
            interests.add(itemProvision);
          }
          if(itemProvision.isTrial()) {
            trials.add(itemProvision);
          }
        }
      }
    }
  }
  
  /**
   * Returns the internal list itself, so a caller that adds to it changes what toJson writes.
   */
  public List<GWItemProvision> getInterests() {
    return interests;
  }
  
  public List<GWItemProvision> getTrials() {
    return trials;
  }
  
  public List<GWItemProvision> getPurchases() {
    return purchases;
  }
  
  public GWListingResource getListing(String itemId) {
    GWListingResource rtn = null;
    // A null id or a null map gives null rather than an exception.
    if(itemId != null && listings != null) {
      rtn = listings.get(itemId);
    }
    return rtn;
  }
  
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    if(purchases != null) {
      json.put(STRINGS[3], toJsonArray(purchases));
      json.put(STRINGS[2], toJsonArray(trials));
      json.put(STRINGS[4], toJsonArray(interests));
    }
    return json;
  }
  
  private JSONArray toJsonArray(List<GWItemProvision> itemProvisions) {
    JSONArray json = new JSONArray();
    if(itemProvisions != null) {
      for(GWItemProvision itemProvision : itemProvisions) {
        JSONObject itemProvisionJson = new JSONObject();
        itemProvisionJson.put(STRINGS[1], itemProvision.toJson());
        // The listing is found by the provision's item id; a provision whose id is not in the map
        // gets a null listing entry.
        GWListingResource resource = getListing(itemProvision.getItemId());
        itemProvisionJson.put(STRINGS[0], resource == null ? null : resource.toJson());
        json.put(itemProvisionJson);
      }
    }
    return json;
  }
}
