/*
 * Decides whether a caller may reach a federated server, and whether a request that claims to come
 * from a registered server is genuine. Server lists come from three places: a JSON classpath
 * resource that fills registeredServers and exceptionServers when the federated-servers filename
 * is set, root-registered servers read from the database on each call, and per-account servers
 * from GWAccounts. generateServerToken decrypts an incoming token, finds the owning account
 * through the user or the OAuth app's item, and uses validateServerURL to bind the token to a
 * matching server id. validateServerRequest later checks a request carrying that id against the
 * server's secret key. database, accounts and crypto must be set before these calls, because the
 * methods use them without null checks.
 */
package com.esri.gw.security;

import com.esri.gw.GWEnvironment;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWServer;
import com.esri.gw.data.GWUser;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.publish.CloudServiceManager;
import com.esri.gw.account.asm.SecurityEntries;
import com.esri.gw.account.asm.Signature;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.PortalRequestWrapper;
import com.esri.gw.util.ReadWriteUtil;
import com.esri.gw.util.StringUtil;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GWServerFederation {
    private static final Log log;
    private static final String CONSTANT;
    public static final String SERVERKEY_CONST =
        "";

    /**
     * Source of users, registered apps, items, accounts and root-registered servers; it is queried
     * again on every call, so database changes take effect without reparsing anything here.
     */
    protected GWDatabase database = null;
    protected CloudServiceManager cloudServiceManager = null;
    /**
     * isPortal() switches every method between root mode and portal mode; getServers supplies the
     * servers declared in an account.
     */
    protected GWAccounts accounts = null;
    /**
     * Servers parsed from the JSON resource; null until a parse finds the servers entry, and
     * replaced by a new list on each such parse. Every search tries this list before the database
     * root servers.
     */
    protected List<GWServer> registeredServers = null;
    /**
     * Domains that, in root mode only, let generateServerToken return the token unchanged, without
     * binding a server id or touching the SSL flag.
     */
    protected List<String> exceptionServers = null;
    protected String federatedServersFilename = null;
    /**
     * Decrypts incoming tokens in generateServerToken; a null value there fails at the first token
     * call.
     */
    protected GWCryptographer crypto = null;
    /**
     * Optional; when null, the portal hostname comparison is skipped and PortalRequestWrapper
     * receives a null gateway URL.
     */
    protected GWEnvironment environment = null;
    /**
     * Decoded embedded strings, indexed by position and filled once in the static initializer; the
     * methods read them by fixed index, and the highest index used (101) must stay within the
     * array's 102 entries.
     */
    private static final String[] STRINGS;

    static {
        CONSTANT = decode("");
        // embedded strings, stored encoded and decoded at class load
        String[] encoded = {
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
            "", ""
        };
        // Each entry is decoded on its own at the same index, so STRINGS[i] is always
        // decode(encoded[i]) and reordering the encoded array shifts every reference.
        String[] strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        STRINGS = strings;
        log = LogFactory.getLog(GWServerFederation.class);
    }

    // XOR-decodes an embedded string with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the character's position: index 0 uses 98, index 1 uses 30, and
            // index 5 starts again at 98; for example, the character at index 7 uses the key for 7
            // % 5 = 2, which is 94.
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 105;
                    break;
            }
            // XOR is its own inverse, so this same routine turns plain text into the stored form
            // and back again; all keys are below 128, so only the low seven bits of each char can
            // change.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance; the result is also the same
        // for both the constant and the array entries.
        return new String(chars).intern();
    }

    /**
     * Generates or regenerates an access token for a registered server,
     * as long as the current user has access to the server.
     */
    public AccessToken generateServerToken(HttpServletRequest request,
            HttpServletResponse response, String serverURL, String token)
            throws ServletException, IOException {
        AccessToken at = null;
        // All authorization is left to the three-argument overload; a null result from it
        // (unreadable token, unknown owner, unregistered server) is passed straight back, and no
        // request attributes are set in that case.
        at = generateServerToken(request, serverURL, token);
        if (at == null)
            return null;

        // set if must force SSL
        request.setAttribute(
            STRINGS[37], at.isSsl());

        // if want to force client access via the web proxy
        request.setAttribute(STRINGS[36], false);

        // get expiration
        String sExpiration =
            GWUtil.getParamIgnoreCase(
                STRINGS[35], request);
        // The expiration parameter is read in minutes and can only shorten the token. For example,
        // with a maximum of 120, a request for 300 becomes 120. A token expiring 60 minutes from
        // now and a request for 30 gives a new expiry 30 minutes out, while a request for 90
        // leaves it unchanged. A value that is not a number makes Integer.parseInt throw
        // NumberFormatException, which this method does not catch.
        if (!GWUtil.isEmpty(sExpiration)) {
            int iExpiration = Integer.parseInt(sExpiration);
            if (iExpiration > AccessToken.getMaxExpirationMinutes())
                iExpiration = AccessToken.getMaxExpirationMinutes();
            // only shorten: the server token never outlasts the token it comes from
            if (at.getExpires() > (System.currentTimeMillis() + (iExpiration *
                    60 * 1000))) {
                // set expires
                at.setExpiresInMinutes(iExpiration);
            }
        }
        // get the client ID for IDLess or classic authentication
        String clientId =
            GWUtil.getParamIgnoreCase(
                STRINGS[38], request);
        // The client id is stored with an embedded prefix and only when the parameter is present;
        // otherwise the classic client id stays as it was decrypted.
        if (!GWUtil.isEmpty(clientId)) {
            at.setClassicClientId(STRINGS[39] +
                                   clientId);
        }

        // The same token object the overload returned is handed back after being changed; the SSL
        // attribute above reflects the flag set by the overload's account lookup.
        return at;
    }

    /**
     * Generates or regenerates an access token for a registered server,
     * as long as the current user has access to the server.
     */
    public AccessToken generateServerToken(HttpServletRequest request,
            String serverURL, String token)
            throws ServletException, IOException {
        AccessToken at = null;

        // The token is decrypted with the shared cryptographer; a null result means it could not
        // be read, and nothing else is checked.
        at = AccessToken.decrypt(token, crypto);
        if (at == null)
            return null; // invalid token

        // get user
        GWUser user = database.getUser(at.getUsername());
        GWAccount account = null;
        GWItem item = null;
        String sAccountId = null;
        // A token whose username matches no user must carry an OAuth client id; the account then
        // comes from the item of the registered app. Each of the three lookups returns null on
        // failure, so an app without an item rejects the token.
        if (user == null) {
            // must have OAuth app client ID if user is null
            String clientId =
                                        at.getOAuthClientId();
            if (GWUtil.isEmpty(clientId)) {
                log.info(STRINGS[7]);
                return null; // user not found and client ID is null
            }

            // get OAuth client
            GWRegisteredApp clientApp =
                database.getRegisteredAppByClientId(clientId);
            if (clientApp == null) {
                log.info(STRINGS[8]);
                return null; // user not found and client app not found
            }

            // get item
            item = database.getItem(clientApp.getItemId());
            if (item == null) {
                log.info(STRINGS[0]);
                return null; // user not found and client item not found
            }

            // get account
            sAccountId = item.getAccountId();
        } else {
            // get account
            sAccountId = user.getAccountId();
        }

        // The gateway URL is built from the request's own server name between two embedded strings
        // and used with matches(), so the whole normalized serverURL must fit the pattern, not
        // just a part of it.
        String gwURL = STRINGS[3] + request.getServerName() + STRINGS[4];
        // if server URL is this gateway
        if (StringUtil.normalize(serverURL.trim()).matches(gwURL)) {
            // A token aimed at this gateway is returned without a server id, unless the request is
            // a portal server request; in that case it continues to normal server validation and
            // is bound like any other server.
            if (!isPortalServerRequest(sAccountId, at, request))
                return at;
        }
        // In portal mode, the same check runs against the configured environment hostname, which
        // can differ from the name the request arrived on.
        if (accounts.isPortal() && environment != null) { // if portal and environment is set
            gwURL = STRINGS[9] + environment.getHostname() + STRINGS[6];
            // if server URL is same gateway
            if (StringUtil.normalize(serverURL.trim()).matches(gwURL)) {
                if (!isPortalServerRequest(sAccountId, at, request))
                    return at;
            }
        }

        // if root
        if (!accounts.isPortal() && exceptionServers != null) {
            // Each exception domain is wrapped in two embedded strings and matched as a regular
            // expression against the raw, un-normalized URL; the first match returns the token,
            // and empty entries are skipped.
            for (String declaredServer : exceptionServers) {
                if (GWUtil.isEmpty(declaredServer))
                    continue;
                if (serverURL.matches(STRINGS[5] + declaredServer + STRINGS[1])) {
                    return at;
                }
            }
        }

        // validateServerURL performs the registration lookup across root and account servers; a
        // match without an id is rejected just like no match at all.
        GWServer server = validateServerURL(sAccountId, serverURL);
        // if this server is not registered to this account
        if (server == null || GWUtil.isEmpty(server.getId())) {
            log.info(STRINGS[2]);
            return null; // server not found
        }

        // if portal and hosted and server did not transmit the portal key then return the token as is
        if (accounts.isPortal() && server.isHosted() &&
            !isPortalServerRequest(sAccountId, at, request)) {
            // In portal mode, a hosted server keeps the token unbound unless the request proves it
            // comes from a declared enterprise server.
            return at;
        }

        String serverId = server.getId();

        // if have account
        if (!GWUtil.isEmpty(sAccountId)) {
            // SSL follows the account's all-SSL setting; when the account id is set but no account
            // is found, the flag stays as it was decrypted, and only an empty account id forces it
            // to false.
            account = database.getAccount(sAccountId);
            if (account != null)
                // force SSL if account wants all access over SSL
                at.setSsl(account.isAllSSL());
        } else {
            // else, don't force SSL
            at.setSsl(false);
        }

        // Binding the server id is what validateServerRequest later relies on to find the secret
        // key for the request.
        at.setServerId(serverId);
        return at; // return token
    }

    /**
     * Checks if the portal key was passed inside the authorization header
     * and if the serverID is a declared server.
     */
    private boolean isPortalServerRequest(String sAccountId, AccessToken token,
                                          HttpServletRequest req) {
        // In root mode this is always false, so the gateway URL checks in generateServerToken
        // return the token directly.
        if (!accounts.isPortal())
            return false;

        // Only the presence of this header is tested, not its value.
        String requestHeader =
            req.getHeader(STRINGS[34]);
        // The server id already in the token, from an earlier binding, must name a non-hosted
        // server declared in the account for the request to be approved.
        String sTokenServerID = token != null ? token.getServerId() : null;
        // if portal and request has portal auth key
        if (!GWUtil.isEmpty(requestHeader) && !GWUtil.isEmpty(sTokenServerID)) {
            // No root server list is passed here, unlike the calls in validateServerURL and
            // validateServerRequest.
            List<GWServer> servers = accounts.getServers(sAccountId, null);
            if (servers != null) {
                // iterate through all servers declared in the account
                for (GWServer declaredServer : servers) {
                    // Null entries are skipped; a declared server with a null id would fail on
                    // getId().equals.
                    if (declaredServer == null)
                        continue;
                    // if the serverID matches an enterprise server id
                    if (declaredServer.getId().equals(sTokenServerID) &&
                        !declaredServer.isHosted()) {
                        // then this request is approved
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first server whose domain, URL or admin URL matches serverURL. The search order
     * is the static root list, then database root servers (both in root mode only), then the
     * account's servers. An empty URL returns null before any search.
     */
    public GWServer validateServerURL(String accountId, String serverURL) {
        if (GWUtil.isEmpty(serverURL)) {
            log.info(STRINGS[27]);
            return null;
        }

        // root or portal
        if (!accounts.isPortal()) {
            // if servers registered at root
            if (registeredServers != null) {
                // Each root domain is tried with two regular expressions built from embedded
                // prefixes and suffixes. A domain present both here and in the database returns
                // the static object, which never carries a previous secret key.
                for (GWServer server : registeredServers) {
                    String sDomain = server.getDomain();

                    // for each root registered server
                    if (serverURL.matches(STRINGS[12] + sDomain +
                            STRINGS[23])) {
                        return server;
                    } else if (serverURL.matches(STRINGS[14] +
                            sDomain + STRINGS[18])) {
                        return server;
                    }
                }
            }

            // The database list is fetched again on every call; in root mode a domain match here
            // succeeds even when accountId is empty.
            List<GWServer> rootServers =
                database.getRootRegisteredServers();
            if (rootServers != null) {
                for (GWServer server : rootServers) {
                    String sDomain = server.getDomain();

                    // for each root registered server in the database
                    if (serverURL.matches(STRINGS[28] + sDomain + STRINGS[10])) {
                        return server;
                    } else if (serverURL.matches(STRINGS[19] +
                            sDomain + STRINGS[24])) {
                        return server;
                    }
                }
            }
        }

        // Account servers need an account id, so portal-mode calls without one always end here.
        if (GWUtil.isEmpty(accountId)) {
            log.info(STRINGS[20]);
            return null;
        }

        List<GWServer> servers =
            accounts.getServers(accountId, this.getServersRegisteredAtRoot());

        // search servers in account
        if (servers == null || servers.size() == 0) {
            // The message includes the account id, so an account with no servers can be told apart
            // from a URL mismatch.
            log.info(STRINGS[15] + accountId);
            return null;
        }

        // first search the servers' URLs
        for (GWServer server : servers) {
            // Null entries are skipped; later checks assume getUrl and getAdminUrl may each be
            // null on their own.
            if (server == null)
                continue;

            // First test: the normalized registered URL appearing anywhere inside the normalized
            // requested URL is enough. For example, a registered form X matches a request whose
            // form is X followed by a longer path.
            String sUrl = null;
            if (server.getUrl() != null)
                sUrl =
                        StringUtil.normalize(server.getUrl().trim());
            if (!GWUtil.isEmpty(sUrl)) {
                if (StringUtil.normalize(serverURL.trim()).indexOf(sUrl) >
                        -1) {
                    return server;
                }

                // idx1 must be greater than zero, so a marker at the very start of the URL is
                // ignored; idx2 ends the segment after the marker and falls back to the string's
                // length, so the segment then runs to the end.
                int idx1 = -1;
                int idx2 = -1;
                idx1 = sUrl.indexOf(STRINGS[29]);
                if (idx1 > 0) {
                    idx2 =
                            sUrl.indexOf("", idx1 + 2);
                    if (idx2 == -1)
                        idx2 =
                                sUrl.length(); // to end
                }
                String startOfURL = null;
                String sMatch = null;
                String endOfURL = null;
                // The segment starts two characters after idx1, skipping the marker; only its
                // first piece is kept as the host part used in the pattern.
                if (idx1 > 0 && idx2 > 0) {
                    startOfURL =
                            sUrl.substring(idx1 + 2,
                                                           idx2);
                    if (!GWUtil.isEmpty(startOfURL)) {
                        startOfURL = startOfURL.split("")[0];
                        endOfURL =
                                sUrl.substring(idx2);
                        // The pattern takes one of two shapes: host part plus the remaining tail
                        // when a tail exists, or host part alone; either way the whole normalized
                        // URL must match.
                        sMatch = "";
                        if (!GWUtil.isEmpty(endOfURL))
                            sMatch +=
                                    STRINGS[13] + startOfURL +
                                    STRINGS[30] +
                                    endOfURL + STRINGS[33];
                        else
                            sMatch +=
                                    STRINGS[26] + startOfURL +
                                    STRINGS[17];
                        if (StringUtil.normalize(serverURL.trim()).matches(sMatch)) {
                            return server;
                        }
                    }
                }
            }

            // Admin URLs get the same containment and pattern tests; a server with neither a
            // usable URL match nor an admin URL moves on to the next server.
            String sAdminUrl =
                server.getAdminUrl() != null ?
                StringUtil.normalize(server.getAdminUrl().trim()) :
                null;
            if (GWUtil.isEmpty(sAdminUrl))
                continue;
            if (StringUtil.normalize(serverURL.trim()).indexOf(sAdminUrl) >
                    -1) {
                return server;
            }
            // This mirrors the URL pattern logic but uses a different set of embedded strings for
            // the marker and the pattern pieces.
            int idx1 = -1;
            int idx2 = -1;
            idx1 = sAdminUrl.indexOf(STRINGS[25]);
            if (idx1 > 0) {
                idx2 =
                        sAdminUrl.indexOf("", idx1 + 2);
                if (idx2 == -1)
                    idx2 =
                            sAdminUrl.length(); // to end
            }
            if (idx1 > 0 && idx2 > 0) {
                String startOfURL =
                        sAdminUrl.substring(idx1 + 2,
                                                       idx2);
                if (!GWUtil.isEmpty(startOfURL)) {
                    startOfURL = startOfURL.split("")[0];
                    String endOfURL =
                            sAdminUrl.substring(idx2);
                    String sMatch = "";
                    if (!GWUtil.isEmpty(endOfURL))
                        sMatch +=
                                STRINGS[11] + startOfURL +
                                STRINGS[16] +
                                endOfURL + STRINGS[31];
                    else
                        sMatch +=
                                STRINGS[21] + startOfURL +
                                STRINGS[32];

                    if (StringUtil.normalize(serverURL.trim()).matches(sMatch)) {
                        return server;
                    }
                }
            }
        }

        // Reached only when no root or account server matched; the requested URL is logged as it
        // was given.
        log.info(STRINGS[22] +
                 serverURL + "");
        // no servers found that match URL
        return null;
    }

    /**
     * Decides whether a request comes from the server bound in the token. It resolves the account,
     * finds that server's secret key, and then accepts the request through a trusted header over a
     * secure connection, an encrypted canonical URI, or a signature. The last two are tried with
     * the current key and then with the previous one.
     */
    public boolean validateServerRequest(AccessToken token,
            HttpServletRequest request) {
        GWUser user;
        String sAccountId = null;

        // The branch depends on an empty username, not on a missing user as in
        // generateServerToken; here a non-empty username that matches no user fails outright.
        if (GWUtil.isEmpty(token.getUsername())) {
            // must have OAuth app client ID if user is null
            String clientId =
                                        token.getOAuthClientId();
            if (GWUtil.isEmpty(clientId)) {
                log.info(STRINGS[52]);
                return false; // user not found and client ID is null
            }

            // get OAuth client
            GWRegisteredApp clientApp =
                database.getRegisteredAppByClientId(clientId);
            if (clientApp == null) {
                log.info(STRINGS[48]);
                return false; // user not found and client app not found
            }

            // get item
            GWItem item = database.getItem(clientApp.getItemId());
            if (item == null) {
                log.info(STRINGS[55]);
                return false; // user not found and client item not found
            }

            // get account
            sAccountId = item.getAccountId();
        } else { // got user
            // get user
            user = database.getUser(token.getUsername());
            if (user == null) {
                log.info(STRINGS[68] +
                        token.getUsername() + "");
                return false; // user not found
            }

            // get account
            sAccountId = user.getAccountId();
        }

        String sKey = null;
        String sPreviousKey = null;
        String sReqServerId = token.getServerId();

        // In root mode, the key is looked up by server id, first in the static list and then in
        // the database. Only database servers provide a previous key, and the first id match ends
        // each search.
        if (!accounts.isPortal()) {
            if (registeredServers != null)
                // try find matching static server id
                for (GWServer server : registeredServers) {
                    String sServerId = server.getId();
                    if (GWUtil.isEmpty(sServerId))
                        continue;
                    if (!sServerId.equals(sReqServerId))
                        continue;
                    sKey = server.getSecretKey();
                    break;
                }

            // if served secret key was not found
            if (GWUtil.isEmpty(sKey)) {
                List<GWServer> rootServers =
                    database.getRootRegisteredServers();
                if (rootServers != null)
                    for (GWServer server : rootServers) {
                        String sServerId = server.getId();
                        if (GWUtil.isEmpty(sServerId))
                            continue;
                        if (!sServerId.equals(sReqServerId))
                            continue;
                        sKey = server.getSecretKey();
                        sPreviousKey = server.getPreviousSecretKey();
                        break;
                    }
            }
        }

        // if static servers didn't have the secret key then search portal declared servers
        if (GWUtil.isEmpty(sKey)) {
            // Account servers are the fallback in root mode and the only source in portal mode; a
            // key found this way never comes with a previous key.
            if (GWUtil.isEmpty(sAccountId)) {

                log.info(STRINGS[59] +
                        token.getUsername() + "");

                return false; // no account
            }
            List<GWServer> servers = accounts.getServers(sAccountId, this.getServersRegisteredAtRoot());
            if (servers != null)
                for (GWServer server : servers) {
                    if (server == null)
                        continue;
                    // The token's server id must equal a declared server's id exactly; a token
                    // that was never bound has a null id and finds no key.
                    if (server.getId().equals(sReqServerId)) {
                        sKey = server.getSecretKey();
                        break;
                    }
                }
        }

        // Without a key, nothing below can succeed, so the method stops before reading the header
        // or parameters.
        if (GWUtil.isEmpty(sKey)) {
            log.info(STRINGS[43]);
            return false;
        }

        // server id and key in parameters, start with trusted
        // header check
        String gatewayServerKey =
            request.getHeader(STRINGS[72]);
        // The header is honoured only over a secure connection and only when it equals the current
        // or previous key; a correct header over plain HTTP falls through to the payload checks.
        if (request.isSecure() && !GWUtil.isEmpty(gatewayServerKey) &&
            (gatewayServerKey.equals(sKey) ||
              (sPreviousKey != null && gatewayServerKey.equals(sPreviousKey)))) {
            return true;
        }

        String msg = STRINGS[56] + request.getScheme();

        log.info(msg);

        // parameter secret key
        GWCryptographer cryptKey = null;
        // Without the payload parameter, the method goes straight to the final failure log.
        String encodedPayload =
            GWUtil.getParamIgnoreCase(STRINGS[61], request);
        if (!GWUtil.isEmpty(encodedPayload)) {
            // In portal mode, the URL is rebuilt through PortalRequestWrapper so that it reflects
            // the gateway URL rather than the address the request arrived on.
            String sRequestURL = request.getRequestURL().toString();
            if (accounts.isPortal()) {
                String sGatewayURL = null;
                if (environment != null)
                    sGatewayURL = environment.getGatewayURL();
                PortalRequestWrapper portalRequest =
                    new PortalRequestWrapper(request, sGatewayURL, environment);
                sRequestURL = portalRequest.getRequestURL().toString();
            }
            // TreeMap sorts parameters by name, so the canonical form does not depend on the order
            // they were sent in. One parameter, compared case-insensitively, is left out, and a
            // repeated name contributes only its first value.
            TreeMap<String, String> map = new TreeMap<String, String>();

            Enumeration enums = request.getParameterNames();
            while (enums.hasMoreElements()) {
                String pName = (String)enums.nextElement();
                if (pName.compareToIgnoreCase(STRINGS[45]) != 0)
                    map.put(pName, request.getParameter(pName));
            }
            // For example, a request URL U with parameters b=2 and a=1 gives U, a newline, then
            // the canonical form of a before b.
            String canonicalURI =
                sRequestURL + "\n" + Signature.getParametersInCanonicalForm(map);

            // First scheme: the payload, decrypted with AES under the current key, must equal the
            // canonical URI exactly. A decryption error is logged and the next scheme is tried.
            try {
                cryptKey = new AESCryptographer(sKey);
                String decryptedPayload = cryptKey.decrypt(encodedPayload);
                if (decryptedPayload != null &&
                    canonicalURI.equals(decryptedPayload)) {
                    return true;
                }
                log.info(STRINGS[41]);
                log.info(STRINGS[70] + canonicalURI);
                log.info(STRINGS[73] + decryptedPayload);
            } catch (Exception e) {
                log.warn(STRINGS[69] +
                         e.getMessage());
            }

            // The previous key is tried only when the server has one, which happens only for
            // database root servers.
            if (!GWUtil.isEmpty(sPreviousKey)) {
                try {
                    cryptKey = new AESCryptographer(sPreviousKey);
                    String decryptedPayload = cryptKey.decrypt(encodedPayload);
                    if (decryptedPayload != null &&
                        canonicalURI.equals(decryptedPayload)) {
                        return true;
                    }
                    log.info(STRINGS[62]);
                } catch (Exception e) {
                    log.warn(
                        STRINGS[54] +
                        e.getMessage());
                }

            }
            // Second scheme: the payload is compared as-is with a signature built from the HTTP
            // method, request URL and the same parameter map under the current key.
            String rootSignature = null;
            try {
                Signature sig = new Signature(sKey, new SecurityEntries());
                rootSignature =
                        sig.generateSignature(request.getMethod(), sRequestURL, null,
                                                      map);
                if (rootSignature != null &&
                    rootSignature.equals(encodedPayload)) {
                    return true;
                }
                log.info(STRINGS[50]);
                log.info(STRINGS[60]);
            } catch (Exception e) {
                log.warn(STRINGS[57] +
                         e.getMessage());
            }

            // The signature is retried with the previous key under the same condition as the
            // decryption retry.
            if (!GWUtil.isEmpty(sPreviousKey)) {
                try {
                    Signature sig = new Signature(sPreviousKey, new SecurityEntries());
                    rootSignature =
                            sig.generateSignature(request.getMethod(), sRequestURL, null,
                                                          map);
                    if (rootSignature != null &&
                        rootSignature.equals(encodedPayload)) {
                        return true;
                    }
                    log.info(STRINGS[63]);
                } catch (Exception e) {
                    log.warn(STRINGS[67] +
                             e.getMessage());
                }
            }

            // All four checks failed; the account, server id, payload and scheme are logged
            // together.
            log.info(STRINGS[71] +
                     sAccountId + STRINGS[44] +
                     sReqServerId + STRINGS[51] +
                     encodedPayload +
                     STRINGS[64] + request.getScheme());
        }

        // failed to validate
        log.info(STRINGS[49] + sAccountId + STRINGS[58] +
                 request.getRequestURL().toString() + STRINGS[53] + sReqServerId +
                 STRINGS[74] +
                 (gatewayServerKey != null ?
                  STRINGS[65] :
                  STRINGS[66]));
        // The failure log records only whether the trusted header was present, not its value.
        return false;
    }

    /**
     * A null header value is rejected here, before any key comparison.
     */
    public boolean isTrustedServerKeyInRequestHeader(String sGWHeader) {
        if (sGWHeader != null)
            return isTrustedServerKey(sGWHeader);
        return false;
    }

    /**
     * Accepts a key equal to the secret of any root server, without tying it to a server id.
     * Static servers are compared only on their current key, database servers on current and
     * previous keys, and account servers are not consulted.
     */
    public boolean isTrustedServerKey(String sGatewayServerKey) {
        if (sGatewayServerKey != null) {
            if (registeredServers != null) {
                for (GWServer server : registeredServers) {
                    // A server without a secret key never matches, since equals against null
                    // returns false.
                    if (sGatewayServerKey.equals(server.getSecretKey())) {
                        return true;
                    }
                }
            }

            List<GWServer> servers =
                database.getRootRegisteredServers();
            if (servers != null) {
                for (GWServer server : servers) {
                    if (sGatewayServerKey.equals(server.getSecretKey())) {
                        return true;
                    }
                    if (server.getPreviousSecretKey() != null &&
                        sGatewayServerKey.equals(server.getPreviousSecretKey())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads the JSON through the thread's context class loader; a missing resource or null data
     * returns early and leaves both lists as they were.
     */
    public void parseHostedServers(String jsonFilename) {
        InputStream is = null;
        try {
            is =
 Thread.currentThread().getContextClassLoader().getResourceAsStream(jsonFilename);
            if (is == null)
                return;

            byte[] data = ReadWriteUtil.readFromStream(is);
            if (data == null)
                return;

            JSONObject json = new JSONObject(new String(data));
            // The servers list is replaced only when this entry exists; otherwise
            // registeredServers keeps its earlier value, which may be null.
            if (json != null && json.opt(STRINGS[87]) != null) {
                // servers
                JSONArray servers = json.optJSONArray(STRINGS[85]);
                // The new list is assigned before the loop, so an exception in the middle leaves
                // the servers added up to that point in place.
                registeredServers = new ArrayList<GWServer>();
                GWServer oneServer = null;
                for (int i = 0; i < servers.length(); i++) {
                    JSONObject oneServerObj = (JSONObject)servers.get(i);
                    String id =
                        oneServerObj.optString(STRINGS[92]);
                    String name =
                        oneServerObj.optString(STRINGS[96]);
                    String url =
                        oneServerObj.optString(STRINGS[89]);
                    String domain =
                        oneServerObj.optString(STRINGS[93]);
                    String hosted =
                        oneServerObj.optString(STRINGS[97]);
                    String adminUrl =
                        oneServerObj.optString(STRINGS[100]);
                    String accountId =
                        oneServerObj.optString(STRINGS[91]);
                    String secretKey =
                        oneServerObj.optString(STRINGS[99]);
                    // id, name, url, secret key and domain are required, and an entry missing any
                    // of them is logged whole and skipped. adminUrl and accountId may be empty.
                    if (GWUtil.isEmpty(id) || GWUtil.isEmpty(name) ||
                        GWUtil.isEmpty(url) || GWUtil.isEmpty(secretKey) ||
                        GWUtil.isEmpty(domain)) {
                        log.warn(STRINGS[94] +
                                 oneServerObj.toString());
                        continue;
                    }
                    // add server
                    oneServer = new GWServer();
                    oneServer.setId(id);
                    oneServer.setName(name);
                    oneServer.setUrl(url);
                    oneServer.setDomain(domain);
                    // Boolean.parseBoolean yields true only for "true", ignoring case, so a
                    // missing or misspelled hosted value means not hosted.
                    oneServer.setHosted(Boolean.parseBoolean(hosted));
                    oneServer.setAdminUrl(adminUrl);
                    oneServer.setAccountId(accountId);
                    // No previous secret key is set here, so previous-key fallbacks apply only to
                    // database servers.
                    oneServer.setSecretKey(secretKey);

                    // for each serer
                    registeredServers.add(oneServer);
                }
            }

            // exceptions
            if (json != null && json.opt(STRINGS[98]) != null) {
                JSONArray exceptions =
                    json.optJSONArray(STRINGS[90]);
                exceptionServers = new ArrayList<String>();
                String oneServerDomain = null;
                for (int i = 0; i < exceptions.length(); i++) {
                    // A non-string element throws ClassCastException, which the outer catch logs;
                    // this abandons the rest of the exceptions array.
                    oneServerDomain =
                            (String)exceptions.get(i);
                    // for each serer
                    if (GWUtil.isEmpty(oneServerDomain)) {
                        log.warn(STRINGS[95] +
                                 exceptions.toString());
                        continue;
                    }
                    // add server
                    exceptionServers.add(oneServerDomain);
                }
            }
        } catch (Exception e) {
            log.warn(STRINGS[86] +
                     jsonFilename + STRINGS[88] + e.getMessage());
        } finally {
            // The stream is closed even after a failure, and an error while closing is ignored.
            if (is != null) { // always close stream
                try {
                    is.close();
                } catch (IOException ioe) {
                }
                is = null;
            }
        }
    }

    /**
     * The list itself is returned, not a copy, and it is null until a parse has filled it.
     */
    public List<GWServer> getServersRegisteredAtRoot() {
        return registeredServers;
    }

    public boolean isServerRegisteredAtRoot(String serverURL) {
        return isServerRegisteredAtRoot(serverURL, null);
    }

    public boolean isServerRegisteredAtRoot(String serverURL, String accountId) {
        return isServerRegisteredAtRoot(serverURL, accountId, false);
    }

    /**
     * Returns true when serverURL matches a root server's domain under either of two patterns, and
     * accountId is null or equals that server's account id. With excludeHostedServers set, hosted
     * servers and domains containing an embedded marker are skipped.
     */
    public boolean isServerRegisteredAtRoot(String serverURL, String accountId,
                                            boolean excludeHostedServers) {
        if (registeredServers != null) {
            for (GWServer server : registeredServers) {
                String sDomain = server.getDomain();
                String sAccountId = server.getAccountId();

                if (excludeHostedServers &&
                    (server.isHosted() || StringUtil.normalize(sDomain).contains(STRINGS[77])))
                    continue;

                // A server without an account id matches only when no accountId was requested.
                if (serverURL.matches(STRINGS[83] + sDomain + STRINGS[84])) {
                    if (accountId == null)
                        return true;
                    else if (sAccountId != null &&
                             sAccountId.equals(accountId))
                        return true;
                }

                if (serverURL.matches(STRINGS[78] + sDomain + STRINGS[75])) {
                    if (accountId == null)
                        return true;
                    else if (sAccountId != null &&
                             sAccountId.equals(accountId))
                        return true;
                }
            }
        }

        // Database root servers follow the same rules with their own embedded patterns, fetched on
        // every call.
        List<GWServer> rootRegisteredServers =
            database.getRootRegisteredServers();
        if (rootRegisteredServers != null) {
            for (GWServer server : rootRegisteredServers) {
                String sDomain = server.getDomain();
                String sAccountId = server.getAccountId();

                if (excludeHostedServers &&
                    (server.isHosted() || StringUtil.normalize(sDomain).contains(STRINGS[80])))
                    continue;

                if (serverURL.matches(STRINGS[82] + sDomain + STRINGS[81])) {
                    if (accountId == null)
                        return true;
                    else if (sAccountId != null &&
                             sAccountId.equals(accountId))
                        return true;
                }

                if (serverURL.matches(STRINGS[79] + sDomain + STRINGS[76])) {
                    if (accountId == null)
                        return true;
                    else if (sAccountId != null &&
                             sAccountId.equals(accountId))
                        return true;
                }
            }
        }


        // Reached when neither root list has a matching domain for the requested account.
        return false;
    }

    // ------------------------------------------------------------------------
    // getters and setters
    // ------------------------------------------------------------------------

    public void setDatabase(GWDatabase db) {
        this.database = db;
    }

    public void setCloudServiceManager(CloudServiceManager csManager) {
        this.cloudServiceManager = csManager;
    }

    public void setAccounts(GWAccounts accounts) {
        this.accounts = accounts;
    }

    public GWAccounts getAccounts() {
        return accounts;
    }

    /**
     * Setting the filename parses immediately; an empty name parses the default resource instead,
     * and calling it again reparses and may replace both lists.
     */
    public void setFederatedServersFilename(String federatedServersFilename) {
        this.federatedServersFilename = federatedServersFilename;
        String filename;
        if (!GWUtil.isEmpty(federatedServersFilename))
            filename = federatedServersFilename;
        else { // use default location
            filename = STRINGS[101];
        }
        parseHostedServers(filename);
    }

    public void setCrypto(GWCryptographer crypto) {
        this.crypto = crypto;
    }

    public GWEnvironment getEnvironment() {
        return environment;
    }

    public void setEnvironment(GWEnvironment environment) {
        this.environment = environment;
    }
}
