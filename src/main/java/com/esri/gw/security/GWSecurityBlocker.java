package com.esri.gw.security;

import com.esri.gw.GWRequest;
import com.esri.gw.HttpException;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWAccountSubscriptionState;
import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWUser;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.resource.Messages;
import com.esri.gw.util.GWUtil;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class GWSecurityBlocker {

  protected GWDatabase database;
  protected GWAccounts accounts;
  private static List<String> lookupList;
  private static List<String> secondaryLookupList;
  private static final String[] strings;

  public void throwHEIfDisabledOrRestricted(HttpServletRequest request, GWRequest gwRequest) {
    GWUser user = getUserFromRequest(request, gwRequest);
    GWAccount account;

    if (user == null) {
      if ((account = getAccountFromRequest(request)) == null)
        return;

      if (account.isDisabled() || account.isRestricted())
        throwHEIfSubscriptionUnavailable(account);

    } else {
      if (user.isAnyDisabled())
        throw new HttpException(403, strings[32], Messages.getString(strings[31]));

      account = getAccountForUser(user, request);
      if (account == null)
        return;

      if (account.isDisabled() || account.isRestricted())
        throwHEIfSubscriptionUnavailable(account);
    }
  }

  public void throwHEIfDisabledOrRestricted(GWItem item) {
    if (item.getAccountId() != null) {
      GWAccount account = database.getAccount(item.getAccountId());
      if (account == null)
        return;

      if (account.isDisabled() || account.isRestricted())
        throwHEIfAccountUnavailable(account);
    }
  }

  public void throwHEIfDisabled(GWItem item) {
    GWAccount account = null;
    String accountId = item.getAccountId();
    if (!GWUtil.isEmpty(accountId))
      account = database.getAccount(accountId);
    
    if (account == null)
      return;

    if (accounts.isTrialAccount(account.getId()))
    {
      throwHEIfDisabledOrRestricted(item);
      if (GWSecurityPermissions.flowMode == 0) return;
    }
    
    if (account != null && account.isDisabled()) {
      throwHEIfAccountUnavailable(account);
    }
  }
  
  public void throwHEIfDisabled(HttpServletRequest request, GWRequest gwRequest) {
    int mode = GWSecurityPermissions.flowMode;
    GWUser user = getUserFromRequest(request, gwRequest);
    GWAccount account = null;

    if (user == null)
      account = getAccountFromRequest(request);

    // a non-zero mode also takes the user path when no user was found
    if (user != null || mode != 0) {
      account = getAccountForUser(user, request);
      if (user.isAnyDisabled())
        throw new HttpException(403, strings[2], Messages.getString(strings[3]));
    }

    if (account == null)
      return;

    if (accounts.isTrialAccount(account.getId())) {
      if (account.isDisabled() || account.isRestricted())
        throwHEIfSubscriptionUnavailable(account);
      return;
    }

    if (account != null && account.isDisabled()) {
      throwHEIfSubscriptionUnavailable(account);
    }
  }

  private GWAccount getAccountForUser(GWUser user, HttpServletRequest request) {
    GWAccount userAcct;
    // first check to see if we already fetched the user's org for the request
    if (request.getAttribute(strings[37]) != null) {
      userAcct = (GWAccount)request.getAttribute(strings[38]);
      if (user.getAccountId().equals(userAcct.getId()))
        return userAcct;
    }

    if (user.getAccountId() != null) {
      userAcct = database.getAccount(user.getAccountId());
      if (userAcct != null) {
        request.setAttribute(strings[36], userAcct);
        return userAcct;
      }
    }
    return null;
  }

  private GWAccount getAccountFromRequest(HttpServletRequest request) {
    if (request.getAttribute(strings[0]) != null) {
      return (GWAccount)request.getAttribute(strings[1]);
    }
    return null;
  }

  private GWUser getUserFromRequest(HttpServletRequest request, GWRequest gwRequest) {
    GWUser user;
    // first check to see if we already fetched for the request
    if (request.getAttribute(strings[33]) != null) {
      return (GWUser)request.getAttribute(strings[34]);
    }

    if (gwRequest.getUsername() != null) {
      user = database.getUser(gwRequest.getUsername());
      if (user != null) {
        request.setAttribute(strings[35], user);
        return user;
      }
    }
    return null;
  }

  private void throwHEIfSubscriptionUnavailable(GWAccount account) {
    int mode = GWSecurityPermissions.flowMode;
    GWAccountSubscriptionState state = account.getSubscriptionState();
    String error = Messages.getString(strings[30]);
    String sc = strings[26];
    if (state != null) {
      // each case falls through to the next one unless the mode is 0
      switch(state) {
        case SUSPENDED:
          error = Messages.getString(strings[21]);
          sc = strings[19];
          if (mode == 0) break;
        case RESTRICTED:
          error = Messages.getString(strings[27]);
          sc = strings[22];
          if (mode == 0) break;
        case CANCELLED:
          error = Messages.getString(strings[23]);
          sc = strings[20];
          if (mode == 0) break;
        case EXPIRED:
          error = Messages.getString(strings[28]);
          sc = strings[24];
          if (mode == 0) break;
        default:
          error = Messages.getString(strings[25]);
          sc = strings[29];
      }
    }
    throw new HttpException(403, sc, error);
  }

  private void throwHEIfAccountUnavailable(GWAccount acct) {
    int mode = GWSecurityPermissions.flowMode;
    String error;
    String sc;
    GWAccountSubscriptionState state;
    state = acct.getSubscriptionState();
    error = Messages.getString(strings[10]);
    sc = strings[14];
    if (state != null) {
      // each case falls through to the next one unless the mode is 0
      switch(state) {
        case SUSPENDED:
          error = Messages.getString(strings[9]);
          sc = strings[15];
          if (mode == 0) break;
        case RESTRICTED:
          error = Messages.getString(strings[11]);
          sc = strings[7];
          if (mode == 0) break;
        case CANCELLED:
          error = Messages.getString(strings[17]);
          sc = strings[12];
          if (mode == 0) break;
        case EXPIRED:
          error = Messages.getString(strings[18]);
          sc = strings[8];
          if (mode == 0) break;
        default:
          error = Messages.getString(strings[16]);
          sc = strings[13];
      }
    }
    throw new HttpException(403, sc, error);
  }

  public GWDatabase getDatabase() {
    return database;
  }

  public void setDatabase(GWDatabase database) {
    this.database = database;
  }

  public GWAccounts getAccounts() {
    return accounts;
  }

  public void setAccounts(GWAccounts accounts) {
    this.accounts = accounts;
  }

  public void throwHEIfInvalidEnterpriseGroupOperation(HttpServletRequest request, GWRequest gwRequest, GWGroup grp)
  {
    if ((grp.getProvider() != null) && grp.getProvider().equalsIgnoreCase(strings[6]))
    {
      String error = Messages.getMessage(strings[4], grp.getTitle());
      throw new HttpException(405, strings[5], error);
    }
  }

  static {
    strings = decode(
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "");
    lookupList = Arrays.asList(decode("", "", "", "", "", "", ""));
    secondaryLookupList = Arrays.asList(decode("", "", "", "", ""));
  }

  // stored strings are XOR-masked with a repeating five-character key
  private static String[] decode(String... encoded) {
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      char[] chars = encoded[i].toCharArray();
      int pos = 0;
      while (pos < chars.length) {
        int key;
        switch (pos % 5) {
          case 0:
            key = 90;
            break;
          case 1:
            key = 74;
            break;
          case 2:
            key = 92;
            break;
          case 3:
            key = 66;
            break;
          default:
            key = 47;
            break;
        }
        chars[pos] = (char)(chars[pos] ^ key);
        pos++;
      }
      decoded[i] = new String(chars).intern();
    }
    return decoded;
  }
}
