/*
 * Decides whether an AccessToken may be accepted for an HTTP request. validateToken dispatches on
 * the token type: OAuth2 tokens go to the configured OAuth2Provider, and classic tokens pass
 * through client-id binding, expiry, server federation and user session generation checks in that
 * order. The collaborators and flags are protected fields set through setters before use. Log and
 * exception texts come from messageStrings, filled by the static initializer at class load. On the
 * classic path, handleErrors chooses between returning false and propagating exceptions.
 */
package com.esri.gw.security;

import com.esri.gw.data.GWUser;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.oauth2.OAuth2Provider;
import com.esri.gw.util.GWUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccessTokenValidator {

  private static final Log log = LogFactory.getLog(AccessTokenValidator.class);
  protected OAuth2Provider oauth2Provider;
  /**
   * When true the classic client-id checks are skipped, but expiry, federation and session
   * generation are still enforced.
   */
  protected boolean tokenValidationDisabled = false;
  /**
   * Lets a request without the referer header pass a referer-bound token, with a warning, even
   * when the caller did not allow it.
   */
  protected boolean acceptNullReferer = false;
  protected GWServerFederation serverFederation;
  protected GWDatabase database;

  public boolean validateToken(final AccessToken token,
      final HttpServletRequest req, final boolean nullRefererOk) {
    // Errors on the classic path are turned into false by default.
    return validateToken(token, req, nullRefererOk, true);
  }

  public boolean validateToken(final AccessToken token,
      final HttpServletRequest req, final boolean nullRefererOk, boolean handleErrors) {
    boolean valid = false;
    // A null token throws NullPointerException here, outside any catch; any other type throws
    // SecurityException.
    switch (token.getTokenType()) {
      case OAUTH2:
        valid = validateOAuth2Token(token, req);
        break;
      case CLASSIC:
        valid = validateClassicToken(token, req, nullRefererOk,handleErrors);
        break;
      default:
        throw new SecurityException(messageStrings[21]);
    }
    return valid;
  }

  private boolean validateOAuth2Token(final AccessToken token,
      final HttpServletRequest req) {
    try {
      // Any exception, including one from a null provider, is logged and reported as invalid;
      // handleErrors does not apply here.
      return oauth2Provider.validateAccessToken(token);
    } catch (Exception ex) {
      log.warn(messageStrings[20] + ex.getMessage());
    }
    return false;
  }

  private boolean validateClassicToken(final AccessToken token,
      final HttpServletRequest req, final boolean nullRefererOk, final boolean handleErrors) {
    try {
      String clientId = token.getClassicClientId();
      boolean valid = false;
      // A token without a classic client id is rejected even when validation is disabled.
      if (clientId == null) {
        log.warn(messageStrings[9]);
        return false;
      } else if (tokenValidationDisabled) {
        valid = true;
      }
      // An address-bound client id passes only if the rest of it equals req.getRemoteAddr()
      // exactly; a mismatch rejects at once without trying the other forms.
      if (!valid && clientId.startsWith(messageStrings[12])) {
        final String client_adr = clientId.substring(messageStrings[2].length());
        final String remt_adr = req.getRemoteAddr();
        if (client_adr.equals(remt_adr)) {
          valid = true;
        } else {
          log.warn(messageStrings[14] + client_adr
              + messageStrings[16]
              + remt_adr + "");
          return false;
        }
      }
      if (!valid && clientId.startsWith(messageStrings[3])) {
        final String refHost = req.getHeader(messageStrings[17]);
        final String ptHost = clientId.substring(messageStrings[13].length());
        // With no header the token is rejected when neither nullRefererOk nor acceptNullReferer is
        // set, accepted with a warning when only acceptNullReferer is set, and accepted silently
        // when nullRefererOk is set.
        if (refHost == null) {
          if (!nullRefererOk && !acceptNullReferer) {
            log.warn(messageStrings[10]);
            return false;
          } else if (!nullRefererOk) {
            log.warn(messageStrings[4] + ptHost);
          }
        } else {
          // The header need only contain the bound host as a substring; a mismatch is still
          // tolerated when the token carries a server id or the request has the header named by
          // messageStrings[15].
          if (!refHost.contains(ptHost)) {
            if (GWUtil.isEmpty(token.getServerId())&&GWUtil.isEmpty(req.getHeader(messageStrings[15]))) {
              log.warn(messageStrings[6] + ptHost
                  + messageStrings[7] + refHost
                  + "");
              return false;
            }
          }
        }
        valid = true;
      } else if (!valid) {
        log.warn(messageStrings[0] + clientId);
        valid = true;
      }
      long tokenExpires = token.getExpires();
      long now = System.currentTimeMillis();
      // now equal to expires still passes. With handleErrors false the SecurityException is caught
      // below, logged again and rethrown.
      if (now > tokenExpires) {
        log.warn(messageStrings[8] + tokenExpires
            + messageStrings[5] + now + "");
        if (!handleErrors) {
          throw new SecurityException(messageStrings[18]);
        }
        return false;
      }
      
      // Tokens with a server id are decided wholly by serverFederation, skipping the session
      // generation check.
      if (!GWUtil.isEmpty(token.getServerId())) {
        return serverFederation.validateServerRequest(token, req);
      }
      
      int sgen = token.getUserSessionGeneration();
      // A generation of -1 skips the user lookup and passes.
      if (sgen == -1) {
        return true;
      }
      // Without a database the generation is never compared, so the token passes.
      if (database != null) {
        String u = token.getUsername();
        GWUser gwu = database.getUser(u);
        if (gwu == null) {
          log.warn(messageStrings[19] + u);
          return false;
        }
        // A token whose generation differs from the stored user's current one fails, e.g. token 3
        // against user 4.
        if (sgen != gwu.getSessionGeneration()) {
          log.warn(messageStrings[11]);
          return false;
        }
      }
      return true;
    } catch (Exception ex) {
      log.warn(messageStrings[1] + this, ex);
      // With handleErrors true every exception on this path becomes false.
      if (!handleErrors){
        throw ex;
      }
    }
    return false;
  }

  public OAuth2Provider getOauth2Provider() {
    return oauth2Provider;
  }

  public void setOauth2Provider(OAuth2Provider oauth2Provider) {
    this.oauth2Provider = oauth2Provider;
  }

  public boolean isTokenValidationDisabled() {
    return tokenValidationDisabled;
  }

  public void setTokenValidationDisabled(final boolean tdisabled) {
    this.tokenValidationDisabled = tdisabled;
  }

  public boolean isAcceptNullReferer() {
    return acceptNullReferer;
  }

  public void setAcceptNullReferer(final boolean nullreferer) {
    this.acceptNullReferer = nullreferer;
  }

  public GWServerFederation getServerFederation() {
    return serverFederation;
  }

  public void setServerFederation(GWServerFederation serverFederation) {
    this.serverFederation = serverFederation;
  }

  public GWDatabase getDatabase() {
    return database;
  }

  public void setDatabase(GWDatabase database) {
    this.database = database;
  }
  /**
   * Holds the 22 texts used as log messages, exception messages, client-id prefixes and header
   * names.
   */
  private static final String[] messageStrings = new String[22];

  // decodes the XOR-masked message strings
  static {
    String[] src = new String[]{"", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", ""};
    for (int srcIdx = 0; srcIdx < src.length; srcIdx++) {
      char[] cs = src[srcIdx].toCharArray();
      // Each character is XORed with a key chosen by its index modulo 5, so the keys repeat every
      // five characters.
      for (int chrIdx = 0; chrIdx < cs.length; chrIdx++) {
        char key;
        switch (chrIdx % 5) {
          case 0:
            key = 16;
            break;
          case 1:
            key = 45;
            break;
          case 2:
            key = 79;
            break;
          case 3:
            key = 57;
            break;
          default:
            key = 45;
        }
        cs[chrIdx] = (char) (cs[chrIdx] ^ key);
      }
      messageStrings[srcIdx] = new String(cs).intern();
    }
  }
}
