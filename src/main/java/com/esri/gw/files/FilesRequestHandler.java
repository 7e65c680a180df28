/*
 * Serves a stored file as the HTTP response, chosen by the first URI token. An account path reads
 * from the file resource manager, and an item path reads from the item file resource manager after
 * an access check. The database and both managers are only set through setters, so they must be
 * set before service runs.
 */
package com.esri.gw.files;

import com.esri.gw.GWRequest;
import com.esri.gw.GWRequestHandler;
import com.esri.gw.content.ItemFileResourceManager;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemAccess;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.resources.FileResourceManager;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.ReadWriteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The files request handler: serves the stored file resources. URIs: accounts/{accountId}/{path} (a file
 * resource of the account) and items/{itemId}/{path} (a resource of an item that is public or that the
 * user can reach); an unknown one answers not found.
 */
public class FilesRequestHandler implements GWRequestHandler {

    private static final String ACCOUNTS_SEGMENT = "accounts";
    private static final String ITEMS_SEGMENT = "items";

    protected GWDatabase database;
    protected FileResourceManager fileResourceManager;
    protected ItemFileResourceManager itemFileResourceManager;

    /**
     * Nothing to prepare, because the collaborators arrive through setters.
     */
    @Override
    public void init() {
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response, GWRequest gwRequest) throws ServletException, IOException {
        List<String> tokens = gwRequest.getUriTokens();
        // At least a segment, an id and one path token are needed; fewer fails the request as an
        // invalid URL.
        GWMacros.throwInvalidUrlHE(tokens.size() < 3);
        String id = tokens.get(1);
        // Everything after the id forms the resource path; for example, items/abc/img/logo.png
        // gives id abc and path img/logo.png.
        String path = GWUtil.join(tokens.subList(2, tokens.size()), "/");
        InputStream in;
        if (ACCOUNTS_SEGMENT.equalsIgnoreCase(tokens.get(0))) {
            GWAccount account = database.getAccount(id);
            // This check must come before the stream lookup, which is given the account object.
            GWMacros.throwInvalidUrlHE(account == null);
            in = fileResourceManager.getAccountFileResourceStream(path, account);
        } else {
            GWMacros.throwInvalidUrlHE(!ITEMS_SEGMENT.equalsIgnoreCase(tokens.get(0)));
            GWItem item = database.getItem(id);
            // This check must come before item.getAccess() below, which would fail on a null item.
            GWMacros.throwInvalidUrlHE(item == null);
            // Forbidden unless the item is public or the request has a user who can reach it; the
            // username null check keeps isItemAccessible from being asked about an anonymous
            // request.
            GWMacros.throwForbiddenHE(item.getAccess() != GWItemAccess.Public
                && (gwRequest.getUsername() == null || !database.isItemAccessible(gwRequest.getUsername(), id)));
            in = itemFileResourceManager.getItemFileResourceStream(path, id);
        }
        // The type is guessed from the resource path, such as its file extension, and is set
        // before the body is written.
        response.setContentType(GWUtil.guessContentTypeFromName(path));
        ReadWriteUtil.writeResponse(in, response);
    }

    public void setDatabase(GWDatabase database) {
        this.database = database;
    }

    public void setFileResourceManager(FileResourceManager fileResourceManager) {
        this.fileResourceManager = fileResourceManager;
    }

    public void setItemFileResourceManager(ItemFileResourceManager itemFileResourceManager) {
        this.itemFileResourceManager = itemFileResourceManager;
    }
}
