/*
 * Holds one account's settings and subscription data as a mutable bean, and turns it into JSON in
 * four shapes: a full view, a public view that only Public accounts get, a subscription view that
 * needs a subscription id, and a short listing view. All JSON keys, plus a few literal values, a
 * match pattern and log text, are read by index from a string table that a static block decodes in
 * place when the class loads, so every serializer depends on that block having run. Four
 * permission bits share the listTypes integer, where -1 means never set and reads as all flags
 * off. Many setters return the instance for chaining; the rest return void.
 */
package com.esri.gw.data;

import com.esri.gw.util.GWUtil;
import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GWAccount implements Serializable {
	private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(GWAccount.class);
    /**
     * Each flag is a distinct bit of listTypes, so flags combine by OR: apps plus pre-provisioned
     * items is 0x1 | 0x4 = 5.
     */
    private static final int LIST_APPS_FLAG = 0x1;
	private static final int LIST_DATA_FLAG = 0x2;
	private static final int LIST_PRE_PROVISIONED_FLAG = 0x4;
	private static final int DIRECT_PURCHASE_FLAG = 0x8;

	// encoded string table, decoded once when the class is loaded
	private static final String[] STRINGS = {
		"", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", ""
	};

	static {
		// Runs once at class load and overwrites each entry with its decoded, interned form; every
		// JSON method below reads its keys from this array afterwards, so the array must not be
		// reassigned or re-decoded.
		for (int index = 0; index < STRINGS.length; index++) {
			STRINGS[index] = decode(STRINGS[index]);
		}
	}

	/**
	 * XORs every character with a five-value repeating key.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key cycles with the character's position: index 6 gives 6 % 5 = 1 and uses 127,
			// while index 10 gives 0 and uses 110. XOR with the same key twice restores the
			// character, so the same routine would turn decoded text back into its stored form.
			switch (index % 5) {
				case 0:
					key = 110;
					break;
				case 1:
					key = 127;
					break;
				case 2:
					key = 15;
					break;
				case 3:
					key = 6;
					break;
				default:
					key = 73;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// Interning makes equal decoded strings share one String instance.
		return new String(chars).intern();
	}

	String id;
	String name;
	
	/**
	 * Starts as Private, so toPublicJSON returns null until setAccess stores Public; a null access
	 * makes toJSON and toPublicJSON throw when they call toString on it.
	 */
	GWAccountAccess access = GWAccountAccess.Private;
	
	String description;
	String featuredGroupsIds;
	
	long storageQuota;
	long storageUsage;
	
	String urlHostname;
	String urlKey;
	
	String thumbnail;
	
	boolean canSearchPublic = true;
	
	boolean canSharePublic = true;
	
	boolean allSSL = false;
	
	boolean commentsEnabled = true;
	
	Date created;
	Date modified;

	long databaseQuota;
	long databaseUsage;
	String portalThumbnail;
	String portalName;

	String subscriptionId;
	String culture;
	String region;
	double availableCredits;
	
	/**
	 * Starts ACTIVE. The setter accepts null, which makes isDisabled, isRestricted and isActive
	 * all return false but makes toAppAccountSubscriptionInfoJson throw a NullPointerException.
	 */
	GWAccountSubscriptionState subscriptionState = GWAccountSubscriptionState.ACTIVE;

	/**
	 * -1 by default; the subscription JSON writes whatever value is stored, without interpreting
	 * it.
	 */
	int maxUsers = -1;
	
	Date expDate;
	String subscriptionNotes;

	String subscriptionType;
	
	/**
	 * Copied by fromAccount and written by toJSON as stored; no range check is applied.
	 */
	int maxTokenExpirationMinutes = 20160;
	
	boolean useStandardizedQuery = true;
	
	boolean canSignInArcGIS = true;
	
	boolean canSignInIDP = true;
	
	String portalProperties;
	
	boolean mfaEnabled;

	List<String> mfaAdmins;
	
	boolean metadataEditable;
	
	GWAccountCreditAssignments creditAssignments;
	
	String[] metadataFormats;

	List<String> contacts;

	boolean updateUserProfileDisabled;

	/**
	 * Holds the bits of the four flag constants; -1 marks it as never set, and hasFlag reads any
	 * negative value as every flag off.
	 */
	int listTypes = -1;

	String units;

	int defaultUserCreditAssignment;

	GWMaxUsersPerLevel maxUsersPerLevel;

	boolean hasCategorySchema;
	
	Set<String> allowedOrigins;

	boolean useVectorBasemaps = false;
	
	String collabConfig;

	String dataStoreLevel;

	String hubSettings;

	String companionOrganizations;

	/**
	 * Three-valued switch, null by default; both JSON methods treat null like FALSE and only
	 * consult the region for UNKNOWN.
	 */
	GWBool eueiEnabled;

	public GWAccount() {
		super();
	}
	
	/**
	 * Builds a new account holding only the id, access, subscription state, limits, list-type bits
	 * and the boolean policy settings of acc; name, description, quotas, usage, dates, URLs and
	 * subscription text keep their defaults. The metadata-formats array and the credit-assignments
	 * object are stored by reference, so both accounts then share them. A null acc throws a
	 * NullPointerException on the first getter call.
	 */
	public static GWAccount fromAccount(GWAccount acc) {
		GWAccount org = new GWAccount();
		org.setId(acc.getId());
		org.setCanSearchPublic(acc.isCanSearchPublic());
		org.setCanSharePublic(acc.isCanSharePublic());
		org.setAllSSL(acc.isAllSSL());
		org.setUseStandardizedQuery(acc.isUseStandardizedQuery());
		org.setCommentsEnabled(acc.isCommentsEnabled());
		org.setCanSignInArcGIS(acc.isCanSignInArcGIS());
		org.setCanSignInIDP(acc.isCanSignInIDP());
		org.setMfaEnabled(acc.isMfaEnabled());
		org.setAccess(acc.getAccess());
		org.setSubscriptionState(acc.getSubscriptionState());
		org.setMaxUsers(acc.getMaxUsers());
		org.setMaxTokenExpirationMinutes(acc.getMaxTokenExpirationMinutes());
		// Copies the raw bits, so an unset source (-1) stays unset in the copy.
		org.setListTypes(acc.getListTypes());
		org.setMetadataEditable(acc.isMetadataEditable());
		org.setMetadataFormats(acc.getMetadataFormats());
		org.setCreditAssignments(acc.getCreditAssignments());
		org.setUpdateUserProfileDisabled(acc.isUpdateUserProfileDisabled());
		org.setDefaultUserCreditAssignment(acc.getDefaultUserCreditAssignment());
		org.setHasCategorySchema(acc.hasCategorySchema());
		org.setUseVectorBasemaps(acc.isUseVectorBasemaps());
		return org;
	}
	
	public String getId() {
		return id;
	}

	public GWAccount setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public GWAccount setName(String name) {
		this.name = name;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public GWAccount setDescription(String description) {
		this.description = description;
		return this;
	}
	
	public Date getCreated() {
		return created;
	}

	public GWAccount setCreated(Date created) {
		this.created = created;
		return this;
	}

	public Date getModified() {
		return modified;
	}

	public GWAccount setModified(Date modified) {
		this.modified = modified;
		return this;
	}

	public long getStorageQuota() {
		return storageQuota;
	}

	public GWAccount setStorageQuota(long quota) {
		this.storageQuota = quota;
		return this;
	}

	public long getStorageUsage() {
		return storageUsage;
	}

	public GWAccount setStorageUsage(long storageUsage) {
		this.storageUsage = storageUsage;
		return this;
	}
	
	public String getFeaturedGroupsIds() {
		return featuredGroupsIds;
	}
	
	public GWAccount setFeaturedGroupsIds(String featuredGroupIds) {
		this.featuredGroupsIds = featuredGroupIds;
		return this;
	}

	public boolean isCanSearchPublic() {
		return canSearchPublic;
	}

	public GWAccount setCanSearchPublic(boolean canSearchPublic) {
		this.canSearchPublic = canSearchPublic;
		return this;
	}
	
	public boolean isCanSharePublic() {
		return canSharePublic;
	}

	public GWAccount setCanSharePublic(boolean canSharePublic) {
		this.canSharePublic = canSharePublic;
		return this;
	}

	public String getThumbnail() {
		return thumbnail;
	}
	
	public GWAccount setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
		return this;
	}
	
	public String getUrlHostname() {
		return urlHostname;
	}
	
	public GWAccount setUrlHostname(String urlHostname) {
		this.urlHostname = urlHostname;
		return this;
	}

	public String getUrlKey() {
		return urlKey;
	}
	
	public GWAccount setUrlKey(String urlKey) {
		this.urlKey = urlKey;
		return this;
	}

    public long getDatabaseQuota() {
        return databaseQuota;
    }

    public GWAccount setDatabaseQuota(long databaseQuota) {
        this.databaseQuota = databaseQuota;
        return this;
    }

    public long getDatabaseUsage() {
        return databaseUsage;
    }

    public GWAccount setDatabaseUsage(long databaseUsage) {
        this.databaseUsage = databaseUsage;
        return this;
    }
    
    public String getPortalThumbnail() {
        return portalThumbnail;
    }

    public GWAccount setPortalThumbnail(String portalThumbnail) {
        this.portalThumbnail = portalThumbnail;
        return this;
    }   
    
    public String getPortalName() {
        return portalName;
    }

    public GWAccount setPortalName(String portalName) {
        this.portalName = portalName;
        return this;
    }   
    
    public GWAccountAccess getAccess() {
        return access;
    }

    public GWAccount setAccess(GWAccountAccess access) {
        this.access = access;
        return this;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public GWAccount setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
        return this;
    }
    
    public boolean isAllSSL() {
        return allSSL;
    }

    public GWAccount setAllSSL(boolean allSSL) {
        this.allSSL = allSSL;
        return this;
    }

    public boolean isCommentsEnabled() {
        return commentsEnabled;
    }

    public GWAccount setCommentsEnabled(boolean commentsEnabled) {
        this.commentsEnabled = commentsEnabled;
        return this;
    }

    public String getCulture() {
        return culture;
    }

    public GWAccount setCulture(String culture) {
        this.culture = culture;
        return this;
    }

    public String getRegion() {
        return region;
    }

    public GWAccount setRegion(String region) {
        this.region = region;
        return this;
    }
    
    public double getAvailableCredits() {
		return availableCredits;
	}

	public GWAccount setAvailableCredits(double availableCredits) {
		this.availableCredits = availableCredits;
		return this;
	}

    public GWAccountSubscriptionState getSubscriptionState() {
		return subscriptionState;
	}

	public GWAccount setSubscriptionState(GWAccountSubscriptionState subscriptionState) {
		this.subscriptionState = subscriptionState;
		return this;
	}

	public int getMaxUsers() {
		return maxUsers;
	}

	public GWAccount setMaxUsers(int maxUsers) {
		this.maxUsers = maxUsers;
		return this;
	}

	public GWMaxUsersPerLevel getMaxUsersPerLevel() {
		return maxUsersPerLevel;
	}

	/**
	 * Returns void, unlike the neighbouring setters, so it cannot sit inside a chain of calls.
	 */
	public void setMaxUsersPerLevel(GWMaxUsersPerLevel maxUsersPerLevel) {
		this.maxUsersPerLevel = maxUsersPerLevel;
	}

	public Date getExpDate() {
		return expDate;
	}

	public GWAccount setExpDate(Date expDate) {
		this.expDate = expDate;
		return this;
	}

	public String getSubscriptionNotes() {
		return subscriptionNotes;
	}

	public GWAccount setSubscriptionNotes(String subscriptionNotes) {
		this.subscriptionNotes = subscriptionNotes;
		return this;
	}
	
	public String getSubscriptionType() {
		return subscriptionType;
	}

	public GWAccount setSubscriptionType(String subscriptionType) {
		this.subscriptionType = subscriptionType;
		return this;
	}
	public boolean isDisabled() {		
		// Delegates to the subscription state; a null state reads as false here and in
		// isRestricted and isActive, so none of the three is true at once for a null state.
		return subscriptionState == null ? false : subscriptionState.isDisabled();
	}
	public boolean isRestricted() {		
		return subscriptionState == null ? false : subscriptionState.isRestricted();
	}
	public boolean isActive() {		
		return subscriptionState == null ? false : subscriptionState.isActive();
	}
	public int getMaxTokenExpirationMinutes() {
		return maxTokenExpirationMinutes;
	}

	public GWAccount setMaxTokenExpirationMinutes(int maxTokenExpirationMinutes) {
		this.maxTokenExpirationMinutes = maxTokenExpirationMinutes;
		return this;
	}

	/**
	 * Writes the full account view, including quotas, usage, credits, dates, sign-in policy and
	 * the four list flags; fields that are null are passed to put as null.
	 */
	public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(STRINGS[59], this.getId());
        jsonObj.put(STRINGS[69], this.getName());
        jsonObj.put(STRINGS[52], this.getAccess().toString());
        jsonObj.put(STRINGS[57], this.getDescription());

        // The raw featured-groups value is always written first; the branch below then adds one
        // more key derived from it.
        jsonObj.put(STRINGS[40], this.getFeaturedGroupsIds());
        String featuredGroupsStr = this.getFeaturedGroupsIds();
        // Empty or null input adds the key at index 61 with an empty string. A value equal,
        // ignoring case, to the entry at index 64 adds the key at index 49 with an empty string. A
        // value matching the pattern at index 33 adds the key at index 65 with the entry at index
        // 45 prefixed. Anything else is copied unchanged under the key at index 38.
        if (GWUtil.isEmpty(featuredGroupsStr) == false) {
        	if (featuredGroupsStr.equalsIgnoreCase(STRINGS[64])) {
		        jsonObj.put(STRINGS[49], "");
			} else if (featuredGroupsStr.matches(STRINGS[33])) {
				jsonObj.put(STRINGS[65], STRINGS[45] + featuredGroupsStr);
			} else {
		        jsonObj.put(STRINGS[38], featuredGroupsStr);
			}
		} else {
	        jsonObj.put(STRINGS[61], "");
		}
        	
        jsonObj.put(STRINGS[73], this.getStorageQuota());
        jsonObj.put(STRINGS[46], this.getStorageUsage());

        jsonObj.put(STRINGS[42], this.getDatabaseQuota());
        jsonObj.put(STRINGS[75], this.getDatabaseUsage());
        
        jsonObj.put(STRINGS[54], this.isCanSharePublic());
        jsonObj.put(STRINGS[70], this.isCanSearchPublic());
        
        jsonObj.put(STRINGS[47], this.getThumbnail());
        jsonObj.put(STRINGS[76], this.getUrlKey());
        jsonObj.put(STRINGS[67], this.getUrlHostname());
        jsonObj.put(STRINGS[79], this.isAllSSL());
        jsonObj.put(STRINGS[44], this.getCulture());
        jsonObj.put(STRINGS[63], this.getRegion());
        jsonObj.put(STRINGS[35], this.getUnits());
		String portalPropStr = this.getPortalProperties();
		// Portal properties are stored as JSON text and parsed here; if parsing fails, the warning
		// logs the account id and the parser message, the key is left out, and the rest of the
		// object is still built and returned.
		if (GWUtil.isEmpty(portalPropStr) == false) {
			try {
				jsonObj.put(STRINGS[50], new JSONObject(portalPropStr));
			} catch (Exception ex) {
                log.warn(STRINGS[60] + this.getId() + STRINGS[30] + ex.getMessage());
			}
		}

        // Dates pass through GWUtil.datemillis, so the JSON carries that helper's number rather
        // than a Date object.
        jsonObj.put(STRINGS[78], GWUtil.datemillis(this.getCreated()));
        jsonObj.put(STRINGS[62], GWUtil.datemillis(this.getModified()));

        jsonObj.put(STRINGS[71], this.getAvailableCredits());
        
        jsonObj.put(STRINGS[39], this.isCommentsEnabled());
        jsonObj.put(STRINGS[41], this.getMaxTokenExpirationMinutes());
        jsonObj.put(STRINGS[31], this.isUseStandardizedQuery());
        jsonObj.put(STRINGS[77], this.isCanSignInArcGIS());
        jsonObj.put(STRINGS[55], this.isCanSignInIDP());
        
        // These read bits through hasFlag, so an account whose listTypes was never set reports
        // false for all four.
        jsonObj.put(STRINGS[72], this.canListApps());
        jsonObj.put(STRINGS[74], this.canListData());
        jsonObj.put(STRINGS[37], this.canListPreProvisionedItems());
        jsonObj.put(STRINGS[32], this.canProvisionDirectPurchase());

		jsonObj.put(STRINGS[43], this.isMetadataEditable());

		jsonObj.put(STRINGS[68], JSONUtil.toStringJsonArray(this.getMetadataFormats()));
		
		// Credit assignments are embedded as their toString text, or null when absent, rather than
		// as a nested JSON object.
		String assignCreditsJson = this.getCreditAssignments() == null ? null : this.getCreditAssignments().toString();
		jsonObj.put(STRINGS[34], assignCreditsJson);
		jsonObj.put(STRINGS[58], this.isUpdateUserProfileDisabled());
		jsonObj.put(STRINGS[48], this.getDefaultUserCreditAssignment());
		jsonObj.put(STRINGS[53], this.hasCategorySchema());

		jsonObj.put(STRINGS[56], this.isUseVectorBasemaps());

		// an unknown setting falls back to a region check
		if (eueiEnabled == GWBool.TRUE || (eueiEnabled == GWBool.UNKNOWN && STRINGS[66].equalsIgnoreCase(region))) {
			jsonObj.put(STRINGS[51], true);
		} else {
			// Reached for FALSE, for null, and for UNKNOWN when the region differs from the entry
			// at index 66 or is null; the false value goes under the table entry at index 36, not
			// the one used for true.
			jsonObj.put(STRINGS[36], false);
		}
		return jsonObj;
	}

	public JSONObject toAppAccountSubscriptionInfoJson() {
		// Without a subscription id there is no subscription view at all, and callers receive null
		// instead of an empty object.
		String subId = this.getSubscriptionId();
		if (subId == null) {
			return null;
		}

		JSONObject jsonObj = new JSONObject();
		jsonObj.put(STRINGS[85], subId);
		jsonObj.put(STRINGS[80], this.getSubscriptionType());
		// Calls toString on the state directly, so a null subscription state throws here even
		// though isActive tolerates it.
		jsonObj.put(STRINGS[82], this.getSubscriptionState().toString());
		jsonObj.put(STRINGS[81], this.getSubscriptionNotes());
		jsonObj.put(STRINGS[83], GWUtil.datemillis(this.getExpDate()));

		jsonObj.put(STRINGS[86], this.getMaxUsers());
		// The per-level limits are optional and their key is written only when an object is
		// present.
		GWMaxUsersPerLevel maxUsersPerLevel = this.getMaxUsersPerLevel();
		if (maxUsersPerLevel != null) {
			jsonObj.put(STRINGS[87], maxUsersPerLevel.toJson());
		}
		
		jsonObj.put(STRINGS[84], this.getAvailableCredits());
		
		return jsonObj;
	}

	public JSONObject toPublicJSON() {
		// Only Public accounts get a public view; Private or null access returns null before any
		// object is built.
		if (access != GWAccountAccess.Public) return null;
		
        // A subset of toJSON: no quotas, usage, credits, dates, sign-in policy or list flags are
        // exposed. It uses its own table indexes for every key, so the two views can be changed
        // independently.
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(STRINGS[13], this.getId());
        jsonObj.put(STRINGS[24], this.getName());
        jsonObj.put(STRINGS[6], this.getAccess().toString());
        jsonObj.put(STRINGS[22], this.getDescription());

        jsonObj.put(STRINGS[14], this.getFeaturedGroupsIds());
        String featuredGroupsStr = this.getFeaturedGroupsIds();
        if (GWUtil.isEmpty(featuredGroupsStr) == false) {
        	// Same four-way featured-groups choice as in toJSON, reading the comparison value,
        	// pattern, prefix and keys from indexes 15, 19, 9, 8, 3, 18 and 10.
        	if (featuredGroupsStr.equalsIgnoreCase(STRINGS[15])) {
		        jsonObj.put(STRINGS[8], "");
			} else if (featuredGroupsStr.matches(STRINGS[19])) {
				jsonObj.put(STRINGS[3], STRINGS[9] + featuredGroupsStr);
			} else {
		        jsonObj.put(STRINGS[18], featuredGroupsStr);
			}
		} else {
	        jsonObj.put(STRINGS[10], "");
		}
        	
        jsonObj.put(STRINGS[12], this.getThumbnail());
        jsonObj.put(STRINGS[5], this.isAllSSL());
        jsonObj.put(STRINGS[0], this.getUrlKey());
        jsonObj.put(STRINGS[1], this.getCulture());
        jsonObj.put(STRINGS[16], this.getRegion());
        jsonObj.put(STRINGS[21], this.getUnits());
        jsonObj.put(STRINGS[17], this.isCommentsEnabled());
        jsonObj.put(STRINGS[23], this.isUseVectorBasemaps());

		// an unknown setting falls back to a region check
		if (eueiEnabled == GWBool.TRUE || (eueiEnabled == GWBool.UNKNOWN && STRINGS[2].equalsIgnoreCase(region))) {
			jsonObj.put(STRINGS[11], true);
		} else {
			jsonObj.put(STRINGS[4], false);
		}
		
		// Parsed last here, after the region check; a parse failure only logs and drops this key.
		String portalPropStr = this.getPortalProperties();
		if (GWUtil.isEmpty(portalPropStr) == false) {
			try {
				jsonObj.put(STRINGS[20], new JSONObject(portalPropStr));
			} catch (Exception ex) {
                log.warn(STRINGS[7] + this.getId() + STRINGS[25] + ex.getMessage());
			}
		}
		return jsonObj;
	}

	public JSONObject toListingJson() {
		// Minimal card for lists, read straight from the fields, so null values go to put
		// unchanged and access is not checked.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(STRINGS[27], id);
		jsonObject.put(STRINGS[26], name);
		jsonObject.put(STRINGS[29], description);
		jsonObject.put(STRINGS[28], thumbnail);
		return jsonObject;
	}

	@Override
	public String toString() {
		// Concatenates four fields with no separator, and nulls become the text null: id a1, name
		// N, no description and no created date give a1Nnullnull.
		String str = "";
		str += this.id;
		str += this.name;
		str += this.description;
		str += this.created;		
		return str;
	}
	
	public boolean isUseStandardizedQuery() {
		return useStandardizedQuery;
	}

	public GWAccount setUseStandardizedQuery(boolean useStandardizedQuery) {
		this.useStandardizedQuery = useStandardizedQuery;
		return this;
	}

	public boolean isCanSignInArcGIS() {
		return canSignInArcGIS;
	}

	public GWAccount setCanSignInArcGIS(boolean canSignInArcGIS) {
		this.canSignInArcGIS = canSignInArcGIS;
		return this;
	}

	public boolean isCanSignInIDP() {
		return canSignInIDP;
	}

	public GWAccount setCanSignInIDP(boolean canSignInIDP) {
		this.canSignInIDP = canSignInIDP;
		return this;
	}

	public int getListTypes() {
		return listTypes;
	}

	/**
	 * storing the listApps, listData flags
	 * @param listTypesBits
	 */
	public GWAccount setListTypes(int listTypesBits) {
		// Stores the bits unchecked; a negative value other than -1 is kept as is and survives
		// later setFlag calls, so hasFlag keeps reporting false.
		this.listTypes = listTypesBits;
		return this;
	}

	public boolean canListApps() {
		return hasFlag(LIST_APPS_FLAG);
	}

	public void setCanListApps(boolean canListApps) {
		setFlag(canListApps, LIST_APPS_FLAG);
	}

	public boolean canListData() {
		return hasFlag(LIST_DATA_FLAG);
	}

	public void setCanListData(boolean canListData) {
		setFlag(canListData, LIST_DATA_FLAG);
	}

	public boolean canListPreProvisionedItems() {
		return hasFlag(LIST_PRE_PROVISIONED_FLAG);
	}

	public void setCanListPreProvisionedItems(boolean listPreProvisionedItems) {
		setFlag(listPreProvisionedItems, LIST_PRE_PROVISIONED_FLAG);
	}

	public boolean canProvisionDirectPurchase() {
		return hasFlag(DIRECT_PURCHASE_FLAG);
	}

	public void setCanProvisionDirectPurchase(boolean allowDirectPurchase) {
		setFlag(allowDirectPurchase, DIRECT_PURCHASE_FLAG);
	}

	private boolean hasFlag(int flagValue) {
		// A flag counts only when its bit is set in a non-negative value: with listTypes 5, apps
		// (1 & 5 = 1) and pre-provisioned (4 & 5 = 4) are true, data (2 & 5 = 0) and direct
		// purchase (8 & 5 = 0) are false.
		return listTypes < 0 ? false : ((flagValue & listTypes) == flagValue);
	}

	private void setFlag(boolean b, int flagValue) {
		// The reset must come first: -1 has every bit set, so OR would change nothing, and
		// clearing bit 0x1 would give -2, still negative and still read as all flags off.
		initListTypes();
		if (b) {
			// Setting one flag leaves the other bits untouched; from an unset value, enabling data
			// gives 0 | 2 = 2.
			listTypes |= flagValue;
		} else {
			listTypes &= ~flagValue;
		}
	}

	private void initListTypes() {
		// Only exactly -1 is treated as unset, so any other stored value keeps its bits and the
		// calling flag change applies on top of them.
		if (listTypes == -1) {
			listTypes = 0;
		}
	}

	public String getUnits() {
		return units;
	}

	public GWAccount setUnits(String units) {
		this.units = units;
		return this;
	}

	public String getPortalProperties() {
		return portalProperties;
	}

	/**
	 * Expected to hold JSON object text; nothing checks it here, and invalid text surfaces only as
	 * a logged warning when the JSON views are built.
	 */
	public void setPortalProperties(String portalProperties) {
		this.portalProperties = portalProperties;
	}

	public boolean isMfaEnabled() {
		return mfaEnabled;
	}

	public void setMfaEnabled(boolean mfaEnabled) {
		this.mfaEnabled = mfaEnabled;
	}

	public List<String> getMfaAdmins() {
		return mfaAdmins;
	}

	public void setMfaAdmins(List<String> mfaAdmins) {
		this.mfaAdmins = mfaAdmins;
	}

	public boolean isMetadataEditable() {
		return metadataEditable;
	}

	public void setMetadataEditable(boolean metadataEditable) {
		this.metadataEditable = metadataEditable;
	}

	public GWAccountCreditAssignments getCreditAssignments() {
		return creditAssignments;
	}
	
	public void setCreditAssignments(GWAccountCreditAssignments creditAssignments) {
		this.creditAssignments = creditAssignments;
	}
	
	public String[] getMetadataFormats() {
		return metadataFormats;
	}

	/**
	 * Stores the caller's array itself, so later changes to that array appear in this account and
	 * in any copy made by fromAccount.
	 */
	public void setMetadataFormats(String[] metadataFormats) {
		this.metadataFormats = metadataFormats;
	}

	public List<String> getContacts() {
		return contacts;
	}

	public void setContacts(List<String> contacts) {
		this.contacts = contacts;
	}

	public boolean isUpdateUserProfileDisabled() {
		return updateUserProfileDisabled;
	}

	public void setUpdateUserProfileDisabled(boolean updateUserProfileDisabled) {
		this.updateUserProfileDisabled = updateUserProfileDisabled;
	}

	public int getDefaultUserCreditAssignment() {
		return defaultUserCreditAssignment;
	}

	public void setDefaultUserCreditAssignment(
			int defaultUserCreditAssignment) {
		this.defaultUserCreditAssignment = defaultUserCreditAssignment;
	}

	public boolean hasCategorySchema() {
		return hasCategorySchema;
	}

	public void setHasCategorySchema(boolean hasCategorySchema) {
		this.hasCategorySchema = hasCategorySchema;
	}
	
	public Set<String> getAllowedOrigins() {
		return allowedOrigins;
	}

	public void setAllowedOrigins(Set<String> allowedOrigins) {
		this.allowedOrigins = allowedOrigins;
	}

	public boolean isUseVectorBasemaps() {
		return useVectorBasemaps;
	}

	public void setUseVectorBasemaps(boolean useVectorBasemaps) {
		this.useVectorBasemaps = useVectorBasemaps;
	}

	public void setCollabConfig(String collabConfig) {
		this.collabConfig = collabConfig;
	}

	public String getCollabConfig() {
		return this.collabConfig;
	}
	
    public void setDataStoreLevel(String dataStoreLevel) {
	this.dataStoreLevel = dataStoreLevel;
    }

    public String getDataStoreLevel() {
	return this.dataStoreLevel;
    }	

	public void setHubSettings(String hubSettings) {
		this.hubSettings = hubSettings;
	}

	public String getHubSettings() {
		return hubSettings;
	}

	public void setCompanionOrganizations(String companionOrganizations) {
		this.companionOrganizations = companionOrganizations;
	}

	public String getCompanionOrganizations() {
		return companionOrganizations;
	}

	public GWBool getEueiEnabled() {
		return eueiEnabled;
	}

	/**
	 * Null is accepted and behaves like FALSE in both JSON views.
	 */
	public void setEueiEnabled(GWBool eueiEnabled) {
		this.eueiEnabled = eueiEnabled;
	}
	
}
