/*
 * Serves an account's settings as JSON. service checks the format and the path and finds the
 * account by the first path token. On the update path it first lets the account's administrator
 * write new settings from the request, then reads the settings back into the response. The three
 * collaborators come through the setters and must be set before service runs; init does nothing.
 */
package com.esri.gw.account;

import com.esri.gw.GWFormat;
import com.esri.gw.GWRequest;
import com.esri.gw.GWRequestHandler;
import com.esri.gw.community.GWCommunity;
import com.esri.gw.data.GWAccessor;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The accounts request handler: the settings file of an account, read through the accounts and updated by
 * the account's administrator from the request's parameters (given empty, a setting is cleared).
 * URIs (JSON): {accountId}/settings, and {accountId}/settings/update (POST).
 */
public class AccountsRequestHandler implements GWRequestHandler {

    private static final String SETTINGS_SEGMENT = "settings";
    private static final String UPDATE_SEGMENT = "update";

    protected GWAccounts accounts;
    protected AccountSettingsHandler accountSettingsHandler;
    protected GWCommunity community;

    @Override
    public void init() {
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response, GWRequest gwRequest) throws ServletException, IOException {
        GWMacros.throwInvalidFormatHE(gwRequest.getFormat(), GWFormat.json);
        List<String> tokens = gwRequest.getUriTokens();
        // Exactly two or three tokens, the second "settings" and an optional third "update", case
        // ignored: [a1, Settings] passes, while [a1] or [a1, settings, edit] fails as an invalid
        // URL.
        GWMacros.throwInvalidUrlHE(tokens.size() < 2 || tokens.size() > 3 || !SETTINGS_SEGMENT.equalsIgnoreCase(tokens.get(1))
                || (tokens.size() == 3 && !UPDATE_SEGMENT.equalsIgnoreCase(tokens.get(2))));
        GWAccount account = accounts.getAccount(tokens.get(0));
        GWMacros.throwInvalidUrlHE(account == null);
        // Only the update path writes. A non-POST request is rejected before the user is looked
        // at. A missing accessor or user, a user of another account, or a role other than
        // account_admin ends in forbidden.
        if (tokens.size() == 3) {
            GWMacros.throwHEIfNotPost(request.getMethod());
            GWAccessor accessor = community.getRequestAccessor(request, gwRequest);
            GWUser user = (accessor == null) ? null : accessor.getUser();
            GWMacros.throwForbiddenHE(user == null || !account.getId().equals(user.getAccountId())
                    || !GWUserRole.account_admin.equals(user.getRole()));
            accountSettingsHandler.updateAccountSettingsFile(accounts.getAccountSettingsFileKey(account.getId()),
                    accountSettingsHandler.fromRequest(request, true));
        }
        // Read after any update, so an update request answers with the settings as read after the
        // write; when there are none, an empty JSON object is sent instead of null.
        JSONObject settings = accounts.getAccountSettings(account.getId());
        JSONUtil.jsonObjectResponse(settings == null ? new JSONObject() : settings, request, response);
    }

    public void setAccounts(GWAccounts accounts) {
        this.accounts = accounts;
    }

    public void setAccountSettingsHandler(AccountSettingsHandler accountSettingsHandler) {
        this.accountSettingsHandler = accountSettingsHandler;
    }

    public void setCommunity(GWCommunity community) {
        this.community = community;
    }
}
