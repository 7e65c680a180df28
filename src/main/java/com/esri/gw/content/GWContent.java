package com.esri.gw.content;

import com.esri.gw.HttpException;
import com.esri.gw.async.messages.ShareItemMessage;
import com.esri.gw.broadcast.JobMessageBroadcaster;
import com.esri.gw.content.objectstore.IObjectStore;
import com.esri.gw.content.objectstore.ObjectNotFoundException;
import com.esri.gw.data.GWComment;
import com.esri.gw.data.GWDevice;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemAccess;
import com.esri.gw.data.GWItemEntitlementsUsage;
import com.esri.gw.data.GWItemInfo;
import com.esri.gw.data.GWItemOrgEntitlement;
import com.esri.gw.data.GWItemOrgEntitlements;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWItemProvisionStatus;
import com.esri.gw.data.GWItemProvisionUserEntitlements;
import com.esri.gw.data.GWItemStatus;
import com.esri.gw.data.GWItemStatusType;
import com.esri.gw.data.GWItemType;
import com.esri.gw.data.GWItemUserEntitlements;
import com.esri.gw.data.GWItemUserEntitlementsParam;
import com.esri.gw.data.GWItemUserLicensesResponse;
import com.esri.gw.data.GWItemUserSession;
import com.esri.gw.data.GWListingAccount;
import com.esri.gw.data.GWListingCustomers;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWMarketplaceEmailData;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWServer;
import com.esri.gw.data.GWUser;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.notification.GWEmail;
import com.esri.gw.notification.NotificationChannelType;
import com.esri.gw.notification.NotificationManager;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The content of the gateway: users' items, their data, info and info files, their sharing and status, and
 * the listings of items with their provisions, entitlements and user sessions, registered apps and devices.
 * Item records are kept in the database; an item's info (a stored object), its data and its info files are
 * kept in the object store under the item's id followed by their (hidden) names.
 */
public class GWContent {

    private static final Log log = LogFactory.getLog(GWContent.class);

    /** A flag that code flips; when set, the loops of ContentUtil stop after their first pass. */
    public static boolean stopLoops;

    /** A flag that code reads; when set, the dependency parser looks at one type keyword only. */
    public static boolean singlePass;

    protected GWDatabase database;
    protected IObjectStore objectStore;
    protected ItemFileResourceManager itemFileResourceManager;
    protected NotificationManager notificationManager;
    protected JobMessageBroadcaster jobMessageBroadcaster;

    private static String infoKey(String itemId) {
        return itemId + "";
    }

    /** The data of a file item is kept under its file name, that of other items under their id. */
    private static String dataKey(GWItem item) {
        return item.getId() + "" + (item.getItemType() == GWItemType.file ? item.getItem() : item.getId());
    }

    private static String infoFileKey(GWItem item, String name) {
        return item.getId() + "" + name;
    }

    public boolean isPortal() {
        return GWUtil.isPortal();
    }

    public GWItem getItem(String itemId) {
        return database.getItem(itemId);
    }

    /** The item's info, or null when none is stored. */
    public GWItemInfo getItemInfo(String itemId) {
        try {
            return (GWItemInfo) objectStore.getAsObject(infoKey(itemId));
        } catch (ObjectNotFoundException e) {
            return null;
        } catch (Exception e) {
            throw new HttpException("Could not read the info of item " + itemId, e);
        }
    }

    /** The item's info as stored; 404 when there is none. */
    public GWItemInfo getItemInfoFromStore(String itemId) {
        GWItemInfo info = getItemInfo(itemId);
        if (info == null)
            throw new HttpException(HttpServletResponse.SC_NOT_FOUND, "No info stored for item " + itemId);
        return info;
    }

    /** The item's data, or null when it has none. */
    public InputStream getItemDataAsStream(GWItem item) {
        try {
            return objectStore.getAsInputStream(dataKey(item));
        } catch (ObjectNotFoundException e) {
            return null;
        } catch (Exception e) {
            throw new HttpException("Could not read the data of item " + item.getId(), e);
        }
    }

    public InputStream getItemInfoFileStream(GWItem item, String name) {
        try {
            return objectStore.getAsInputStream(infoFileKey(item, name));
        } catch (ObjectNotFoundException e) {
            throw new HttpException(HttpServletResponse.SC_NOT_FOUND, "No info file " + name, e);
        } catch (Exception e) {
            throw new HttpException("Could not read the info file " + name, e);
        }
    }

    public String getItemInfoFileEtag(GWItem item, String name) {
        try {
            return objectStore.getInfo(infoFileKey(item, name)).getEtag();
        } catch (ObjectNotFoundException e) {
            throw new HttpException(HttpServletResponse.SC_NOT_FOUND, "No info file " + name, e);
        } catch (Exception e) {
            throw new HttpException("Could not read the info file " + name, e);
        }
    }

    /**
     * Adds an item of the owner in the folder, with its data (the uploaded file, else the text) and its info.
     * An item of the same name in the folder is replaced when overwrite is set, kept beside the new one when
     * forceAdd is set, and refused otherwise.
     */
    public GWItem addItem(GWItemParams params, String ownerId, String folderId, boolean overwrite, GWItemInfo itemInfo, boolean forceAdd) {
        GWUser owner = database.getUser(ownerId);
        GWMacros.throwBadRequestHE(owner == null);
        Date now = new Date();
        GWItem item = new GWItem().setId(params.itemId).setOwner(ownerId).setOwnerFolder(folderId).setAccountId(owner.getAccountId())
            .setAccess(GWItemAccess.Private).setCreated(now).setModified(now).setItemType(GWItemType.file).setItem(params.itemId);
        byte[] text = params.text == null ? null : params.text.getBytes(StandardCharsets.UTF_8);
        if (params.file != null)
            item.setItem(ContentUtil.getMultipartItemFileNameToStore(params.file.getName())).setSize(params.file.getSize());
        else if (!GWUtil.isEmpty(params.url))
            item.setItemType(GWItemType.url).setItem(params.url);
        if (text != null)
            item.setSize(text.length);
        String existing = database.getItemIdIfUserItemExists(ownerId, folderId, item.getItem());
        if (existing != null && !forceAdd) {
            GWMacros.throwBadRequestHE(!overwrite, "An item of that name exists: " + existing);
            deleteItem(ownerId, database.getItem(existing));
        }
        if (!database.createItem(item))
            return null;
        try (InputStream data = params.file != null ? params.file.getInputStream() : text != null ? new ByteArrayInputStream(text) : null) {
            if (data != null)
                objectStore.put(dataKey(item), data);
            objectStore.put(infoKey(item.getId()), itemInfo);
        } catch (Exception e) {
            throw new HttpException("Could not store item " + item.getId(), e);
        }
        return item;
    }

    /**
     * Ends a multipart upload of the item's file (the upload and file name of the status) and adds the item
     * of the user in the folder, or updates it when it exists; the status tells the outcome.
     */
    public void processCommitMultipartItem(String itemId, GWItemInfo itemInfo, GWItemStatus itemStatus, String uname, String fid) {
        try {
            Date now = new Date();
            GWItem item = new GWItem().setId(itemId).setItemType(GWItemType.file).setItem(itemStatus.getFilename());
            objectStore.commit(dataKey(item), itemStatus.getUploadId());
            long size = objectStore.length(dataKey(item));
            if (itemInfo != null)
                objectStore.put(infoKey(itemId), itemInfo);
            GWItem stored = database.getItem(itemId);
            if (stored == null) {
                GWUser owner = database.getUser(uname);
                item.setOwner(uname).setOwnerFolder(fid).setAccountId(owner == null ? null : owner.getAccountId())
                    .setAccess(GWItemAccess.Private).setCreated(now).setModified(now).setSize(size);
            }
            if (!(stored == null ? database.createItem(item) : database.updateItem(stored.setItemType(GWItemType.file)
                .setItem(itemStatus.getFilename()).setSize(size).setModified(now))))
                throw new HttpException("Could not save item " + itemId);
            updateItemStatus(new GWItemStatus(itemId, GWItemStatusType.completed, GWItemStatusType.completed.toString(), itemStatus.getFilename(), null));
        } catch (Exception e) {
            log.warn("The multipart upload of item " + itemId + " failed", e);
            updateItemStatus(new GWItemStatus(itemId, GWItemStatusType.failed, e.getMessage(), itemStatus.getFilename(), itemStatus.getUploadId()));
        }
    }

    public GWItemStatus getItemStatus(String itemId) {
        return database.getItemStatus(itemId);
    }

    public boolean createItemStatus(GWItemStatus status) {
        return database.createItemStatus(status);
    }

    public boolean updateItemStatus(GWItemStatus status) {
        return database.updateItemStatus(status);
    }

    public boolean updateItem(boolean touch, GWItem item) {
        return updateItem(touch, item, null);
    }

    /** Saves the item, and its info when given; touch sets its time of change to now. */
    public boolean updateItem(boolean touch, GWItem item, GWItemInfo info) {
        if (touch)
            item.setModified(new Date());
        boolean updated = database.updateItem(item);
        if (info != null)
            updateItemInfo(false, item, info, null);
        return updated;
    }

    /** Stores the item's info and the info file when given; touch also saves the item with its time of change now. */
    public boolean updateItemInfo(boolean touch, GWItem item, GWItemInfo info, FileItem infoFile) {
        try (InputStream in = infoFile == null ? null : infoFile.getInputStream()) {
            if (info != null)
                objectStore.put(infoKey(item.getId()), info);
            if (in != null)
                objectStore.put(infoFileKey(item, ContentUtil.getMultipartItemFileNameToStore(infoFile.getName())), in);
        } catch (Exception e) {
            throw new HttpException("Could not store the info of item " + item.getId(), e);
        }
        return !touch || database.updateItem(item.setModified(new Date()));
    }

    public boolean unprotectItem(GWItem item) {
        return database.protectItem(item.getId(), false);
    }

    /**
     * Deletes the item (a protected one is refused): its sharing, registered app, resources, status, record,
     * data and info.
     */
    public boolean deleteItem(String username, GWItem item) {
        GWMacros.throwBadRequestHE(item.isProtected(), "Item " + item.getId() + " is protected");
        log.info("Deleting item " + item.getId() + " for " + username);
        String itemId = item.getId();
        database.removeItemGroups(itemId, database.getItemGroupsIds(itemId));
        if (database.getRegisteredApp(itemId) != null)
            database.deleteRegisteredApp(itemId);
        itemFileResourceManager.removeItemFileResource(null, itemId, true);
        database.deleteItemStatus(itemId);
        boolean deleted = database.deleteItem(itemId);
        try {
            objectStore.delete(dataKey(item));
            objectStore.delete(infoKey(itemId));
        } catch (Exception e) {
            log.warn("The stored objects of item " + itemId + " were not deleted", e);
        }
        return deleted;
    }

    /** Whether the item is one of the hosted services of its account. */
    public boolean isHostedServiceItem(String itemId) {
        GWItem item = database.getItem(itemId);
        if (item == null || item.getAccountId() == null)
            return false;
        for (GWItem hosted : database.getHostedServiceItemsForAccount(item.getAccountId()))
            if (itemId.equals(hosted.getId()))
                return true;
        return false;
    }

    /** The hosted service items of the account on that server lose their hosted type keyword. */
    public void demoteHostedServices(String accountId, String serverId) {
        GWServer server = database.getServer(accountId, serverId);
        if (server == null || server.getUrl() == null)
            return;
        for (GWItem item : database.getHostedServiceItemsForAccount(accountId)) {
            GWItemInfo info = item.getItem() != null && item.getItem().startsWith(server.getUrl()) ? getItemInfo(item.getId()) : null;
            if (info != null && info.getTypeKeywords().remove(""))
                updateItem(true, item, info);
        }
    }

    /**
     * Shares the item with everyone, its organization or nobody else, and with those of the groups that the
     * user is a member of; the groups shared with. The sharing is told to the jobs when they run.
     */
    public List<String> shareItem(GWItem item, String username, List<String> groupIds, boolean everyone, boolean org) {
        item.setAccess(everyone ? GWItemAccess.Public : org ? GWItemAccess.Account : GWItemAccess.Private);
        database.updateItem(item);
        List<String> groups = new ArrayList<String>(groupIds);
        groups.retainAll(database.getUserGroupIds(username));
        groups.removeAll(database.addItemGroups(item.getId(), groups));
        if (jobMessageBroadcaster != null)
            jobMessageBroadcaster.broadcastMessage(ShareItemMessage.newMessage(item.getId(), username, groups, item.getAccess(), new Date()).toJobMessage());
        return groups;
    }

    public List<String> unshareItem(GWItem item, String username, List<String> groupIds) {
        return unshareItem(item.getId(), username, groupIds);
    }

    /** Stops sharing the item with the groups (for the user leaving them, or the owner); the groups it could not be taken from. */
    public List<String> unshareItem(String itemId, String username, List<String> groupIds) {
        log.info("Unsharing item " + itemId + " for " + username);
        return database.removeItemGroups(itemId, groupIds);
    }

    /** Gives the item to the new owner, in that folder. */
    public boolean reassignItem(GWItem item, String newOwner, String folderId) {
        GWUser user = database.getUser(newOwner);
        GWMacros.throwBadRequestHE(user == null, "No user " + newOwner);
        return database.updateItem(item.setOwner(newOwner).setOwnerFolder(folderId).setAccountId(user.getAccountId()));
    }

    public List<GWComment> getItemComments(String itemId) {
        return database.getItemComments(itemId);
    }

    /** The listing of the item, or null when the item is not listed. */
    public GWListingResource getListingByItemId(String itemId) {
        GWItem item = database.getItem(itemId);
        GWItemInfo info = item == null || !item.isListed() ? null : getItemInfo(itemId);
        if (info == null || info.getListing() == null)
            return null;
        return new GWListingResource(item, info, new GWListingAccount(item.getAccountId() == null ? null : database.getAccount(item.getAccountId())));
    }

    public GWListingCustomers getListingCustomers(String itemId, GWItemProvisionStatus status) {
        return new GWListingCustomers().setCustomers(database.getItemProvisions(itemId, status));
    }

    public GWItemProvision getItemProvision(String itemId, String purchaserAccountId) {
        return database.getItemProvision(itemId, purchaserAccountId);
    }

    /** Saves the provision of the listing's item for the purchaser (the user's account unless given). */
    private GWItemProvision saveProvision(GWListingResource listing, GWUser user, GWItemProvision provision) {
        GWItem item = listing.getItem();
        Date now = new Date();
        if (GWUtil.isEmpty(provision.getPurchaserAccountId()))
            provision.setPurchaserAccountId(user.getAccountId());
        provision.setItemId(item.getId()).setAccountId(item.getAccountId()).setPurchaserUsername(user.getUsername()).setModified(now);
        GWItemProvision prev = database.getItemProvision(item.getId(), provision.getPurchaserAccountId());
        if (prev == null) {
            provision.setCreated(now).setStartDate(now);
            return database.createItemProvision(provision) ? provision : null;
        }
        provision.setStartDate(prev.getStartDate()).setOrgEntitlements(prev.getOrgEntitlements()).setInterested(provision.isInterested() || prev.isInterested());
        return database.updateItemProvision(provision) ? provision : null;
    }

    /** Records a purchase; no payment is confirmed here, so the provision stays unpaid (neither purchased nor trial). */
    public GWItemProvision provisionPurchase(GWListingResource listing, GWUser user, GWItemProvision provision) {
        return saveProvision(listing, user, provision.setPurchased(false).setTrial(false));
    }

    /** Records a trial; no trial licence is issued here, so the provision stays unpaid (neither purchased nor trial). */
    public GWItemProvision provisionTrial(GWListingResource listing, GWUser user, GWItemProvision provision) {
        return saveProvision(listing, user, provision.setPurchased(false).setTrial(false));
    }

    public GWItemProvision provisionInterest(GWListingResource listing, GWUser user, GWItemProvision provision) {
        return saveProvision(listing, user, provision.setInterested(true));
    }

    public GWItemProvision unProvisionInterest(GWListingResource listing, GWUser user, String accountId) {
        GWItemProvision provision = database.getItemProvision(listing.getItem().getId(), GWUtil.isEmpty(accountId) ? user.getAccountId() : accountId);
        return provision != null && database.updateItemProvision(provision.setInterested(false).setModified(new Date())) ? provision : null;
    }

    public GWItemProvision deleteItemProvision(GWListingResource listing, String purchaserAccountId) {
        GWItemProvision provision = database.getItemProvision(listing.getItem().getId(), purchaserAccountId);
        return provision != null && database.deleteItemProvision(provision.getItemId(), purchaserAccountId) ? provision : null;
    }

    public GWItemProvision provisionOrgEntitlements(GWListingResource listing, GWItemOrgEntitlements entitlements, GWItemProvision provision) {
        entitlements.setEntitlementsModified(new Date());
        return database.updateItemProvisionOrgEntitlements(provision, entitlements) ? provision.setOrgEntitlements(entitlements) : null;
    }

    /** Whether the provisions of the app must be signed: its item carries the (hidden) type keyword for it. */
    public boolean provisionOrgEntitlementsRequiresSignature(GWRegisteredApp app) {
        GWItemInfo info = getItemInfo(app.getItemId());
        return info != null && info.getTypeKeywordsSet().contains("");
    }

    /** No key to check provision signatures with is held here: a signed provision is refused. */
    public void provisionOrgEntitlementsVerifySignature(GWRegisteredApp app, String signature, String entitlements) {
        throw refuseLicence();
    }

    private static HttpException refuseLicence() {
        return new HttpException(HttpServletResponse.SC_FORBIDDEN, "No licence is held to sign or check licences");
    }

    /**
     * Gives the users the entitlements (an empty list takes theirs away), within the most users of the
     * organization's entitlements; whether it was saved.
     */
    public boolean provisionUserEntitlements(GWListingResource listing, GWItemUserEntitlementsParam entitlements, GWItemProvision provision) {
        List<GWItemUserEntitlements> users = new ArrayList<GWItemUserEntitlements>();
        for (String username : entitlements.getUsernames()) {
            GWItemUserEntitlements user = new GWItemUserEntitlements().setUsername(username);
            user.getEntitlements().addAll(entitlements.getEntitlements());
            users.add(user);
        }
        GWItemOrgEntitlements org = provision.getOrgEntitlements();
        GWMacros.throwBadRequestHE(!entitlements.getEntitlements().isEmpty() && (org == null
            || database.getNumItemProvisionUsersExcluding(provision, entitlements.getUsernames()) + users.size() > org.getMaxUsers()),
            "More users than the organization's entitlements allow");
        return database.updateItemProvisionUserEntitlements(provision, users);
    }

    /** Whether the users' entitlements are within the organization's: its most users and each entitlement's number. */
    public boolean areUserEntitlementsValid(GWItemProvision provision) {
        GWItemOrgEntitlements org = provision.getOrgEntitlements();
        if (org == null)
            return true;
        if (database.getNumItemProvisionUsersExcluding(provision, new ArrayList<String>()) > org.getMaxUsers())
            return false;
        GWItemEntitlementsUsage usage = database.getItemEntitlementsUsage(provision);
        for (GWItemOrgEntitlement entitlement : org.getEntitlements())
            if (usage != null && usage.getUsage(entitlement.getEntitlement()) > entitlement.getNum())
                return false;
        return true;
    }

    public GWItemProvisionUserEntitlements getItemProvisionUserEntitlements(GWItemProvision provision) {
        return new GWItemProvisionUserEntitlements().setUserEntitlements(database.getItemUserEntitlements(provision));
    }

    public GWItemUserEntitlements getItemProvisionEntitlementsForUser(GWItemProvision provision, String username) {
        return database.getItemUserEntitlementsForUser(provision, username);
    }

    /** Offline licences are signed with a licence that is not held here: refused. */
    public GWItemUserEntitlements getItemProvisionLicensesForUser(GWItemProvision provision, String username, String licenseRequest) {
        throw refuseLicence();
    }

    /** Offline licences are signed with a licence that is not held here: refused. */
    public GWItemUserLicensesResponse createItemUserLicensesResponse(GWItemUserEntitlements entitlements, GWRegisteredApp app) {
        throw refuseLicence();
    }

    public GWItemUserSession getItemUserSession(String sessionId, String username, String itemId) {
        return database.getItemUserSession(sessionId, username, itemId);
    }

    public Set<String> getItemUserSessionIdsWithValidityGreaterThan(String username, String itemId, Date validity) {
        return database.getItemUserSessionIdsWithValidityGreaterThan(username, itemId, validity);
    }

    public List<GWItemUserSession> getItemUserSessionsWithValidityGreaterThan(String username, String itemId, Date validity) {
        return database.getItemUserSessionsWithValidityGreaterThan(username, itemId, validity);
    }

    public boolean terminateItemUserSession(GWItemUserSession session) {
        return database.terminateItemUserSession(session.setTerminated(true).setModified(new Date()));
    }

    /** Makes the user's session of the item valid until that time, starting it when it is new. */
    public void setOrUpdateItemUserSessionValidity(GWUser user, GWItem item, String sessionId, String sessionName, Date validUntil) {
        Date now = new Date();
        GWItemUserSession session = database.getItemUserSession(sessionId, user.getUsername(), item.getId());
        if (session != null) {
            database.updateItemUserSessionValidity(session.setValidUntil(validUntil).setModified(now));
            return;
        }
        database.createItemUserSession(new GWItemUserSession().setSessionId(sessionId).setSessionName(sessionName).setUsername(user.getUsername())
            .setUserAccountId(user.getAccountId()).setItemId(item.getId()).setItemAccountId(item.getAccountId()).setValidUntil(validUntil)
            .setCreated(now).setModified(now));
    }

    public GWRegisteredApp getRegisteredApp(String itemId) {
        return database.getRegisteredApp(itemId);
    }

    /** Registers the item as an app (with new client id and secret unless given) and marks its info with the registered app keyword. */
    public GWRegisteredApp registerApp(GWRegisteredApp app, GWItem item, GWItemInfo info) {
        GWMacros.throwBadRequestHE(!ContentUtil.canRegisterApp(info), "Item " + item.getId() + " cannot be registered");
        Date now = new Date();
        app.setItemId(item.getId()).setRegistered(now).setModified(now);
        if (GWUtil.isEmpty(app.getClientId()))
            app.setClientId(GWUtil.getShortUniqueId());
        if (GWUtil.isEmpty(app.getClientSecret()))
            app.setClientSecret(GWUtil.getUniqueId());
        if (!database.createRegisteredApp(app))
            return null;
        info.getTypeKeywords().add("");
        updateItem(true, item, info);
        return database.getRegisteredApp(item.getId());
    }

    public boolean unregisterApp(GWItem item, GWItemInfo info) {
        if (!database.deleteRegisteredApp(item.getId()))
            return false;
        info.getTypeKeywords().remove("");
        return updateItem(true, item, info);
    }

    public GWRegisteredApp updateRegisteredApp(GWRegisteredApp app) {
        return database.updateRegisteredApp(app.setModified(new Date())) ? database.getRegisteredApp(app.getItemId()) : null;
    }

    /** Gives the app a new client secret. */
    public GWRegisteredApp updateRegisteredAppSecret(GWRegisteredApp app) {
        app.setClientSecret(GWUtil.getUniqueId()).setModified(new Date());
        return database.updateRegisteredAppSecret(app) ? app : null;
    }

    public GWDevice registerDevice(GWDevice device) {
        Date now = new Date();
        if (GWUtil.isEmpty(device.getDeviceId()))
            device.setDeviceId(GWUtil.getUniqueId());
        return database.createDevice(device.setRegistered(now).setLastAccessed(now)) ? device : null;
    }

    public GWDevice updateDevice(GWDevice device) {
        return database.updateDevice(device.setLastAccessed(new Date())) ? device : null;
    }

    /** Who a marketplace e-mail of the provision goes to: the purchaser, and the administrators of the listing's account. */
    public GWMarketplaceEmailData getMarketplaceEmailData(GWItemProvision provision, GWListingResource listing) {
        GWItem item = listing.getItem();
        String end = provision.getEndDate() == null ? null : provision.getEndDate().toString();
        List<String> admins = item.getAccountId() == null ? null : database.getAccountAdminEmails(item.getAccountId());
        return new GWMarketplaceEmailData().setPurchaserUsername(provision.getPurchaserUsername()).setPurchaserEmail(provision.getPurchaserEmail())
            .setPurchaserActId(provision.getPurchaserAccountId()).setProviderUsername(item.getOwner()).setProviderActId(item.getAccountId())
            .setProviderAdminAddresses(admins == null ? null : GWUtil.join(admins, ",")).setPurchaserExpirationDate(end).setProviderExpirationDate(end);
    }

    /** Sends the marketplace e-mail to the purchaser and to the provider, where asked, through the e-mail channels. */
    private void sendMarketplaceEmails(GWMarketplaceEmailData data, boolean toPurchaser, boolean toProvider) {
        for (boolean purchaser : new boolean[] { true, false }) {
            if (purchaser ? !toPurchaser : !toProvider)
                continue;
            GWEmail email = new GWEmail();
            email.setToAddresses(data.getToAddresses(purchaser));
            email.setReplyToAddresses(data.getReplyToAddresses(purchaser));
            email.setMessageText(new JSONObject(data.getTemplateData(purchaser)).toString());
            email.setCreated(new Date());
            notificationManager.sendNotificationByChannelType(email, NotificationChannelType.email);
        }
    }

    public void sendProvisionPurchaseEmails(GWMarketplaceEmailData data, boolean suppressCustomer, boolean suppressProvider) {
        sendMarketplaceEmails(data, !suppressCustomer, !suppressProvider);
    }

    public void sendProvisionPurchaseDateChangeEmails(GWMarketplaceEmailData data, boolean suppressCustomer, boolean suppressProvider) {
        sendMarketplaceEmails(data, !suppressCustomer, !suppressProvider);
    }

    /** The changed dates of a purchase, told to the purchaser unless minimal, and to the provider. */
    public void sendProvisionPurchaseDateChangeEmails(GWItemProvision provision, GWListingResource listing, boolean minimal) {
        sendProvisionPurchaseDateChangeEmails(getMarketplaceEmailData(provision, listing), minimal, false);
    }

    public void sendProvisionTrialEmails(GWMarketplaceEmailData data, boolean suppressCustomer) {
        sendMarketplaceEmails(data, !suppressCustomer, true);
    }

    public void sendProvisionTrialDateChangeEmails(GWMarketplaceEmailData data, boolean suppressCustomer, boolean suppressProvider) {
        sendMarketplaceEmails(data, !suppressCustomer, !suppressProvider);
    }

    public void sendProvisionDeletedEmails(GWMarketplaceEmailData data, boolean suppressCustomer, boolean suppressProvider) {
        sendMarketplaceEmails(data, !suppressCustomer, !suppressProvider);
    }

    public void sendProvisionUserEntitlementsEmails(GWMarketplaceEmailData data, boolean suppressCustomer) {
        sendMarketplaceEmails(data, !suppressCustomer, false);
    }

    public void sendProvisionInterestEmails(GWMarketplaceEmailData data, boolean suppressCustomer) {
        sendMarketplaceEmails(data, !suppressCustomer, true);
    }

    public void setDatabase(GWDatabase database) {
        this.database = database;
    }

    public void setObjectStore(IObjectStore objectStore) {
        this.objectStore = objectStore;
    }

    public void setItemFileResourceManager(ItemFileResourceManager itemFileResourceManager) {
        this.itemFileResourceManager = itemFileResourceManager;
    }

    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public void setJobMessageBroadcaster(JobMessageBroadcaster jobMessageBroadcaster) {
        this.jobMessageBroadcaster = jobMessageBroadcaster;
    }
}
