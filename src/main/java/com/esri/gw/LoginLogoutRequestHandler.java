package com.esri.gw;

import static com.esri.gw.util.GWMacros.throwHEIfNotPost;
import static com.esri.gw.util.GWMacros.throwInvalidFormatHE;
import static com.esri.gw.util.GWMacros.throwInvalidUrlHE;
import static com.esri.gw.util.GWUtil.decodeUrl;
import static com.esri.gw.util.GWUtil.getParamIgnoreCase;
import static com.esri.gw.util.GWUtil.isEmpty;
import static com.esri.gw.util.GWUtil.isV0;

import com.esri.gw.cache.RateLimiter;
import com.esri.gw.community.GWCommunity;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWUser;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.resource.Messages;
import com.esri.gw.security.AESCryptographer;
import com.esri.gw.security.AccessToken;
import com.esri.gw.security.AccessTokenValidator;
import com.esri.gw.security.AuthenticatedUser;
import com.esri.gw.security.GWIdentityStoreProvider;
import com.esri.gw.security.GWSecurityManager;
import com.esri.gw.security.GWServerFederation;
import com.esri.gw.security.SecurityUtil;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the login, logout and generate token requests.
 */
public class LoginLogoutRequestHandler implements GWRequestHandler
{
  public static final String NAME = "";
  private static final Log log = LogFactory.getLog(LoginLogoutRequestHandler.class);
  protected GWSecurityManager securityManager;
  protected GWDatabase database;
  protected String customUrlBase;
  protected boolean enableSSL = false;
  protected RateLimiter loginRateLimiter;
  protected GWServerFederation serverFederation;
  protected boolean isServicesDirectoryDisabled;
  protected boolean disablePostQueryParams;

  @Override
  public void init()
  {
  }

  @Override
  public void service(HttpServletRequest request, HttpServletResponse response, GWRequest gwRequest) throws ServletException, IOException
  {
    GWRequestType requestType = gwRequest.getType();

    // SSL validation
    if (enableSSL == true)
    {
      GWMacros.throwHEIfNotSecure(request);
    }

    switch (requestType)
    {
      case login:
        handleLogin(request, response, gwRequest);
        break;
      case logout:
        handleLogout(request, response, gwRequest);
        break;
      case generatetoken:
        generateToken(request, response, gwRequest);
        break;
      default:
        // Should not get here!
        throwInvalidUrlHE(true);
        throwInvalidUrlHE(true);
    }
  }
  protected AccessTokenValidator validator;
  protected boolean portal;
  protected GWLicenseManager licenseManager;
  protected GWIdentityStoreProvider identityProvider;
  protected GWCommunity community;
  protected AESCryptographer crypto;
  private static final String strings[];

  static
  {
    String as[] = new String[57];
    as[0] = decode("");
    as[1] = decode("");
    as[2] = decode("");
    as[3] = decode("");
    as[4] = decode("");
    as[5] = decode("");
    as[6] = decode("");
    as[7] = decode("");
    as[8] = decode("");
    as[9] = decode("");
    as[10] = decode("");
    as[11] = decode("");
    as[12] = decode("");
    as[13] = decode("");
    as[14] = decode("");
    as[15] = decode("");
    as[16] = decode("");
    as[17] = decode("");
    as[18] = decode("");
    as[19] = decode("");
    as[20] = decode("");
    as[21] = decode("");
    as[22] = decode("");
    as[23] = decode("");
    as[24] = decode("");
    as[25] = decode("");
    as[26] = decode("");
    as[27] = decode("");
    as[28] = decode("");
    as[29] = decode("");
    as[30] = decode("");
    as[31] = decode("");
    as[32] = decode("");
    as[33] = decode("");
    as[34] = decode("");
    as[35] = decode("");
    as[36] = decode("");
    as[37] = decode("");
    as[38] = decode("");
    as[39] = decode("");
    as[40] = decode("");
    as[41] = decode("");
    as[42] = decode("");
    as[43] = decode("");
    as[44] = decode("");
    as[45] = decode("");
    as[46] = decode("");
    as[47] = decode("");
    as[48] = decode("");
    as[49] = decode("");
    as[50] = decode("");
    as[51] = decode("");
    as[52] = decode("");
    as[53] = decode("");
    as[54] = decode("");
    as[55] = decode("");
    as[56] = decode("");
    strings = as;
  }

  // Decodes a table string with a repeating XOR key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
        case 0:
          key = 87;
          break;
        case 1:
          key = 99;
          break;
        case 2:
          key = 99;
          break;
        case 3:
          key = 33;
          break;
        default:
          key = 46;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  public RateLimiter getLoginRateLimiter()
  {
    return loginRateLimiter;
  }

  public void setLoginRateLimiter(RateLimiter loginRateLimiter)
  {
    this.loginRateLimiter = loginRateLimiter;
  }

  /**
   * Handles the generate token request.
   */
  private void generateToken(HttpServletRequest request,
          HttpServletResponse response, GWRequest gwRequest) throws ServletException, IOException
  {
    // Make sure the format is ok
    GWFormat format = gwRequest.getFormat();

    // Make sure the format is valid
    throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);

    String html;
    String parent = strings[53]+format+strings[18];
    if (isServicesDirectoryDisabled && format != GWFormat.json)
    {
      parent = strings[47];
    }
    html = parent;
    if(GWMacros.emptyQueryStringHtmlForward(request, response, format, html))
    {
      return;
    }
    // Generate output data
    List<String> messages = new ArrayList<String>();
    request.setAttribute(strings[14], messages);

    // Credentials must be posted
    String forUID = getParamIgnoreCase(strings[38], request);
    if (!isEmpty(getParamIgnoreCase(strings[17], request)) || !isEmpty(getParamIgnoreCase(strings[24], request)))
    {
      throwHEIfNotPost(request.getMethod());
    }

    // Reject credential parameters in the query string when disablePostQueryParams is set for portal
    if((portal)&&(disablePostQueryParams)&&(request.getMethod().toLowerCase().equals(strings[42])))
    {
      String queryString = request.getQueryString();
      if((!isEmpty(queryString))&&  ((queryString.toLowerCase().contains(strings[17]))||(queryString.toLowerCase().contains(strings[24]))))
      {
        messages.add(strings[45]);
        if(GWMacros.nonEmptyMessages(request, response, messages, strings[46],format, html))
        {
          return;
        }
      }
    }
    boolean generateTokenForPortal = false;

    // First check if this is a request to generate a serverToken
    if (!isEmpty(forUID))
    {
      // This request passes a serverToken back to the client, so it needs a
      // portal token.
      String portalToken = getParamIgnoreCase(strings[36], request);
      if (portal)
      {
        // If not provided on the request, look for a token in the cookie
        if (isEmpty(portalToken))
        {
          Cookie authCookie = SecurityUtil.getAuthCookie(request);
          if (null != authCookie)
          {
            String decodedCookie = decodeUrl(authCookie.getValue());
            JSONObject json = new JSONObject(decodedCookie);
            portalToken = json != null ? json.optString(strings[36]) : null;
            generateTokenForPortal = true;
          }
        }

        // Still no token: create one for the user of the request
        if (isEmpty(portalToken) && gwRequest.getUsername() != null)
        {
          String ref = SecurityUtil.getReferer(request);
          String clientString = strings[15] + ref;
          AccessToken referenceToken = AccessToken.newClassicAccessToken(gwRequest.getUsername(),
                  clientString, -1);

          // Generate the serverToken
          portalToken = referenceToken.encrypt(crypto);
          generateTokenForPortal = true;
        }
      }
      if (isEmpty(portalToken))
      {
        if (portal)
        {
          messages.add(strings[39]);
        }
        else
        {
          messages.add(strings[49]);
        }
      }

      if (GWMacros.nonEmptyMessages(request, response, messages, strings[46],format, html))
      {
        return;
      }

      // Generate the AccessToken for the given forUID
      AccessToken serverToken = serverFederation.generateServerToken(request,
              response, forUID, portalToken);

      if (null == serverToken)
      {
        messages.add(strings[50]);
      }

      if (GWMacros.nonEmptyMessages(request, response, messages, strings[37],format, html))
      {
        return;
      }
      // Generate output data
      //note: we need to set expiration of the token as 120 if the request comes from portal
      if (generateTokenForPortal)
      {
        Long minutes = serverToken.getExpiresInSeconds() / 60L;
        if (minutes < 120L)
        {
          serverToken.setExpiresInMinutes(120);
        }
      }
      request.setAttribute(strings[52], serverToken.encrypt(crypto));
      request.setAttribute(strings[44], serverToken.getExpires());

      // Return the result of the GenerateToken request
      request.getRequestDispatcher(html).forward(request, response);
      return;
    }

    if (!isEmpty(forUID))
    {
      // This request passes a serverToken back to the client, so it needs a
      // portal token.
      String portalToken = getParamIgnoreCase(strings[36], request);
      if (serverFederation.getAccounts().isPortal())
      {
        // If not provided on the request, look for a token in the cookie
        if (isEmpty(portalToken))
        {
          Cookie authCookie = SecurityUtil.getAuthCookie(request);
          if (null != authCookie)
          {
            String decodedCookie = decodeUrl(authCookie.getValue());
            JSONObject json = new JSONObject(decodedCookie);
            portalToken = json != null ? json.optString(strings[36]) : null;
            generateTokenForPortal = true;
          }
        }

        // Still no token: create one for the user of the request
        if (isEmpty(portalToken) && gwRequest.getUsername() != null)
        {
          String ref = SecurityUtil.getReferer(request);
          String clientString = strings[15] + ref;
          AccessToken referenceToken = AccessToken.newClassicAccessToken(gwRequest.getUsername(),
                  clientString, -1);

          // Generate the serverToken
          portalToken = referenceToken.encrypt(crypto);
          generateTokenForPortal = true;
        }
      }
      if (isEmpty(portalToken))
      {
        if (serverFederation.getAccounts().isPortal())
        {
          messages.add(strings[39]);
        }
        else
        {
          messages.add(strings[49]);
        }
      }

      if (GWMacros.nonEmptyMessages(request, response, messages, strings[46],format, html))
      {
        return;
      }

      // Generate the AccessToken for the given forUID
      AccessToken serverToken = serverFederation.generateServerToken(request,
              response, forUID, portalToken);

      if (null == serverToken)
      {
        messages.add(strings[50]);
      }

      if (GWMacros.nonEmptyMessages(request, response, messages, strings[37],format, html))
      {
        return;
      }
      // Generate output data
      //note: we need to set expiration of the token as 120 if the request comes from portal
      if(generateTokenForPortal)
      {
        Long minutes = serverToken.getExpiresInSeconds() / 60L;
        if(minutes<120L)
        {
          serverToken.setExpiresInMinutes(120);
        }
      }
      request.setAttribute(strings[52], serverToken.encrypt(crypto));
      request.setAttribute(strings[44], serverToken.getExpires());

      // Return the result of the GenerateToken request
      request.getRequestDispatcher(html).forward(request, response);
      return;
    }

    if (portal)
    {
      try
      {
        // check the request headers for an already authenticated user
        if ((request.getHeader(strings[56]) != null)
                && !isEmpty(request.getHeader(strings[51])))
        {
          AuthenticatedUser user = securityManager.getSecurityRequestHandler().extractUserFromRequest(request, response);

          if (user != null)
          {
            GWUser userObj = database.getUser(user.getUsername());
            // refresh the group membership of users from an external provider
            if (userObj.getProvider() != null && !userObj.getProvider().equalsIgnoreCase(strings[16]) && identityProvider != null)
            {
              if (identityProvider.isGroupsProviderConfigured())
                identityProvider.refreshUserMembership(userObj);
            }
            GWAccount accountObj = database.getAccount(userObj.getAccountId());
            String clientInfo = resolveClientInfo(request, response, gwRequest, messages, true);
            AccessToken token = AccessToken.newClassicAccessToken(user.getUsername(), clientInfo, userObj.getSessionGeneration());

            if (accountObj.isAllSSL())
            {
              token.setSsl(true);
            }

            request.setAttribute(strings[52], token.encrypt(crypto));
            request.setAttribute(strings[44], token.getExpires());
            request.setAttribute(strings[35], token.isSsl());
            request.setAttribute(strings[54], accountObj.isDisabled());

            // Return the result of the GenerateToken request
            request.getRequestDispatcher(html).forward(request, response);
            return;
          }
        }
      }
      catch (Exception e)
      {
        // eat the exception and move on to the credential validation
      }

    }

    // Validate the credentials
    String username = getParamIgnoreCase(strings[17], request);
    if (isEmpty(username))
    {
      messages.add(strings[20]);
    }
    String password = getParamIgnoreCase(strings[24], request);
    if (isEmpty(password))
    {
      messages.add(strings[11]);
    }

    // Determine whether the username case may be ignored
    boolean ignoreCaseUserName = false; //by default case matters
    String matchUserNameCase = getParamIgnoreCase(strings[55], request);
    if (!isEmpty(matchUserNameCase))
    {
      ignoreCaseUserName = strings[48].equalsIgnoreCase(matchUserNameCase);
    }

    // Resolve the client info
    String client = getParamIgnoreCase(strings[27], request);
    String oldClient = getParamIgnoreCase(strings[25], request);
    boolean deprecatedClient = false;
    if (!isEmpty(client))
    {
      oldClient = client;
      deprecatedClient = true;
    }
    else
    {
      if (isEmpty(oldClient) || ((!oldClient.equalsIgnoreCase(strings[33]))
              && (!oldClient.equalsIgnoreCase(strings[29]))
              && (!oldClient.equalsIgnoreCase(strings[31]))))
      {
        oldClient = strings[31];
      }

      if (strings[33].equalsIgnoreCase(oldClient))
      {
        oldClient = getParamIgnoreCase(strings[33], request);
        if (isEmpty(oldClient))
        {
          messages.add(strings[30]);
        }
        else
        {
          oldClient = strings[26] + oldClient;
        }
      }
      else if (strings[29].equalsIgnoreCase(oldClient))
      {
        oldClient = strings[26] + request.getRemoteAddr();
      }
      else if (strings[31].equalsIgnoreCase(oldClient))
      {
        oldClient = getParamIgnoreCase(strings[31], request);
        if (isEmpty(oldClient))
        {
          messages.add(strings[32]);
        }
        else
        {
          oldClient = strings[15] + oldClient;
        }
      }
    }

    if (loginRateLimiter.hasReachedLimit(username))
    {
      messages.add(strings[6]);
    }

    // Parameter validation
    if (messages.isEmpty())
    {
      if ((null != identityProvider) && identityProvider.isConfigured())
      {
        GWCommunity community = getCommunity();
        GWUser user = SecurityUtil.validateAndUpdateUser(username, password,
                securityManager, community, identityProvider);
        if (null == user)
        {
          PortalLogger.log(Level.WARNING,
                  GWLogCode.SIGN_IN_ERROR_INVALID_CREDENTIALS.params(username));
          log.info(strings[12] + username + "");
          messages.add(strings[21]);
          // increase the counter for incorrect password
          loginRateLimiter.hit(username);
        }
        else
        {
          username = user.getUsername();
        }
      }
      else if (!SecurityUtil.validateAndUpdateUser(username, password,
              securityManager.getSecurityStore(), community))
      {
        messages.add(strings[21]);
        // increase the counter for incorrect password
        loginRateLimiter.hit(username);
      }
    }

    // Deprecated clients outside JSON get a 401 status code when validation fails
    if (deprecatedClient && (format != GWFormat.json) && (!messages.isEmpty()))
    {
      throw new HttpException(HttpServletResponse.SC_UNAUTHORIZED, strings[40]);
    }

    // Username case correction?
    GWUser user = database.getUser(username);
    // if case is to be ignored and user is found then no need to check if the user name casing is same
    if (user != null && !ignoreCaseUserName)
    {
      if (!username.equals(user.getUsername()))
      {
        messages.add(strings[21]);
      }
    }

    // if there are no errors so far, check whether the user has MFA enabled
    if (messages.isEmpty() && (null != user) && user.isMfaEnabled())
    {
      messages.add(strings[41]);
    }

    // If there are any messages, send them with the page and return
    if (GWMacros.nonEmptyMessages(request, response, messages, strings[46],format, html))
    {
      return;
    }

    // Determine the custom URL key from the server name
    String customUrl = null;
    if (request.getServerName().endsWith(customUrlBase))
    {
      customUrl = request.getServerName().replace("" + customUrlBase, "");
    }

    if (isEmpty(customUrlBase))
    {
      customUrl = "";
    }

    // Verify that the user can access this site
    boolean requireSSL = false;
    boolean disabled = false;
    if (user != null)
    {
      username = user.getUsername();

      // Check whether the password of a user from this provider has expired
      if (user.getProvider().equalsIgnoreCase(strings[16]))
      {
        if (community.isUserPasswordExpired(username))
        {
          throw new HttpException(HttpServletResponse.SC_FORBIDDEN, strings[1], Messages.getString(strings[1]));
        }
      }
      // Account specific checks
      if (isEmpty(user.getAccountId()) && !isEmpty(customUrl))
      {
        // User does not belong to any account
        throw new HttpException(HttpServletResponse.SC_FORBIDDEN, strings[19], Messages.getString(strings[19]));
      }
      if (!licenseManager.canAccountLogin(user))
      {
        throw new HttpException(HttpServletResponse.SC_FORBIDDEN, Messages.getString(strings[13]));
      }

      // User specific checks
      if (!isEmpty(user.getAccountId()))
      {
        GWAccount account = database.getAccount(user.getAccountId());
        if (account != null)
        {
          // User does not belong to this specific account
          if (!isEmpty(customUrl) && !isEmpty(account.getUrlKey()) && !account.getUrlKey().equalsIgnoreCase(customUrl))
          {
            throw new HttpException(HttpServletResponse.SC_FORBIDDEN, strings[19], Messages.getString(strings[19]));
          }
          if (account.isAllSSL())
          {
            requireSSL = true;
          }
          if (account.isDisabled())
          {
            disabled = true;
          }
        }
      }
      if (user.isDisabled())
      {
        disabled = true;
      }
      if (user.isAccountAdminDisabled())
      {
        throw new HttpException(HttpServletResponse.SC_FORBIDDEN, strings[2], Messages.getString(strings[2]));
      }
      if (user.isEsriDisabled())
      {
        throw new HttpException(HttpServletResponse.SC_FORBIDDEN, strings[10], Messages.getString(strings[10]));
      }
    }

    // Generate the AccessToken
    AccessToken tokenObj = AccessToken.newClassicAccessToken(username, oldClient, user.getSessionGeneration());

    // Support for non-default session timeouts
    String expiration = getParamIgnoreCase(strings[43], request);
    if (!isEmpty(expiration))
    {
      int exp = Integer.parseInt(expiration);
      if (exp > AccessToken.getMaxExpirationMinutes())
      {
        exp = AccessToken.getMaxExpirationMinutes();
      }
      tokenObj.setExpiresInMinutes(exp);
    }
    else
    {
      tokenObj.setExpiresInMinutes(120);
    }

    tokenObj.setSsl(requireSSL);

    // Generate output data
    if (deprecatedClient && (format != GWFormat.json))
    {
      PrintWriter out = response.getWriter();
      out.print(tokenObj.encrypt(crypto));
      out.close();
    }
    else
    {
      request.setAttribute(strings[52], tokenObj.encrypt(crypto));
      request.setAttribute(strings[44], tokenObj.getExpires());
      request.setAttribute(strings[35],requireSSL);
      request.setAttribute(strings[54],disabled);

      if (username != null && !username.isEmpty())
      {
        PortalLogger.log(Level.INFO, GWLogCode.GENERATE_TOKEN_COMPLETED.params(username));
      }
      // Return the result of the GenerateToken request
      request.getRequestDispatcher(html).forward(request, response);
    }
  }

  /**
   * Creates the login form resource.
   *
   * @param request
   * @param response
   * @param gwRequest The GWRequest object
   * @throws java.io.IOException If there is a server i/o problem.
   * @throws javax.servlet.ServletException If there is a configuration problem.
   */
  private void handleLogin(HttpServletRequest request,
          HttpServletResponse response, GWRequest gwRequest) throws ServletException, IOException
  {
    // Make sure the format is valid
    GWFormat format = gwRequest.getFormat();
    throwInvalidFormatHE(format, GWFormat.html);

    String html = strings[23]+format+strings[18];
    if(GWMacros.emptyQueryStringHtmlForward(request, response, format, html))
    {
      return;
    }
    // Read the credentials
    String username = GWUtil.getParamIgnoreCase(strings[17], request);
    String password = GWUtil.getParamIgnoreCase(strings[24], request);
    getParamIgnoreCase(strings[22], request);

    // An empty call comes here for displaying the page so check this case
    // first, and if true simply display the login page
    if ((username == null) && (password == null))
    {
      request.getRequestDispatcher(html).forward(request, response);
      return;
    }

    // Make sure the method is ok
    if (!isV0(request))
    {
      throwHEIfNotPost(request.getMethod());
    }
    // Without credentials, a request with this method and html format only displays the page
    if (strings[3].equalsIgnoreCase(request.getMethod())&&(format == GWFormat.html) && (username==null)&&(password==null))
    {
      request.getRequestDispatcher(html).forward(request, response);
      return;
    }

    // Generate output data
    List<String> messages = new ArrayList<String>();
    request.setAttribute(strings[14], messages);

    if (isEmpty(username))
    {
      messages.add(strings[20]);
    }
    if (isEmpty(password))
    {
      messages.add(strings[11]);
    }

    if (loginRateLimiter.hasReachedLimit(username))
    {
      PortalLogger.log(Level.WARNING, GWLogCode.TOO_MANY_INVALID_LOGIN_ATTEMPTS.params(username));
      log.warn(strings[8] + username + strings[0]);
      messages.add(strings[6]);
    }

    // Parameter validation
    if (messages.isEmpty())
    {
      if ((null != identityProvider) && identityProvider.isConfigured())
      {
        GWCommunity community = getCommunity();
        GWUser user = SecurityUtil.validateAndUpdateUser(username, password, securityManager, community, identityProvider);
        if (null == user)
        {
          PortalLogger.log(Level.WARNING, GWLogCode.SIGN_IN_ERROR_INVALID_CREDENTIALS.params(username));
          log.info(strings[12] + username + "");
          messages.add(strings[21]);
          // increase the counter for incorrect password
          loginRateLimiter.hit(username);
        }
        else
        {
          username = user.getUsername();
        }
      }
      else if (!SecurityUtil.validateAndUpdateUser(username, password,
              securityManager.getSecurityStore(), this.community))
      {
        messages.add(strings[21]);
        // increase the counter for incorrect password
        loginRateLimiter.hit(username);
      }
    }

    // If there are any messages, send them with the page and return
    if (GWMacros.nonEmptyMessages(request, response, messages, strings[7],format, html))
    {
      return;
    }

    // Ensure that the referrer is ok and use app root as the default value if
    // not
    String referrer = getParamIgnoreCase(strings[4], request);
    if (isEmpty(referrer))
    {
      referrer = null;
    }
    else if (referrer.startsWith(strings[9]) || !isSameHostUrl(referrer, request))
    {
      referrer = GWUtil.getBaseUrl(request);
    }

    // Determine the custom URL key from the server name
    String customUrl = null;
    if (request.getServerName().endsWith(this.customUrlBase))
    {
      customUrl = request.getServerName().replace("" + this.customUrlBase, "");
    }
    if (isEmpty(this.customUrlBase))
    {
      customUrl = "";
    }

    // Verify that the user can access this site
    boolean allSSL = false;
    GWUser user = this.database.getUser(username);
    if (user != null)
    {

      username = user.getUsername();

      // Check whether the password of a user from this provider has expired
      if (user.getProvider().equalsIgnoreCase(strings[16]))
      {
        if (community.isUserPasswordExpired(username))
        {
          PortalLogger.log(Level.WARNING, GWLogCode.SIGN_IN_ERROR_USR_PWD_EXPIRED.params(username));
          throw new HttpException(HttpServletResponse.SC_FORBIDDEN, strings[1], Messages.getString(strings[1]));
        }
      }
      // Account specific checks
      if (isEmpty(user.getAccountId()) && !isEmpty(customUrl))
      {
        // User does not belong to any account
        PortalLogger.log(Level.WARNING, GWLogCode.SIGN_IN_ERROR_USER_NOT_MEMBER.params(username));
        throw new HttpException(HttpServletResponse.SC_FORBIDDEN, strings[19], Messages.getString(strings[19]));
      }
      if (!licenseManager.canAccountLogin(user))
      {
        PortalLogger.log(Level.WARNING, GWLogCode.SIGN_IN_FAILED_CANNOT_AUTHORIZE_LICENSE.params(username));
        throw new HttpException(HttpServletResponse.SC_FORBIDDEN, Messages.getString(strings[13]));
      }

      // User specific checks
      if (!isEmpty(user.getAccountId()))
      {
        GWAccount account = this.database.getAccount(user.getAccountId());
        if (account != null)
        {
          // User does not belong to this specific account
          if (!isEmpty(customUrl) && !isEmpty(account.getUrlKey()) && !account.getUrlKey().equalsIgnoreCase(customUrl))
          {
            throw new HttpException(HttpServletResponse.SC_FORBIDDEN, strings[19], Messages.getString(strings[19]));
          }
          if (account.isAllSSL())
          {
            allSSL = true;
          }
        }
      }
      if (user.isAccountAdminDisabled())
      {
        PortalLogger.log(Level.WARNING, GWLogCode.SIGN_IN_ERROR_USER_ACCOUNT_DISABLED.params(username));
        throw new HttpException(HttpServletResponse.SC_FORBIDDEN, strings[2], Messages.getString(strings[2]));
      }
      if (user.isEsriDisabled())
      {
        throw new HttpException(HttpServletResponse.SC_FORBIDDEN, strings[10], Messages.getString(strings[10]));
      }
      if (user.getProvider() != null && !user.getProvider().equalsIgnoreCase(strings[16]) && identityProvider != null)
      {
        /*
         * At this point we refresh the membership details for users from an
         * external provider.
         */
        if (identityProvider.isGroupsProviderConfigured())
          identityProvider.refreshUserMembership(user);
      }
    }

    // Generate the AccessToken
    String clientString = strings[15] + GWUtil.getBaseUrl(request);
    AccessToken tokenObj = AccessToken.newClassicAccessToken(username, clientString, user.getSessionGeneration());
    tokenObj.setSsl(allSSL);
    tokenObj.setExpiresInMinutes(60);
    SecurityUtil.addTokenCookie(tokenObj, request, response, this.crypto);
    if (username != null && !username.isEmpty())
      PortalLogger.log(Level.INFO, GWLogCode.USER_SIGN_IN_EVENT.params(username));
    // Send the redirect response (either to referrer or actual URL)
    response.sendRedirect((referrer != null) ? referrer
            : GWUtil.getContextPath(request) + strings[5]+GWUtil.encode(username));
  }

  /**
   * Signs the user out and shows the logout page.
   *
   * @param request
   * @param response
   * @param gwRequest The GWRequest object
   * @throws java.io.IOException If there is a server i/o problem.
   * @throws javax.servlet.ServletException If there is a configuration problem.
   */
  private void handleLogout(HttpServletRequest request,
          HttpServletResponse response, GWRequest gwRequest)
          throws ServletException, IOException
  {
    GWFormat format = gwRequest.getFormat();
    throwInvalidFormatHE(format, GWFormat.html);

    SecurityUtil.deleteTokenCookie(request, response);
    gwRequest.setUsername(null);
    request.getRequestDispatcher(strings[34] + format+strings[18]).forward(request, response);
  }

  private static boolean isSameHostUrl(String url, HttpServletRequest request)
  {
    try
    {
      URI uri = new URI(url);
      if (uri.getScheme() == null && uri.getRawAuthority() == null)
      {
        return true;
      }
      String host = uri.getHost();
      String scheme = uri.getScheme();
      return host != null && host.equalsIgnoreCase(request.getServerName())
              && (scheme == null || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }
    catch (URISyntaxException e)
    {
      return false;
    }
  }

  private String resolveClientInfo(HttpServletRequest request,
          HttpServletResponse response, GWRequest gwRequest, List<String> messages, boolean trustHeader)
  {
    String tokenExpirationClientInfo = GWUtil.getParamIgnoreCase(strings[27], request);
    String client = GWUtil.getParamIgnoreCase(strings[25], request);

    if (!GWUtil.isEmpty(tokenExpirationClientInfo))
    {
      client = tokenExpirationClientInfo;
    }
    else
    {
      if (isEmpty(client) || ((!client.equalsIgnoreCase(strings[33]))
              && (!client.equalsIgnoreCase(strings[29]))
              && (!client.equalsIgnoreCase(strings[31]))))
      {
        client = strings[31];
      }

      if (strings[33].equalsIgnoreCase(client))
      {
        client = getParamIgnoreCase(strings[33], request);
        if (isEmpty(client))
        {
          messages.add(strings[30]);
        }
        else
        {
          client = strings[26]  + client;
        }
      }
      else if (strings[29].equalsIgnoreCase(client))
      {
        client = strings[26] + request.getRemoteAddr();
      }
      else if (strings[31].equalsIgnoreCase(client))
      {
        client = GWUtil.getParamIgnoreCase(strings[31], request);
        if (isEmpty(client))
        {
          if (trustHeader)
          {
            // The header value is used as is
            client = request.getHeader(strings[28]);
            return client;
          }
        }
        if (isEmpty(client))
        {
          messages.add(strings[32]);
        }
        else
        {
          client = strings[15] + client;
        }
      }
    }
    return client;
  }

  /**
   * Sets the database for this handler.
   *
   * @param database The GWDatabase
   */
  public void setDatabase(GWDatabase database)
  {
    this.database = database;
  }

  /**
   * Sets the customUrlBase for this handler.
   *
   * @param customUrlBase The custom URL base
   */
  public void setCustomUrlBase(String customUrlBase)
  {
    this.customUrlBase = customUrlBase;
  }

  /**
   * Sets the enableSSL.
   *
   * @param enableSSL The SSL setting
   */
  public void setEnableSSL(boolean enableSSL)
  {
    this.enableSSL = enableSSL;
  }

  /**
   * Sets the server federation.
   *
   * @param federationProvider The GWServerFederation
   */
  public void setServerFederation(GWServerFederation federationProvider)
  {
    this.serverFederation = federationProvider;
  }

  /**
   * Sets the AccessTokenValidator.
   *
   * @param validator The Validator
   */
  public void setValidator(AccessTokenValidator validator)
  {
    this.validator = validator;
  }

  /**
   * Indicates if this GenerateToken handler is to run in Portal mode.
   *
   * @param portal
   */
  public void setPortal(boolean portal)
  {
    this.portal = portal;
  }

  /**
   * Sets the GWSecurityManager.
   *
   * @param securityManager SecurityManager to be used for authenticating users
   */
  public void setSecurityManager(GWSecurityManager securityManager)
  {
    this.securityManager = securityManager;
  }

  /**
   * Sets the LicenseManager.
   *
   * @param licenseManager The LicenseManager
   */
  public void setLicenseManager(GWLicenseManager licenseManager)
  {
    this.licenseManager = licenseManager;
  }

  /**
   * Sets the GWIdentityStoreProvider.
   *
   * @param identityProvider identityProvider
   */
  public void setIdentityProvider(GWIdentityStoreProvider identityProvider)
  {
    this.identityProvider = identityProvider;
  }

  /**
   * Sets the GWCommunity.
   *
   * @param community The GWCommunity
   */
  public void setCommunity(GWCommunity community)
  {
    this.community = community;
  }

  /**
   * Sets the AESCryptographer.
   *
   * @param crypto The AESCryptographer
   */
  public void setCrypto(AESCryptographer crypto)
  {
    this.crypto = crypto;
  }

  /**
   * @param isServicesDirectoryDisabled the isServicesDirectoryDisabled to set
   */
  public void setServicesDirectoryDisabled(boolean isServicesDirectoryDisabled)
  {
    this.isServicesDirectoryDisabled = isServicesDirectoryDisabled;
  }

  /**
   * @return the community
   */
  public GWCommunity getCommunity()
  {
    return community;
  }

  public boolean isDisablePostQueryParams()
  {
    return disablePostQueryParams;
  }

  public void setDisablePostQueryParams(boolean disablePostQueryParams)
  {
    this.disablePostQueryParams = disablePostQueryParams;
  }
}
