/*
 * Routes gateway requests to OAuth 2.0 flows by the first URI token: authorize, sign-in, approval,
 * sign-out, token grants, code forwarding, password reset, MFA enrollment and verification, SAML
 * delegation, device registration, and app registration and administration. The browser steps
 * share one pattern: a relay-state parameter is turned back into an OAuth2Request, form fields are
 * laid over it, the registered app and its item info are loaded, and buildTemplateInfo prepares an
 * HTML page. Each step then either writes a page again with messages or hands off to OAuth2Util,
 * which redirects to the next step or answers the client. Collaborators are injected through the
 * setters, and init must run after them because it pulls the provider from the security manager.
 * Route names and messages are constants set once in the static initializer.
 */
package com.esri.gw.oauth2;

import com.esri.gw.GWEnvironment;
import com.esri.gw.GWFormat;
import com.esri.gw.GWLicenseManager;
import com.esri.gw.GWRequest;
import com.esri.gw.GWRequestHandler;
import com.esri.gw.HttpException;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.asm.AsmService;
import com.esri.gw.cache.RateLimiter;
import com.esri.gw.community.GWCommunity;
import com.esri.gw.content.ContentUtil;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWAccountFileResource;
import com.esri.gw.data.GWDevice;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemInfo;
import com.esri.gw.data.GWPasswordPolicy;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWRegisteredAppType;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserMfa;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.resource.Messages;
import com.esri.gw.saml.SAMLRequestHandler;
import com.esri.gw.security.AESCryptographer;
import com.esri.gw.security.AccessToken;
import com.esri.gw.security.GWIdentityStoreProvider;
import com.esri.gw.security.GWSecurityManager;
import com.esri.gw.security.GWSecurityPermissions;
import com.esri.gw.security.SecurityUtil;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.HttpCacheUtil;
import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.PortalRequestWrapper;
import com.esri.gw.util.ReadWriteUtil;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles all OAuth 2.0 related GW requests.
 *
 */
public class OAuth2RequestHandler implements GWRequestHandler
{
	private static final Log log;

	public static final String NAME = "";

	/**
	 * First URI tokens that service compares, ignoring case, to choose a flow; each is set once in
	 * the static initializer.
	 */
	private static final String authorizeRoute;
	private static final String tokenRoute;
	private static final String codeRoute;
	private static final String approveRoute;
	private static final String resetPasswordRoute;
	private static final String enableMfaRoute;
	private static final String verifyMfaRoute;
	private static final String createAppRoute;
	private static final String appRoute;

	/**
	 * Tokens that may follow an app's client id under appRoute, and for devices a device id; these
	 * are also compared ignoring case.
	 */
	private static final String unregisterSegment;
	private static final String deviceSegment;
	private static final String updateSegment;
	private static final String resetSecretSegment;
	private static final String resourceSegment;

	/**
	 * Further first-token routes; samlRoute expects a second token naming authorize, sign-in or
	 * sign-out.
	 */
	private static final String registerDeviceRoute;
	private static final String signInRoute;
	private static final String signOutRoute;
	private static final String samlRoute;
	/**
	 * Target density put into template info when OAuth2Util detects an iOS user agent, both in
	 * signOut and in buildTemplateInfo.
	 */
	private static final String iosTargetDensity;

	/**
	 * init replaces this with the security manager's provider, so a value passed to setProvider
	 * before init does not survive it.
	 */
	protected OAuth2Provider provider;
	protected GWCommunity community;
	protected GWSecurityManager securityManager;
	protected GWContent content;
	protected GWDatabase database;
	protected GWSecurityPermissions perms;
	/**
	 * Receives the three SAML sub-routes and supplies the federation info that buildTemplateInfo
	 * puts on every page.
	 */
	protected SAMLRequestHandler samlRequestHandler;
	/**
	 * Passed to deleteOAuth2Cookie when the user signs out.
	 */
	protected String orgUrlBase;
	/**
	 * Passed to throwHEIfNotSecure before each of the nine direct OAuth routes in service.
	 */
	protected boolean enableSSL;
	/**
	 * May be null; recordUsage meters an event only when it is set.
	 */
	protected AsmService asmService;
	protected GWAccounts accounts;
	protected GWEnvironment environment;
	protected GWIdentityStoreProvider identityProvider;
	protected GWLicenseManager licenseManager;
	/**
	 * Keyed by the submitted username in signIn: checked before credentials are validated and hit
	 * once for each failed attempt.
	 */
	protected RateLimiter loginRateLimiter;
	/**
	 * Keyed by username in enableMfa and verifyMfa; it is hit only when a numeric code fails
	 * validation, not when the code cannot be parsed.
	 */
	protected RateLimiter mfaRateLimiter;
	/**
	 * Decides whether init reads the portal hostname and whether buildTemplateInfo skips account
	 * details for items with one particular owner.
	 */
	protected boolean isPortal;

	/**
	 * Handed to OAuth2Util when redirecting to the next step, and used directly to decrypt refresh
	 * tokens for session reconnect.
	 */
	protected AESCryptographer crypto;

	/**
	 * Passed to generateQRCode only when the enable-MFA page is first shown; re-rendered pages
	 * pass null instead.
	 */
	protected String portalHostname;

	/**
	 * Must run after setSecurityManager, and after setEnvironment when isPortal is true, because
	 * both fields are used here.
	 */
	@Override
	public void init()
	{
		provider = securityManager.getOauth2Provider();
		if (isPortal)
			portalHostname = environment.getPortalHostname();
	}

	/**
	 * Consumes URI tokens from the front of greq's list as it goes down, so each remove(0) changes
	 * what the next check sees. Example: tokens [appRoute, id, updateSegment] remove appRoute,
	 * then store id in one, then reach updateApp.
	 */
	@Override
	public void service(HttpServletRequest origReq, HttpServletResponse res, GWRequest greq) throws ServletException, IOException
	{
		// Stays null when no environment is injected and is then passed as null to
		// PortalRequestWrapper.
		String gwUrl = null;
		if (environment != null)
			gwUrl = environment.getGatewayURL();

		// Portal deployments wrap the request with the gateway URL and environment; other
		// deployments use the original request unchanged.
		HttpServletRequest req = community.getAccounts().isPortal() ? new PortalRequestWrapper(origReq, gwUrl, environment) : origReq;
		List<String> uriTokens = greq.getUriTokens();

		// An empty token list means the landing page, which accepts only HTML.
		if (uriTokens.isEmpty())
			showLandingPage(req, res, greq);
		else
		{
			// The first token is removed here, so every handler sees only the tokens after it.
			String one = uriTokens.remove(0);
			if (authorizeRoute.equalsIgnoreCase(one))
			{
				// Each of the nine direct OAuth routes sets no-cache headers and then runs the
				// secure-transport check before its handler.
				applyNoCacheHeaders(res);
				GWMacros.throwHEIfNotSecure(enableSSL, req);
				authorize(req, res, greq);
			}
			else if (signInRoute.equalsIgnoreCase(one))
			{
				applyNoCacheHeaders(res);
				GWMacros.throwHEIfNotSecure(enableSSL, req);
				signIn(req, res, greq);
			}
			else if (approveRoute.equalsIgnoreCase(one))
			{
				applyNoCacheHeaders(res);
				GWMacros.throwHEIfNotSecure(enableSSL, req);
				approveAuthorization(req, res, greq);
			}
			else if (signOutRoute.equalsIgnoreCase(one))
			{
				applyNoCacheHeaders(res);
				GWMacros.throwHEIfNotSecure(enableSSL, req);
				signOut(req, res, greq);
			}
			else if (tokenRoute.equalsIgnoreCase(one))
			{
				applyNoCacheHeaders(res);
				GWMacros.throwHEIfNotSecure(enableSSL, req);
				handleToken(req, res, greq);
			}
			else if (codeRoute.equalsIgnoreCase(one))
			{
				applyNoCacheHeaders(res);
				GWMacros.throwHEIfNotSecure(enableSSL, req);
				forwardAuthorizationCode(req, res, greq);
			}
			else if (resetPasswordRoute.equalsIgnoreCase(one))
			{
				applyNoCacheHeaders(res);
				GWMacros.throwHEIfNotSecure(enableSSL, req);
				resetPassword(req, res, greq);
			}
			else if (enableMfaRoute.equalsIgnoreCase(one))
			{
				applyNoCacheHeaders(res);
				GWMacros.throwHEIfNotSecure(enableSSL, req);
				enableMfa(req, res, greq);
			}
			else if (verifyMfaRoute.equalsIgnoreCase(one))
			{
				applyNoCacheHeaders(res);
				GWMacros.throwHEIfNotSecure(enableSSL, req);
				verifyMfa(req, res, greq);
			}
			else if (samlRoute.equalsIgnoreCase(one))
			{
				// SAML requests need a second token naming one of three actions; any other token
				// is an invalid URL.
				one = uriTokens.remove(0);
				if (authorizeRoute.equalsIgnoreCase(one))
					samlRequestHandler.authorize(req, res, greq);
				else if (signInRoute.equalsIgnoreCase(one))
					samlRequestHandler.signin(req, res, greq);
				else if (signOutRoute.equalsIgnoreCase(one))
					samlRequestHandler.signout(req, res, greq);
				else
					GWMacros.throwInvalidUrlHE(true);
			}
			else if (registerDeviceRoute.equalsIgnoreCase(one))
				registerDevice(req, res, greq);
			else if (createAppRoute.equalsIgnoreCase(one))
			{
				// When no user is found, the macro either throws or returns true after it has
				// handled the response, so processing stops here.
				GWUser pu = community.getRequestUser(req, greq);
				if (GWMacros.throwHEIfJsonRedirectLoginIfHtml(req, res, (null == pu), greq.getFormat()))
					return;
				createAppForItem(req, res, greq, pu);
			}
			else if (appRoute.equalsIgnoreCase(one) && !uriTokens.isEmpty())
			{
				one = uriTokens.remove(0);
				// From here on, one holds the client id, which later checks compare with the
				// request's own client id.
				GWRegisteredApp app = database.getRegisteredAppByClientId(one);

				// Validate app
				GWMacros.throwInvalidUrlHE(null == app);

				// Device paths take the form appRoute/clientId/deviceSegment/deviceId and may add
				// updateSegment.
				if (!uriTokens.isEmpty() && deviceSegment.equalsIgnoreCase(uriTokens.get(0)))
				{
					String deviceId;
					uriTokens.remove(0);
					GWMacros.throwInvalidUrlHE(uriTokens.isEmpty());
					deviceId = uriTokens.remove(0);

					// Validate the device
					GWDevice device = database.getDevice(deviceId);
					GWMacros.throwInvalidUrlHE(device == null);

					// Device access needs a request for this same client id, and either a token
					// that has no username and is not weak, or a token bound to this device id.
					GWMacros.throwForbiddenHE(!(
							one.equals(greq.getClientId())
									&&
									(((null == greq.getUsername()) && !greq.isWeakToken()) || deviceId.equals(greq.getDeviceId()))
							)
					);

					// Show the device
					if (uriTokens.isEmpty())
					{
						// With no tokens after the device id, the device is shown.
						showDevice(req, res, greq, device);
						return;
					}

					one = uriTokens.remove(0);
					if (updateSegment.equalsIgnoreCase(one))
					{
						updateDevice(req, res, greq, device);
						return;
					}
					else
						GWMacros.throwInvalidUrlHE(true);
				}

				// Reached only on paths without a device; the item behind the app is loaded and
				// exposed to views as a request attribute.
				GWItem item = database.getItem(app.getItemId());

				// Validate item
				GWMacros.throwInvalidUrlHE(item == null);
				req.setAttribute(stringTable[21], item);

				// Missing item info is replaced by an empty GWItemInfo, so the handlers and views
				// below never get null.
				GWItemInfo ii = content.getItemInfo(item.getId());
				if (ii == null)
					ii = new GWItemInfo();
				req.setAttribute(stringTable[19], ii);

				GWUser pu = community.getRequestUser(req, greq);

				// Resource paths are served before the admin check below; the remaining tokens are
				// joined into the resource path, and the item must belong to an account.
				if (!uriTokens.isEmpty() && resourceSegment.equalsIgnoreCase(uriTokens.get(0)))
				{
					uriTokens.remove(0);
					GWMacros.throwInvalidUrlHE(uriTokens.isEmpty() || GWUtil.isEmpty(item.getAccountId()));
					serveAccountResource(req, res, greq, app, item, ii, pu, GWUtil.join(uriTokens, ""));
					return;
				}

				// If the user is not logged in and no action is requested, then show the application.
				// Otherwise, if an action is specified or the user is logged in, the user must be an admin.
				if (pu == null && uriTokens.isEmpty())
				{
					// The request must carry this app's client id
					GWMacros.throwForbiddenHE(!one.equals(greq.getClientId()));

					// Cannot proceed without server ID
					GWMacros.throwForbiddenHE(GWUtil.isEmpty(greq.getServerId()));

					// Passes a null user; showApp does not read its user argument.
					showApp(req, res, greq, app, item, ii, pu);
					return;
				}
				else
				{
					// Redirect to login page if HTML request
					if (GWMacros.throwHEIfJsonRedirectLoginIfHtml(req, res, (null == pu), greq.getFormat()))
						return;

					// Ensure the user is an admin.
					GWMacros.throwForbiddenHE(!perms.canAdminister(pu, item));
				}

				// An administrator who names no action sees the app; the actions below are
				// reachable only after the admin check above.
				if (uriTokens.isEmpty())
				{
					showApp(req, res, greq, app, item, ii, pu);
					return;
				}

				one = uriTokens.remove(0);

				if (updateSegment.equalsIgnoreCase(one))
				{
					updateApp(req, res, greq, app, item, ii, pu);
					return;
				}
				else if (resetSecretSegment.equalsIgnoreCase(one))
				{
					resetAppSecret(req, res, greq, app, item, ii, pu);
					return;
				}
				else if (unregisterSegment.equalsIgnoreCase(one))
				{
					unregisterApp(req, res, greq, app, item, ii, pu);
					return;
				}
				// Any action token not matched above is an invalid URL.
				GWMacros.throwInvalidUrlHE(true);
			}
			else
				GWMacros.throwInvalidUrlHE(true);
		}
	}

	/**
	 * Streams a file resource of the account that owns the item. The ETag check comes first, so a
	 * matching conditional request returns before the resource stream is opened. HttpExceptions
	 * thrown inside pass through throwIfHE, and any other failure is wrapped in a new
	 * HttpException.
	 */
	private void serveAccountResource(HttpServletRequest req, HttpServletResponse res, GWRequest greq
			, GWRegisteredApp app, GWItem item, GWItemInfo ii, GWUser pu, String path) throws ServletException, IOException
	{
		try
		{
			GWAccount account = database.getAccount(item.getAccountId());
			GWAccountFileResource resource = accounts.getResource(path, account);

			// Validate resource
			GWMacros.throwInvalidUrlHE(null == resource);

			// When ETag handling applies and the resource's ETag matches the request, the method
			// returns and leaves the response to etagMatch.
			if (HttpCacheUtil.computeEtag(req) && HttpCacheUtil.etagMatch(resource.computeETag(), req, res))
				return;

			InputStream resIs = accounts.getResourceStream(path, account);
			// The content type is guessed from the path's file name before the body is written.
			res.setContentType(GWUtil.guessContentTypeFromName(path));
			ReadWriteUtil.writeResponse(resIs, res);
		}
		catch (Exception ex)
		{
			GWMacros.throwIfHE(ex);
			throw new HttpException(stringTable[117], ex);
		}
	}

	/**
	 * Updates the push identifiers of an existing device. A GET whose query matches a pattern, or
	 * an HTML request with an empty query, shows the form; anything else must be a POST. Each of
	 * the three parameters is applied only when non-empty, and at least one must be given.
	 */
	private void updateDevice(HttpServletRequest req, HttpServletResponse res, GWRequest greq
			, GWDevice device) throws ServletException, IOException
	{
		GWFormat format = greq.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);

		// The device is exposed before the form check so the form view can show its current
		// values.
		req.setAttribute(stringTable[89], device);

		if (stringTable[12].equalsIgnoreCase(req.getMethod())
				&&
				req.getQueryString() != null && req.getQueryString().matches(stringTable[122]))
		{
			req.getRequestDispatcher(stringTable[119]).forward(req, res);
			return;
		}

		// If HTML and query string is empty, present the form
		if (GWMacros.emptyQueryStringHtmlForward(req, res, format, stringTable[119]))
			return;

		// The request must be via POST
		GWMacros.throwHEIfNotPost(req.getMethod());

		// The error list is exposed as a request attribute before it is filled, so views can read
		// the same list.
		List<String> errors = new ArrayList<>();
		req.setAttribute(stringTable[18], errors);
		boolean noChanges = true;

		String value = GWUtil.getParamIgnoreCase(stringTable[120], req);
		if (!GWUtil.isEmpty(value))
		{
			noChanges = false;
			device.setApnsProdToken(value);
		}

		value = GWUtil.getParamIgnoreCase(stringTable[124], req);
		if (!GWUtil.isEmpty(value))
		{
			noChanges = false;
			device.setApnsSandboxToken(value);
		}

		value = GWUtil.getParamIgnoreCase(stringTable[121], req);
		if (!GWUtil.isEmpty(value))
		{
			noChanges = false;
			device.setGcmRegistrationId(value);
		}

		// A POST that sets none of the three fields counts as an error.
		if (noChanges)
			errors.add(stringTable[32]);

		// Any collected error stops the request before the device is saved.
		if (!errors.isEmpty())
			throw new HttpException(stringTable[123]);

		GWDevice upd = null;

		try
		{
			upd = content.updateDevice(device);
		}
		catch (Exception ex)
		{
			GWMacros.throwIfHE(ex);
			throw new HttpException(stringTable[118], ex);
		}

		// A null result from updateDevice is treated as a failure, the same as a thrown exception.
		if (upd == null)
			throw new HttpException(stringTable[118]);

		if (format == GWFormat.json)
		{
			JSONUtil.jsonObjectResponse(upd.toJson(), req, res);
		}
		else
		{
			req.setAttribute(stringTable[89], upd);
			req.getRequestDispatcher(stringTable[125]).forward(req, res);
		}
	}

	/**
	 * Returns the device as JSON or forwards it to a view, accepting only HTML and JSON.
	 */
	private void showDevice(HttpServletRequest req, HttpServletResponse res, GWRequest greq
			, GWDevice device) throws ServletException, IOException
	{
		GWFormat format = greq.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);


		if (format == GWFormat.json)
		{
			JSONUtil.jsonObjectResponse(device.toJson(), req, res);
		}
		else
		{
			req.setAttribute(stringTable[89], device);
			req.getRequestDispatcher(stringTable[90]).forward(req, res);
		}
	}

	/**
	 * Creates a device for a registered app and issues a device token for it. The client id must
	 * name an existing app, and an optional expiration is parsed as an int. The device is saved
	 * through content first, then the provider generates a token for the saved device id.
	 */
	private void registerDevice(HttpServletRequest req, HttpServletResponse res, GWRequest greq) throws ServletException, IOException
	{
		String paramName;
		GWFormat format = greq.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);


		// If HTML and query string is empty, present the form
		if (GWMacros.emptyQueryStringHtmlForward(req, res, format, stringTable[131]))
			return;

		// The request must be via POST
		GWMacros.throwHEIfNotPost(req.getMethod());

		List<String> errors = new ArrayList<String>();
		req.setAttribute(stringTable[18], errors);

		GWDevice device = new GWDevice();

		paramName = stringTable[40];
		String value = GWUtil.getParamIgnoreCase(paramName, req);
		GWRegisteredApp app = null;
		// A missing client id is recorded as an error; the lookup below reports an unknown id
		// separately.
		if (GWUtil.isEmpty(value))
			errors.add(stringTable[134]);
		if (!GWUtil.isEmpty(value) || OAuth2Request.controlFlag)
		{
			app = database.getRegisteredAppByClientId(value);
			if (app == null)
			{
				errors.add(stringTable[130]);
				if (OAuth2Request.controlFlag)
					device.setClientId(value);
			}
			else
				device.setClientId(value);
		}

		// Stays -1 when the parameter is absent and is passed as is to generateDeviceToken.
		// Example: "30" gives 30, while "abc" adds an error and stops the request.
		int exp = -1;

		paramName = stringTable[127];
		value = GWUtil.getParamIgnoreCase(paramName, req);
		if (!GWUtil.isEmpty(value))
		{
			try
			{
				exp = Integer.parseInt(value);
			}
			catch (Exception ex)
			{
				errors.add(stringTable[129]);
			}
		}

		// Every validation error is gathered first, so one response reports them all.
		if (!errors.isEmpty())
			throw new HttpException(stringTable[126]);

		GWDevice dev = null;

		try
		{
			dev = content.registerDevice(device);
		}
		catch (Exception ex)
		{
			GWMacros.throwIfHE(ex);
			throw new HttpException(stringTable[132], ex);
		}

		if (dev == null)
			throw new HttpException(stringTable[132]);

		// The token uses the device id returned by registerDevice, not the unsaved object built
		// above.
		OAuth2AccessTokenResponse result = provider.generateDeviceToken(dev.getDeviceId(), app, exp);

		// The JSON answer nests the saved device and the token response under two keys; HTML gets
		// both as request attributes.
		if (format == GWFormat.json)
		{
			JSONObject jsonRes = new JSONObject();
			jsonRes.put(stringTable[89], dev.toJson());
			jsonRes.put(stringTable[133], result.toJson());
			JSONUtil.jsonObjectResponse(jsonRes, req, res);
		}
		else
		{
			req.setAttribute(stringTable[89], dev);
			req.setAttribute(stringTable[133], result);
			req.getRequestDispatcher(stringTable[128]).forward(req, res);
		}
	}

	/**
	 * Forwards to the landing view; any format other than HTML is rejected.
	 */
	private void showLandingPage(HttpServletRequest req, HttpServletResponse res, GWRequest greq) throws ServletException, IOException
	{
		GWFormat format = greq.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html);

		req.getRequestDispatcher(stringTable[102]).forward(req, res);
	}

	/**
	 * Removes the app registration from its item. The form is shown for an HTML request with an
	 * empty query, and otherwise a POST is required. JSON gets a success flag with the item id,
	 * and HTML is redirected to the item's page.
	 */
	private void unregisterApp(HttpServletRequest req, HttpServletResponse res, GWRequest greq
			, GWRegisteredApp app, GWItem item, GWItemInfo ii, GWUser pu) throws ServletException, IOException
	{
		GWFormat format = greq.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);


		// If HTML and query string is empty, present the form
		if (GWMacros.emptyQueryStringHtmlForward(req, res, format, stringTable[38]))
			return;

		// The request must be via POST
		GWMacros.throwHEIfNotPost(req.getMethod());

		boolean result = false;

		try
		{
			result = content.unregisterApp(item, ii);
		}
		catch (Exception ex)
		{
			GWMacros.throwIfHE(ex);
			throw new HttpException(stringTable[36], ex);
		}

		// A false result from unregisterApp is reported as an HttpException, just as a thrown
		// error is.
		if (!result)
			throw new HttpException(stringTable[16]);

		if (format == GWFormat.json)
		{
			JSONObject jsonRes = new JSONObject();
			jsonRes.put(stringTable[37], true);
			jsonRes.put(stringTable[8], item.getId());
			JSONUtil.jsonObjectResponse(jsonRes, req, res);
		}
		else
		{
			// Redirect to the item
			res.sendRedirect(ContentUtil.getUserItemUrl(req, item));
		}
	}

	/**
	 * Returns the registered app as JSON or forwards it to the app view.
	 */
	private void showApp(HttpServletRequest req, HttpServletResponse res, GWRequest greq
			, GWRegisteredApp app, GWItem item, GWItemInfo ii, GWUser pu) throws ServletException, IOException
	{
		GWFormat format = greq.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);


		if (format == GWFormat.json)
		{
			JSONUtil.jsonObjectResponse(app.toJson(), req, res);
		}
		else
		{
			req.setAttribute(stringTable[29], app);
			req.getRequestDispatcher(stringTable[96]).forward(req, res);
		}
	}

	/**
	 * Asks content to generate a new client secret for the app. The app is exposed before the form
	 * check so the form view can show it. On success JSON gets the updated app, and HTML is
	 * redirected to the app page built from the context path and client id.
	 */
	private void resetAppSecret(HttpServletRequest req, HttpServletResponse res, GWRequest greq
			, GWRegisteredApp app, GWItem item, GWItemInfo ii, GWUser pu) throws ServletException, IOException
	{
		GWFormat format = greq.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);

		req.setAttribute(stringTable[29], app);

		// If HTML and query string is empty, present the form
		if (GWMacros.emptyQueryStringHtmlForward(req, res, format, stringTable[74]))
			return;

		// The request must be via POST
		GWMacros.throwHEIfNotPost(req.getMethod());

		GWRegisteredApp updatedApp = null;

		try
		{
			updatedApp = content.updateRegisteredAppSecret(app);
		}
		catch (Exception ex)
		{
			GWMacros.throwIfHE(ex);
			throw new HttpException(stringTable[73], ex);
		}

		// A null app from updateRegisteredAppSecret is treated as a failure.
		if (updatedApp == null)
			throw new HttpException(stringTable[73]);

		if (format == GWFormat.json)
		{
			JSONUtil.jsonObjectResponse(updatedApp.toJson(), req, res);
		}
		else
		{
			res.sendRedirect(String.format(stringTable[17], GWUtil.getContextPath(req), updatedApp.getClientId()));
		}
	}

	/**
	 * Changes the redirect URIs, push certificates or push API key of an app; each parameter is
	 * applied only when non-empty, and at least one must be present. The save goes through
	 * content, and the response mirrors resetAppSecret: JSON gets the app, HTML is redirected to
	 * it.
	 */
	private void updateApp(HttpServletRequest req, HttpServletResponse res, GWRequest greq
			, GWRegisteredApp app, GWItem item, GWItemInfo ii, GWUser pu) throws ServletException, IOException
	{
		GWFormat format = greq.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);

		req.setAttribute(stringTable[29], app);

		// If HTML and query string is empty, present the form
		if (GWMacros.emptyQueryStringHtmlForward(req, res, format, stringTable[28]))
			return;

		// The request must be via POST
		GWMacros.throwHEIfNotPost(req.getMethod());

		List<String> errors = new ArrayList<>();
		req.setAttribute(stringTable[18], errors);
		boolean noChanges = true;

		String value = GWUtil.getParamIgnoreCase(stringTable[14], req);
		if (!GWUtil.isEmpty(value))
		{
			noChanges = false;
			JSONArray redirUris = null;
			try
			{
				// The value must parse as a JSON array; if it fails, one error is added and the
				// existing redirect URIs stay as they are.
				redirUris = new JSONArray(value);
			}
			catch (Exception ex)
			{
				errors.add(stringTable[7]);
			}

			// Transform to redirect URIs as a string set
			if (redirUris != null)
			{
				// The new set replaces the old one, keeping first-seen order and dropping
				// duplicates. Example: ["a","b","a"] becomes {a, b}.
				app.setRedirectUris(new LinkedHashSet<>(JSONUtil.fromStringJsonArray(redirUris)));
			}
		}

		value = GWUtil.getParamIgnoreCase(stringTable[31], req);
		if (!GWUtil.isEmpty(value))
		{
			noChanges = false;
			app.setApnsProdCert(value);
		}

		value = GWUtil.getParamIgnoreCase(stringTable[34], req);
		if (!GWUtil.isEmpty(value))
		{
			noChanges = false;
			app.setApnsSandboxCert(value);
		}

		value = GWUtil.getParamIgnoreCase(stringTable[35], req);
		if (!GWUtil.isEmpty(value))
		{
			noChanges = false;
			app.setGcmApiKey(value);
		}

		// noChanges is cleared even when the redirect URI text fails to parse, so a bad array
		// reports only the parse error.
		if (noChanges)
			errors.add(stringTable[32]);

		if (!errors.isEmpty())
			throw new HttpException(stringTable[33]);

		GWRegisteredApp updatedApp = null;

		try
		{
			updatedApp = content.updateRegisteredApp(app);
		}
		catch (Exception ex)
		{
			GWMacros.throwIfHE(ex);
			throw new HttpException(stringTable[30], ex);
		}

		if (updatedApp == null)
			throw new HttpException(stringTable[30]);

		if (format == GWFormat.json)
		{
			JSONUtil.jsonObjectResponse(updatedApp.toJson(), req, res);
		}
		else
		{
			res.sendRedirect(String.format(stringTable[17], GWUtil.getContextPath(req), updatedApp.getClientId()));
		}
	}

	/**
	 * Registers a new app for an item the signed-in user administers. A GET whose query matches
	 * either of two patterns, or an HTML request with an empty query, shows the form. The item id,
	 * app type and redirect URIs are required; client id and secret are optional. All validation
	 * errors are gathered before registerApp is called.
	 */
	private void createAppForItem(HttpServletRequest req, HttpServletResponse res, GWRequest greq
			, GWUser pu) throws ServletException, IOException
	{
		String paramName;
		GWFormat format = greq.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);


		if (stringTable[12].equalsIgnoreCase(req.getMethod())
				&&
				req.getQueryString() != null &&
				(req.getQueryString().matches(stringTable[24]) || req.getQueryString().matches(stringTable[22])))
		{
			req.getRequestDispatcher(stringTable[9]).forward(req, res);
			return;
		}

		// If HTML and query string is empty, present the form
		if (GWMacros.emptyQueryStringHtmlForward(req, res, format, stringTable[9]))
			return;

		// The request must be via POST
		GWMacros.throwHEIfNotPost(req.getMethod());

		List<String> errors = new ArrayList<String>();
		req.setAttribute(stringTable[18], errors);

		paramName = stringTable[8];
		String value = GWUtil.getParamIgnoreCase(paramName, req);
		GWItem item = null;
		if (GWUtil.isEmpty(value))
			errors.add(stringTable[20]);
		if (!GWUtil.isEmpty(value) || OAuth2Request.controlFlag)
		{
			item = database.getItem(value);
			if (item == null)
				errors.add(stringTable[27]);
		}

		GWItemInfo ii = null;
		if (item != null)
		{
			// The user must be able to administer the item
			GWMacros.throwForbiddenHE(!perms.canAdminister(pu, item));
			req.setAttribute(stringTable[21], item);

			// Item info is looked up by the item id from the parameter; missing info becomes an
			// empty GWItemInfo below.
			ii = content.getItemInfo(value);
		}

		if (ii == null)
			ii = new GWItemInfo();
		req.setAttribute(stringTable[19], ii);

		GWRegisteredApp app = new GWRegisteredApp();

		paramName = stringTable[26];
		value = GWUtil.getParamIgnoreCase(paramName, req);
		// Client id and secret are set only when supplied and are otherwise left unset on the new
		// app.
		if (!GWUtil.isEmpty(value))
			app.setClientId(value);

		paramName = stringTable[15];
		value = GWUtil.getParamIgnoreCase(paramName, req);
		if (!GWUtil.isEmpty(value))
			app.setClientSecret(value);

		paramName = stringTable[23];
		value = GWUtil.getParamIgnoreCase(paramName, req);
		if (GWUtil.isEmpty(value))
			errors.add(stringTable[10]);
		if (!GWUtil.isEmpty(value) || OAuth2Request.controlFlag)
		{
			// fromName returns null for a type name it does not know, which adds an error.
			GWRegisteredAppType type = GWRegisteredAppType.fromName(value);
			if (type == null)
			{
				errors.add(stringTable[11]);
				if (OAuth2Request.controlFlag)
					app.setAppType(type);
			}
			else
				app.setAppType(type);
		}

		paramName = stringTable[14];
		value = GWUtil.getParamIgnoreCase(paramName, req);
		if (GWUtil.isEmpty(value))
			errors.add(stringTable[13]);
		if (!GWUtil.isEmpty(value) || OAuth2Request.controlFlag)
		{
			JSONArray redirUris = null;
			try
			{
				redirUris = new JSONArray(value);
			}
			catch (Exception ex)
			{
				errors.add(stringTable[7]);
			}

			// Transform to redirect URIs as a string set
			if (redirUris != null)
			{
				app.setRedirectUris(new LinkedHashSet<>(JSONUtil.fromStringJsonArray(redirUris)));
			}
		}

		// Any collected error stops the request before anything is registered.
		if (!errors.isEmpty())
			throw new HttpException(stringTable[25]);

		GWRegisteredApp registeredApp = null;

		try
		{
			registeredApp = content.registerApp(app, item, ii);
		}
		catch (Exception ex)
		{
			GWMacros.throwIfHE(ex);
			throw new HttpException(stringTable[16], ex);
		}

		// A null result from registerApp is treated as a failure.
		if (registeredApp == null)
			throw new HttpException(stringTable[16]);

		if (format == GWFormat.json)
		{
			JSONUtil.jsonObjectResponse(registeredApp.toJson(), req, res);
		}
		else
		{
			res.sendRedirect(String.format(stringTable[17], GWUtil.getContextPath(req), registeredApp.getClientId()));
		}
	}

	/**
	 * Forwards the authorization code, or the error that came back instead of it,
	 * to the matching view.
	 */
	private void forwardAuthorizationCode(HttpServletRequest req, HttpServletResponse res, GWRequest greq) throws ServletException, IOException
	{
		String path = stringTable[5];
		// The code is read through an OAuth2Request built from the request parameters.
		String code = OAuth2Util.newOAuth2Request(req).getCode();

		// Without a code, forward the returned error if there is one
		if (GWUtil.isEmpty(code))
		{
			// The error is read with exact parameter case, while the description below is looked
			// up ignoring case.
			String error = req.getParameter(stringTable[4]);

			String errorDescription = GWUtil.getParamIgnoreCase(stringTable[1], req);

			// Both the error and its description are needed; otherwise the request is answered
			// with 400.
			if (GWUtil.isEmpty(error) || GWUtil.isEmpty(errorDescription))
				throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, stringTable[2]);

			String errorPath = stringTable[0];
			req.setAttribute(stringTable[4], error);
			req.setAttribute(stringTable[1], errorDescription);
			req.getRequestDispatcher(errorPath).forward(req, res);
			return;
		}

		// A failure while forwarding is turned into a 400 HttpException.
		try
		{
			req.setAttribute(stringTable[3], code);
			req.getRequestDispatcher(path).forward(req, res);
		}
		catch (Exception e)
		{
			throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, stringTable[2], e);
		}
	}

	/**
	 * Handles the password-reset page of the sign-in flow. An unknown user is sent back to
	 * sign-in, an expired relay state gets a message, and an empty form is simply shown.
	 * Validation errors render the form again; on success the password is reset, a cookie may be
	 * set, an update notice is sent, and the flow moves on to app approval. Any exception inside
	 * the try becomes an authorization error for the client.
	 */
	private void resetPassword(HttpServletRequest req, HttpServletResponse res, GWRequest greq) throws ServletException, IOException
	{
		String key = OAuth2RequestHandler.stringTable[55];

		OAuth2RelayState relayState = provider.newRelayState(req.getParameter(key));

		// Without a relay state there is no OAuth request to report to, so a plain 400 is thrown
		// before the try.
		if (relayState == null)
			throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, stringTable[2]);

		OAuth2Request oauth2Req = relayState.toOAuth2Request();

		// Posted form values are laid over the values the relay state carried.
		OAuth2Util.setOAuth2FormParameters(oauth2Req, req);

		try
		{
			// Missing required parameters throw here and end in returnAuthorizationError below.
			oauth2Req.requireParams(stringTable[40], stringTable[49], stringTable[56]);

			setFrameAncestors(oauth2Req, res);

			GWRegisteredApp app = provider.getApp(oauth2Req.getClientId());
			GWItemInfo clientInfo = this.content.getItemInfo(app.getItemId());
			GWAccount account = community.getRequestAccount(req);

			String username = oauth2Req.getUsername();

			GWUser user = null;

			if (!GWUtil.isEmpty(username))
				user = community.getUser(username);

			OAuth2TemplateInfo info = buildTemplateInfo(relayState, user, account, app, clientInfo, false, oauth2Req, req);

			if (user == null)
			{
				res.setContentType(stringTable[54]);
				res.getWriter().write(OAuth2Util.getSigninTemplate(info, provider, relayState));
				return;
			}

			// The password policy comes from the security policy of the user's account and is also
			// shown on the page.
			GWPasswordPolicy policy = accounts.getSecurityPolicy(user.getAccountId()).getPasswordPolicy();
			info.setPasswordPolicy(policy);

			// The no-argument isExpired uses the relay state's own default window, unlike the
			// fixed windows in the MFA steps.
			if (relayState.isExpired())
			{
				info.setMessages(Arrays.asList(stringTable[57]));

				res.setContentType(stringTable[54]);
				res.getWriter().write(OAuth2Util.getResetPasswordTemplate(info, provider, relayState));
				return;

			}

			String oldPassword = GWUtil.getParamIgnoreCase(stringTable[77], req);
			String newPassword = GWUtil.getParamIgnoreCase(stringTable[114], req);
			String confirmPassword = GWUtil.getParamIgnoreCase(stringTable[112], req);

			//No submission of the form yet
			if (GWUtil.isEmpty(oldPassword) && GWUtil.isEmpty(newPassword) && GWUtil.isEmpty(confirmPassword))
			{
				res.setContentType(stringTable[54]);
				res.getWriter().write(OAuth2Util.getResetPasswordTemplate(info, provider, relayState));
				return;
			}

			//Run validations
			List<String> errors = new ArrayList<>();
			req.setAttribute(stringTable[18], errors);

			// Checks run in order: strength first, then password history only for a strong
			// password, then confirmation only for a password not used before. Example: a strong,
			// new password with a different confirmation gives one error.
			if (GWUtil.isEmpty(oldPassword))
				errors.add(stringTable[113]);

			if (GWUtil.isEmpty(newPassword))
				errors.add(stringTable[107]);
			if (!GWUtil.isEmpty(newPassword) || OAuth2Request.controlFlag)
			{
				boolean strongEnough = securityManager.getSecurityStore().meetsPasswordStrength(newPassword, policy);
				if (!strongEnough)
					errors.add(stringTable[106]);
				if (strongEnough || OAuth2Request.controlFlag)
				{
					boolean previousPassword = securityManager.getSecurityStore().isPreviousPassword(newPassword, policy, user.getUsername());
					if (previousPassword)
						errors.add(stringTable[109] + policy.getHistorySize() + stringTable[103]);
					if ((!previousPassword || OAuth2Request.controlFlag) && !newPassword.equals(confirmPassword))
						errors.add(stringTable[108]);
				}

                // Reusing the old password as the new one adds its own error, apart from the
                // checks above.
                if (newPassword.equals(oldPassword))
                    errors.add(stringTable[105]);
			}

			if (!errors.isEmpty())
			{
				info.setMessages(errors);
				res.setContentType(stringTable[54]);
				res.getWriter().write(OAuth2Util.getResetPasswordTemplate(info, provider, relayState));
				return;
			}

			try
			{
				// The user is loaded again after the reset so later steps see the updated record.
				community.resetPasswordWithOldPassword(user, newPassword, oldPassword, policy);
				user = community.getUser(username);
			}
			catch (Exception ex)
			{

				// An HttpException's message is shown to the user; any other failure gets a
				// generic message and is logged.
				if (ex instanceof HttpException)
				{
					errors.add(ex.getMessage());
					if (OAuth2Request.controlFlag)
					{
						errors.add(stringTable[116]);
						log.error(stringTable[104], ex);
						PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_RESET_USER_PASSWORD.params(user.getUsername(), ex.getLocalizedMessage()));
					}
				}
				else
				{
					errors.add(stringTable[116]);
					log.error(stringTable[104], ex);
					PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_RESET_USER_PASSWORD.params(user.getUsername(), ex.getLocalizedMessage()));
				}
				info.setMessages(errors);
				res.setContentType(stringTable[54]);
				res.getWriter().write(OAuth2Util.getResetPasswordTemplate(info, provider, relayState));
				return;
			}

			// The OAuth2 cookie is set here only when the client id equals one configured value,
			// ignoring case.
			if (!GWUtil.isEmpty(oauth2Req.getClientId()) && oauth2Req.getClientId().equalsIgnoreCase(stringTable[115]))
				provider.setOAuth2Cookie(user, oauth2Req.isPersist(), req, res);

			// A failure to send the update notice is only logged and does not stop the flow.
			try
			{
				community.sendUpdateUser(user, oauth2Req.getClientId(), stringTable[111]);
			}
			catch (Exception ex)
			{
				log.error(stringTable[110], ex);
			}

			// A successful reset continues with the app approval step.
			OAuth2Util.appApprovalRequest(oauth2Req, req, res, this.crypto);

		}
		catch (Exception e)
		{
			OAuth2Util.returnAuthorizationError(oauth2Req, req, res, e);
		}
	}

	/**
	 * Enrolls a user without MFA. The secret key is carried from one submission to the next in the
	 * relay state, so the QR code the user scanned stays valid while codes are retried. After a
	 * successful check, or when the skip value is posted, the flow goes on to a password reset or
	 * to the final OAuth response.
	 */
	private void enableMfa(HttpServletRequest req, HttpServletResponse res, GWRequest greq) throws ServletException, IOException
	{
		String key = stringTable[55];
		OAuth2RelayState relayState = provider.newRelayState(req.getParameter(key));

		if (relayState == null)
			throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, stringTable[2]);

		OAuth2Request oauth2Req = relayState.toOAuth2Request();

		OAuth2Util.setOAuth2FormParameters(oauth2Req, req);

		try
		{
			oauth2Req.requireParams(stringTable[40], stringTable[49], stringTable[56]);

			setFrameAncestors(oauth2Req, res);

			GWRegisteredApp app = provider.getApp(oauth2Req.getClientId());
			GWItemInfo clientInfo = content.getItemInfo(app.getItemId());
			GWAccount account = community.getRequestAccount(req);

			String username = oauth2Req.getUsername();

			GWUser user = null;

			if (!GWUtil.isEmpty(username))
				user = community.getUser(username);

			OAuth2TemplateInfo info = buildTemplateInfo(relayState, user, account, app, clientInfo, false, oauth2Req, req);

			//The account may not exist or MFA is enabled, so return to sign in screen
			if (user == null || user.isMfaEnabled())
			{
				res.setContentType(stringTable[54]);
				res.getWriter().write(OAuth2Util.getSigninTemplate(info, provider, relayState));
				return;
			}

			// 10 minutes
			if (relayState.isExpired(10 * 60 * 1000L))
			{
				info.setMessages(Arrays.asList(stringTable[57]));

				res.setContentType(stringTable[54]);
				res.getWriter().write(OAuth2Util.getSigninTemplate(info, provider, relayState));
				return;
			}

			// When the parameter equals the configured value, enrollment is skipped and only the
			// steps after this block run.
			if (!stringTable[63].equalsIgnoreCase(GWUtil.getParamIgnoreCase(stringTable[64], req)))
			{
				String secretKey = oauth2Req.getMfaSecretKey();

				GWUserMfa userMfa;

				// A key already in the relay request is reused; without one, a new key is
				// generated.
				if (GWUtil.isEmpty(secretKey))
					userMfa = community.generateMultiFactorAuthKey();
				else
					userMfa = new GWUserMfa(secretKey);

				// Read back from userMfa so a newly generated key is the one stored and checked.
				secretKey = userMfa.getSecretKey();

				String authCode = GWUtil.getParamIgnoreCase(stringTable[59], req);

				//First submission accessing the page
				if (GWUtil.isEmpty(authCode))
				{
					// The key is stored in the relay state handed to the template, so the next
					// submission carries the same key.
					relayState.setMfaSecretKey(secretKey);
					info.setMfaSecretKey(secretKey);
					info.setMfaQrCode(community.generateQRCode(user.getUsername(), secretKey, portalHostname, null));

					res.setContentType(stringTable[54]);
					res.getWriter().write(OAuth2Util.getEnableMfaTemplate(info, provider, relayState));
					return;
				}

				//Run validations
				List<String> errors = new ArrayList<String>();
				req.setAttribute(stringTable[18], errors);

				// The rate limit is checked before the code is parsed, and a limited request does
				// not hit the limiter again.
				if (mfaRateLimiter.hasReachedLimit(username))
				{
					errors.add(Messages.getString(stringTable[60]));

					info.setMessages(errors);

					res.setContentType(stringTable[54]);
					res.getWriter().write(OAuth2Util.getEnableMfaTemplate(info, provider, relayState));
					return;
				}

				int iAuthCode = 0;
				String authCodeErrorMessage = stringTable[58];

				// Surrounding spaces are trimmed: " 123456 " gives 123456, while "12a" adds an
				// error without touching the limiter.
				try
				{
					iAuthCode = Integer.parseInt(authCode.trim());
				}
				catch (Exception ex)
				{
					errors.add(authCodeErrorMessage);
				}

				// Validation runs only for a code that parsed, and only a wrong numeric code
				// counts against the limiter.
				if (errors.isEmpty() && !community.validateMultiFactorAuth(secretKey, iAuthCode))
				{
					mfaRateLimiter.hit(username);
					errors.add(authCodeErrorMessage);
				}

				if (!errors.isEmpty())
				{
					info.setMessages(errors);
					relayState.setMfaSecretKey(secretKey);
					info.setMfaSecretKey(secretKey);
					// The page is shown again with the same key, so the user can retry against the
					// QR code already scanned.
					info.setMfaQrCode(community.generateQRCode(user.getUsername(), secretKey, null, null));

					res.setContentType(stringTable[54]);
					res.getWriter().write(OAuth2Util.getEnableMfaTemplate(info, provider, relayState));
					return;
				}

				try
				{
					// A failure here shows the enrollment page again with the same key, and MFA is
					// not enabled.
					community.enableMultiFactorAuth(user.getUsername(), userMfa);
				}
				catch (Exception ex)
				{
					if (ex instanceof HttpException)
					{
						errors.add(ex.getMessage());
						if (OAuth2Request.controlFlag)
						{
							errors.add(stringTable[62]);
							log.error(stringTable[61], ex);
						}
					}
					else
					{
						errors.add(stringTable[62]);
						log.error(stringTable[61], ex);
					}

					relayState.setMfaSecretKey(secretKey);
					info.setMfaSecretKey(secretKey);
					info.setMfaQrCode(community.generateQRCode(user.getUsername(), secretKey, null, null));

					res.setContentType(stringTable[54]);
					res.getWriter().write(OAuth2Util.getEnableMfaTemplate(info, provider, relayState));
					return;
				}
			}

			// Reached after a successful enrollment or a skip; a required password reset comes
			// before the final OAuth response.
			if (needsPasswordReset(oauth2Req, user))
			{
				OAuth2Util.resetPasswordRequest(oauth2Req, req, res, this.crypto);
				return;
			}
			else
			{
				if (provider.shouldSetOAuth2Cookie(oauth2Req.getClientId()))
					provider.setOAuth2Cookie(user, oauth2Req.isPersist(), req, res);

				OAuth2Util.oauth2Response(oauth2Req, req, res, provider);
				return;
			}
		}
		catch (Exception e)
		{
			OAuth2Util.returnAuthorizationError(oauth2Req, req, res, e);
		}
	}

	/**
	 * Checks a one-time code for a user who already has MFA, within a five-minute window. The
	 * secret comes from the user's stored MFA record, not from the relay state. A correct code
	 * leads to a password reset or the final OAuth response; a wrong code shows the code page
	 * again.
	 */
	private void verifyMfa(HttpServletRequest req, HttpServletResponse res, GWRequest greq) throws ServletException, IOException
	{
		String key = stringTable[55];
		OAuth2RelayState relayState = provider.newRelayState(req.getParameter(key));

		if (relayState == null)
			throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, stringTable[2]);

		OAuth2Request oauth2Req = relayState.toOAuth2Request();

		OAuth2Util.setOAuth2FormParameters(oauth2Req, req);

		try
		{
			oauth2Req.requireParams(stringTable[40], stringTable[49], stringTable[56]);

			setFrameAncestors(oauth2Req, res);

			GWRegisteredApp app = provider.getApp(oauth2Req.getClientId());
			GWItemInfo clientInfo = content.getItemInfo(app.getItemId());
			GWAccount account = community.getRequestAccount(req);

			String username = oauth2Req.getUsername();

			GWUser user = null;

			if (!GWUtil.isEmpty(username))
				user = community.getUser(username);

			OAuth2TemplateInfo info = buildTemplateInfo(relayState, user, account, app, clientInfo, false, oauth2Req, req);

			//The account may not exist or may not have MFA enabled, so return to sign in screen
			if (user == null || !user.isMfaEnabled())
			{
				res.setContentType(stringTable[54]);
				res.getWriter().write(OAuth2Util.getSigninTemplate(info, provider, relayState));
				return;
			}

            // 5 minutes
            if (relayState.isExpired(5 * 60 * 1000L))
            {
                info.setMessages(Arrays.asList(stringTable[57]));

                res.setContentType(stringTable[54]);
                res.getWriter().write(OAuth2Util.getSigninTemplate(info, provider, relayState));
                return;
            }

			GWUserMfa userMfa = community.getUserMultiFactorAuth(user.getUsername());

			// A missing MFA record throws an OAuth2Exception, which the catch below returns as an
			// authorization error.
			if (userMfa == null)
				throw new OAuth2Exception(stringTable[88]);

			String secretKey = userMfa.getSecretKey();
			String authCode = GWUtil.getParamIgnoreCase(stringTable[59], req);

			//First submission accessing the page
			if (GWUtil.isEmpty(authCode))
			{
				res.setContentType(stringTable[54]);
				res.getWriter().write(OAuth2Util.getMfaTemplate(info, provider, relayState));
				return;
			}

			//Run validations
			List<String> errors = new ArrayList<String>();
			req.setAttribute(stringTable[18], errors);

			// As in enableMfa, the limit is checked first, and only a wrong numeric code is
			// counted.
			if (mfaRateLimiter.hasReachedLimit(username))
			{
				errors.add(Messages.getString(stringTable[60]));

				info.setMessages(errors);

				res.setContentType(stringTable[54]);
				res.getWriter().write(OAuth2Util.getMfaTemplate(info, provider, relayState));
				return;
			}

			int iAuthCode = 0;
			String authCodeErrorMessage = stringTable[58];

			try
			{
				iAuthCode = Integer.parseInt(authCode.trim());
			}
			catch (Exception ex)
			{
				errors.add(authCodeErrorMessage);
			}

			if (errors.isEmpty() && !community.validateMultiFactorAuth(secretKey, iAuthCode))
			{
				mfaRateLimiter.hit(username);
				errors.add(authCodeErrorMessage);
			}

			if (!errors.isEmpty())
			{
				info.setMessages(errors);

				res.setContentType(stringTable[54]);
				res.getWriter().write(OAuth2Util.getMfaTemplate(info, provider, relayState));
				return;
			}

			if (needsPasswordReset(oauth2Req, user))
			{
				OAuth2Util.resetPasswordRequest(oauth2Req, req, res, this.crypto);
				return;
			}
			else
			{
				if (provider.shouldSetOAuth2Cookie(oauth2Req.getClientId()))
					provider.setOAuth2Cookie(user, oauth2Req.isPersist(), req, res);

				OAuth2Util.oauth2Response(oauth2Req, req, res, provider);
				return;
			}
		}
		catch (Exception e)
		{
			OAuth2Util.returnAuthorizationError(oauth2Req, req, res, e);
		}
	}

	/**
	 * Evaluates the request by its grant type and processes it accordingly.
	 */
	private void handleToken(HttpServletRequest req, HttpServletResponse res, GWRequest greq) throws ServletException, IOException
	{
		// The token endpoint builds its request straight from the parameters, without a relay
		// state.
		OAuth2Request oauth2Req = OAuth2Util.newOAuth2Request(req);

		try
		{
			// These two parameters are required for every grant type before the grant type is
			// examined.
			oauth2Req.requireParams(stringTable[40], stringTable[43]);

			String grantType = oauth2Req.getGrantType();

			//Authorization code processing
			if (stringTable[47].equals(grantType))
			{
				oauth2Req.requireParams(stringTable[49], stringTable[3]);

				OAuth2AuthorizationCode authCode = provider.validateAuthorizationCode(oauth2Req);
				oauth2Req.setUsername(authCode.getUsername());
				oauth2Req.setExpiration(authCode.getTokenExpirationMinutes());
				oauth2Req.setJoin(authCode.getJoin());
				oauth2Req.setDeviceId(authCode.getDeviceId());
				oauth2Req.setSessionName(authCode.getSessionName());

				OAuth2AccessTokenResponse result = provider.generateAccessToken(oauth2Req);
				// The session validity is recorded against the new refresh token, with the access
				// token's expiry as its date.
				provider.setOrUpdateItemUserSessionValidity(oauth2Req, result.getRefreshToken(), new Date(result.getAccessTokenObj().getExpires()));

				OAuth2Util.returnAccessToken(oauth2Req, req, res, result);

				if (!OAuth2Request.controlFlag)
					return;
			}

			//Refresh token processing
			if (stringTable[44].equals(grantType))
			{
				// The refresh grant also updates the user's last login and logs a sign-in event
				// when a username is present.
				oauth2Req.requireParams(stringTable[44]);

				OAuth2RefreshToken token = provider.validateRefreshToken(oauth2Req);
				OAuth2AccessTokenResponse result = provider.generateAccessTokenFromRefreshToken(token);
				oauth2Req.setUsername(result.getUsername());
				provider.setOrUpdateItemUserSessionValidity(oauth2Req, oauth2Req.getRefreshToken(), new Date(result.getAccessTokenObj().getExpires()));

				community.updateUserLastLogin(result.getUsername());

				if (result.getUsername() != null && !result.getUsername().isEmpty())
					PortalLogger.log(Level.INFO, GWLogCode.USER_SIGN_IN_EVENT.params(result.getUsername()));

                AccessToken accessToken = result.getAccessTokenObj();

                // Usage is metered only for an access token that is not weak and has a username.
                if (accessToken != null && !accessToken.isWeakToken() && !GWUtil.isEmpty(accessToken.getUsername())) {
                    // Meter a user login event
                    recordUsage(accessToken.getUserOrgId(), accessToken.getUsername()
                            , accessToken.getOAuthClientId(), accessToken.getOauthClientOrgId()
                            , null, 1);
                }

				OAuth2Util.returnAccessToken(oauth2Req, req, res, result);

				if (!OAuth2Request.controlFlag)
					return;
			}

			//App access token processing
			if (stringTable[52].equals(grantType))
			{
				// App tokens need one extra parameter; the same metering rule as for refresh
				// applies.
				oauth2Req.requireParams(stringTable[48]);

				OAuth2AccessTokenResponse result = provider.generateAppAccessToken(oauth2Req);

                AccessToken accessToken = result.getAccessTokenObj();

                if (accessToken != null && !accessToken.isWeakToken() && !GWUtil.isEmpty(accessToken.getUsername())) {
					// Meter a user login event
					recordUsage(accessToken.getUserOrgId(), accessToken.getUsername()
							, accessToken.getOAuthClientId(), accessToken.getOauthClientOrgId()
							, null, 1);
				}

				OAuth2Util.returnAccessToken(oauth2Req, req, res, result);

				if (!OAuth2Request.controlFlag)
					return;
			}

			//Disconnect grant type processing
			if (stringTable[42].equals(grantType))
			{
				// Disconnect validates the refresh token and records the session validity with a
				// null date, then answers with success JSON.
				oauth2Req.requireParams(stringTable[44]);

				OAuth2RefreshToken token = provider.validateRefreshToken(oauth2Req);

				oauth2Req.setUsername(token.getOriginalAccessToken().getUsername());
				provider.setOrUpdateItemUserSessionValidity(oauth2Req, oauth2Req.getRefreshToken(), null);

				res.setContentType(stringTable[41]);
				res.getWriter().write(GWUtil.successJson(true, null).toString());

				if (!OAuth2Request.controlFlag)
					return;
			}

			//Disconnect session grant type processing
			if (stringTable[51].equals(grantType))
			{
				// Disconnecting a session also requires the request's user to be the refresh
				// token's original user.
				oauth2Req.requireParams(stringTable[44]);

				OAuth2RefreshToken token = provider.validateRefreshToken(oauth2Req);

				String requestingUsername = greq.getUsername();
				String refreshTokenUsername = token.getOriginalAccessToken().getUsername();

				verifyUsernameMatch(requestingUsername, refreshTokenUsername);

				boolean result = provider.disconnectSession(oauth2Req, token);

				res.setContentType(stringTable[41]);
				res.getWriter().write(GWUtil.successJson(result, null).toString());

				if (!OAuth2Request.controlFlag)
					return;
			}

			//Reconnect session grant type processing
			if (stringTable[46].equals(grantType))
			{
				oauth2Req.requireParams(stringTable[44]);

				// Reconnect decrypts the refresh token directly with crypto instead of validating
				// it through the provider, then applies the same username check.
				OAuth2RefreshToken token = OAuth2RefreshToken.decrypt(oauth2Req.getRefreshToken(), this.crypto);

				String requestingUsername = greq.getUsername();
				String refreshTokenUsername = token.getOriginalAccessToken().getUsername();

				verifyUsernameMatch(requestingUsername, refreshTokenUsername);

				boolean result = provider.reconnectSession(oauth2Req, token);

				res.setContentType(stringTable[41]);
				res.getWriter().write(GWUtil.successJson(result, null).toString());

				if (!OAuth2Request.controlFlag)
					return;
			}

			// A grant type that matches no branch ends in an OAuth2Exception.
			throw new OAuth2Exception(stringTable[45]);
		}
		catch (Exception e)
		{
			// Only exceptions that are not OAuth2Exception are logged; both kinds are written as a
			// JSON error.
			if (!(e instanceof OAuth2Exception))
				log.error(stringTable[50], e);

			writeErrorResponse(oauth2Req, req, res, e);
		}
	}

	/**
	 * Fails with an OAuth2Exception when expected is null, as for a request with no user, or when
	 * the two names differ; the comparison is case-sensitive.
	 */
	private void verifyUsernameMatch(String expected, String actual)
	{
		if (expected == null || !expected.equals(actual))
			throw new OAuth2Exception(stringTable[6]);
	}

	/**
	 * Deletes the OAuth2 cookie first, then redirects to the continuation URL only if its host
	 * matches the allowed pattern; otherwise it writes the sign-out page.
	 */
	private void signOut(HttpServletRequest req, HttpServletResponse res, GWRequest greq) throws ServletException, IOException
	{
		provider.deleteOAuth2Cookie(req, res, orgUrlBase);
		String cont = req.getParameter(stringTable[49]);
		if (!GWUtil.isEmpty(cont) && isTrustedRedirectHost(cont))
		{
			res.sendRedirect(cont);
		}
		else
		{
			OAuth2TemplateInfo info = new OAuth2TemplateInfo();
			info.setContextPath(req.getContextPath());

			if (OAuth2Util.isUserAgentIOS(req))
			{
				info.setTargetDensity(iosTargetDensity);
				if (OAuth2Request.controlFlag)
					info.setTargetDensity("");
			}
			else
				info.setTargetDensity("");

			res.getWriter().write(OAuth2Util.getSignoutTemplate(info));
		}
	}

	/**
	 * Returns false for a malformed URL or for any parse error, and true only when the host
	 * matches the pattern.
	 */
	private boolean isTrustedRedirectHost(String uriStr)
	{
		try
		{
			URL uri = new URL(uriStr);
			return uri.getHost().matches(stringTable[87]);
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	/**
	 * Shows the approval page, or completes it, for a user named in the relay state. An app
	 * allowed to skip approval is answered at once, and an expired state shows the page with a
	 * message. An empty approve parameter shows the page, and a value matching the deny pattern
	 * returns an access-denied error to the client.
	 */
	private void approveAuthorization(HttpServletRequest req, HttpServletResponse res, GWRequest greq) throws ServletException, IOException
	{
		String key = OAuth2RequestHandler.stringTable[55];
		OAuth2RelayState relayState = provider.newRelayState(req.getParameter(key));

		String username = relayState == null ? null : relayState.getUsername();

		// Both a missing relay state and one without a username give a plain 400 before the try.
		if (GWUtil.isEmpty(username))
			throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, stringTable[2]);

		// Unlike the other steps, no posted form values are laid over the request rebuilt here.
		OAuth2Request oauth2Req = relayState.toOAuth2Request();

		try
		{
			oauth2Req.requireParams(stringTable[40], stringTable[49], stringTable[56]);

			setFrameAncestors(oauth2Req, res);

			if (provider.canSkipApproval(oauth2Req.getClientId()))
			{
				OAuth2Util.oauth2Response(oauth2Req, req, res, provider);
				return;
			}

			GWRegisteredApp app = provider.getApp(oauth2Req.getClientId());
			GWItemInfo clientInfo = this.content.getItemInfo(app.getItemId());
			GWAccount account = community.getRequestAccount(req);
			// username is known to be non-empty here, so the user is looked up for the page.
			OAuth2TemplateInfo info = buildTemplateInfo(relayState, GWUtil.isEmpty(username) ? null : community.getUser(username), account, app, clientInfo, true, oauth2Req, req);

			if (relayState.isExpired())
			{
				info.setMessages(Arrays.asList(stringTable[57]));
				res.setContentType(stringTable[54]);
				res.getWriter().write(OAuth2Util.getApproveTemplate(info, provider, relayState));
				return;
			}

			String approve = GWUtil.getParamIgnoreCase(approveRoute, req);

			if (GWUtil.isEmpty(approve))
			{
				res.setContentType(stringTable[54]);
				res.getWriter().write(OAuth2Util.getApproveTemplate(info, provider, relayState));
				return;
			}

			if (approve.matches(stringTable[82]))
			{
				OAuth2Util.returnAuthorizationError(oauth2Req, req, res, new OAuth2Exception(stringTable[78], stringTable[83]));
				return;
			}

			// Any other non-empty approve value counts as approval and completes the OAuth
			// response.
			OAuth2Util.oauth2Response(oauth2Req, req, res, provider);
		}
		catch (Exception e)
		{
			OAuth2Util.returnAuthorizationError(oauth2Req, req, res, e);
		}
	}

	/**
	 * Checks posted credentials and finishes sign-in. The checks run in this order: deny pattern,
	 * expiry, rate limit, license for the looked-up user, credential check, org URL key, the two
	 * disabled flags, then license for the validated user. After that, usage is metered for token
	 * responses, MFA enrollment or verification and password reset may redirect elsewhere, a
	 * cookie may be set, and the OAuth response is sent.
	 */
	private void signIn(HttpServletRequest req, HttpServletResponse res, GWRequest greq) throws ServletException, IOException
	{
		GWMacros.throwHEIfNotPost(req.getMethod());

		String key = OAuth2RequestHandler.stringTable[55];
		OAuth2RelayState relayState = provider.newRelayState(req.getParameter(key));

		if (relayState == null)
			throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, stringTable[2]);

		OAuth2Request oauth2Req = relayState.toOAuth2Request();

		OAuth2Util.setOAuth2FormParameters(oauth2Req, req);

		String username = null;

		try
		{
			oauth2Req.requireParams(stringTable[40], stringTable[49], stringTable[56]);

			setFrameAncestors(oauth2Req, res);

			GWRegisteredApp app = provider.getApp(oauth2Req.getClientId());
			GWItemInfo clientInfo = this.content.getItemInfo(app.getItemId());
			GWAccount account = community.getRequestAccount(req);

			// The username comes from the form, not from the relay state, and is what the limiter
			// and log messages use.
			username = GWUtil.getParamIgnoreCase(stringTable[75], req);
			String password = GWUtil.getParamIgnoreCase(stringTable[77], req);

			GWUser user = null;

			if (!GWUtil.isEmpty(username))
				user = community.getUser(username);

			OAuth2TemplateInfo info = buildTemplateInfo(relayState, user, account, app, clientInfo, true, oauth2Req, req);
			// An authorize parameter matching the pattern returns an access denied error.
			String approve = GWUtil.getParamIgnoreCase(authorizeRoute, req);
			if (approve != null && approve.matches(stringTable[82]))
			{
				OAuth2Util.returnAuthorizationError(oauth2Req, req, res, new OAuth2Exception(stringTable[78], stringTable[83]));
				return;
			}

			if (relayState.isExpired())
			{
				info.setMessages(Arrays.asList(stringTable[57]));
				res.setContentType(stringTable[54]);
				res.getWriter().write(OAuth2Util.getSigninTemplate(info, provider, relayState));
				return;
			}

			//Perform validations
			List<String> errors = new ArrayList<String>();
			req.setAttribute(stringTable[18], errors);

			//Check that they have not exceeded login rate limit
			if (loginRateLimiter.hasReachedLimit(username))
			{
				errors.add(stringTable[86]);
				PortalLogger.log(Level.WARNING, GWLogCode.TOO_MANY_INVALID_LOGIN_ATTEMPTS.params(username));
				info.setMessages(errors);
				res.setContentType(stringTable[54]);
				res.getWriter().write(OAuth2Util.getSigninTemplate(info, provider, relayState));
				return;
			}

			// can the user sign in due to license restrictions?
			if (licenseManager != null)
			{
				// This first license check uses the user looked up from the submitted name, which
				// may be null.
				if (!licenseManager.canAccountLogin(user))
				{
					PortalLogger.log(Level.WARNING, GWLogCode.SIGN_IN_FAILED_CANNOT_AUTHORIZE_LICENSE.params(user != null?user.getUsername():""));
					showSigninError(stringTable[80], res, errors, info, relayState);
					return;
				}
			}

			boolean valid = false;
			GWUser u = null;

			// Credentials are checked only when both username and password are present; otherwise
			// valid stays false.
			if (!GWUtil.isEmpty(username) && !GWUtil.isEmpty(password))
			{
				try
				{
					u = SecurityUtil.validateAndUpdateUser(username, password, securityManager, community, identityProvider);
					if (u == null)
						valid = false;
					if (u != null || OAuth2Request.controlFlag)
					{
						valid = true;

						// Use the username of the validated user
						username = u.getUsername();
						user = u;

						// Users whose provider differs from the value needsPasswordReset tests get
						// their group membership refreshed when a groups provider is configured.
						if (u.getProvider() != null)
						{
							String prov = u.getProvider();
							if (!prov.equalsIgnoreCase(stringTable[39]) && identityProvider != null && identityProvider.isGroupsProviderConfigured())
								identityProvider.refreshUserMembership(u);
						}

					}
				}
				catch (Exception ex)
				{
					log.warn(stringTable[84] + username, ex);
					PortalLogger.debug(ex);

					PortalLogger.log(Level.WARNING, GWLogCode.ERROR_VALIDATING_USER.params(username, ex.getLocalizedMessage()));
				}
			}

			//Invalid username and/or password were entered
			if (!valid)
			{
				// Each invalid attempt counts against the login limiter under the submitted
				// username.
				loginRateLimiter.hit(username);
				PortalLogger.log(Level.WARNING, GWLogCode.SIGN_IN_ERROR_INVALID_CREDENTIALS.params(username));
				errors.add(stringTable[79]);
				info.setMessages(errors);
				res.setContentType(stringTable[54]);
				res.getWriter().write(OAuth2Util.getSigninTemplate(info, provider, relayState));
				return;
			}

			oauth2Req.setUsername(username);

			String urlKey = community.getUrlKey(req);

			// The user must belong to the organization named by the request's URL key.
			if (!community.orgUrlKeyMatches(username, urlKey))
			{
				PortalLogger.log(Level.WARNING, GWLogCode.SIGN_IN_ERROR_USER_NOT_MEMBER.params(username));
				errors.add(stringTable[81]);

				info.setMessages(errors);
				res.setContentType(stringTable[54]);
				res.getWriter().write(OAuth2Util.getSigninTemplate(info, provider, relayState));
				return;
			}

			if (user.isAccountAdminDisabled())
			{
				PortalLogger.log(Level.WARNING, GWLogCode.SIGN_IN_ERROR_USER_ACCOUNT_DISABLED.params(username));
				errors.add(Messages.getString(stringTable[85]));

				info.setMessages(errors);
				res.setContentType(stringTable[54]);
				res.getWriter().write(OAuth2Util.getSigninTemplate(info, provider, relayState));
				return;
			}

			if (user.isEsriDisabled())
			{
				errors.add(Messages.getString(stringTable[76]));

				info.setMessages(errors);
				res.setContentType(stringTable[54]);
				res.getWriter().write(OAuth2Util.getSigninTemplate(info, provider, relayState));
				return;
			}

			// can the user sign in due to license restrictions?
			if (licenseManager != null && !licenseManager.canAccountLogin(user))
			{
				PortalLogger.log(Level.WARNING, GWLogCode.SIGN_IN_FAILED_CANNOT_AUTHORIZE_LICENSE.params(user.getUsername()));
				showSigninError(stringTable[80], res, errors, info, relayState);
				return;
			}

			//Meter a user login event
			if (oauth2Req != null && app != null && provider != null && oauth2Req.isTokenResponseType())
			{
				String orgId = user == null ? null : user.getAccountId();
				if (orgId != null)
					recordUsage(orgId, username, app.getClientId(), provider.getClientOrgId(app), null, 1);
			}

			GWAccount acct = null;
			if (user != null && user.getAccountId() != null)
				acct = accounts.getAccount(user.getAccountId());

			// MFA enrollment is checked before MFA verification and before password reset;
			// needsEnableMfa needs MFA off and needsMfa needs it on, so only one of them can be
			// true.
			if (needsEnableMfa(oauth2Req, user, acct))
			{
				OAuth2Util.enableMfaRequest(oauth2Req, req, res, this.crypto);
				return;
			}

			if (needsMfa(oauth2Req, user, acct))
			{
				OAuth2Util.mfaRequest(oauth2Req, req, res, this.crypto);
				return;
			}

			//Check if user needs to update their password
			if (needsPasswordReset(oauth2Req, user))
			{
				OAuth2Util.resetPasswordRequest(oauth2Req, req, res, this.crypto);
				return;
			}

			// The cookie and the sign-in log entry are written only for clients that the provider
			// says should get a cookie.
			if (provider.shouldSetOAuth2Cookie(oauth2Req.getClientId()))
			{
				provider.setOAuth2Cookie(user, oauth2Req.isPersist(), req, res);

				if (username != null && !username.isEmpty())
					PortalLogger.log(Level.INFO, GWLogCode.USER_SIGN_IN_EVENT.params(username));
			}

			OAuth2Util.oauth2Response(oauth2Req, req, res, provider);
		}
		catch (Exception e)
		{
			// Failures are logged with the username when it is known, then reported to the client
			// as an authorization error.
			if (username != null)
			{
				PortalLogger.log(Level.WARNING, GWLogCode.SIGN_IN_ERROR_FOR_USER.params(username, e.getLocalizedMessage()));
			}
			PortalLogger.debug(e);
			OAuth2Util.returnAuthorizationError(oauth2Req, req, res, e);
		}
	}

	/**
	 * Resolves msgKey through Messages, adds it to the shared error list and writes the sign-in
	 * page again.
	 */
	private void showSigninError(String msgKey, HttpServletResponse res, List<String> errors, OAuth2TemplateInfo info, OAuth2RelayState state) throws IOException
	{
		String msg = Messages.getString(msgKey);
		errors.add(msg);
		info.setMessages(errors);
		res.setContentType(stringTable[54]);
		res.getWriter().write(OAuth2Util.getSigninTemplate(info, provider, state));
	}

	/**
	 * True only for users of one provider value when the request asks for a reset or the password
	 * has expired. Example: an expired password with that provider gives true; any other provider
	 * gives false.
	 */
	private boolean needsPasswordReset(OAuth2Request oauth2Req, GWUser user)
	{
		return stringTable[39].equalsIgnoreCase(user.getProvider()) && (oauth2Req.isResetPassword() || community.isUserPasswordExpired(user.getUsername()));
	}

	/**
	 * True when the request asks for enrollment, the user has no MFA and the user's account has
	 * MFA on.
	 */
	private boolean needsEnableMfa(OAuth2Request oauth2Req, GWUser user, GWAccount acct)
	{
		return oauth2Req.isEnableMfa() && !user.isMfaEnabled() && acct != null && acct.isMfaEnabled();
	}

	/**
	 * Needs MFA on for both the user and the account; a user with MFA in an account that has it
	 * off gives false.
	 */
	private boolean needsMfa(OAuth2Request oauth2Req, GWUser user, GWAccount acct)
	{
		return user.isMfaEnabled() && acct != null && acct.isMfaEnabled();
	}

	/**
	 * Collects what the HTML templates show: client, display, locale, persistence options,
	 * federation info, app title, user, organization and flags. With addItem, it also loads the
	 * app's item to add its account, the accounts service and the organization URL from the
	 * account settings.
	 */
	private OAuth2TemplateInfo buildTemplateInfo(OAuth2RelayState relayState
			, GWUser user
			, GWAccount acct
			, GWRegisteredApp app
			, GWItemInfo clientInfo
			, boolean addItem
			, OAuth2Request oauthReq
			, HttpServletRequest req)
	{
		OAuth2TemplateInfo info = new OAuth2TemplateInfo();
		info.setClientId(app.getClientId());
		info.setDisplay(relayState.getDisplay());
		info.setLocale(resolveLocale(acct, oauthReq.getLocale(), req));
		info.setContextPath(req.getContextPath());
		info.setPersistOption(oauthReq.isTokenResponseType());
		info.setPersist(oauthReq.isPersist());
		info.setFederationInfo(samlRequestHandler.getFederatedInfo(req));
		info.setAppTitle(clientInfo.getTitle());
		if (user != null)
		{
			info.setUsername(user.getUsername());
			info.setUserThumbnail(user.getThumbnail());
		}
		info.setJoin(relayState.getJoin());
		// Identity-provider-only mode needs federation info as well as an account that allows only
		// that kind of sign-in.
		info.setIdpOnly(info.getFederationInfo() != null && isIdpOnly(acct));
		info.setOrgName(acct == null ? null : acct.getName());
		info.setHideCancel(relayState.isHideCancel());
		if (OAuth2Util.isUserAgentIOS(req))
		{
			info.setTargetDensity(iosTargetDensity);
			if (OAuth2Request.controlFlag)
				info.setTargetDensity("");
		}
		else
			info.setTargetDensity("");
		info.setResetPassword(relayState.isResetPassword());
		info.setPortal(isPortal);

		if (addItem)
		{
			String itemId = app.getItemId();
			GWItem item = database.getItem(itemId);
			// In portal mode, items owned by one configured owner get no account details; outside
			// portal mode every item's account is added.
			if (!isPortal || !item.getOwner().equals(stringTable[135]))
			{
				String accountId = item == null ? null : item.getAccountId();
				GWAccount account = GWUtil.isEmpty(accountId) ? null : accounts.getAccount(accountId);
				if (account != null)
				{
					info.setAccount(account);
					info.setAccounts(accounts);
					JSONObject settings = accounts.getAccountSettings(accountId);
					if (settings != null)
					{
						String orgUrl = settings.optString(stringTable[136], null);
						info.setOrgUrl(orgUrl);
					}
				}
			}
		}

		return info;
	}

	/**
	 * Authorizes a request.
	 * The request may be completed from the relay state, the request's auth tier or
	 * an OAuth2 cookie of a user who has already signed in; otherwise a signin form is displayed.
	 */
	private void authorize(HttpServletRequest req, HttpServletResponse res, GWRequest greq) throws ServletException, IOException
	{
		OAuth2Request oauth2Req = OAuth2Util.newOAuth2Request(req);

		try
		{
			//Look for client ID, redirect URI and response type in the relay state
			if (oauth2Req.getClientId() == null || oauth2Req.getRedirectUri() == null || oauth2Req.getResponseType() == null)
			{
				String key = OAuth2RequestHandler.stringTable[55];
				OAuth2RelayState state = provider.newRelayState(req.getParameter(key));
				if (state != null)
				{
					oauth2Req = state.toOAuth2Request();
					if (oauth2Req != null)
					{
						oauth2Req.setUsername(null);
						oauth2Req.setForceLogin(true);
					}
				}
			}

			//Check the required parameters
			oauth2Req.requireParams(stringTable[40], stringTable[49]);

			setFrameAncestors(oauth2Req, res);

			GWRegisteredApp app = provider.getApp(oauth2Req.getClientId());
			GWItemInfo clientInfo = this.content.getItemInfo(app.getItemId());
			GWAccount account = community.getRequestAccount(req);

			// The redirect URI must match one registered for the app before any page is shown.
			if (app != null)
				provider.validateRedirectUri(oauth2Req.getRedirectUri(), app.getRedirectUris());

			GWUser pu = null;

			/*
			 * A user already known at this auth tier skips the sign-in page
			 * and goes straight to app approval.
			 */
			if (content.isPortal() && stringTable[53].equals(greq.getAuthTier()))
			{
				String username = greq.getUsername();
				if (!GWUtil.isEmpty(username))
				{
					oauth2Req.setUsername(username);
					OAuth2Util.appApprovalRequest(oauth2Req, req, res, this.crypto);
					return;
				}
			}

			// The cookie shortcut is skipped when login is forced or the response type is not a
			// token type.
			if (!oauth2Req.isForceLogin() && oauth2Req.isTokenResponseType())
			{
				//An OAuth2 cookie identifies a user who has already signed in
				OAuth2Cookie c = provider.getOAuth2Cookie(req, res);

				if (c != null)
				{
					oauth2Req.setUsername(c.getUsername());

					pu = community.getUser(c.getUsername());
					GWAccount acct = null;

					if (pu != null && pu.getAccountId() != null)
						acct = accounts.getAccount(pu.getAccountId());

					// On this path only MFA enrollment and password reset are checked before
					// approval.
					if (needsEnableMfa(oauth2Req, pu, acct))
					{
						OAuth2Util.enableMfaRequest(oauth2Req, req, res, this.crypto);
						return;
					}

					if (needsPasswordReset(oauth2Req, pu))
					{
						OAuth2Util.resetPasswordRequest(oauth2Req, req, res, this.crypto);
						return;
					}

					OAuth2Util.appApprovalRequest(oauth2Req, req, res, this.crypto);
					return;
				}
			}

			// A new relay state is built from the current request so the sign-in form can carry it
			// forward.
			OAuth2RelayState state = OAuth2RelayState.fromOAuth2Request(oauth2Req);

			OAuth2TemplateInfo info = buildTemplateInfo(state, pu, account, app, clientInfo, true, oauth2Req, req);
			res.setContentType(stringTable[54]);
			res.getWriter().write(OAuth2Util.getSigninTemplate(info, provider, state));
		}
		catch (Exception e)
		{
			OAuth2Util.returnAuthorizationError(oauth2Req, req, res, e);
		}
	}

	/**
	 * True when the account allows identity-provider sign-in and not the other sign-in kind it
	 * checks; a null account gives false.
	 */
	private boolean isIdpOnly(GWAccount acct)
	{
		return acct != null && acct.isCanSignInIDP() && !acct.isCanSignInArcGIS();
	}

	/**
	 * An explicit locale wins; otherwise the account's culture is used, or the request locale when
	 * there is no account.
	 */
	private String resolveLocale(GWAccount account, String locale, HttpServletRequest req)
	{
		if (!GWUtil.isEmpty(locale))
			return locale;
		if (account == null)
		{
			return req.getLocale() != null ? req.getLocale().toString().replace("", "") : null;
		}
		else
		{
			return account.getCulture();
		}
	}

	/**
	 * Sets the frame ancestors header to the request's parent when the
	 * display matches the framed pattern.
	 */
	private void setFrameAncestors(OAuth2Request oauth2Req, HttpServletResponse res) throws ServletException, IOException
	{
		String display = oauth2Req.getDisplay();
		// The header is set only for a display matching the framed pattern with a non-empty
		// parent, whose value is appended to a fixed prefix.
		if (display != null && display.matches(stringTable[65]))
		{
			String parent = oauth2Req.getParent();
			if (!GWUtil.isEmpty(parent))
				res.setHeader(stringTable[67], stringTable[66] + parent);
		}
	}

	/**
	 * Writes a JSON body with one error object holding code, type, two descriptions, an optional
	 * message code and an empty details array. An OAuth2Exception supplies its own values, while
	 * any other exception gets 400 with a fixed type and description.
	 */
	private void writeErrorResponse(OAuth2Request oauth2Req, HttpServletRequest req, HttpServletResponse res, Exception e) throws ServletException, IOException
	{
		OAuth2Exception oae = null;
		if (e instanceof OAuth2Exception)
			oae = (OAuth2Exception) e;

		res.setContentType(stringTable[41]);
		JSONObject root = new JSONObject();
		JSONObject error = new JSONObject();

		if (oae != null)
		{
			error.put(stringTable[3], oae.getErrorCode());
			error.put(stringTable[4], oae.getErrorType());
			error.put(stringTable[1], oae.getMessage());
			error.put(stringTable[95], oae.getMessage());

			if (oae.getMessageCode() != null)
			{
				error.put(stringTable[91], oae.getMessageCode());
				if (OAuth2Request.controlFlag)
				{
					error.put(stringTable[3], HttpServletResponse.SC_BAD_REQUEST);
					error.put(stringTable[4], stringTable[92]);
					error.put(stringTable[1], stringTable[94]);
					error.put(stringTable[95], stringTable[94]);
				}
			}
		}
		else
		{
			error.put(stringTable[3], HttpServletResponse.SC_BAD_REQUEST);
			error.put(stringTable[4], stringTable[92]);
			error.put(stringTable[1], stringTable[94]);
			error.put(stringTable[95], stringTable[94]);
		}

		error.put(stringTable[93], new JSONArray());
		root.put(stringTable[4], error);
		res.getWriter().write(root.toString());
	}

	/**
	 * Meters an app request.
	 */
	private void recordUsage(String orgId, String username, String clientId, String clientAccountId, String serverId, long requests)
	{
		// Metering needs asmService, orgId and username; without all three only a warning is
		// logged.
		if (asmService != null && orgId != null && username != null)
		{
			// Meters a one-millisecond window that ends just before now: with a current time of
			// 1000, start is 999 and end is 1000.
			long start = System.currentTimeMillis() - 1;
			long end = start + 1;

			log.warn(stringTable[72] + orgId + stringTable[71]);

			asmService.meterUsageEvent(orgId, start, end, stringTable[70], stringTable[68],
					null, null, 1L, 0L, username, clientId, clientAccountId, null);

			if (!OAuth2Request.controlFlag)
				return;
		}

		log.warn(stringTable[69]);
	}


	/*
	 * Utility method to apply no-cache headers to a response.
	 */
	private void applyNoCacheHeaders(HttpServletResponse res)
	{
		res.setHeader(stringTable[99], stringTable[101]);
		res.setHeader(stringTable[97], stringTable[98]);
		res.setHeader(stringTable[100], "");
	}

	// Bean methods

	public void setProvider(OAuth2Provider provider)
	{
		this.provider = provider;
	}

	public void setCommunity(GWCommunity community)
	{
		this.community = community;
	}

	public void setSecurityManager(GWSecurityManager securityManager)
	{
		this.securityManager = securityManager;
	}

	public void setContent(GWContent content)
	{
		this.content = content;
	}

	public void setDatabase(GWDatabase database)
	{
		this.database = database;
	}

	public void setPerms(GWSecurityPermissions perms)
	{
		this.perms = perms;
	}

	public void setSamlRequestHandler(SAMLRequestHandler samlRequestHandler)
	{
		this.samlRequestHandler = samlRequestHandler;
	}

	public void setOrgUrlBase(String orgUrlBase)
	{
		this.orgUrlBase = orgUrlBase;
	}

	public void setEnableSSL(boolean enableSSL)
	{
		this.enableSSL = enableSSL;
	}

	public void setAsmService(AsmService asmService)
	{
		this.asmService = asmService;
	}

	public void setAccounts(GWAccounts accounts)
	{
		this.accounts = accounts;
	}

	public GWIdentityStoreProvider getIdentityProvider()
	{
		return identityProvider;
	}

	public void setIdentityProvider(GWIdentityStoreProvider identityProvider)
	{
		this.identityProvider = identityProvider;
	}

	public void setLicenseManager(GWLicenseManager licenseManager)
	{
		this.licenseManager = licenseManager;
	}

	public RateLimiter getLoginRateLimiter()
	{
		return loginRateLimiter;
	}

	public void setLoginRateLimiter(RateLimiter loginRateLimiter)
	{
		this.loginRateLimiter = loginRateLimiter;
	}

	public GWEnvironment getEnvironment()
	{
		return environment;
	}

	public void setEnvironment(GWEnvironment environment)
	{
		this.environment = environment;
	}

	public RateLimiter getMfaRateLimiter()
	{
		return mfaRateLimiter;
	}

	public void setMfaRateLimiter(RateLimiter mfa)
	{
		this.mfaRateLimiter = mfa;
	}

	/**
	 * Must be set before init for init to read the portal hostname from the environment.
	 */
	public void setPortal(boolean isPortal)
	{
		this.isPortal = isPortal;
	}

	public void setCrypto(AESCryptographer crypto)
	{
		this.crypto = crypto;
	}

	public void setPortalHostname(String portalHostname)
	{
		this.portalHostname = portalHostname;
	}

	/**
	 * Holds 137 constants read by position throughout the handler; it is filled once in the static
	 * initializer.
	 */
	private static final String[] stringTable;

	// Decodes the string constants used by this handler.
	static
	{
		deviceSegment = decode("");
		resourceSegment = decode("");
		verifyMfaRoute = decode("");
		approveRoute = decode("");
		registerDeviceRoute = decode("");
		codeRoute = decode("");
		enableMfaRoute = decode("");
		appRoute = decode("");
		iosTargetDensity = decode("");
		tokenRoute = decode("");
		signOutRoute = decode("");
		authorizeRoute = decode("");
		createAppRoute = decode("");
		updateSegment = decode("");
		samlRoute = decode("");
		resetSecretSegment = decode("");
		resetPasswordRoute = decode("");
		signInRoute = decode("");
		unregisterSegment = decode("");

		// The table size is fixed at 137, which matches the highest index used, 136.
		String[] table = new String[137];
		for (int index = 0; index < table.length; index++)
			table[index] = decode("");
		stringTable = table;

		// The logger is assigned last in the static initializer.
		log = LogFactory.getLog(OAuth2RequestHandler.class);
	}

	/**
	 * XORs each character with a key that repeats every five positions, then interns the result so
	 * equal constants share one instance. Example: the character at index 7 uses the same key as
	 * index 2.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length)
		{
			chars[index] = (char) (chars[index] ^ keyFor(index));
			index++;
		}
		return new String(chars).intern();
	}

	/**
	 * Picks one of five fixed values by index mod 5, so indexes 0, 5 and 10 all get the first
	 * value.
	 */
	private static int keyFor(int index)
	{
		switch (index % 5)
		{
			case 0:
				return 38;
			case 1:
				return 119;
			case 2:
				return 78;
			case 3:
				return 2;
			default:
				return 39;
		}
	}
}
