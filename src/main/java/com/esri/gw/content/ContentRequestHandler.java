/*
 * Routes content requests: a URI beginning with listings, in any case, goes to the listings
 * handler. Any other must be a JSON POST by the user the path names, adding an item or committing
 * its multipart upload. Either way the work runs on a thread of its own.
 */
package com.esri.gw.content;

import com.esri.gw.GWFormat;
import com.esri.gw.GWRequest;
import com.esri.gw.GWRequestHandler;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemInfo;
import com.esri.gw.data.GWItemStatus;
import com.esri.gw.data.GWRelationship;
import com.esri.gw.data.GWUser;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The content request handler. URIs: listings/... (handed to the listings handler), and, POST by the user
 * (JSON), users/{uname}[/{folderId}]/addItem (an ItemAddTask, run apart) and
 * users/{uname}[/{folderId}]/items/{itemId}/commit (a CommitMultipartItemTask of the item's multipart upload,
 * run apart); both answer the item's id at once, its status tells the outcome.
 */
public class ContentRequestHandler implements GWRequestHandler {

    static final Log logger = LogFactory.getLog(ContentRequestHandler.class);

    private static final String LISTINGS_SEGMENT = "listings";
    private static final String USERS_SEGMENT = "users";
    private static final String ADD_ITEM_SEGMENT = "addItem";
    private static final String ITEMS_SEGMENT = "items";
    private static final String COMMIT_SEGMENT = "commit";

    protected GWContent content;
    protected GWDatabase database;
    protected ListingsRequestHandler listingsRequestHandler;

    @Override
    public void init() {
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response, GWRequest gwRequest) throws ServletException, IOException {
        List<String> tokens = gwRequest.getUriTokens();
        if (!tokens.isEmpty() && LISTINGS_SEGMENT.equalsIgnoreCase(tokens.get(0))) {
            // The token is removed from the list the request holds, so the listings handler sees
            // its URI from the next segment on.
            tokens.remove(0);
            listingsRequestHandler.service(request, response, gwRequest);
            return;
        }
        GWMacros.throwInvalidFormatHE(gwRequest.getFormat(), GWFormat.json);
        GWMacros.throwInvalidUrlHE(tokens.size() < 3 || !USERS_SEGMENT.equalsIgnoreCase(tokens.get(0)));
        String uname = tokens.get(1);
        // at is where the action starts: 2 when the third token is addItem or items, else 3, with
        // that token as the folder id. For example, users/bob/f1/items/i9/commit gives folder f1
        // and rest [items, i9, commit]. A folder named addItem or items is read as the segment.
        int at = ADD_ITEM_SEGMENT.equalsIgnoreCase(tokens.get(2)) || ITEMS_SEGMENT.equalsIgnoreCase(tokens.get(2)) ? 2 : 3;
        String fid = at == 3 ? tokens.get(2) : null;
        // Math.min keeps users/bob/f1 from failing in subList; its rest is empty and is refused
        // below as an invalid URL.
        List<String> rest = tokens.subList(Math.min(at, tokens.size()), tokens.size());
        boolean add = rest.size() == 1 && ADD_ITEM_SEGMENT.equalsIgnoreCase(rest.get(0));
        GWMacros.throwInvalidUrlHE(!add && !(rest.size() == 3 && ITEMS_SEGMENT.equalsIgnoreCase(rest.get(0)) && COMMIT_SEGMENT.equalsIgnoreCase(rest.get(2))));
        // URL and format errors are reported before a wrong method, and the method before the user
        // check.
        GWMacros.throwHEIfNotPost(request.getMethod());
        // Only the user named in the path may add or commit; the comparison is case-sensitive.
        GWMacros.throwForbiddenHE(!uname.equals(gwRequest.getUsername()));

        GWItemInfo itemInfo = new GWItemInfo().setTitle(GWUtil.getParamIgnoreCase("", request))
            .setType(GWUtil.getParamIgnoreCase("", request)).setUrl(GWUtil.getParamIgnoreCase("", request));
        Runnable task;
        String itemId;
        if (add) {
            GWItemParams params = new GWItemParams();
            params.itemId = itemId = GWUtil.getUniqueId();
            params.file = ContentUtil.getFileItem(gwRequest.getMultipartRequestItems(), "");
            params.text = GWUtil.getParamIgnoreCase("", request);
            params.url = GWUtil.getParamIgnoreCase("", request);
            String relationshipType = GWUtil.getParamIgnoreCase("", request);
            GWRelationship relationship = GWUtil.isEmpty(relationshipType) ? null : new GWRelationship().setRelationshipType(relationshipType);
            // The user is loaded only when a request flag asks for it, to pass its favorites group
            // id to the task; otherwise null is passed.
            GWUser user = GWUtil.bool(GWUtil.getParamIgnoreCase("", request)) ? database.getUser(uname) : null;
            task = new ItemAddTask(this, uname, fid, GWUtil.bool(GWUtil.getParamIgnoreCase("", request)), params, itemInfo, relationship,
                uname, user == null ? null : user.getFavGroupId(), GWUtil.getParamIgnoreCase("", request), false);
        } else {
            itemId = rest.get(1);
            GWItemStatus status = content.getItemStatus(itemId);
            // A commit needs a stored status of the item with an upload id, because
            // processCommitMultipartItem ends that upload.
            GWMacros.throwBadRequestHE(status == null || GWUtil.isEmpty(status.getUploadId()), "No multipart upload of item " + itemId);
            task = new CommitMultipartItemTask(this, itemId, itemInfo, status, uname, fid);
        }
        // A new thread per request, not a pool; the response below goes out before the task ends.
        new Thread(task).start();
        JSONUtil.jsonObjectResponse(new JSONObject().put("", itemId), request, response);
    }

    /**
     * After an item was added: the relationship from the origin item to it, and the item in the user's
     * favorites group, where they are given.
     */
    void pushItemRelationshipAndFavoriteGroup(GWContent content, GWItem item, GWRelationship relationship, String uname, String favGroupId, String originItemId) {
        // The relationship is saved only when an origin item id is given as well, with a new id,
        // the user as owner and now as its created time.
        if (relationship != null && !GWUtil.isEmpty(originItemId))
            database.addRelationship(relationship.setId(GWUtil.getUniqueId()).setOriginItemId(originItemId).setDestinationItemId(item.getId())
                .setOwner(uname).setCreated(new Date()));
        // shareItem with both flags false sets the item's access to Private, and shares the item
        // only if the user is a member of that group.
        if (!GWUtil.isEmpty(favGroupId))
            content.shareItem(item, uname, new ArrayList<String>(Arrays.asList(favGroupId)), false, false);
    }

    public void setContent(GWContent content) {
        this.content = content;
    }

    public void setDatabase(GWDatabase database) {
        this.database = database;
    }

    public void setListingsRequestHandler(ListingsRequestHandler listingsRequestHandler) {
        this.listingsRequestHandler = listingsRequestHandler;
    }
}
