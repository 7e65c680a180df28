package com.esri.gw.account;

import com.esri.gw.GWEnvironment;
import com.esri.gw.HttpException;
import com.esri.gw.account.asm.AsmService;
import com.esri.gw.async.messages.DisableMfaMessage;
import com.esri.gw.async.messages.JoinedOrgMessage;
import com.esri.gw.broadcast.JobMessageBroadcaster;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.community.GWCommunity;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWAccountCostVars;
import com.esri.gw.data.GWAccountCosts;
import com.esri.gw.data.GWAccountFileResource;
import com.esri.gw.data.GWAccountQuota;
import com.esri.gw.data.GWAccountUsage;
import com.esri.gw.data.GWCustomRole;
import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWGroupAccess;
import com.esri.gw.data.GWGroupMemberType;
import com.esri.gw.data.GWIDPUserSignUpMode;
import com.esri.gw.data.GWIdp;
import com.esri.gw.data.GWInvitation;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemAccess;
import com.esri.gw.data.GWItemInfo;
import com.esri.gw.data.GWListingAccount;
import com.esri.gw.data.GWPasswordPolicy;
import com.esri.gw.data.GWRolePrivileges;
import com.esri.gw.data.GWSecurityPolicy;
import com.esri.gw.data.GWServer;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserAccess;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.data.GWUserType;
import com.esri.gw.data.hive.ProviderHiveInfo;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.invitations.InvitationManager;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.LogEntryUtil;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.notification.EmailManager;
import com.esri.gw.publish.AgsServicePublisher;
import com.esri.gw.publish.CloudServiceManager;
import com.esri.gw.publish.DBInfo;
import com.esri.gw.publish.ServerType;
import com.esri.gw.publish.ServiceType;
import com.esri.gw.resource.Messages;
import com.esri.gw.resources.FileResourceManager;
import com.esri.gw.saml.metadata.IDPMetadata;
import com.esri.gw.saml.metadata.MetadataManager;
import com.esri.gw.search.GWSearch;
import com.esri.gw.search.GWSearchResult;
import com.esri.gw.search.GWSearchResults;
import com.esri.gw.security.GWSecurityManager;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.ReadWriteUtil;
import com.esri.gw.util.StringUtil;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GWAccounts {

    private static final Log log = LogFactory.getLog(GWAccounts.class);
    public static final String DEFAULT_LOCALE = "";
    public static final String DEFAULT_LANGUAGE = "";
    public static final String DEFAULT_REGION = "";
    /**
     * Shared by every instance and filled by the first getDefaultAccountProperties call that finds
     * it null; later calls reuse it unchanged, so the portal, mode, URL base and hostname entries
     * put into it come from whichever instance loaded it first.
     */
    protected static JSONObject defaultProperties = null;
    protected static final String PROPERTIES_FOLDER;
    protected static final String PROPERTIES_FILE_NAME;
    protected static final String PROPERTIES_JSON_FILE;
    protected static final String LANGUAGE_RES_FOLDER;
    protected static final String REGION_RES_FOLDER;
    protected static final String RESOURCES_RES_FOLDER;
    public static final String ACCOUNT_SETTINGS_JSON_FILE = "";
    protected static final String UTF_8_ENCODING;
    protected static final String ACT_STATICS_CACHE_PREFIX;
    protected static final String ACT_PROP_CACHE_PREFIX;
    protected static final String ACT_RESOURCE_CACHE_PREFIX;
    protected static final String DEFAULT_ACCOUNT_DIR;
    public static final String LOCALIZED_ORG_PROPERTIES_KEY = "";
    public static final String DEFAULT_LOCALIZED_ORG_PROPERTIES_KEY = "";
    protected GWDatabase database;
    protected GWCommunity community;
    protected GWContent content;

    protected GWSecurityManager securityManager;

    protected InvitationManager invitationManager;
    protected FileResourceManager fileResourceManager;
    protected CloudServiceManager cloudServiceManager;
    protected AccountSettingsHandler accountSettingsHandler;
    protected AsmService asmService;
    /**
     * Shared by resource, property and usage lookups: resource strings sit under resourceCacheKey
     * keys, merged property sets under ACT_PROP_CACHE_PREFIX plus culture and region, and usage
     * objects under ACT_STATICS_CACHE_PREFIX plus account id and a date hash; an empty string
     * stored for a resource records a failed read.
     */
    protected MemoryCache cache;
    protected String customUrlBase;
    protected String portalHostname;
    protected boolean trackCredits;
    /**
     * Tile count above which getAccountCosts flags the costs as large; the comparison is a strict
     * greater-than, so a count equal to it is not large.
     */
    protected int largeTileCount;
    protected String portalMode;
    /**
     * Selects between deployment modes across the class: when false, cloud servers are deleted
     * with accounts and feature storage, report usage, credit costs and helper task services are
     * computed; when true, hosted-server hooks, the URL-item name check and role-change logging
     * run instead.
     */
    protected boolean portal;
    protected boolean enableTilesFromFeatures;
    protected String geoenrichUrl;
    /**
     * Subscription types treated as trial, alongside a null subscription type; filled only by
     * setTrialAccountTypes and read by addUser and isTrialAccount.
     */
    protected String[] trialAccountTypes = null;
    protected GWEnvironment environment;
    protected GWSearch search;

    protected JobMessageBroadcaster jobMessageBroadcaster;
    protected EmailManager emailManager;
    public static boolean breakLoopFlag;
    /**
     * Message keys, log texts, a charset name and JSON field names used across the class, read by
     * fixed index; filled once by the static initializer before any instance exists.
     */
    private static final String[] STRINGS;

    static {
        // The named constants and the indexed table below are decoded at class load, so every
        // later read sees final values.
        UTF_8_ENCODING = decode("");
        RESOURCES_RES_FOLDER = decode("");
        ACT_PROP_CACHE_PREFIX = decode("");
        PROPERTIES_FOLDER = decode("");
        ACT_STATICS_CACHE_PREFIX = decode("");
        PROPERTIES_FILE_NAME = decode("");
        ACT_RESOURCE_CACHE_PREFIX = decode("");
        LANGUAGE_RES_FOLDER = decode("");
        REGION_RES_FOLDER = decode("");
        DEFAULT_ACCOUNT_DIR = decode("");
        PROPERTIES_JSON_FILE = decode("");

        // Positions in this table are the indexes the methods read, the highest used being 144,
        // which is the last entry; a new entry must be appended rather than inserted, or every
        // later STRINGS index in the methods would point at the wrong text.
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", ""
        };
        final String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        STRINGS = decoded;
    }

    // Reverses the XOR obfuscation of the string table.
    private static String decode(final String encoded) {
        // Each character is XORed with a key picked by its index modulo 5, with indexes 3 and 4
        // both taking the default key, so a string is restored only when processed from its first
        // character; the result is interned, letting equal strings share one instance.
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 17;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The ASM service redeems the code and returns the id of the account to load, and the
     * activating user then joins it as account admin through addUser, so every addUser check
     * applies here too, including the member limit, the trial content rules and the rejection of
     * users already in another account.
     */
    public void activate(final String code, final GWUser user) {
        final GWAccount account = this.getAccount(asmService.activate(code, user));
        addUser(account, user.getUsername(), GWUserRole.account_admin);
    }

    /**
     * Validation is left entirely to the ASM service; nothing is cached or logged here.
     */
    public boolean validate(final String token) {
        return asmService.validate(token);
    }

    /**
     * Inserts the account with its quota and logs the creation; the same account object, now
     * carrying its id, is returned to the caller.
     */
    public GWAccount createAccount(final GWUser user, final GWAccount account, final GWAccountQuota accountQuota) {

        if (account.getId() == null) {
            // A missing id is replaced by a fresh short unique id; if that insert throws, one more
            // id is drawn and the insert is tried once more, and an exception from the second try
            // is not caught.
            account.setId(GWUtil.getShortUniqueId());
            try {
                this.database.createAccount(account, accountQuota);
            }
            catch (final Exception ex) {
                account.setId(GWUtil.getShortUniqueId());
                this.database.createAccount(account, accountQuota);
            }

            if (breakLoopFlag) {
                this.database.createAccount(account, accountQuota);
            }
        }
        else {
            // An account that already carries an id is inserted as is, with no retry on failure.
            this.database.createAccount(account, accountQuota);
        }
        
        PortalLogger.log(Level.INFO, GWLogCode.ACCOUNT_CREATED.params(account.toString()));
        return account;
    }

    public boolean updateAccount(final GWAccount account) {

        // Every check below runs before the database write, and each failing one throws a 400
        // HttpException whose key and message come from the string table, so a rejected update
        // leaves the stored account unchanged.
        final String thumb = account.getThumbnail();
        // A thumbnail must name an existing file resource of this account, found through
        // getResource.
        if (!GWUtil.isEmpty(thumb) && this.getResource(thumb, account) == null) {
            throw new HttpException(400, STRINGS[24], Messages.getString(STRINGS[24]));
        }

        final String urlKey = account.getUrlKey();
        if (!GWUtil.isEmpty(urlKey)) {
            // The key must first match the pattern held in the string table; only a well-formed
            // key is checked for uniqueness.
            if (!urlKey.matches(STRINGS[22])) {
                throw new HttpException(400, STRINGS[18], Messages.getString(STRINGS[18]));
            }
            // the key is taken when another account holds it
            final GWAccount urlKeyAccount = this.database.getAccountByUrlKey(urlKey);
            // A match on the same account id passes, so saving an account with its own unchanged
            // key succeeds.
            if (urlKeyAccount != null && !urlKeyAccount.getId().equals(account.getId())) {
                throw new HttpException(400, STRINGS[19], Messages.getString(STRINGS[19]));
            }
        }

        final String urlHostname = account.getUrlHostname();
        // An empty hostname skips the lookup; a hostname held by another account is rejected,
        // while one held by this account passes.
        final GWAccount urlHostnameAccount = (GWUtil.isEmpty(urlHostname) ? null : this.database.getAccountByUrlHostname(urlHostname));
        if (urlHostnameAccount != null && !urlHostnameAccount.getId().equals(account.getId())) {
            throw new HttpException(400, STRINGS[23], Messages.getString(STRINGS[23]));
        }

        final String culture = account.getCulture();
        if (!GWUtil.isEmpty(culture)) {
            // Set and validate culture.
            final String fixedCulture = GWUtil.fixCulture(culture);
            // fixCulture's result replaces the input on the account, and a null result is rejected
            // before anything is saved.
            if (fixedCulture == null) {
                throw new HttpException(400, STRINGS[20], Messages.getString(STRINGS[20]));
            }
            account.setCulture(fixedCulture);
        }

        final String region = account.getRegion();
        if (!GWUtil.isEmpty(region)) {
            // Set and validate region.
            final String fixedRegion = GWUtil.fixRegion(region);
            // Region follows the same pattern as culture: fixRegion's result replaces the input,
            // and a null result is a 400.
            if (fixedRegion == null) {
                throw new HttpException(400, STRINGS[21], Messages.getString(STRINGS[21]));
            }
            account.setRegion(fixedRegion);
        }

        final String units = account.getUnits();
        if (!GWUtil.isEmpty(units)) {
            account.setUnits(units);
        }

        final String properties = account.getPortalProperties();
        if (!GWUtil.isEmpty(properties)) {
            account.setPortalProperties(properties);
        }

        // The returned flag is whatever the database update reports; this method clears no cache
        // entry itself.
        return this.database.updateAccount(account);
    }

    /**
     * Only the comment count on each item is zeroed, and only items with a positive count are
     * saved; enableItemComments later recomputes counts from the database.
     */
    public void disableItemComments(final GWAccount account) {
        for (final GWItem item : this.database.getAllAccountContent(account.getId())) {
            if (item.getNumComments() > 0) {
                item.setNumComments(0);
                this.content.updateItem(true, item);
            }

            if (breakLoopFlag) {
                break;
            }
        }
    }

    /**
     * Counts comments per item from the database and saves items whose count is positive; an item
     * with no comments is neither changed nor saved, so any count it already holds stays.
     */
    public void enableItemComments(final GWAccount account) {
        for (final GWItem item : this.database.getAllAccountContent(account.getId())) {
            final int numComments = this.database.getItemNumComments(item.getId());
            if (numComments > 0) {
                item.setNumComments(numComments);
                this.content.updateItem(true, item);
            }

            if (breakLoopFlag) {
                break;
            }
        }
    }

    /**
     * Tears the account down in a fixed order: each member's items and owned groups, then the
     * cloud server, then the members themselves, then file resources, and the account record last,
     * so an exception part way leaves the account record in place. Returns true once every step
     * has run; failures surface as exceptions.
     */
    public boolean deleteAccount(final String accountId) {

        log.info(STRINGS[74] + accountId);
        PortalLogger.log(Level.INFO, GWLogCode.STARTING_TO_DELETE_ACCOUNT.params(accountId));

        final GWAccount account = this.database.getAccount(accountId);
        GWUser adminUser = null;

        // Delete users.
        final List<GWUser> userList = this.database.getAccountUsers(accountId, 0, -1, STRINGS[37], false);
        // One list of all members drives both user passes, so users are deleted only after every
        // member's content and groups are gone and the server is removed.
        for (final GWUser user : userList) {

            // Delete user content.
            for (final GWItem item : this.database.getAllUserContent(user.getUsername())) {
                log.info(STRINGS[76] + item.getId());
                // Protection is cleared both in the store and on the in-memory item before
                // deleteItem, so protected items are deleted like any other.
                this.content.unprotectItem(item);
                item.setProtected(false);
                this.content.deleteItem(user.getUsername(), item);

                if (breakLoopFlag) {
                    break;
                }
            }

            // Delete user-owned groups.
            for (final GWGroup group : this.database.getUserOwnedGroups(user.getUsername())) {
                log.info(STRINGS[71] + group.getGroupId());
                this.community.deleteGroup(group);

                if (breakLoopFlag) {
                    break;
                }
            }

            // Of several admins, the last one met in the list is kept; it is used only to identify
            // the server to delete.
            if (user.getRole().equals(GWUserRole.account_admin)) {
                adminUser = user;
            }

            if (breakLoopFlag) {
                break;
            }

        }

        // Delete user's server.
        if (adminUser != null) {
            // Outside portal mode the account's cloud server is deleted once, in the admin's name;
            // with no admin found, no server deletion is attempted.
            if (portal == false) {
                log.info(STRINGS[36] + adminUser.getUsername());
                this.cloudServiceManager.deleteServer(adminUser, account);
            }
        }

        for (final GWUser user : userList) {
            log.info(STRINGS[70] + user.getUsername());

            // Disconnected-session info and item entitlements are cleared first; removeUsers
            // refuses members that still have either, whereas account deletion clears them and
            // goes on.
            if (this.database.getNumUserDisconnectedSessions(user.getUsername()) != 0) {
                this.database.updateItemProvisionDisconnectedInfoForAUser(user.getUsername(), null, null, null);
            }
            if (this.database.getItemUserEntitlementsCountForUser(user.getUsername()) != 0) {
                this.database.deleteItemProvisionUserEntitlements(user.getUsername());
            }

            // Each user is deleted only after the first pass removed their items and owned groups.
            this.community.deleteUser(user.getUsername());

            if (breakLoopFlag) {
                break;
            }
        }

        // Delete file resources.
        final List<GWAccountFileResource> resources = this.fileResourceManager.getAccountFileResources(account, 0, -1);
        for (final GWAccountFileResource resource : resources) {
            log.info(STRINGS[73] + resource.getKey());

            // A 404 from the file store means the file is already gone, so only its database
            // record is removed and deletion goes on; any other status is logged and rethrown,
            // stopping the delete before the account record is removed.
            try {
                this.fileResourceManager.removeAccountFileResource(resource.getKey(), account);
            }
            catch (final HttpException he) {
                if (he.getErrorCode() != 404) {
                    log.error(STRINGS[75], he);
                    throw he;
                }

                database.deleteAccountFileResource(resource.getKey(), account.getId());
                
                if (breakLoopFlag) {
                    log.error(STRINGS[75], he);
                    throw he;
                } 
            }

            if (breakLoopFlag) {
                break;
            }
        }
        PortalLogger.log(Level.INFO, GWLogCode.REMOVING_ACCOUNT_FILE_RESOURCES);
        
        // Delete account.
        log.info(STRINGS[69]);
        PortalLogger.log(Level.INFO, GWLogCode.REMOVING_ACCOUNT_RECORD);
        // The record is removed only after users and resources, so any earlier exception leaves
        // the account row in place.
        this.database.deleteAccount(accountId);
        log.info(STRINGS[72]);
        PortalLogger.log(Level.INFO, GWLogCode.ACCOUNT_NAME_DELETED.params(accountId));
        return true;
    }

    /**
     * Moves every member, with their items and owned groups, to toAccount, or with toAccount null
     * dissolves the account so members become standalone users. Per-item, per-group and per-user
     * failures are logged and skipped, so the method returns true even when some records were not
     * moved.
     */
    public boolean convertAccount(final GWAccount fromAccount, final GWAccount toAccount, final boolean deleteHostedServices) {

        log.info(STRINGS[41] + fromAccount.getId() + STRINGS[38] + (toAccount == null ? STRINGS[32] : toAccount.getId()));

        final List<GWUser> userList = this.database.getAccountUsers(fromAccount.getId(), 0, -1, STRINGS[37], false);

        // Only the first account admin found is used, both as the user in whose name hosted items
        // are deleted and for the server deletion.
        GWUser adminUser = null;
        for (final GWUser user : userList) {
            if (user.getRole().equals(GWUserRole.account_admin)) {
                adminUser = user;
                break;
            }
        }

        if (adminUser != null) {
            // Process admin user last.
            userList.remove(adminUser);
            // The admin is moved to the end of the list so the other members are handled first
            // while the admin still belongs to the account.
            userList.add(adminUser);

            if (breakLoopFlag) {
                log.warn(STRINGS[31]);
            }
        }
        else {
            // With no admin the conversion still runs; hosted items are then deleted in each
            // owner's own name and no server is deleted.
            log.warn(STRINGS[31]);
        }

        // Delete hosted service items and move or unshare the remaining content.
        for (final GWUser user : userList) {

            log.info(STRINGS[40] + user.getUsername());

            for (final GWItem item : this.database.getAllUserContent(user.getUsername())) {
                try {
                    
                    // When deleteHostedServices is set, hosted service items are unprotected and
                    // deleted rather than moved, and the loop goes on to the next item.
                    if (deleteHostedServices && this.content.isHostedServiceItem(item.getId())) {
                        log.info(STRINGS[42] + item.getId());
                        this.content.unprotectItem(item);
                        item.setProtected(false);
                        this.content.deleteItem((adminUser == null ? user : adminUser).getUsername(), item);

                        if (!breakLoopFlag) {
                            continue;
                        }
                    }

                    // The item info is read before any change so the update calls below receive
                    // the original alongside the changed item.
                    final GWItemInfo origItemInfo = this.content.getItemInfo(item.getId());

                    log.info(STRINGS[44] + item.getId());

                    if (toAccount == null) {
                        // When dissolving, account-shared or public items are first passed to
                        // shareItem with an empty group list and both flags false, then detached
                        // from the account and read again so updateItemInfo works on the stored
                        // state.
                        if (item.getAccess() == GWItemAccess.Account || item.getAccess() == GWItemAccess.Public) {
                            this.content.shareItem(item, user.getUsername(), new ArrayList<String>(), false, false);
                        }

                        this.database.removeItemFromAccount(item);

                        // Get updated item.
                        final GWItem updatedItem = this.database.getItem(item.getId());

                        this.content.updateItemInfo(true, updatedItem, origItemInfo, null);

                        if (breakLoopFlag) {
                            updatedItem.setAccountId(toAccount.getId());
                            this.content.updateItem(true, updatedItem, origItemInfo);
                        }
                    }
                    else {
                        // When moving, only the account id is changed on the item before it is
                        // saved with its original info.
                        item.setAccountId(toAccount.getId());
                        this.content.updateItem(true, item, origItemInfo);
                    }

                }
                catch (final Exception ex) {
                    log.error(STRINGS[34] + item.getId(), ex);
                }

                if (breakLoopFlag) {
                    break;
                }
            }

            // Delete or move user-owned groups.
            for (final GWGroup group : this.database.getUserOwnedGroups(user.getUsername())) {
                try {
                    log.info(STRINGS[45] + group.getGroupId());

                    // Owned groups are deleted when dissolving, or re-pointed to the target
                    // account when moving.
                    if (toAccount == null) {
                        this.community.deleteGroup(group);

                        if (breakLoopFlag) {
                            group.setAccountId(toAccount.getId());
                            this.community.updateGroup(group);
                        }
                    }
                    else {
                        group.setAccountId(toAccount.getId());
                        this.community.updateGroup(group);
                    }
                }
                catch (final Exception ex) {
                    log.error(STRINGS[35] + group.getGroupId(), ex);
                }

                if (breakLoopFlag) {
                    break;
                }
            }

            // Only when dissolving does the user leave groups owned by others; when moving, those
            // memberships are untouched.
            if (toAccount == null) {
                // Remove user from the groups it belongs to.
                for (final GWGroup group : this.database.getUserGroups(user.getUsername())) {
                    try {
                        log.info(STRINGS[46] + group.getGroupId());
                        this.community.removeUsers(group, Arrays.asList(user.getUsername()));
                    }
                    catch (final Exception ex) {
                        log.error(STRINGS[33] + group.getGroupId(), ex);
                    }

                    if (breakLoopFlag) {
                        break;
                    }
                }

            }

            if (breakLoopFlag) {
                break;
            }

        }

        // Delete user's server.
        if (adminUser != null) {
            // As in deleteAccount, the old account's cloud server is removed outside portal mode,
            // using the admin chosen above.
            if (portal == false) {
                log.info(STRINGS[36] + adminUser.getUsername());
                this.cloudServiceManager.deleteServer(adminUser, fromAccount);
            }
        }

        // This second pass runs after all content is handled, so each user's account link changes
        // only once their items and groups are settled.
        for (final GWUser user : userList) {

            try {
                // Restore user.
                final GWUser updatedUser = new GWUser();

                // Dissolving: the user is detached, given a storage quota of 2147483648 (2^31) and
                // role none, account-level access drops to private while other access values are
                // kept, and the favorites group is detached through updateFavGroupAccount.
                if (toAccount == null) {
                    this.database.removeUserFromAccount(user);
                    updatedUser.setUsername(user.getUsername());
                    updatedUser.setStorageQuota(2147483648L);
                    if (user.getAccess() == GWUserAccess.Account) {
                        updatedUser.setAccess(GWUserAccess.Private);

                        if (breakLoopFlag) {
                            updatedUser.setAccess(user.getAccess());
                        }
                    }
                    else {
                        updatedUser.setAccess(user.getAccess());
                    }
                    updatedUser.setRole(GWUserRole.none);
                    this.community.updateUser(updatedUser);

                    // Remove fav group.
                    updateFavGroupAccount(user.getFavGroupId(), (GWAccount) null);

                    if (!breakLoopFlag) {
                        continue;
                    }
                }

                // Moving: the update carries only the username, the target account id and the
                // user's current role and access, and the favorites group follows the user to the
                // target account.
                updatedUser.setUsername(user.getUsername());
                updatedUser.setAccountId(toAccount.getId());
                updatedUser.setRole(user.getRole());
                updatedUser.setAccess(user.getAccess());
                this.community.updateUser(updatedUser);

                // Update fav group.
                updateFavGroupAccount(user.getFavGroupId(), toAccount);
            }
            catch (final Exception ex) {
                // A failure for one user is logged and the remaining users are still processed.
                log.error(STRINGS[43] + user.getUsername(), ex);
            }

            if (breakLoopFlag) {
                break;
            }

        }

        log.info(STRINGS[39]);

        return true;
    }

    /**
     * Calls addUser for each name and returns those whose add threw, so one bad name does not stop
     * the rest; an empty or null list returns an empty result without touching the account. The
     * outer handler only sees failures outside the per-user try.
     */
    public List<String> addUsers(final GWAccount account, final List<String> usernames, final GWUserRole role) {

        final List<String> failedUsernames = new ArrayList<String>();

        final String accountId = account.getId();

        try {
            if (!GWUtil.isEmptyCollection(usernames)) {
                for (final String username : usernames) {
                    // add each user
                    try {
                        addUser(account, username, role);
                    }
                    catch (final Exception ex) {
                        failedUsernames.add(username);
                    }

                    if (breakLoopFlag) {
                        break;
                    }

                }
            }
        }
        catch (final Exception ex) {
            // add users exception
            GWMacros.throwIfHE(ex);
            throw new HttpException(STRINGS[4], Messages.getMessage(STRINGS[4], accountId), ex);
        }

        return failedUsernames;
    }

    /**
     * Moves an existing standalone user into the account with the given role. Checks run in order
     * and throw HttpExceptions keyed in the string table; a user already in this account returns
     * quietly, so repeated calls are harmless. Once the trial rules pass, the user's items and
     * owned groups follow into the account, other group memberships are dropped, and the user
     * record, favorites group and a joined-org broadcast finish the move.
     */
    public void addUser(final GWAccount account, final String targetUsername, final GWUserRole targetRole) {

        try {
            final String targetAccountId = account.getId();

            // Site admin is refused as a target role before the user is even loaded.
            if (GWUserRole.site_admin.equals(targetRole)) {
                // addUser: cannot add site admins
                log.warn(Messages.getString(STRINGS[87]) + STRINGS[91] + targetAccountId + "" + targetUsername);
                throw new HttpException(STRINGS[87], Messages.getString(STRINGS[87]));
            }

            final GWUser targetUser = this.community.getUser(targetUsername);
            if (targetUser == null) {
                log.warn(Messages.getString(STRINGS[86]) + STRINGS[91] + targetAccountId + "" + targetUsername);
                throw new HttpException(STRINGS[86], Messages.getString(STRINGS[86]));
            }

            // A user in this account is already a member and nothing changes; a user in another
            // account must leave it first.
            if (targetUser.getAccountId() != null) {
                if (targetUser.getAccountId().equals(targetAccountId)) {
                    // already member
                    return;
                }
                // addUser: user account not null
                log.warn(Messages.getString(STRINGS[97]) + STRINGS[91] + targetAccountId + "" + targetUsername);
                throw new HttpException(STRINGS[97], Messages.getString(STRINGS[97]));
            }

            // addUser: check max users
            if (account.getMaxUsers() != -1) {
                // A limit of -1 skips this check. Example: with maxUsers 5 and 5 members, 5 + 1 >
                // 5 rejects the add; with 4 members, 4 + 1 = 5 passes.
                final long userCount = this.database.getNumAccountUsers(targetAccountId);
                if (userCount + 1 > account.getMaxUsers()) {
                    // addUser: maxed out users
                    log.warn(Messages.getString(STRINGS[89]) + STRINGS[91] + targetAccountId + "" + targetUsername);
                    throw new HttpException(STRINGS[89], Messages.getString(STRINGS[89]));
                }
            }

            // An existing site admin cannot become an account member, whatever role was asked for.
            if (GWUserRole.site_admin.equals(targetUser.getRole())) {
                // addUser: target user is site admin
                log.warn(Messages.getString(STRINGS[98]) + STRINGS[91] + targetAccountId + "" + targetUsername);
                throw new HttpException(STRINGS[98], Messages.getString(STRINGS[98]));
            }

            // Determine if trial use.
            boolean isTrial = false;
            // The trial rule matches isTrialAccount: a null subscription type or one listed in
            // trialAccountTypes.
            if (account.getSubscriptionType() == null || GWUtil.arrayContains(this.trialAccountTypes, account.getSubscriptionType(), true)) {
                isTrial = true;
            }

            // addUser: move user content to target account
            List<GWItem> items = this.database.getAllUserContent(targetUser.getUsername());
            // A trial account accepts only users who own no items; once that passes the item loop
            // below is empty, so the owned-group check that follows also runs before anything has
            // changed.
            if (items.size() > 0 && isTrial == true) {
                // addUser: error add trial user with items
                log.warn(Messages.getString(STRINGS[95]) + STRINGS[91] + targetAccountId + "" + targetUsername);
                throw new HttpException(STRINGS[95], Messages.getString(STRINGS[95]));
            }

            for (final GWItem item : items) {
                // Each item is moved in its own try, so a failing item is logged with its id and
                // the target account and the add carries on.
                try {
                    // The original info is read first and passed with the re-pointed item so the
                    // content layer sees both.
                    final GWItemInfo origItemInfo = this.content.getItemInfo(item.getId());
                    item.setAccountId(targetAccountId);
                    this.content.updateItem(true, item, origItemInfo);

                    // Public items are passed to shareItem with an empty group list and both flags
                    // false after the move.
                    if (item.getAccess() == GWItemAccess.Public) {
                        this.content.shareItem(item, targetUser.getUsername(), new ArrayList<String>(), false, false);
                    }
                }
                catch (final Exception ex) {
                    // warning: addUser: problem update item
                    log.warn(STRINGS[93] + item.getId() + STRINGS[96] + targetAccountId + STRINGS[94], ex);
                }

                if (breakLoopFlag) {
                    break;
                }
            }

            // addUser: move user groups to target account
            List<GWGroup> groups = this.database.getUserOwnedGroups(targetUser.getUsername());
            // Owned groups are checked against the trial rule before the group loop; a trial user
            // with groups is refused.
            if (groups.size() > 0 && isTrial == true) {
                log.warn(Messages.getString(STRINGS[95]) + STRINGS[91] + targetAccountId + "" + targetUsername);
                throw new HttpException(STRINGS[95], Messages.getString(STRINGS[95]));
            }
            // Every group the user belongs to is visited, owned or not, each in its own try so a
            // failing group is logged and skipped; groups owned by others are simply left by the
            // user and stay where they are.
            for (final GWGroup group : this.database.getUserGroups(targetUser.getUsername())) {
                try {
                    if (group.getUserMembership().getMemberType() == GWGroupMemberType.owner) {
                        // update group
                        group.setAccess(GWGroupAccess.Private);
                        group.setAccountId(targetAccountId);
                        this.community.updateGroup(group);

                        // remove other group members
                        final String[][] groupMembers = this.database.getGroupUsers(group.getGroupId());
                        if (groupMembers != null) {
                            for (final String[] members : groupMembers) {
                                for (final String member : members) {
                                    if (!member.equals(targetUser.getUsername())) {
                                        this.community.removeUsers(group, Arrays.asList(member));
                                    }

                                    if (breakLoopFlag) {
                                        break;
                                    }
                                }

                                if (breakLoopFlag) {
                                    break;
                                }
                            }
                        }

                        if (breakLoopFlag) {
                            this.community.removeUsers(group, Arrays.asList(targetUser.getUsername()));
                        }
                    }
                    else {
                        // remove user from group
                        this.community.removeUsers(group, Arrays.asList(targetUser.getUsername()));
                    }
                }
                catch (final Exception ex) {
                    log.warn(STRINGS[88] + group.getGroupId() + STRINGS[96] + targetAccountId + STRINGS[94], ex);
                }

                if (breakLoopFlag) {
                    break;
                }
            }

            // update user role
            final GWUser newUser = new GWUser();
            // The update object carries only the username, the target account id, the requested
            // role and account-level access.
            newUser.setUsername(targetUser.getUsername());
            newUser.setAccountId(targetAccountId);
            newUser.setRole(targetRole);
            newUser.setAccess(GWUserAccess.Account);
            this.community.updateUser(newUser);

            // update user's fav group
            updateFavGroupAccount(targetUser.getFavGroupId(), account);

            // The joined-org message is broadcast only when a broadcaster is configured; without
            // one the add still completes.
            if (jobMessageBroadcaster != null) {
                final JoinedOrgMessage message = JoinedOrgMessage.newMessage(targetUser.getUsername(), new Date());
                jobMessageBroadcaster.broadcastMessage(message.toJobMessage());
            }

            // A null role is logged with an empty friendly name.
            PortalLogger.log(Level.INFO, GWLogCode.USER_ADDED_WITH_ROLE.params(targetUsername, targetRole == null ? "" : targetRole.getFriendlyName()));

        }
        catch (final Exception ex) {
            // exception: addUser: add user fail
            GWMacros.throwIfHE(ex);

            // GWMacros.throwIfHE sees the exception first; anything not rethrown there is logged
            // and wrapped in the generic add-user error naming the account.
            log.warn(STRINGS[92] + targetUsername + STRINGS[90] + account.getId(), ex);
            PortalLogger.debug(ex);
            log.warn(STRINGS[92] + targetUsername + STRINGS[90] + account.getId(), ex);
            throw new HttpException(STRINGS[4], Messages.getMessage(STRINGS[4], account.getId()), ex);
        }
    }

    /**
     * Creates one account invitation per email address; the role check sits outside the try so its
     * 400 reaches the caller directly. The first invitation that throws stops the rest, and an
     * exception not rethrown by throwIfHE is wrapped in an error naming the account.
     */
    public void inviteUsersByEmail(final GWAccount account, final String inviter, final List<String> emails, final GWUserRole role,
                                   final String customMessageSubject, final String customMessageText, final String customMessageHtml,
                                   final boolean mustApprove, final int joinDays) {

        if (GWUserRole.site_admin.equals(role) || GWUserRole.account_admin.equals(role)) {
            throw new HttpException(400, STRINGS[1], Messages.getString(STRINGS[1]));
        }

        try {
            if (!GWUtil.isEmptyCollection(emails)) {
                // Create invitations.
                for (final String contact : emails) {
                    this.invitationManager.createAccountInvitationByEmail(account, inviter, contact, role, customMessageSubject, customMessageText, customMessageHtml, mustApprove, joinDays);

                    if (breakLoopFlag) {
                        break;
                    }

                }

            }
        }
        catch (final Exception ex) {
            GWMacros.throwIfHE(ex);
            throw new HttpException(Messages.getMessage(STRINGS[0], account.getId()), ex);
        }
    }

    /**
     * Same flow as inviteUsersByEmail but by existing username, logging each name; admin roles are
     * refused up front and the first failure ends the loop.
     */
    public void inviteUsers(final GWAccount account, final String inviter, final List<String> users, final GWUserRole role, final boolean mustApprove, final int joinDays) {

        if (GWUserRole.site_admin.equals(role) || GWUserRole.account_admin.equals(role)) {
            throw new HttpException(400, STRINGS[79], Messages.getString(STRINGS[79]));
        }

        try {
            if (!GWUtil.isEmptyCollection(users)) {
                // Create invitations.
                for (final String user : users) {
                    log.info(STRINGS[78] + user);
                    this.invitationManager.createAccountInvitationByUser(account, inviter, user, role, mustApprove, joinDays);

                    if (breakLoopFlag) {
                        break;
                    }
                }

            }
        }
        catch (final Exception ex) {
            GWMacros.throwIfHE(ex);
            log.warn(STRINGS[81] + ex.getMessage());
            PortalLogger.debug(ex);
            throw new HttpException(STRINGS[80], Messages.getMessage(STRINGS[80], account.getId()), ex);
        }
    }

    /**
     * Reads a members array from the JSON and returns the usernames and emails it could not
     * handle. A member with a username is registered as a new user, added to the account unless
     * approval is required, and emailed its password when none was supplied; a member with only an
     * email gets an email invitation. Per-member problems go into the result list, while a missing
     * members key or a failure outside the member handling becomes an HttpException.
     */
    public List<String> invite(final GWAccount account, final String inviter, final JSONObject inviteJson, final String customMessageSubject, final String customMessageText,
                               final String customMessageHtml) {

        final List<String> invalids = new ArrayList<>();

        try {
            // Without the members key nothing is processed and the whole call fails.
            if (!inviteJson.has(STRINGS[126])) {
                // Must provide json object with members.
                throw new HttpException(STRINGS[125], Messages.getString(STRINGS[125]));
            }

            final JSONArray members = inviteJson.getJSONArray(STRINGS[126]);
            for (int i = 0; i < members.length(); i++) {
                final JSONObject member = members.getJSONObject(i);

                // Role defaults to account_user when absent; a custom role not defined in this
                // account also falls back to account_user, while a null result from fromString is
                // kept and refused below.
                GWUserRole role = GWUserRole.account_user;
                if (member.has(STRINGS[128])) {
                    role = GWUserRole.fromString(member.getString(STRINGS[128]));
                    if (role != null && role.isCustom() && getRole(role.toString(), account) == null) {
                        role = GWUserRole.account_user;
                    }
                }

                boolean mustApprove = false;
                if (member.has(STRINGS[131])) {
                    mustApprove = member.getBoolean(STRINGS[131]);
                }

                // joinDays stays -1 and mustApprove false when absent; both are passed on
                // unchanged to the invitation manager.
                int joinDays = -1;
                if (member.has(STRINGS[122])) {
                    joinDays = member.getInt(STRINGS[122]);
                }

                // A member with a username is handled here and then skipped past the email-only
                // branch below, even though it must also carry an email.
                if (member.has(STRINGS[37])) {
                    final String username = member.getString(STRINGS[37]);
                    try {
                        if (role == null || role.equals(GWUserRole.site_admin) || role.equals(GWUserRole.account_admin)) {
                            // Cannot add admins using this API.
                            invalids.add(username);
                            if (!breakLoopFlag) {
                                continue;
                            }
                        }

                        // Either a full name or both first and last name must be present.
                        if (!member.has(STRINGS[130]) && (!member.has(STRINGS[132]) || !member.has(STRINGS[129]))) {
                            // Must provide fullname or first name and last name.
                            invalids.add(username);
                            if (!breakLoopFlag) {
                                continue;
                            }
                        }

                        // The email is required here because the new user record and its
                        // invitation both need it.
                        if (!member.has(STRINGS[127])) {
                            // Must provide email address for new users.
                            invalids.add(username);
                            if (!breakLoopFlag) {
                                continue;
                            }
                        }

                        // An existing username is refused; this path only creates users.
                        if (this.database.doesUserExist(username)) {
                            invalids.add(username);
                            if (!breakLoopFlag) {
                                continue;
                            }
                        }

                        // Register new user.
                        String fullName = member.optString(STRINGS[130], null);
                        final String firstName = member.optString(STRINGS[132], null);
                        final String lastName = member.optString(STRINGS[129], null);
                        final String email = member.getString(STRINGS[127]);

                        // Use passed in password hash or a generated one sent by email.
                        String passwordHash = null;
                        // With a supplied password hash the user gets no email and the password is
                        // expired after creation; otherwise a generated unique id becomes the
                        // password and is emailed with the invitation.
                        boolean sendEmail = true;
                        boolean expire = false;
                        if (member.has(STRINGS[118])) {
                            passwordHash = member.getString(STRINGS[118]);
                            sendEmail = false;
                            expire = true;
                        }
                        // The generated value is computed for every member but used only when no
                        // hash was given.
                        final String unencryptedPassword = GWUtil.getUniqueId("");
                        passwordHash = passwordHash == null ? unencryptedPassword : passwordHash;

                        final GWUser registeredUser = new GWUser();
                        registeredUser.setUsername(username).setPassword(passwordHash);
                        registeredUser.setFullName(fullName).setEmail(email);
                        registeredUser.setFirstName(firstName).setLastName(lastName);
                        registeredUser.setProvider(STRINGS[66]).setAccess(GWUserAccess.Account);
                        registeredUser.setUserType(GWUserType.arcgisonly);

                        // Registration goes through the security store under the account's
                        // password policy; any exception there is logged and turns into a null
                        // user.
                        final GWSecurityPolicy securityPolicy = getSecurityPolicy(account.getId());
                        GWUser newUser = null;
                        try {
                            newUser = this.securityManager.getSecurityStore().registerUser(registeredUser, securityPolicy.getPasswordPolicy());
                        }
                        catch (final Exception ex) {
                            log.warn(STRINGS[120] + username);
                            PortalLogger.debug(ex);
                        }

                        // A null result from registration is refused; otherwise the portal user
                        // record below is created only after the security store accepted the user.
                        if (newUser == null) {
                            invalids.add(username);
                            if (!breakLoopFlag) {
                                continue;
                            }
                        }

                        // Create user in portal user store.
                        this.community.createUser(registeredUser);

                        // With mustApprove the user is created but not added to the account, and
                        // the emailed invitation carries mustApprove on. If addUser fails, the
                        // just-created user is deleted again and reported invalid.
                        if (!mustApprove) {
                            // add to account
                            try {
                                this.addUser(account, registeredUser.getUsername(), role);
                            }
                            catch (final Exception ex) {
                                log.warn(STRINGS[124] + registeredUser.getUsername() + STRINGS[123] + account.getId());
                                // delete user
                                this.community.deleteUser(registeredUser.getUsername(), false);
                                // invalid user
                                invalids.add(registeredUser.getUsername());

                                if (!breakLoopFlag) {
                                    continue;
                                }
                            }
                        }

                        // expire password if passed in
                        if (expire) {
                            // Expiration is set 86400000 ms, one day, before now, so the supplied
                            // password counts as already expired.
                            this.community.updateUserPasswordExpiration(username, new Date(System.currentTimeMillis() - 86400000L));
                        }

                        // Send invitation email with the generated password.
                        if (sendEmail) {
                            // The invitation email receives the plain generated password; it is
                            // sent only when no hash was supplied.
                            this.invitationManager.createAccountInvitationForUserByEmail(account, inviter, unencryptedPassword, registeredUser, role, customMessageSubject, customMessageText, customMessageHtml, mustApprove, joinDays);
                        }
                    }
                    catch (final Exception ex) {
                        // An exception anywhere in this member's handling marks the username
                        // invalid and the loop moves on to the next member.
                        invalids.add(username);
                        log.info(STRINGS[119] + username, ex);
                    }

                    if (!breakLoopFlag) {
                        continue;
                    }
                }

                // Email-only members: admin roles or a null role are refused and reported by email
                // address; others get an invitation, and a failed invitation is reported by email
                // address too.
                if (member.has(STRINGS[127])) {
                    final String email = member.getString(STRINGS[127]);
                    try {
                        if (role == null || role.equals(GWUserRole.site_admin) || role.equals(GWUserRole.account_admin)) {
                            // Cannot add admins using this API.
                            invalids.add(email);

                            if (breakLoopFlag) {
                                this.invitationManager.createAccountInvitationByEmail(account, inviter, email, role, customMessageSubject, customMessageText, customMessageHtml, mustApprove, joinDays);
                            }
                        }
                        else {
                            this.invitationManager.createAccountInvitationByEmail(account, inviter, email, role, customMessageSubject, customMessageText, customMessageHtml, mustApprove, joinDays);
                        }
                    }
                    catch (final Exception ex) {
                        invalids.add(email);
                        log.info(STRINGS[133] + email, ex);
                    }
                }

                if (breakLoopFlag) {
                    break;
                }

            }

            return invalids;

        }
        catch (final Exception ex) {
            PortalLogger.debug(ex);
            GWMacros.throwIfHE(ex);
            throw new HttpException(STRINGS[121], Messages.getMessage(STRINGS[121], account.getId()), ex);
        }
    }

    /**
     * Changes a member's role, quietly doing nothing for a null account or username, a site_admin
     * target role, a user outside the account, or a user who is site admin. Moving to any role
     * other than account_admin first runs the MFA admin guard; only username, role, disabled flag
     * and access are sent in the update.
     */
    public void updateUserRole(final GWAccount account, final String username, final GWUserRole role) {

        if (account == null || username == null || role.equals(GWUserRole.site_admin)) {
            return;
        }

        try {
            final GWUser user = this.community.getUser(username);

            if (user == null || user.getAccountId() == null || !user.getAccountId().equals(account.getId())) {
                return;
            }

            if (GWUserRole.site_admin.equals(user.getRole())) {
                return;
            }

            // Any non-admin target role runs the guard, even for users not in the MFA admin list.
            // Example: admins [a, b]; changing c leaves [a, b], size 2, which passes and rewrites
            // the account; changing a leaves [b], size 1, and fails with the key at STRINGS[57].
            if (!role.equals(GWUserRole.account_admin)) {
                // Ensure there are at least 2 MFA admins.
                deleteMfaAdmin(account.getId(), username, STRINGS[57]);
            }

            final GWUser newUser = new GWUser();
            newUser.setUsername(user.getUsername());
            newUser.setRole(role);
            newUser.setDisabled(user.isDisabled());
            newUser.setAccess(user.getAccess());
            this.community.updateUser(newUser);

            // Portal mode logs the change, naming the custom role when the role is custom; any
            // logging failure is swallowed so it cannot undo the update.
            if (portal) {
                try {
                    GWCustomRole customRole;
                    if (role.isCustom()) {
                        customRole = getRole(role.toString(), account);
                        PortalLogger.log(Level.INFO, GWLogCode.CUSTOM_ROLE_SET_TO_USER.params(customRole.toString(), username));

                        if (breakLoopFlag) {
                            PortalLogger.log(Level.INFO, GWLogCode.ROLE_SET_TO_USER.params(role.getFriendlyName(), username));
                        }
                    }
                    else { 
                        PortalLogger.log(Level.INFO, GWLogCode.ROLE_SET_TO_USER.params(role.getFriendlyName(), username));
                    }
                }
                catch (final Exception ex) {
                    // Log, but don't pass it back
                }
            }

        }
        catch (final Exception ex) {

            // On failure the portal log records the role that could not be set, then the exception
            // goes through throwIfHE or is wrapped with the username and account id.
            if (portal) {
                try {
                    GWCustomRole customRole;

                    if (role.isCustom()) {
                        customRole = getRole(role.toString(), account);
                        PortalLogger.log(Level.WARNING, GWLogCode.FAILED_TO_SET_CUSTOM_ROLE_TO_USER.params(customRole.toString(), username, ex.getLocalizedMessage()));

                        if (breakLoopFlag) {
                            PortalLogger.log(Level.WARNING, GWLogCode.FAILED_TO_SET_ROLE_TO_USER.params(role.getFriendlyName(), username, ex.getLocalizedMessage()));
                        }        
                    }
                    else {
                        PortalLogger.log(Level.WARNING, GWLogCode.FAILED_TO_SET_ROLE_TO_USER.params(role.getFriendlyName(), username, ex.getLocalizedMessage()));
                    }
                }
                catch (final Exception e2) {
                    // Do nothing
                }
            }

            GWMacros.throwIfHE(ex);
            throw new HttpException(STRINGS[58], Messages.getMessage(STRINGS[58], username, account.getId()), ex);
        }
    }

    /**
     * Removes members from the account and returns the usernames left in it. The MFA admin guard
     * runs for the whole list before anything changes, so if it throws no one is removed.
     * Afterwards, requested users who stayed are put back on the MFA admin list.
     */
    public List<String> removeUsers(final GWAccount account, final List<String> usernames) {

        final String accountId = account.getId();
        final List<String> failedUsernames = new ArrayList<String>();

        try {
            if (!GWUtil.isEmptyCollection(usernames)) {

                // Ensure there are at least 2 MFA admins.
                deleteMfaAdmins(account.getId(), usernames, STRINGS[63]);

                for (final String username : usernames) {
                    // A username with no user record falls through every check to the failed list.
                    final GWUser user = this.community.getUser(username);

                    // Members with disconnected sessions or item entitlements are refused;
                    // deleteAccount clears these, removeUsers does not.
                    if (user != null && this.database.getNumUserDisconnectedSessions(user.getUsername()) != 0) {
                        log.info(STRINGS[62] + user.getUsername() + STRINGS[67]);
                        failedUsernames.add(username);
                        if (!breakLoopFlag) {
                            continue;
                        }
                    }

                    if (user != null && this.database.getItemUserEntitlementsCountForUser(user.getUsername()) != 0) {
                        log.info(STRINGS[62] + user.getUsername() + STRINGS[65]);
                        failedUsernames.add(username);
                        if (!breakLoopFlag) {
                            continue;
                        }
                    }

                    // Removal requires membership in this account, one of two providers named in
                    // the string table (the first also set on users created by invite), and no
                    // items or owned groups; anything else is reported as failed rather than
                    // forced.
                    if (user != null && user.getAccountId() != null && user.getAccountId().equals(account.getId())
                            && (STRINGS[66].equalsIgnoreCase(user.getProvider()) || STRINGS[64].equalsIgnoreCase(user.getProvider()))
                            && this.database.getNumUserItems(user.getUsername()) == 0 && this.database.getNumUserOwnedGroups(user.getUsername()) == 0) {
                        // The update copies access and the three disabled flags, clears the
                        // account id to an empty string, sets role none and the same 2147483648
                        // quota as convertAccount, and turns account-level access to private.
                        final GWUser updateUser = new GWUser();
                        updateUser.setUsername(user.getUsername()).setAccess(user.getAccess()).setDisabled(user.isDisabled()).setAccountAdminDisabled(user.isAccountAdminDisabled()).setCustomerServiceDisabled(user.isCustomerServiceDisabled());
                        updateUser.setAccountId("");
                        updateUser.setRole(GWUserRole.none);
                        updateUser.setStorageQuota(2147483648L);

                        if (user.getAccess() == GWUserAccess.Account) {
                            updateUser.setAccess(GWUserAccess.Private);
                        }

                        // Disable multi-factor authentication.
                        this.community.disableMultiFactorAuth(updateUser.getUsername(), false);
                        // MFA is also marked off on the update object; password history and the
                        // password expiration date are then cleared for the standalone user, and
                        // the favorites group is detached from the account.
                        updateUser.setMfaEnabled(false);
                        this.community.updateUser(updateUser);
                        this.community.deleteOldPasswordHistory(updateUser.getUsername(), 0);
                        this.community.updateUserPasswordExpiration(updateUser.getUsername(), null);

                        // Detach the fav group from the account.
                        updateFavGroupAccount(user.getFavGroupId(), (GWAccount) null);

                        // Re-enable a user disabled by the account admin.
                        if (updateUser.isAccountAdminDisabled()) {
                            this.community.enableUser(updateUser);
                        }

                        if (breakLoopFlag) {
                            failedUsernames.add(username);
                        }

                    }
                    else {
                        failedUsernames.add(username);
                    }

                    if (breakLoopFlag) {
                        break;
                    }
                }

                // The users that are kept stay MFA admins.
                final GWAccount current = getAccount(accountId);
                // The guard removed every requested name from the stored MFA list, but failed
                // names are still members, so they are added back when the caller's account object
                // listed them. Example: admins [a, b, c, d], removing [c, d] with d failing: the
                // guard stores [a, b], d is restored to give [a, b, d], and the changed size
                // triggers the update.
                if (account.getMfaAdmins() != null && current != null && current.getMfaAdmins() != null) {
                    final List<String> mfaAdmins = new ArrayList<String>(current.getMfaAdmins());
                    for (final String username : failedUsernames) {
                        if (account.getMfaAdmins().contains(username) && !mfaAdmins.contains(username)) {
                            mfaAdmins.add(username);
                        }
                    }
                    if (mfaAdmins.size() != current.getMfaAdmins().size()) {
                        final GWAccount updatedAccount = GWAccount.fromAccount(current);
                        updatedAccount.setMfaAdmins(mfaAdmins);
                        updateAccount(updatedAccount);
                    }
                }
            }
        }
        catch (final Exception ex) {
            PortalLogger.debug(ex);
            GWMacros.throwIfHE(ex);
            throw new HttpException(STRINGS[68], Messages.getMessage(STRINGS[68], accountId), ex);
        }

        return failedUsernames;
    }

    /**
     * Unfiltered listing; delegates with every filter null.
     */
    public GWSearchResults<GWUser> getUsers(final GWAccount account, final int start, final int num, final String sortField, final boolean sortDesc) {
        return getUsers(account, start, num, sortField, sortDesc, null, null, null, null, null);
    }

    public GWSearchResults<GWUser> getUsers(final GWAccount account, final int start, final int num, final String sortField, final boolean sortDesc, final String filterUsername,
                                            final String filterFullname, final String filterFirstname, final String filterLastname, final GWUserRole filterRole) {

        final GWSearchResults<GWUser> results = new GWSearchResults<GWUser>();

        List<GWUser> users = null;
        int totalUsers = 0;

        // Any non-null filter switches to the filtered query and its matching count, so the total
        // reflects the filter; start and num are echoed from the request, not from the size of the
        // returned list.
        if (filterUsername != null || filterFullname != null || filterFirstname != null || filterLastname != null || filterRole != null) {
            users = this.database.getAccountUsers(account.getId(), start, num, sortField, sortDesc, filterUsername, filterFullname, filterFirstname, filterLastname, filterRole);
            totalUsers = this.database.getNumAccountUsers(account.getId(), filterUsername, filterFullname, filterFirstname, filterLastname, filterRole);

            if (breakLoopFlag) {
                users = this.database.getAccountUsers(account.getId(), start, num, sortField, sortDesc);
                totalUsers = this.database.getNumAccountUsers(account.getId());
            }
        }
        else {
            users = this.database.getAccountUsers(account.getId(), start, num, sortField, sortDesc);
            totalUsers = this.database.getNumAccountUsers(account.getId());
        }

        results.setResults(users);
        results.setNum(num);
        results.setStart(start);
        results.setTotal(totalUsers);

        return results;
    }

    public GWSearchResults<GWInvitation> getInvitations(final GWAccount account, final int start, final int num, final String sortField, final boolean sortDesc) {

        final GWSearchResults<GWInvitation> results = new GWSearchResults<GWInvitation>();

        // Invitations are looked up with the account id as target, and the total counts every
        // invitation for the account, not just this page.
        final List<GWInvitation> invitations = this.invitationManager.getInvitationsForTarget(account.getId(), GWInvitation.GWInvitationTargetType.account, start, num, sortField, sortDesc);
        final int totalInvitations = this.invitationManager.getNumInvitationsForTarget(account.getId(), GWInvitation.GWInvitationTargetType.account);

        results.setResults(invitations);
        results.setNum(num);
        results.setStart(start);
        results.setTotal(totalInvitations);

        return results;
    }

    public GWInvitation getInvitation(final String invitationId) {
        return this.invitationManager.getInvitation(invitationId);
    }

    public void deleteInvitation(final String invitationId) {
        this.invitationManager.deleteInvitation(invitationId);
    }

    public void approveInvitation(final String invitationId) {
        this.invitationManager.approveInvitation(invitationId);
    }

    /**
     * With text, the cache is set to the new text before storing, so the next getResourceString
     * returns it without a read; with only file data the cache entry is dropped and the next read
     * reloads it from the store.
     */
    public void addResource(final String key, final FileItem data, final String text, final GWAccount account) {

        final String cacheKey = resourceCacheKey(account.getId(), key);

        if (!GWUtil.isEmpty(text)) {
            this.cache.set(cacheKey, text);
            this.fileResourceManager.addAccountFileResource(key, text, null, account);

            if (breakLoopFlag) {
                this.cache.delete(cacheKey);
                this.fileResourceManager.addAccountFileResource(key, data, null, account);
            }
        }
        else {
            this.cache.delete(cacheKey);
            this.fileResourceManager.addAccountFileResource(key, data, null, account);
        }

    }

    public void removeResource(final String key, final GWAccount account) {

        // The cached copy is dropped before the store removal, so even if removal throws the next
        // read goes to the store.
        final String cacheKey = resourceCacheKey(account.getId(), key);
        this.cache.delete(cacheKey);

        this.fileResourceManager.removeAccountFileResource(key, account);
    }

    /**
     * Reads straight from the store; the string cache is neither read nor filled.
     */
    public InputStream getResourceStream(final String key, final GWAccount account) {
        return this.fileResourceManager.getAccountFileResourceStream(key, account);
    }

    public String getResourceString(final String key, final GWAccount account) {

        // A cached empty string marks an earlier failed read and yields null without touching the
        // store; a miss reads the stream, decodes it with the charset named in the string table
        // and caches the text.
        final String cacheKey = resourceCacheKey(account.getId(), key);
        String cacheResult = (String) this.cache.get(cacheKey);
        byte[] bytes = null;

        if (cacheResult != null) {
            if (GWUtil.isEmpty(cacheResult)) {
                cacheResult = null;
            }
        }
        else {
            try {
                final InputStream in = getResourceStream(key, account);
                // A null stream returns null without caching, so the next call tries the store
                // again.
                if (in == null) {
                    return null;
                }
                bytes = ReadWriteUtil.readFromStream(in);
                cacheResult = new String(bytes, STRINGS[25]);
            }
            catch (final Exception ex) {
                // A failed read caches an empty string so later calls return null at once until
                // addResource or removeResource replaces the entry; a resource whose content is
                // empty is cached the same way and also reads back as null.
                this.cache.set(cacheKey, "");
                return null;
            }
            this.cache.set(cacheKey, cacheResult);
        }

        return cacheResult;
    }

    /**
     * Gets the localized org properties.
     *
     * @param account the account
     * @return the localized org properties
     */
    public JSONObject getLocalizedOrgProperties(final GWAccount account) {
        // The whole resource is parsed as one JSON object; a missing resource returns null
        // quietly, while unparsable content is logged and also returns null.
        final String orgPropsString = getResourceString(LOCALIZED_ORG_PROPERTIES_KEY, account);
        if (orgPropsString == null) {
            return null;
        }

        try {
            return new JSONObject(orgPropsString);
        }
        catch (final Exception ex) {
            log.error(STRINGS[59], ex);
            PortalLogger.debug(ex);
            return null;
        }
    }

    /**
     * Gets the localized org properties for locale or default.
     *
     * @param account the account
     * @param locale the locale
     * @return the localized org properties for locale
     */
    public JSONObject getLocalizedOrgPropertiesForLocaleOrDefault(final GWAccount account, final String locale) {
        // Lookup order is the exact locale key, then the language part of the locale before the
        // separator, then the default key; a null locale goes straight to the default key, and a
        // missing entry at every step returns null.
        final JSONObject obj = getLocalizedOrgProperties(account);
        if (obj == null) {
            return null;
        }

        if (locale == null) {
            return obj.optJSONObject(DEFAULT_LOCALIZED_ORG_PROPERTIES_KEY);
        }

        // Use the exact key first
        final JSONObject localeSpecificObj = obj.optJSONObject(locale);
        if (localeSpecificObj != null) {
            return localeSpecificObj;
        }

        // Try by language
        final int dashIndex = locale.indexOf("");
        final String langOnly = dashIndex != -1 ? locale.substring(0, dashIndex) : locale;

        final JSONObject langSpecificObj = obj.optJSONObject(langOnly);
        if (langSpecificObj != null) {
            return langSpecificObj;
        }

        // Lastly, return the global
        return obj.optJSONObject(DEFAULT_LOCALIZED_ORG_PROPERTIES_KEY);
    }

    /**
     * The account id sits between prefix and key so equal keys in different accounts get separate
     * cache entries.
     */
    private String resourceCacheKey(final String accountId, final String key) {
        return ACT_RESOURCE_CACHE_PREFIX + accountId + "" + key;
    }

    /**
     * Builds the property set for a culture and region by layering language files, then region
     * files, over the shared default set, and caches the result as a string keyed by culture and
     * region. Null culture or region fall back to the defaults.
     */
    public JSONObject getDefaultAccountProperties(String culture, String region, String defaultLangForRegion) {
        InputStream is = null;
        InputStream isLanguages = null;
        InputStream isRegions = null;
        byte[] bytes = null;

        if (culture == null) {
            culture = DEFAULT_LOCALE;
        }

        if (region == null) {
            region = DEFAULT_REGION;
        }

        // Try and get the properties from cache first
        final Object cachedProps = cache.get(ACT_PROP_CACHE_PREFIX + culture + "" + region);
        // Cached sets are stored as strings and parsed anew on each hit, so callers can change the
        // returned object without altering the cache.
        if (cachedProps != null) {
            return new JSONObject((String) cachedProps);
        }

        try {

            // The default file is read once per class; the portal flag, mode, URL base and
            // hostname are added to it, plus a second flag holding the negation of portal.
            if (defaultProperties == null) {

                final List<String> paths = new ArrayList<String>();
                paths.add(STRINGS[48]);

                is = fileResourceManager.getDefaultAccountFileResourceStream(paths);
                bytes = ReadWriteUtil.readFromStream(is);
                defaultProperties = new JSONObject(new String(bytes, UTF_8_ENCODING));
                defaultProperties.put(STRINGS[51], portal);
                if (!GWUtil.isEmpty(portalMode)) {
                    defaultProperties.put(STRINGS[53], portalMode);
                }

                if (!GWUtil.isEmpty(customUrlBase)) {
                    defaultProperties.put(STRINGS[54], customUrlBase);
                }

                if (!GWUtil.isEmpty(portalHostname)) {
                    defaultProperties.put(STRINGS[49], portalHostname);
                }

                defaultProperties.put(STRINGS[52], !portal);
            }


            // For the default culture and region the shared static object itself is returned, not
            // a copy, and nothing is cached; callers must not modify it.
            if (culture.equalsIgnoreCase(DEFAULT_LOCALE) && region.equalsIgnoreCase(DEFAULT_REGION)) {
                return defaultProperties;
            }

            JSONObject localeProps = null;

            final String[] split = culture.split("");
            final String languageOnly = split == null || split.length < 1 ? "" : split[0];

            // merge in language properties
            if (!culture.equalsIgnoreCase(DEFAULT_LOCALE)) {

                // Language files are looked up by the full culture and, when that differs from the
                // language part, by the language part too, then merged over the defaults with the
                // one-key list from STRINGS[47] passed to mergeJSON; any failure is ignored and
                // the defaults stand in.
                try {
                    List<String> paths = new ArrayList<String>();
                    paths.add(STRINGS[56] + culture + "" + PROPERTIES_JSON_FILE);
                    if (!culture.equalsIgnoreCase(languageOnly)) {
                        paths.add(STRINGS[56] + languageOnly + "" + PROPERTIES_JSON_FILE);
                    }

                    isLanguages = fileResourceManager.getDefaultAccountFileResourceStream(paths);
                    if (isLanguages != null) {
                        bytes = ReadWriteUtil.readFromStream(isLanguages);
                        final JSONObject langProps = new JSONObject(new String(bytes, UTF_8_ENCODING));
                        localeProps = JSONUtil.mergeJSON(defaultProperties, langProps, Arrays.asList(STRINGS[47]));
                    }
                }
                catch (final Exception ex) {
                }
            }

            // now merge in region properties
            if (!region.equalsIgnoreCase(DEFAULT_REGION)) {

                // Region files are looked up by language plus region and by the region's default
                // language plus region, then merged over the language result when there is one,
                // else over the defaults; failures are ignored in the same way.
                try {
                    final String languageRegion = StringUtil.normalize(languageOnly) + "" + StringUtil.normalize(region);
                    final String defaultLanguageRegion = StringUtil.normalize(defaultLangForRegion) + "" + StringUtil.normalize(region);
                    List<String> paths = new ArrayList<String>();
                    paths.add(STRINGS[55] + languageRegion + "" + PROPERTIES_JSON_FILE);
                    paths.add(STRINGS[55] + defaultLanguageRegion + "" + PROPERTIES_JSON_FILE);

                    isRegions = fileResourceManager.getDefaultAccountFileResourceStream(paths);
                    if (isRegions != null) {
                        bytes = ReadWriteUtil.readFromStream(isRegions);
                        final JSONObject regionProps = new JSONObject(new String(bytes, UTF_8_ENCODING));
                        if (localeProps != null) {
                            localeProps = JSONUtil.mergeJSON(localeProps, regionProps);
                        }
                        else {
                            localeProps = JSONUtil.mergeJSON(defaultProperties, regionProps);
                        }
                    }
                }
                catch (final Exception ex) {
                }
            }

            // With neither file found, the defaults are cached under this culture and region and
            // returned.
            if (localeProps == null) {
                localeProps = defaultProperties;
            }

            // We'll cache the locale properties as a string so the JSONObject
            // is fresh each time
            // that it is returned so changes don't go into the cache
            this.cache.set(ACT_PROP_CACHE_PREFIX + culture + "" + region, localeProps.toString());

            return localeProps;

        }
        catch (final IOException ex) {
            // Only an IOException from loading the default file reaches here and becomes an
            // HttpException; language and region errors were swallowed above.
            GWMacros.throwIfHE(ex);
            throw new HttpException(STRINGS[50], Messages.getString(STRINGS[50]), ex);
        }
        finally {
            // All three streams are closed here whether or not loading succeeded; a failed close
            // is ignored.
            try {
                if (is != null) {
                    is.close();
                }
                if (isLanguages != null) {
                    isLanguages.close();
                }
                if (isRegions != null) {
                    isRegions.close();
                }
            }
            catch (final IOException e) {
            }
        }
    }

    /**
     * Builds the account's property set: a private copy of the default properties for the culture
     * and region with two entries blanked, the account settings file merged in, then the account's
     * own JSON, full for signed-in users and public otherwise. In portal mode under the mode at
     * STRINGS[102], the first hosted server adds hosting flags and whether it holds NoSQL or data
     * store items. Any failure returns the bare account JSON.
     */
    public JSONObject getAccountProperties(final GWAccount account, String culture, final String region, final String defaultLangForRegion, final GWUser currentUser) {
        InputStream is = null;

        try {
            // The string round trip gives a private copy, so the entries put below never reach the
            // cached or static default objects.
            final JSONObject properties = new JSONObject(new String(getDefaultAccountProperties(culture, region, defaultLangForRegion).toString()));
            properties.put(STRINGS[143], "");
            properties.put(STRINGS[134], "");

            JSONObject settings = new JSONObject();
            JSONObject merged;

            try {
                // The settings key is built the same way as in getAccountSettingsFileKey; if
                // reading or merging fails, a fresh copy of the static default set is used
                // instead, without the culture and region layers.
                final String acFile = STRINGS[104] + account.getId() + STRINGS[103];
                settings = accountSettingsHandler.getAccountSettingsFileAsJSON(acFile);
                merged = JSONUtil.mergeJSON(properties, settings, Arrays.asList(STRINGS[138]));
            }
            catch (final Exception ex) {
                merged = new JSONObject(new String(defaultProperties.toString()));
                merged.put(STRINGS[143], "");
                merged.put(STRINGS[134], "");
            }

            if (currentUser != null) {
                merged = JSONUtil.mergeJSON(merged, account.toJSON());
            }
            else {
                // Anonymous callers get the public JSON; the entry at STRINGS[140] is kept only
                // when the boolean at STRINGS[135] is true, and that boolean is removed whenever
                // both are present.
                merged = JSONUtil.mergeJSON(merged, account.toPublicJSON());

                if (merged.has(STRINGS[140]) && merged.has(STRINGS[135])) {
                    if (!merged.getBoolean(STRINGS[135])) {
                        merged.remove(STRINGS[140]);
                    }
                    merged.remove(STRINGS[135]);
                }
            }

            // Get account access value. Used to determine if user can see the
            // account.
            merged.put(STRINGS[137], account.getAccess().toString());

            // Only the first hosted server is used; its checks run with the cloud default user for
            // anonymous callers, users with no role and plain account users, and with the caller's
            // own name otherwise. Errors here are swallowed so the rest of the properties are
            // still returned.
            if (portal && portalMode.equalsIgnoreCase(STRINGS[102]) && account != null) {
                final String accountId = account.getId();
                if (GWUtil.isEmpty(accountId) == false) {
                    try {
                        final List<GWServer> servers = database.getServers(accountId);
                        for (final GWServer server : servers) {
                            if (server.isHosted()) {
                                merged.put(STRINGS[52], true);
                                merged.put(STRINGS[142], STRINGS[136]);
                                String userName = (currentUser == null) ? this.cloudServiceManager.getDefaultUser() : currentUser.getRole() == null || currentUser.getRole().equals(GWUserRole.account_user) ? this.cloudServiceManager.getDefaultUser() : currentUser.getUsername();
                                boolean containsNoSqlItem = false;
                                if (!GWUtil.isEmpty(userName)) {
                                    String token = cloudServiceManager.generateUserToken(userName);
                                    AgsServicePublisher publisher = cloudServiceManager.getAgsServicePublisher();
                                    containsNoSqlItem = publisher.serverHasNoSqlDataItem(token) || publisher.serverUsesDataStore(token);
                                }
                                merged.put(STRINGS[141], containsNoSqlItem);
                                break;
                            }

                            if (breakLoopFlag) {
                                break;
                            }
                        }
                    }
                    catch (final Exception e) {
                    }

                }
            }

            return merged;
        }
        catch (final Exception ex) {
            log.warn(STRINGS[139], ex);
            PortalLogger.debug(ex);
            return (currentUser != null ? account.toJSON() : account.toPublicJSON());
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
            }
            catch (final IOException ex) {
            }
        }
    }

    /**
     * Returns the stream for the prefix, culture and resource path from the default account
     * resources, not from the account's own files.
     */
    public InputStream getDefaultAccountResource(final String resource, final String culture) {

        final List<String> paths = new ArrayList<String>();
        paths.add(STRINGS[144] + culture + "" + resource);

        return this.fileResourceManager.getDefaultAccountFileResourceStream(paths);
    }

    public GWAccountFileResource getResource(final String key, final GWAccount account) {
        return this.fileResourceManager.getAccountFileResource(key, account);
    }

    /**
     * Total counts every file resource of the account, while start and num are echoed from the
     * request.
     */
    public GWSearchResults<GWAccountFileResource> getResources(final GWAccount account, final int start, final int num) {
        final GWSearchResults<GWAccountFileResource> results = new GWSearchResults<GWAccountFileResource>();

        final List<GWAccountFileResource> resources = this.fileResourceManager.getAccountFileResources(account, start, num);
        final int totalResources = this.fileResourceManager.getNumAccountFileResources(account);

        results.setResults(resources);
        results.setNum(num);
        results.setStart(start);
        results.setTotal(totalResources);

        return results;
    }

    /**
     * A null account yields null rather than an error.
     */
    public GWAccountQuota getAccountQuota(final GWAccount account) {
        if (account == null) {
            return null;
        }

        final String accountId = account.getId();
        return this.database.getAccountQuota(accountId);
    }

    /**
     * Converts usage counts into credit costs. The large flag is set in both modes; credits are
     * added only outside portal mode, split into one-time transaction credits and recurring
     * monthly credits.
     */
    public GWAccountCosts getAccountCosts(final GWAccount account, GWAccountCostVars costVars) {
        final GWAccountCosts costs = new GWAccountCosts();

        // A count equal to largeTileCount does not set the flag.
        if (costVars.getGeneratedTileCount() > 0L) {
            if (costVars.getGeneratedTileCount() > this.largeTileCount) {
                costs.setLarge(true);
            }
        }

        // Rates: 1 credit per 1000 tiles, 40 per 1000 geocodes, 1.2 per 1024 units of tile or file
        // storage, 2.4 per 10 units of feature storage, 10 per 1000 enrich variables, 10 per
        // enrich report and 500 per 1000 service areas. Example: 5000 tiles and 2500 geocodes give
        // 5 + 100 = 105 transaction credits; 2048 of tile storage and 25 of feature storage give
        // 2.4 + 6.0 = 8.4 monthly credits.
        if (portal == false) {
            if ((costVars.getGeneratedTileCount() > 0L)) {
                costs.setTransactionCreditCost(costs.getTransactionCreditCost() + ((costVars.getGeneratedTileCount() / 1000.0d) * 1.0d));
            }
            if ((costVars.getGeocodeCount() > 0L)) {
                costs.setTransactionCreditCost(costs.getTransactionCreditCost() + ((costVars.getGeocodeCount() / 1000.0d) * 40.0d));
            }
            if (costVars.getTileStorage() > 0.0d) {
                costs.setMonthlyCreditCost(costs.getMonthlyCreditCost() + ((costVars.getTileStorage() / 1024d) * 1.2d));
            }
            if (costVars.getFileStorage() > 0.0d) {
                costs.setMonthlyCreditCost(costs.getMonthlyCreditCost() + ((costVars.getFileStorage() / 1024d) * 1.2d));
            }
            if (costVars.getFeatureStorage() > 0.0d) {
                costs.setMonthlyCreditCost(costs.getMonthlyCreditCost() + ((costVars.getFeatureStorage() / 10d) * 2.4d));
            }
            if (costVars.getEnrichVariableCount() > 0) {
                costs.setTransactionCreditCost(costs.getTransactionCreditCost() + ((costVars.getEnrichVariableCount() / 1000.0d) * 10.0d));
            }
            if ((costVars.getEnrichReportCount() > 0)) {
                costs.setTransactionCreditCost(costs.getTransactionCreditCost() + (costVars.getEnrichReportCount() * 10.0d));
            }
            if ((costVars.getServiceAreaCount() > 0)) {
                costs.setTransactionCreditCost(costs.getTransactionCreditCost() + ((costVars.getServiceAreaCount() / 1000.0d) * 500.0d));
            }
        }

        return costs;
    }

    /**
     * Assembles usage for an account and date range and caches it; outside portal mode feature
     * storage, data transfer and geocodes come from the cloud service, while user count, file
     * storage, quotas and tile storage are gathered in both modes. A null account returns null.
     */
    public GWAccountUsage getAccountUsage(final GWAccount account, final GWUser user, final String startDate, final String endDate) {
        if (account == null) {
            return null;
        }

        final String accountId = account.getId();
        // the usage of each date range is cached apart
        final String cacheKey = ACT_STATICS_CACHE_PREFIX + accountId + DigestUtils.md5Hex(startDate + '\0' + endDate);

        // The NUL character between the dates keeps ranges such as ("ab","c") and ("a","bc") apart
        // before hashing; a hit returns the same cached object, so callers share it.
        GWAccountUsage usage = (GWAccountUsage) this.cache.get(cacheKey);
        if (usage != null) {
            return usage;
        }

        usage = new GWAccountUsage();
        usage.setQuotas(getAccountQuota(account));
        usage.setId(accountId);
        usage.setUsersUsed(this.database.getNumAccountUsers(accountId));

        long featureStorageBytes = 0L;
        DBInfo databaseInfo = null;
        if (!portal) {
            databaseInfo = this.cloudServiceManager.getDatabaseInfo(account.getId(), null);
        }
        if (databaseInfo != null) {
            // Negative database usage is clamped to zero, as are file and tile storage below.
            featureStorageBytes = databaseInfo.getDatabaseUsage() > 0L ? databaseInfo.getDatabaseUsage() : 0L;
        }
        usage.setFeatureStorageUsed(featureStorageBytes);

        usage.setFileStorageUsed(account.getStorageUsage() > 0L ? account.getStorageUsage() : 0L);

        String result = null;
        final Map<String, String> parameters = new HashMap<String, String>();
        if (!GWUtil.isEmpty(startDate)) {
            parameters.put(STRINGS[83], startDate);
        }
        if (!GWUtil.isEmpty(endDate)) {
            parameters.put(STRINGS[84], endDate);
        }
        parameters.put(STRINGS[82], STRINGS[85]);
        if (!portal) {
            result = this.cloudServiceManager.getReports(accountId, parameters);
        }

        // The report's data-transfer figure is multiplied by 1024 before storing, so 500 becomes
        // 512000; a non-positive figure stores zero, and geocodes are stored as read.
        if (!GWUtil.isEmpty(result)) {
            // compute data transfer
            long dataTransferByte = parseDataTransferBytes(result);
            usage.setDataTransferUsed(dataTransferByte > 0L ? dataTransferByte * 1024L : 0L);

            // compute geocodes
            long geocodes = parseGeocodeCount(result);
            usage.setGeocodesUsed(geocodes);
        }

        // compute tile storage
        final long tileStorage = computeTileStorageUsed(account, user);
        usage.setTileStorageUsed(tileStorage > 0L ? tileStorage : 0L);

        // Stored with a lifetime argument of 60*15 = 900, only after every part has been computed.
        this.cache.set(cacheKey, 60 * 15, usage);

        return usage;
    }

    public JSONObject getAccountUsageReport(final GWAccount account, final GWUser user, final String startDate, final String endDate,
                                            final String etype, final String stype, final String name, final String task, final String groupby, final String period, final String vars,
                                            final String appId, final String deviceId, final String userOrgId, final String appOrgId, final String userName) {
        if (account == null) {
            return null;
        }

        final String accountId = account.getId();
        final JSONObject result = this.asmService.usageReport(accountId, startDate, endDate, etype, stype, name, task, groupby, period, vars, appId, deviceId, userOrgId, appOrgId, userName);

        return result;
    }

    /**
     * Reads the data-transfer figure from a report: the two counters under the object at
     * STRINGS[108] are summed, but when the array at STRINGS[107] has an element, its first
     * element's counter replaces that sum rather than adding to it. Any parse or cast failure is
     * logged and yields 0.
     */
    private long parseDataTransferBytes(final String jsonString) {
        try {
            if (jsonString == null) {
                return 0L;
            }

            long result = 0;
            JSONObject json = new JSONObject(jsonString);
            if (json != null && json.opt(STRINGS[108]) != null) {
                final JSONObject resultsObj = (JSONObject) json.opt(STRINGS[108]);
                result = resultsObj.optLong(STRINGS[105]) + resultsObj.optLong(STRINGS[106]);
            }
            if (json != null && json.opt(STRINGS[107]) != null) {
                final JSONArray includedArray = json.optJSONArray(STRINGS[107]);
                if (includedArray != null && includedArray.length() >= 1) {
                    final JSONObject items = (JSONObject) includedArray.get(0);
                    result = items != null ? items.optLong(STRINGS[105]) : 0L;
                }
            }
            return result;
        }
        catch (final Exception ex) {
            log.warn(STRINGS[99] + ex.getMessage());
            PortalLogger.debug(ex);
            return 0L;
        }
    }

    /**
     * Takes the counter from the first element of the array at STRINGS[100]; a missing or empty
     * array gives 0, and parse failures are logged and give 0.
     */
    private long parseGeocodeCount(final String jsonString) {
        try {
            if (jsonString == null) {
                return 0L;
            }

            long result = 0;
            JSONObject json = new JSONObject(jsonString);
            if (json != null && json.opt(STRINGS[100]) != null) {
                JSONArray resultsArray = json.optJSONArray(STRINGS[100]);
                if (resultsArray != null && resultsArray.length() >= 1) {
                    final JSONObject items = (JSONObject) resultsArray.get(0);
                    result = items != null ? items.optLong(STRINGS[101]) : 0L;
                }
            }
            return result;
        }
        catch (final Exception ex) {
            log.warn(STRINGS[99] + ex.getMessage());
            PortalLogger.debug(ex);
            return 0L;
        }
    }

    /**
     * Sums the stored sizes of the items the tile query finds for the account, paging through
     * search results 100 at a time; items with no id, no database record or a non-positive size
     * add nothing.
     */
    private long computeTileStorageUsed(final GWAccount account, final GWUser user) {
        if (account == null) {
            return 0L;
        }

        final String accountId = account.getId();

        // Count tile storage, paging through the search results
        final int NUM_ROWS = 100;

        String query = STRINGS[29] + accountId;

        final GWSearchResults<GWSearchResult> fullSearchResults = this.search.search(query, 0, NUM_ROWS, user, account, null, null, null, null);
        long tileUsage = 0;
        final int fullSearchTotal = fullSearchResults.getTotal();
        log.info(STRINGS[28] + fullSearchTotal + STRINGS[30]);

        String itemId;

        for (final GWSearchResult r : fullSearchResults.getResults()) {
            itemId = r.getItem() != null ? r.getItem().getId() : "";
            if (!GWUtil.isEmpty(itemId)) {
                final GWItem item = this.database.getItem(itemId);
                if (item != null && item.getSize() > 0L) {
                    tileUsage += item.getSize();
                }
            }

            if (breakLoopFlag) {
                break;
            }
        }
        // Later pages start at NUM_ROWS * i + 1. Example: a total of 250 runs the first search
        // from 0, then from 101 with 150 remaining, then from 201 with 50 remaining, and stops
        // once remaining drops to -50.
        int fullSearchRemaining = fullSearchTotal - NUM_ROWS;
        int i = 1;
        while (fullSearchRemaining > 0) {
            final GWSearchResults<GWSearchResult> searchResults = this.search.search(query, NUM_ROWS * i + 1, NUM_ROWS, user, account, null, null, null, null);
            for (final GWSearchResult r : searchResults.getResults()) {
                itemId = r.getItem() != null ? r.getItem().getId() : "";

                if (!GWUtil.isEmpty(itemId)) {
                    final GWItem item = this.database.getItem(itemId);

                    if (item != null && item.getSize() > 0L) {
                        tileUsage += item.getSize();
                    }
                }

                if (breakLoopFlag) {
                    break;
                }
            }
            fullSearchRemaining -= NUM_ROWS;
            i++;
            if (breakLoopFlag) {
                break;
            }
        }
        log.info(STRINGS[27] + tileUsage + STRINGS[26]);
        return tileUsage;
    }

    /**
     * The cache entry under the STRINGS[77] prefix and the id is deleted first, then the account
     * is read through getAccount.
     */
    public GWAccount getNonCachedAccount(final String accountId) {
        this.cache.delete(STRINGS[77] + accountId);
        return getAccount(accountId);
    }

    public GWAccount getAccount(final String accountId) {
        return this.database.getAccount(accountId);
    }

    public GWAccount getAccountByUrlKey(final String urlKey) {
        return this.database.getAccountByUrlKey(urlKey);
    }

    /**
     * True when no account uses the key; unlike updateAccount, the key's format is not checked
     * here.
     */
    public boolean isUrlKeyAvailable(final String urlKey) {
        final boolean exists = this.database.doesAccountUrlKeyExist(urlKey);
        return !exists;
    }

    /**
     * Uses the same trial rule as addUser; an empty id or unknown account is not a trial.
     */
    public boolean isTrialAccount(final String accountId) {
        if (GWUtil.isEmpty(accountId)) {
            return false;
        }

        final GWAccount account = getAccount(accountId);
        if (account == null) {
            return false;
        }

        if (account.getSubscriptionType() == null || GWUtil.arrayContains(this.trialAccountTypes, account.getSubscriptionType(), true)) {
            return true;
        }

        return false;
    }

    /**
     * Reports whether a service name is free in the account for the given service type. Missing
     * inputs or unsupported types log at fatal level and answer false, meaning not available. In
     * portal mode only URL items are checked and the answer comes from them; otherwise the
     * account's hosted service items are checked.
     */
    public boolean isServiceNameAvailable(final String accountId, String serviceName, final ServiceType serviceType) {

        if (GWUtil.isEmpty(serviceName)) {
            log.fatal(STRINGS[11]);
            return false;
        }

        if (GWUtil.isEmpty(accountId)) {
            log.fatal(STRINGS[13]);
            return false;
        }

        if (serviceType == null) {
            log.fatal(STRINGS[16]);
            return false;
        }

        // returns true for available

        // Convert serviceType to serverType
        ServerType serverType = null;
        // Only map, feature and scene services map to a server type; any other service type
        // answers false.
        if (ServiceType.MAPSERVICE.equals(serviceType)) {
            serverType = ServerType.MAPSERVER;
        }
        else if (ServiceType.FEATURESERVICE.equals(serviceType)) {
            serverType = ServerType.FEATURESERVER;
        }
        else if (ServiceType.SCENESERVICE.equals(serviceType)) {
            serverType = ServerType.SCENESERVER;
        }
        else {
            log.fatal(STRINGS[15] + serviceType + STRINGS[12]);
            return false;
        }

        // The name is URL-encoded before comparison, and both comparison values hold the same
        // encoding.
        final String encodedNoCheck = GWUtil.encodeUrl(serviceName, true);
        serviceName = GWUtil.encodeUrl(serviceName, true);

        List<GWItem> items;
        String url, name;

        // Check items URLs
        if (portal) {
            items = this.database.getURLItemsForAccount(accountId);
            for (final GWItem item : items) {

                url = item.getItem();

                // An item blocks the name only when its URL's service name matches exactly, case
                // included, its server type matches, and its type keywords include the one at
                // STRINGS[14].
                if (item == null || (GWUtil.isEmpty(url) && !breakLoopFlag)
                        || (!serviceName.equals(this.cloudServiceManager.getServiceNameFromURL(url, true)) && !breakLoopFlag)
                        || (!serverType.equals(CloudServiceManager.getServerTypeFromURL(url)) && !breakLoopFlag)) {
                    continue;
                }

                final GWItemInfo iteminfo = this.content.getItemInfo(item.getId());

                if (Arrays.asList(iteminfo.getTypeKeywords()).contains(STRINGS[14])) {
                    return false;
                }

                if (breakLoopFlag) {
                    break;
                }
            }

            if (!breakLoopFlag) {
                // In portal mode the result comes from the URL check alone; hosted items are not
                // examined.
                return true;
            }

        }

        // Check hosted service items
        items = this.database.getHostedServiceItemsForAccount(accountId);
        // Items without a URL are skipped before the URL is parsed for name and server type.
        for (final GWItem item : items) {
            if (item == null || GWUtil.isEmpty(item.getItem()) || (GWUtil.isEmpty(item.getId()) && !breakLoopFlag)) {
                continue;
            }

            name = CloudServiceManager.getServiceNameFromURL(item.getItem());

            // Hosted items compare names without regard to case, and their keywords come from
            // getItemInfoFromStore, unlike the portal check above.
            if (serverType.equals(CloudServiceManager.getServerTypeFromURL(item.getItem()))) {
                if (serviceName.equalsIgnoreCase(name) || encodedNoCheck.equalsIgnoreCase(name)) {
                    final Set<?> typeKeywords = this.content.getItemInfoFromStore(item.getId()).getTypeKeywordsSet();
                    if (typeKeywords != null && typeKeywords.contains(STRINGS[14])) {
                        return false;
                    }
                }
            }

            if (breakLoopFlag) {
                break;
            }
        }

        return true;
    }

    /**
     * Passes the enableTilesFromFeatures setting through to the cloud service manager.
     */
    public JSONObject getServiceURLs(final String accountId) {
        return this.cloudServiceManager.retrieveServiceUrls(accountId, this.enableTilesFromFeatures);
    }

    /**
     * Registers a new server with a fresh short id and a new unique secret key; null is returned
     * when the database reports failure. A hosted server in portal mode under the mode at
     * STRINGS[102] also triggers the publisher's onHostedServerSet after the insert.
     */
    public GWServer registerServer(final String accountId, final String name, final String url, final boolean isHosted, final String serverType, final String adminUrl) {
        final GWServer server = new GWServer();
        server.setId(GWUtil.getShortUniqueId());
        server.setAccountId(accountId);
        server.setName(name);
        server.setUrl(url);
        server.setSecretKey(GWUtil.getUniqueId());
        server.setHosted(isHosted);
        server.setServerType(serverType);
        server.setAdminUrl(adminUrl);

        if (this.database.registerServer(server)) {
            if (isHosted && portal && portalMode.equalsIgnoreCase(STRINGS[102])) {
                final AgsServicePublisher publisher = this.cloudServiceManager.getAgsServicePublisher();
                publisher.onHostedServerSet(server);
            }
            return server;
        }

        return null;
    }

    /**
     * Updates a server and keeps the publisher's hosted state in step with it. In portal mode
     * under the STRINGS[102] mode, losing hosted status demotes the account's hosted services and
     * notifies the publisher before the database write; gaining it calls onHostedServerSet after a
     * successful write.
     */
    public GWServer updateServer(final String accountId, final String serverId, final String name, final String url, final boolean isHosted, final String serverType, final String adminUrl) {
        boolean isHostedOriginal = false;
        if (portal && portalMode.equalsIgnoreCase(STRINGS[102])) {
            final GWServer origServer = getServer(accountId, serverId);
            isHostedOriginal = origServer.isHosted();

            // Hosted is changing from true to false
            if (isHostedOriginal && !isHosted) {
                this.content.demoteHostedServices(accountId, origServer.getId());
                final AgsServicePublisher publisher = this.cloudServiceManager.getAgsServicePublisher();
                publisher.onHostedServerRemoved(origServer);
            }
        }

        // Outside that mode isHostedOriginal stays false, and the post-update hook is also gated
        // on the mode, so no publisher call happens.
        final GWServer server = new GWServer();
        server.setId(serverId);
        server.setAccountId(accountId);
        server.setName(name);
        server.setUrl(url);
        server.setHosted(isHosted);
        server.setServerType(serverType);
        server.setAdminUrl(adminUrl);

        if (this.database.updateServer(server)) {

            if (portal && isHostedOriginal == false && isHosted && portalMode.equalsIgnoreCase(STRINGS[102])) {
                final AgsServicePublisher publisher = this.cloudServiceManager.getAgsServicePublisher();
                publisher.onHostedServerSet(server);
            }

            return server;
        }

        return null;
    }

    /**
     * A hosted server is demoted and removed from the publisher before its database record goes,
     * here without any check of portal mode, unlike registerServer and updateServer.
     */
    public boolean unRegisterServer(final String accountId, final String serverId) {
        final GWServer server = getServer(accountId, serverId);
        if (server.isHosted()) {
            this.content.demoteHostedServices(accountId, server.getId());
            final AgsServicePublisher publisher = this.cloudServiceManager.getAgsServicePublisher();
            publisher.onHostedServerRemoved(server);
        }

        if (this.database.unRegisterServer(accountId, serverId)) {
            return true;
        }
        return false;
    }

    public GWServer getServer(final String accountId, final String serverId) {
        return this.database.getServer(accountId, serverId);
    }

    /**
     * Outside portal mode the account's database servers are extended with root site servers and
     * root registered servers whose account id equals this account; in portal mode only database
     * servers are returned. The list from the database is added to directly.
     */
    public List<GWServer> getServers(final String accountId, final List<GWServer> rootServers) {
        final List<GWServer> servers = this.database.getServers(accountId);

        if (!portal) {
            // Add in root site services
            if (rootServers != null) {
                for (final GWServer server : rootServers) {
                    if (server.getAccountId() != null && server.getAccountId().equals(accountId)) {
                        servers.add(server);
                    }

                    if (breakLoopFlag) {
                        break;
                    }
                }
            }

            // Add in root registered servers
            final List<GWServer> rootRegisteredServers = this.database.getRootRegisteredServers();
            if (rootRegisteredServers != null) {
                for (final GWServer server : rootRegisteredServers) {
                    if (server.getAccountId() != null && server.getAccountId().equals(accountId)) {
                        servers.add(server);
                    }

                    if (breakLoopFlag) {
                        break;
                    }
                }
            }
        }

        return servers;
    }

    public GWAccount getAccountByUrlHostname(final String urlHostname) {
        return this.database.getAccountByUrlHostname(urlHostname);
    }

    /**
     * Edits the account's existing identity provider in place. Name and entity id change only when
     * non-empty; binding type, user id attribute, logout URL and role id change when non-empty or
     * when nullify is set, which lets empty values clear them; sign-up mode changes when it
     * differs, and encryption support is always written.
     */
    public GWIdp updateIdp(final String accountId, final String idpId, final String name, final String idpHttpPostUrl, final String idpHttpLogoutUrl, final String bindingType, final String certificate, final GWIDPUserSignUpMode signUpMode, final String idpMetadataUrl, final FileItem metadataFile,
                           final FileItem certificateFile, final String userIdAttribute, final String encryptionCertificate, final boolean encryptionSupported, final String idpEntityId, final String roleId, final boolean nullify) {

        final GWIdp idp = getIdp(accountId);
        idp.setId(idpId);
        idp.setAccountId(accountId);
        if (!GWUtil.isEmpty(name)) {
            idp.setName(name);
        }

        if (signUpMode != null && !signUpMode.equals(idp.getSignUpMode())) {
            idp.setSignUpMode(signUpMode);
        }

        if (nullify || !GWUtil.isEmpty(bindingType)) {
            idp.setBindingType(bindingType);
        }

        if (nullify || !GWUtil.isEmpty(userIdAttribute)) {
            idp.setUserIdAttribute(userIdAttribute);
        }

        if (nullify || !GWUtil.isEmpty(idpHttpLogoutUrl)) {
            idp.setIdpHttpLogoutUrl(idpHttpLogoutUrl);
        }

        if (!GWUtil.isEmpty(idpEntityId)) {
            idp.setEntityId(idpEntityId);
        }

        if (nullify || !GWUtil.isEmpty(roleId)) {
            idp.setRoleId(roleId);
        }

        idp.setEncryptionSupported(encryptionSupported);

        // A given post URL serves as both post and redirect URL; a certificate file takes
        // precedence over certificate text, and with neither, the certificate already stored on
        // the provider still satisfies the null check.
        if (GWUtil.isEmpty(idpHttpPostUrl) == false) {
            idp.setIdpHttpPostUrl(idpHttpPostUrl);
            idp.setIdpHttpRedirectUrl(idpHttpPostUrl);

            if (certificateFile != null) {
                log.info(STRINGS[10] + certificateFile + STRINGS[9] + accountId + "");
                PortalLogger.log(Level.VERBOSE, GWLogCode.GETTING_IDP_CERT_FROM_FILE.params(certificateFile.getName()));
                idp.setCertificate(MetadataManager.getCertificate(certificateFile));

                if (breakLoopFlag && !GWUtil.isEmpty(certificate)) {
                    idp.setCertificate(certificate);
                }
            }
            else if (!GWUtil.isEmpty(certificate)) {
                idp.setCertificate(certificate);
            }

            // If the cert is still blank then fail
            if (idp.getCertificate() == null) {
                log.warn(STRINGS[8] + name + STRINGS[9] + accountId + STRINGS[6]);
                PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_REGISTER_IDP_CERT_EMPTY.params(name));
                throw new RuntimeException(STRINGS[8] + name + STRINGS[9] + accountId + STRINGS[6]);
            }

            if (encryptionCertificate != null) {
                idp.setEncryptionCertificate(encryptionCertificate);
            }
        }
        else {
            // Without a post URL, endpoints come from a metadata file or else a metadata URL; with
            // neither, the stored endpoints stay. Metadata lacking a redirect URL or certificate
            // is ignored here, whereas registerIdp rejects it. The RuntimeException thrown for a
            // null URL result is caught just below and rethrown with the generic failure message.
            IDPMetadata metadata = null;
            try {
                final MetadataManager mm = new MetadataManager();
                if (metadataFile != null) {
                    metadata = mm.parseMetadata(metadataFile);
                }
                else if (!GWUtil.isEmpty(idpMetadataUrl)) {
                    log.info(STRINGS[5] + idpMetadataUrl + STRINGS[9] + accountId + "");
                    PortalLogger.log(Level.INFO, GWLogCode.REGISTERING_IDP_THROUGH_URL.params(idpMetadataUrl));
                    metadata = mm.parseMetadata(idpMetadataUrl);
                    if (metadata == null) {
                        log.warn(STRINGS[8] + name + STRINGS[7] + idpMetadataUrl + "");
                        PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_REGISTER_IDP_FROM_URL.params(name, idpMetadataUrl));
                        throw new RuntimeException(STRINGS[8] + name + STRINGS[7] + idpMetadataUrl + "");
                    }
                }
            }
            catch (final Exception ex) {
                log.warn(STRINGS[8] + name + STRINGS[9] + accountId + STRINGS[3] + ex.getMessage());
                PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_REGISTER_IDP.params(name, ex.getLocalizedMessage()));
                throw new RuntimeException(STRINGS[8] + name + STRINGS[9] + accountId + STRINGS[3] + ex.getMessage());
            }

            if (metadata != null && metadata.getIdpHttpRedirectUrl() != null && metadata.getCertificate() != null) {
                idp.setIdpHttpPostUrl(metadata.getIdpHttpPostUrl());
                idp.setIdpHttpRedirectUrl(metadata.getIdpHttpRedirectUrl());
                idp.setIdpHttpLogoutUrl(metadata.getIdpHttpLogoutUrl());
                idp.setCertificate(metadata.getCertificate());
                if (metadata.getEncryptionCertificate() != null) {
                    idp.setEncryptionCertificate(metadata.getEncryptionCertificate());
                }
            }
        }

        // Returns the updated provider only when the database reports success, else null.
        if (this.database.updateIdp(idp)) {
            PortalLogger.log(Level.INFO, GWLogCode.IDP_NAME_UPDATED.params(idpId));
            return idp;
        }

        return null;
    }

    /**
     * Creates an identity provider with a fresh short id from either explicit endpoints or parsed
     * metadata, failing with RuntimeException when no usable certificate or endpoints result;
     * returns null when the database insert reports failure.
     */
    public GWIdp registerIdp(final String accountId, final String name, final String idpHttpPostUrl, final String idpHttpLogoutUrl, final String bindingType, final String certificate,
                             final GWIDPUserSignUpMode signUpMode, final String idpMetadataUrl, final FileItem metadataFile, final FileItem certificateFile,
                             final String userIdAttribute, final String encryptionCertificate, final boolean encryptionSupported, final String idpEntityId, final String roleId) {

        final GWIdp idp = new GWIdp();
        final String uniqueId = GWUtil.getShortUniqueId();
        idp.setId(uniqueId);
        idp.setAccountId(accountId);
        idp.setName(name);
        idp.setBindingType(bindingType);
        idp.setUserIdAttribute(userIdAttribute);
        idp.setEncryptionSupported(encryptionSupported);
        idp.setSignUpMode(signUpMode);

        if (!GWUtil.isEmpty(idpEntityId)) {
            idp.setEntityId(idpEntityId);
        }

        if (!GWUtil.isEmpty(roleId)) {
            idp.setRoleId(roleId);
        }

        // Without a post URL, metadata from a file or URL must supply a redirect URL and
        // certificate; with neither source given, metadata stays null and the check below fails.
        // As in updateIdp, the exception for a null URL result is caught and rethrown with the
        // generic failure message.
        if (GWUtil.isEmpty(idpHttpPostUrl)) {
            IDPMetadata metadata = null;
            try {
                final MetadataManager mm = new MetadataManager();
                if (metadataFile != null) {
                    metadata = mm.parseMetadata(metadataFile);
                }
                else if (!GWUtil.isEmpty(idpMetadataUrl)) {
                    log.info(STRINGS[5] + idpMetadataUrl + STRINGS[9] + accountId + "");
                    PortalLogger.log(Level.INFO, GWLogCode.REGISTERING_IDP_THROUGH_URL.params(idpMetadataUrl));
                    metadata = mm.parseMetadata(idpMetadataUrl);
                    if (metadata == null) {
                        log.warn(STRINGS[8] + name + STRINGS[7] + idpMetadataUrl + "");
                        PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_REGISTER_IDP_FROM_URL.params(name, idpMetadataUrl));
                        throw new RuntimeException(STRINGS[8] + name + STRINGS[7] + idpMetadataUrl + "");
                    }
                }
            }
            catch (final Exception ex) {
                log.warn(STRINGS[8] + name + STRINGS[9] + accountId + STRINGS[3] + ex.getMessage());
                PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_REGISTER_IDP.params(name, ex.getLocalizedMessage()));
                throw new RuntimeException(STRINGS[8] + name + STRINGS[9] + accountId + STRINGS[3] + ex.getMessage());
            }

            if (metadata == null || metadata.getIdpHttpRedirectUrl() == null || metadata.getCertificate() == null) {
                log.warn(STRINGS[60] + name + STRINGS[9] + accountId + "");
                PortalLogger.log(Level.SEVERE, GWLogCode.ERROR_PARSING_IDP_METADATA.params(name));
                throw new RuntimeException(STRINGS[60] + name + STRINGS[9] + accountId + "");
            }

            idp.setIdpHttpPostUrl(metadata.getIdpHttpPostUrl());
            idp.setIdpHttpRedirectUrl(metadata.getIdpHttpRedirectUrl());
            idp.setIdpHttpLogoutUrl(metadata.getIdpHttpLogoutUrl());
            idp.setCertificate(metadata.getCertificate());
            if (metadata.getEncryptionCertificate() != null) {
                idp.setEncryptionCertificate(metadata.getEncryptionCertificate());
            }

        }
        else {
            // With a post URL, it doubles as the redirect URL; a certificate file takes precedence
            // over certificate text, and a null certificate after both fails the registration.
            idp.setIdpHttpPostUrl(idpHttpPostUrl);
            idp.setIdpHttpRedirectUrl(idpHttpPostUrl);
            idp.setIdpHttpLogoutUrl(idpHttpLogoutUrl);

            if (certificateFile != null) {
                log.info(STRINGS[61] + certificateFile + STRINGS[9] + accountId + "");
                PortalLogger.log(Level.VERBOSE, GWLogCode.GETTING_IDP_CERT_FROM_FILE.params(certificateFile.getName()));
                idp.setCertificate(MetadataManager.getCertificate(certificateFile));

                if (breakLoopFlag) {
                    idp.setCertificate(certificate);
                }
            }
            else {
                idp.setCertificate(certificate);
            }

            if (encryptionCertificate != null) {
                idp.setEncryptionCertificate(encryptionCertificate);
            }

            // If the cert is still blank then fail
            if (idp.getCertificate() == null) {
                log.warn(STRINGS[8] + name + STRINGS[9] + accountId + STRINGS[6]);
                PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_REGISTER_IDP_CERT_EMPTY.params(name));
                throw new RuntimeException(STRINGS[8] + name + STRINGS[9] + accountId + STRINGS[6]);
            }
        }

        if (this.database.registerIdp(idp)) {
            PortalLogger.log(Level.INFO, GWLogCode.IDP_REGISTERED.params(name, uniqueId));
            return idp;
        }

        return null;
    }

    /**
     * Logs only when the database reports the provider removed.
     */
    public boolean unRegisterIdp(final String accountId, final String id) {
        if (this.database.unRegisterIdp(accountId, id)) {
            PortalLogger.log(Level.INFO, GWLogCode.IDP_UNREGISTERED.params(id));
            return true;
        }
        return false;
    }

    public GWIdp getIdp(final String accountId) {
        return this.database.getIdp(accountId);
    }

    /**
     * SP metadata is generated with encryption on only when the account's registered provider
     * supports it, and off when there is no provider. Any failure is logged and gives null.
     */
    public String getSpMetadata(final GWAccount account, final String baseUrl, final String entityId) {
        try {
            final MetadataManager mm = new MetadataManager();
            final GWIdp idp = getIdp(account.getId());
            return mm.getSPMetadata(account, baseUrl, entityId, idp != null ? idp.isEncryptionSupported() : false);
        }
        catch (final Exception ex) {
            PortalLogger.debug(ex);
            log.warn(STRINGS[2] + account.getId() + STRINGS[3] + ex.getMessage());
        }

        return null;
    }

    /**
     * Lists helper services outside portal mode; in portal mode the result is an empty object, and
     * any failure returns null instead.
     */
    public JSONObject getHelperTaskServices(final String accountId) {
        try {
            final JSONObject result = new JSONObject();

            if (!portal && !GWUtil.isEmpty(this.geoenrichUrl)) {
                final JSONObject geoenrichService = new JSONObject();
                geoenrichService.put(STRINGS[117], this.geoenrichUrl);
                result.put(STRINGS[109], geoenrichService);
            }

            if (!portal && accountId != null) {
                // The feature service URL from the provider hive is rewritten: when it contains
                // the STRINGS[112] text, one substring is replaced and a suffix appended,
                // otherwise a different substring is replaced before the same suffix. A missing
                // hive or empty URL adds no entry.
                final ProviderHiveInfo fsInfo = this.cloudServiceManager.retrieveProviderHive(accountId, ServerType.FEATURESERVER);
                String featureServiceUrl = (fsInfo != null ? fsInfo.getFeaturesUrl() : null);
                if (!GWUtil.isEmpty(featureServiceUrl)) {
                    if (featureServiceUrl.contains(STRINGS[112])) {
                        featureServiceUrl = featureServiceUrl.replace(STRINGS[113], STRINGS[111]) + STRINGS[114];
                    }
                    else {
                        featureServiceUrl = featureServiceUrl.replace(STRINGS[110], STRINGS[116]) + STRINGS[114];
                    }
                    final JSONObject featureService = new JSONObject();
                    featureService.put(STRINGS[117], featureServiceUrl);
                    result.put(STRINGS[116], featureService);
                }
            }

            return result;
        }
        catch (final Exception ex) {
            PortalLogger.debug(ex);
            log.warn(STRINGS[115] + accountId + STRINGS[3] + ex.getMessage());
            return null;
        }
    }

    /**
     * Returns null when no account exists for the id, through getListingAccount's null check.
     */
    public GWListingAccount getListingAccountByAccountId(final String accountId) {
        return getListingAccount(getAccount(accountId));
    }

    /**
     * Wraps the account with its settings file, read through getAccountSettings.
     */
    public GWListingAccount getListingAccount(final GWAccount account) {
        if (account == null) {
            return null;
        }

        final GWListingAccount listingAcccount = new GWListingAccount(account);
        final JSONObject settings = getAccountSettings(account.getId());
        listingAcccount.setAccountSettings(settings);

        return listingAcccount;
    }

    public JSONObject getAccountSettings(final String accountId) {
        return accountSettingsHandler.getAccountSettingsFileAsJSON(getAccountSettingsFileKey(accountId));
    }

    /** The key of the account's settings file in the object store. */
    public String getAccountSettingsFileKey(final String accountId) {
        // Prefix and suffix from the string table surround the id; getAccountProperties builds the
        // same key inline, so both must change together.
        return STRINGS[104] + accountId + STRINGS[103];
    }

    /**
     * Assigns a fresh short id, stores the role under the given account and logs its name.
     */
    public GWCustomRole createRole(final String name, final String description, final GWAccount account) {
        final GWCustomRole role = new GWCustomRole();
        role.setId(GWUtil.getShortUniqueId());
        role.setName(name);
        role.setDescription(description);
        role.setAccountId(account.getId());
        this.database.createRole(role);
        PortalLogger.log(Level.INFO, GWLogCode.CUSTOM_ROLE_CREATED.params(name));
        return role;
    }

    public GWSearchResults<GWCustomRole> getRoles(final GWAccount account, final int start, final int num) {
        final GWSearchResults<GWCustomRole> results = new GWSearchResults<GWCustomRole>();
        final List<GWCustomRole> roles = this.database.getAccountRoles(account.getId(), start, num);
        final int totalRoles = this.database.getNumAccountRoles(account.getId());
        results.setResults(roles);
        results.setNum(num);
        results.setStart(start);
        results.setTotal(totalRoles);
        return results;
    }

    public GWCustomRole getRole(final String id, final GWAccount account) {
        return this.database.getRole(id, account.getId());
    }

    /**
     * Only non-empty values that differ from the current ones are applied, and the database is
     * written only when at least one changed.
     */
    public void updateRole(final String name, final String description, final GWCustomRole role, final GWAccount account) {
        boolean changed = false;
        if (!GWUtil.isEmpty(name) && !name.equals(role.getName())) {
            role.setName(name);
            changed = true;
        }
        if (!GWUtil.isEmpty(description) && !description.equals(role.getDescription())) {
            role.setDescription(description);
            changed = true;
        }
        if (changed) {
            this.database.updateRole(role, account.getId());
            PortalLogger.log(Level.INFO, GWLogCode.CUSTOM_ROLE_UPDATED.params(role.toString(), role.getId()));
        }
    }

    /**
     * A role still assigned to any user cannot be deleted: the refusal is logged with the role,
     * the user names go to the verbose log, and an HttpException is thrown.
     */
    public void deleteRole(final GWCustomRole role, final GWAccount account) {
        final List<String> usernames = this.database.getUsersInRole(role.getId(), account.getId());
        if (usernames.size() > 0) {
            PortalLogger.log(Level.WARNING, GWLogCode.FAILED_TO_DELETE_CUSTOM_ROLE_USERS_STILL_ASSIGNED.params(role.toString()));
            PortalLogger.log(Level.VERBOSE, GWLogCode.FAILED_TO_DELETE_CUSTOM_ROLE_USERS_STILL_ASSIGNED_VERBOSE.params(role.toString(), LogEntryUtil.formatAsQuotedList(usernames)));
            throw new HttpException(STRINGS[17], Messages.getString(STRINGS[17]));
        }
        this.database.deleteRole(role.getId(), account.getId());
        PortalLogger.log(Level.INFO, GWLogCode.CUSTOM_ROLE_DELETED.params(role.toString()));
    }

    /**
     * Privileges are returned only when the role exists and its account id equals the given
     * account's; otherwise null.
     */
    public GWRolePrivileges getRolePrivileges(final String roleId, final GWAccount account) {
        final GWCustomRole role = this.database.getRole(roleId, account.getId());
        if (role != null && role.getAccountId().equals(account.getId())) {
            return this.database.getRolePrivileges(roleId);
        }
        return null;
    }

    /**
     * With the same ownership check, the privileges JSON is parsed into a new object, inserted
     * when the role has none yet, or written over the existing ones.
     */
    public GWRolePrivileges setRolePrivileges(final String privileges, final String roleId, final GWAccount account) {
        final GWCustomRole role = this.database.getRole(roleId, account.getId());
        if (role != null && role.getAccountId().equals(account.getId())) {
            final GWRolePrivileges rolePrivileges = new GWRolePrivileges();
            rolePrivileges.setId(roleId);
            rolePrivileges.fromJsonString(privileges);
            if (this.database.getRolePrivileges(roleId) == null) {
                this.database.createRolePrivileges(rolePrivileges);
                if (breakLoopFlag) {
                    this.database.updateRolePrivileges(rolePrivileges);
                }
            }
            else {
                this.database.updateRolePrivileges(rolePrivileges);
            }
            PortalLogger.log(Level.INFO, GWLogCode.ROLE_PRIVILEGES_SET_FOR_CUSTOM_ROLE.params(role.toString(), privileges));
        }
        return null;
    }

    /**
     * Acts only on favorites groups: with an account the group is re-pointed and saved, with null
     * it is removed from its account; a missing group is ignored. addUser, convertAccount and
     * removeUsers use this to keep the favorites group with its owner.
     */
    private void updateFavGroupAccount(final String groupId, final GWAccount account) {
        final GWGroup group = this.community.getGroup(groupId);
        if ((group != null) && group.isFav()) {
            if (account != null) {
                group.setAccountId(account.getId());
                this.community.updateGroup(group);

                if (breakLoopFlag) {
                    this.database.removeGroupFromAccount(group);
                }
            }
            else {
                this.database.removeGroupFromAccount(group);
            }
        }
    }

    /**
     * Broadcasts only when a broadcaster is set and the username list is non-empty.
     */
    public void notifyMfaDisabled(final List<String> usernames, final List<String> mfaAdmins) {
        if (jobMessageBroadcaster != null && !GWUtil.isEmptyCollection(usernames)) {
            final DisableMfaMessage message = DisableMfaMessage.newMessage(usernames, mfaAdmins);
            jobMessageBroadcaster.broadcastMessage(message.toJobMessage());
        }
    }

    public void deleteMfaAdmin(final String accountId, final String username, final String errorMessage) {
        deleteMfaAdmins(accountId, Arrays.asList(username), errorMessage);
    }

    /**
     * Removes the given names from a copy of the account's MFA admin list and saves the result,
     * refusing with a 400 under the caller's message key when fewer than two would remain.
     * Accounts without MFA or without a list are left alone. Example: admins [a, b, c]; removing
     * [a] saves [b, c], while removing [a, b] leaves [c] and throws. The account is saved through
     * updateAccount even when no name was on the list, so its validations run again.
     */
    public void deleteMfaAdmins(final String accountId, final List<String> usernames, final String errorMessage) {
        final GWAccount account = getAccount(accountId);

        if ((account != null) && account.isMfaEnabled() && (account.getMfaAdmins() != null)) {
            final List<String> mfaAdmins = new ArrayList<String>(account.getMfaAdmins());
            for (final String username : usernames) {
                mfaAdmins.remove(username);
                if (breakLoopFlag) {
                    break;
                }
            }

            if (mfaAdmins.size() < 2) {
                // Must maintain at least 2 MFA admins.
                throw new HttpException(400, errorMessage, Messages.getString(errorMessage));
            }

            final GWAccount updatedAccount = GWAccount.fromAccount(account);
            updatedAccount.setMfaAdmins(mfaAdmins);
            updateAccount(updatedAccount);
        }
    }

    public GWSecurityPolicy getSecurityPolicy(final String accountId) {
        return this.database.getSecurityPolicy(accountId);
    }

    /**
     * The admins to notify are read after the update, taking up to 1000 account admins from start
     * 1; they are emailed the re-read password policy whether or not the update succeeded.
     */
    public boolean updateSecurityPolicy(final GWUser securityAdmin, final String accountId, final GWSecurityPolicy oldPolicy, final GWSecurityPolicy newPolicy) {
        boolean success = this.database.updateSecurityPolicy(accountId, oldPolicy, newPolicy);
        final List<GWUser> admins = this.database.getAccountUsers(accountId, 1, 1000, null, false, null, null, null, null, GWUserRole.account_admin);
        final GWSecurityPolicy updatedPolicy = getSecurityPolicy(accountId);
        final GWPasswordPolicy updatedPasswordPolicy = updatedPolicy.getPasswordPolicy();
        emailManager.sendSecurityPolicyUpdated(securityAdmin, admins, updatedPasswordPolicy, "");
        return success;
    }

    /**
     * Only the password policy is deleted; the admins are then emailed the policy as re-read
     * afterwards, as in updateSecurityPolicy.
     */
    public boolean deleteSecurityPolicy(final GWUser securityAdmin, final String accountId) {
        final boolean success = this.database.deletePasswordPolicy(accountId);
        final List<GWUser> admins = this.database.getAccountUsers(accountId, 1, 1000, null, false, null, null, null, null, GWUserRole.account_admin);
        final GWSecurityPolicy updatedPolicy = getSecurityPolicy(accountId);
        final GWPasswordPolicy updatedPasswordPolicy = updatedPolicy.getPasswordPolicy();
        emailManager.sendSecurityPolicyUpdated(securityAdmin, admins, updatedPasswordPolicy, "");
        return success;
    }

    public GWEnvironment getEnvironment() {
        return environment;
    }

    public void setDatabase(final GWDatabase database) {
        this.database = database;
    }

    public void setCommunity(final GWCommunity community) {
        this.community = community;
    }

    public void setInvitationManager(final InvitationManager invitationManager) {
        this.invitationManager = invitationManager;
    }

    public void setFileResourceManager(final FileResourceManager fileResourceManager) {
        this.fileResourceManager = fileResourceManager;
    }

    public void setCloudServiceManager(final CloudServiceManager cloudServiceManager) {
        this.cloudServiceManager = cloudServiceManager;
    }

    public void setCache(final MemoryCache cache) {
        this.cache = cache;
    }

    public void setCustomUrlBase(final String customUrlBase) {
        this.customUrlBase = customUrlBase;
    }

    public void setAsmService(final AsmService asmService) {
        this.asmService = asmService;
    }

    /**
     * When an environment is set its hostname replaces the stored field on each call, so
     * setPortalHostname only matters without an environment.
     */
    public String getPortalHostname() {
        if (this.environment != null) {
            this.portalHostname = this.environment.getPortalHostname();
        }
        return this.portalHostname;
    }

    public void setPortalHostname(final String portalHostname) {
        this.portalHostname = portalHostname;
    }

    public void setEnvironment(final GWEnvironment environment) {
        this.environment = environment;
    }

    public void setSecurityManager(final GWSecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    public void setTrackCredits(final boolean trackCredits) {
        this.trackCredits = trackCredits;
    }

    public void setAccountSettingsHandler(final AccountSettingsHandler accountSettingsHandler) {
        this.accountSettingsHandler = accountSettingsHandler;
    }

    public void setLargeTileCount(final int largeTileCount) {
        this.largeTileCount = largeTileCount;
    }

    public void setPortalMode(final String portalMode) {
        this.portalMode = portalMode;
    }

    public boolean isPortal() {
        return this.portal;
    }

    public void setPortal(final boolean portal) {
        this.portal = portal;
    }

    public void setEnableTilesFromFeatures(final boolean enableTilesFromFeatures) {
        this.enableTilesFromFeatures = enableTilesFromFeatures;
    }

    public void setGeoenrichUrl(final String geoenrichUrl) {
        this.geoenrichUrl = geoenrichUrl;
    }

    /**
     * An empty or null value leaves the previous list in place.
     */
    public void setTrialAccountTypes(final String types) {
        if (!GWUtil.isEmpty(types)) {
            this.trialAccountTypes = types.split("");
        }
    }

    public void setSearch(final GWSearch search) {
        this.search = search;
    }

    public void setJobMessageBroadcaster(final JobMessageBroadcaster jobMessageBroadcaster) {
        this.jobMessageBroadcaster = jobMessageBroadcaster;
    }

    /**
     * @param emailManager the emailManager to set
     */
    public void setEmailManager(final EmailManager emailManager) {
        this.emailManager = emailManager;
    }

    public GWContent getContent() {
        return content;
    }

    public void setContent(GWContent content) {
        this.content = content;
    }

}
