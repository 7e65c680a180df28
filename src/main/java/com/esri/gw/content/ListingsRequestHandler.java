package com.esri.gw.content;

import com.esri.gw.GWFormat;
import com.esri.gw.GWLicenseManager;
import com.esri.gw.GWRequest;
import com.esri.gw.GWRequestHandler;
import com.esri.gw.HttpException;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.async.messages.SendMarketplaceEmailsMessage;
import com.esri.gw.async.messages.SendMarketplaceEmailsMessage.EmailType;
import com.esri.gw.broadcast.JobMessageBroadcaster;
import com.esri.gw.community.GWCommunity;
import com.esri.gw.data.GWAccessor;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWAccountFileResource;
import com.esri.gw.data.GWComment;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemInfo;
import com.esri.gw.data.GWItemOrgEntitlements;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWItemProvisionStatus;
import com.esri.gw.data.GWItemProvisionUserEntitlements;
import com.esri.gw.data.GWItemUserEntitlements;
import com.esri.gw.data.GWItemUserEntitlementsParam;
import com.esri.gw.data.GWItemUserLicensesResponse;
import com.esri.gw.data.GWItemUserSession;
import com.esri.gw.data.GWItemUserSessionsResponse;
import com.esri.gw.data.GWListing;
import com.esri.gw.data.GWListingAccess;
import com.esri.gw.data.GWListingCustomers;
import com.esri.gw.data.GWListingLicenseByType;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.search.GWListingSearchOptions;
import com.esri.gw.search.GWSearch;
import com.esri.gw.search.GWSearchResults;
import com.esri.gw.security.GWSecurityPermissions;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.HttpCacheUtil;
import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.ReadWriteUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListingsRequestHandler implements GWRequestHandler {
	public static final String NAME = "";

	//XOR key of the main string table
	private static final int[] TEXT_KEY = {68, 73, 48, 64, 62};

	private static final String[] SEGMENT_TEXT = decode(TEXT_KEY,
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "");

	private static final String interestSegment = SEGMENT_TEXT[16];
	private static final String purchaseSegment = SEGMENT_TEXT[15];
	private static final String trialSegment = SEGMENT_TEXT[10];
	private static final String kindSegment = SEGMENT_TEXT[14];
	private static final String entitlementsSegment = SEGMENT_TEXT[12];
	private static final String userEntitlementsSegment = SEGMENT_TEXT[5];
	private static final String orgEntitlementsSegment = SEGMENT_TEXT[1];
    private static final String resourceSegment = SEGMENT_TEXT[6];
    private static final String commentsSegment = SEGMENT_TEXT[8];
    private static final String deleteProvisionSegment = SEGMENT_TEXT[3];
    private static final String infoFileSegment = SEGMENT_TEXT[11];
    private static final String userSegment = SEGMENT_TEXT[4];
    private static final String licensesSegment = SEGMENT_TEXT[9];
    private static final String customersSegment = SEGMENT_TEXT[0];
    private static final String unProvisionInterestSegment = SEGMENT_TEXT[13];
    private static final String sessionsSegment = SEGMENT_TEXT[2];
    private static final String terminateSessionSegment = SEGMENT_TEXT[7];

	private static final String[] TEXT = decode(TEXT_KEY,
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "");

	private static final String[] FIRST_ENTITLEMENT_TEXT = decode(new int[] {26, 7, 95, 38, 13},
			"", "", "", "", "", "");

	private static final Map<String, String> firstEntitlementLabels = new HashMap<String, String>() {{
		put(FIRST_ENTITLEMENT_TEXT[2], FIRST_ENTITLEMENT_TEXT[4]);
		put(FIRST_ENTITLEMENT_TEXT[1], FIRST_ENTITLEMENT_TEXT[5]);
		put(FIRST_ENTITLEMENT_TEXT[3], FIRST_ENTITLEMENT_TEXT[0]);
    }};

	private static final String[] ENTITLEMENT_TEXT = decode(new int[] {102, 92, 46, 83, 44},
			"", "", "", "", "", "", "", "", "", "", "", "");

	private static final Map<String, String> entitlementLabels = new HashMap<String, String>() {{
		put(ENTITLEMENT_TEXT[1], ENTITLEMENT_TEXT[9]);
		put(ENTITLEMENT_TEXT[11], ENTITLEMENT_TEXT[6]);
		put(ENTITLEMENT_TEXT[10], ENTITLEMENT_TEXT[8]);
		put(ENTITLEMENT_TEXT[3], ENTITLEMENT_TEXT[7]);
		put(ENTITLEMENT_TEXT[2], ENTITLEMENT_TEXT[5]);
		put(ENTITLEMENT_TEXT[4], ENTITLEMENT_TEXT[0]);
    }};

	protected GWContent content;
	protected GWDatabase database;
	protected GWCommunity community;
	protected GWSecurityPermissions perms;
	protected GWSearch search;
	protected GWAccounts accounts;
	protected JobMessageBroadcaster jobMessageBroadcaster;
	protected boolean enableSSL;
	protected GWLicenseManager licenseManager;

	protected boolean disableProvisioningEntitlements;

	/**
	 * XOR-decodes each string with the repeating key and interns the result.
	 */
	private static String[] decode(int[] key, String... encoded) {
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				chars[pos] = (char) (chars[pos] ^ key[pos % key.length]);
			}
			decoded[index] = new String(chars).intern();
		}
		return decoded;
	}
	
	@Override
	public void init() {
		//NOP
	}


	@Override
	public void service(HttpServletRequest request,
			HttpServletResponse response, GWRequest gmwRequest) throws ServletException, IOException {

		//get access object
		GWAccessor access = community.getRequestAccessor(request, gmwRequest);
		GWUser user = null;
		if (access != null) {
			user = access.getUser();
			if (user == null) {
				//no user, let's assume this is a request from a registered app instead
				GWRegisteredApp app = access.getApp();
				if (app != null) {
					//get app's item
					GWItem appItem = database.getItem(app.getItemId());
					if (appItem != null) {
						//retrieve its owner as the user
						user = database.getUser(appItem.getOwner());
					}

				}
			}
		}

		List<String> tokens = gmwRequest.getUriTokens();
		if (!tokens.isEmpty()) {
			String itemId = tokens.remove(0);
			
			//retrieve item and listing
			GWListingResource listingResource = content.getListingByItemId(itemId);

			GWMacros.throwInvalidUrlHE(listingResource == null);

			//set listing in request
			request.setAttribute(TEXT[70], listingResource);

			GWItem item = listingResource.getItem();

			//ensure user can access listing
			GWListingAccess listingAccess = listingResource.getItemInfo().getListing().getAccess();
			GWMacros.throwForbiddenHE(listingAccess != GWListingAccess.PUBLIC &&
					!perms.canAdministerOrHasPrivileges(user, item, TEXT[69]));


			if (tokens.isEmpty()) {
				showListing(request, response, gmwRequest, listingResource, user);
				return;
	
			} else {
				String segment = tokens.remove(0);

				if(segment.equalsIgnoreCase(infoFileSegment)) {
					GWMacros.throwInvalidUrlHE(tokens.isEmpty());
					
					String resource = GWUtil.join(tokens, "");
					
					downloadItemInfoFile(request, response, gmwRequest, listingResource, user, resource);
					return;
					

				} else if(segment.equalsIgnoreCase(resourceSegment)) {
					GWMacros.throwInvalidUrlHE(tokens.isEmpty());
					
					String resource = GWUtil.join(tokens, "");
					
					downloadAccountResource(request, response, gmwRequest, listingResource, user, resource);
					return;					

				} else if (segment.equalsIgnoreCase(commentsSegment)) {
					showComments(request, response, gmwRequest, listingResource, user);
					return;
					
				} else if (segment.equalsIgnoreCase(interestSegment)) {
					//ensure listing is public
					GWMacros.throwInvalidUrlHE(listingAccess != GWListingAccess.PUBLIC);

					//redirect to login if not logged in and not json format
					if (GWMacros.throwHEIfJsonRedirectLoginIfHtml(request, response, user == null, gmwRequest.getFormat())) {
						return;
					}								
					provisionInterest(request, response, gmwRequest, listingResource, user);
					return;
				
					
				} else if (segment.equalsIgnoreCase(trialSegment)) {
					//ensure listing is public
					GWMacros.throwInvalidUrlHE(listingAccess != GWListingAccess.PUBLIC);

					//redirect to login if not logged in and not json format
					if (GWMacros.throwHEIfJsonRedirectLoginIfHtml(request, response, user == null, gmwRequest.getFormat())) {
						return;
					}								
					provisionTrial(request, response, gmwRequest, listingResource, user);
					return;
					
					
				} else if (segment.equalsIgnoreCase(purchaseSegment)) {
					//ensure listing is public
					GWMacros.throwInvalidUrlHE(listingAccess != GWListingAccess.PUBLIC);

					//redirect to login if not logged in and not json format
					if (GWMacros.throwHEIfJsonRedirectLoginIfHtml(request, response, user == null, gmwRequest.getFormat())) {
						return;
					}								
					purchaseProvision(request, response, gmwRequest, listingResource, user);
					return;
					

				} else if (segment.equalsIgnoreCase(orgEntitlementsSegment)) {

					//ensure listing is public
					//only admins can administer entitlements
					GWMacros.throwInvalidUrlHE(listingAccess != GWListingAccess.PUBLIC);
					GWMacros.throwForbiddenHE(!perms.canAdminister(user, item));
					
					//redirect to login if not logged in and not json format
					if (GWMacros.throwHEIfJsonRedirectLoginIfHtml(request, response, user == null, gmwRequest.getFormat())) {
						return;
					}								
					provisionOrgEntitlements(request, response, gmwRequest, listingResource, user);
					return;


				} else if (segment.equalsIgnoreCase(userEntitlementsSegment)) {
					
					//ensure listing is public
					GWMacros.throwInvalidUrlHE(listingAccess != GWListingAccess.PUBLIC);
					
					//redirect to login if not logged in and not json format
					if (GWMacros.throwHEIfJsonRedirectLoginIfHtml(request, response, user == null, gmwRequest.getFormat())) {
						return;
					}								
					provisionUserEntitlements(request, response, gmwRequest, listingResource, user);
					return;

				} else if (segment.equalsIgnoreCase(entitlementsSegment)) {
					//ensure listing is public
					GWMacros.throwInvalidUrlHE(listingAccess != GWListingAccess.PUBLIC);
					
					//redirect to login if not logged in and not json format
					if (GWMacros.throwHEIfJsonRedirectLoginIfHtml(request, response, user == null, gmwRequest.getFormat())) {
						return;
					}								

					if (!tokens.isEmpty()) {
						//username
						handleUserEntitlements(request, response, gmwRequest, listingResource, user, tokens.remove(0), false);
						return;										

					} else {
						//get provisioned item entitlements for user
						showItemProvisionUserEntitlements(request, response, gmwRequest, listingResource, user);
						return;
					}
					

				} else if (segment.equalsIgnoreCase(terminateSessionSegment)) {
					//ensure listing is public
					GWMacros.throwInvalidUrlHE(listingAccess != GWListingAccess.PUBLIC);
					
					//redirect to login if not logged in and not json format
					if (GWMacros.throwHEIfJsonRedirectLoginIfHtml(request, response, user == null, gmwRequest.getFormat())) {
						return;
					}								
					terminateUserSession(request, response, gmwRequest, listingResource, user);
					return;
					
				} else if (segment.equalsIgnoreCase(userSegment)) {
					//ensure listing is public
					GWMacros.throwInvalidUrlHE(listingAccess != GWListingAccess.PUBLIC);
					
					//redirect to login if not logged in and not json format
					if (GWMacros.throwHEIfJsonRedirectLoginIfHtml(request, response, user == null, gmwRequest.getFormat())) {
						return;
					}								
					
					GWMacros.throwInvalidUrlHE(tokens.isEmpty());
					if (!tokens.isEmpty()) {
						String usr = tokens.remove(0);
						if (!tokens.isEmpty()) {
							segment = tokens.remove(0);

							if (segment.equalsIgnoreCase(sessionsSegment)) {
								listUserSessions(request, response, gmwRequest, listingResource, user, usr);
								return;
								
							}
						}
					}
					GWMacros.throwInvalidUrlHE(true);

					
				} else if (segment.equalsIgnoreCase(licensesSegment)) {
					//ensure listing is public
					GWMacros.throwInvalidUrlHE(listingAccess != GWListingAccess.PUBLIC);
					
					//redirect to login if not logged in and not json format
					if (GWMacros.throwHEIfJsonRedirectLoginIfHtml(request, response, user == null, gmwRequest.getFormat())) {
						return;
					}								
					handleUserEntitlements(request, response, gmwRequest, listingResource, user, user.getUsername(), true);
					return;

					
				} else if (segment.equalsIgnoreCase(customersSegment)) {
					
					//redirect to login if not logged in and not json format
					if (GWMacros.throwHEIfJsonRedirectLoginIfHtml(request, response, user == null, gmwRequest.getFormat())) {
						return;
					}											
					//only admins or privileged users can see the customers
					GWMacros.throwForbiddenHE(!perms.canAdministerOrHasPrivileges(user, item, TEXT[69]));
					
					showListingCustomers(request, response, gmwRequest, listingResource, user);
					return;					
					

				} else if (segment.equalsIgnoreCase(deleteProvisionSegment)) {
					
					//redirect to login if not logged in and not json format
					if (GWMacros.throwHEIfJsonRedirectLoginIfHtml(request, response, user == null, gmwRequest.getFormat())) {
						return;
					}											
					//only admins or privileged users can delete provisions
					GWMacros.throwForbiddenHE(!perms.canAdministerOrHasPrivileges(user, item, TEXT[69]));
					
					deleteProvision(request, response, gmwRequest, listingResource);
					return;					
					
				} else if (segment.equalsIgnoreCase(unProvisionInterestSegment)) {
					//ensure listing is public
					GWMacros.throwInvalidUrlHE(listingAccess != GWListingAccess.PUBLIC);

					//redirect to login if not logged in and not json format
					if (GWMacros.throwHEIfJsonRedirectLoginIfHtml(request, response, user == null, gmwRequest.getFormat())) {
						return;
					}								
					unProvisionInterest(request, response, gmwRequest, listingResource, user);
					return;
				}
			}

			//unknown segment
			GWMacros.throwInvalidUrlHE(true);
			return;
		}

		//no item id; show search
		searchListings(request, response, gmwRequest, user);
	}


	private void showComments(HttpServletRequest request,
			HttpServletResponse response, GWRequest gmwRequest,
			GWListingResource listingResource, GWUser user) throws ServletException, IOException {
		
		//format
		GWFormat format = gmwRequest.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);		

		String commentsJspPath = TEXT[63];
		
		String itemId = listingResource.getItem().getId();
		List<GWComment> commentsList = content.getItemComments(itemId);
		
		if (format == GWFormat.json) {
			JSONObject jsonResponse = GWComment.toCommentsJson(commentsList);
			JSONUtil.jsonObjectResponse(jsonResponse, request, response);
		} else {
			request.setAttribute(TEXT[64], commentsList);
			request.getRequestDispatcher(commentsJspPath).forward(request, response);
		}
	}
	
	private void deleteProvision(HttpServletRequest request,
			HttpServletResponse response, GWRequest gmwRequest,
			GWListingResource listingResource) throws ServletException, IOException {

		//format
		GWFormat format = gmwRequest.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);		

		String jspPath = TEXT[60];

		//forward html requests with an empty query string
		if (GWMacros.emptyQueryStringHtmlForward(request, response, format, jspPath)) {
			return;
		}

		//ensure method is POST
		GWMacros.throwHEIfNotPost(request.getMethod());

		//process request params
		List<String> errStrs = new ArrayList<String>();
		request.setAttribute(TEXT[23], errStrs);

		//get params
		String purcerAccountId = GWUtil.getParamIgnoreCase(TEXT[57], request);
		String purcerAccountUrlKey = GWUtil.getParamIgnoreCase(TEXT[52], request);
		//if purc acct id is missing, try the purchaser's account's urlkey
		if (GWUtil.isEmpty(purcerAccountId)) {
			if (!GWUtil.isEmpty(purcerAccountUrlKey)) {
				//lookup purchaser account
				GWAccount purcAcct = database.getAccountByUrlKey(purcerAccountUrlKey);
				if (purcAcct == null) {
					errStrs.add(TEXT[47]);
				} else {
					//found it, get its id
					purcerAccountId = purcAcct.getId();
				}
			} else {
				errStrs.add(TEXT[51]);
			}
		}
		GWMacros.throwBadRequestHE(!errStrs.isEmpty());
		
		GWItemProvision provision = null;
		try {
			provision = content.deleteItemProvision(listingResource, purcerAccountId);
		} catch (Exception e) {
			GWMacros.throwIfHE(e);
			throw new HttpException(TEXT[62], e);
		}			

		if (provision == null) {
			throw new HttpException(TEXT[62]);
		}
		
		//send emails
		boolean minimal = TEXT[17].equalsIgnoreCase(GWUtil.getParamIgnoreCase(TEXT[14], request));
		broadcastEmail(SendMarketplaceEmailsMessage.newSendMarketplaceEmailsMessage(EmailType.PROVISION_DELETED, provision, minimal));
		
		//display confirmation
		if (format == GWFormat.json) {
			JSONObject jsonResponse = new JSONObject();
			jsonResponse.put(TEXT[61], provision != null);
			jsonResponse.put(TEXT[59], listingResource.getItem().getId());
			jsonResponse.put(TEXT[57], purcerAccountId);
			JSONUtil.jsonObjectResponse(jsonResponse, request, response);
		} else {
			response.sendRedirect(String.format(TEXT[58], GWUtil.getContextPath(request), listingResource.getItem().getId()));
		}
	}


	/**
	 * Purchases a provision of the listing.
	 */
	private void purchaseProvision(HttpServletRequest request, HttpServletResponse response,
			GWRequest gmwRequest, GWListingResource listingResource, GWUser user) throws ServletException, IOException {

		//format
		GWFormat format = gmwRequest.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);		

		String jspPath = TEXT[72];

		//forward html requests with an empty query string
		if (GWMacros.emptyQueryStringHtmlForward(request, response, format, jspPath)) {
			return;
		}
		

		//ensure method is POST
		GWMacros.throwHEIfNotPost(request.getMethod());

		//process request params
		List<String> errStrs = new ArrayList<String>();
		request.setAttribute(TEXT[23], errStrs);

		//populate provision object
		GWItemProvision provision = new GWItemProvision();

		//purchaser account id
		String purcerAccountId = GWUtil.getParamIgnoreCase(TEXT[57], request);
		//if it is empty, try the subscription ID
		if (GWUtil.isEmpty(purcerAccountId)) {
			String subscriptionId = GWUtil.getParamIgnoreCase(TEXT[45], request);
			if (!GWUtil.isEmpty(subscriptionId)) {
				//try looking up purchaser account via its subscription id
				GWAccount purcAcct = database.getAccountBySubscriptionId(subscriptionId);
				if (purcAcct == null) {
					errStrs.add(TEXT[54]);
				} else {
					//found it, get its id
					purcerAccountId = purcAcct.getId();
				}
			}
		}

		provision.setPurchaserAccountId(purcerAccountId);



		//end date
		Date endDate = null;
		String endDateStr = GWUtil.getParamIgnoreCase(TEXT[73], request);
		if (!GWUtil.isEmpty(endDateStr)) {
			try {
				long endDateMillis = Long.parseLong(endDateStr);
				endDate = new Date(endDateMillis);
			} catch (Exception e) {
				errStrs.add(TEXT[71]);
			}
		}
		provision.setEndDate(endDate);

		//provision item id
		String provisionItemId = GWUtil.getParamIgnoreCase(TEXT[74], request);
		if (!GWUtil.isEmpty(provisionItemId)) {
			provision.setProvisionedItemId(provisionItemId);
		}

		GWMacros.throwBadRequestHE(!errStrs.isEmpty());

		//save purchaser info to provision object
		setPurchaserDetails(request, response, gmwRequest, provision);

		//if no purchaser account was given, use the logged in user's account
		String purchaserAccountId = purcerAccountId;

		if (GWUtil.isEmpty(purchaserAccountId)) {
			purchaserAccountId = user.getAccountId();
		}
		
		GWItemProvision prevProvision = content.getItemProvision(listingResource.getItem().getId(), purchaserAccountId);

		//save it
		GWItemProvision updatedProvision = null;
		try {
			updatedProvision = content.provisionPurchase(listingResource, user, provision);
		} catch (Exception e) {
			GWMacros.throwIfHE(e);
			throw new HttpException(TEXT[75], e);
		}		

		if (updatedProvision == null) {
			throw new HttpException(TEXT[75]);
		}

		//send emails
		boolean minimal = TEXT[17].equalsIgnoreCase(GWUtil.getParamIgnoreCase(TEXT[14], request));


		//an already purchased provision gets the changed date emails, otherwise the purchase email
		if (prevProvision != null && prevProvision.isPurchased()) {
			broadcastEmail(SendMarketplaceEmailsMessage.newSendMarketplaceEmailsMessage(EmailType.PROVISION_PURCHASE_CHANGE_DATE, updatedProvision, minimal));
			content.sendProvisionPurchaseDateChangeEmails(updatedProvision, listingResource, minimal);
		} else {
			broadcastEmail(SendMarketplaceEmailsMessage.newSendMarketplaceEmailsMessage(EmailType.PROVISION_PURCHASE, updatedProvision, minimal));
		}
		

		if (format == GWFormat.json) {
			JSONUtil.jsonObjectResponse(updatedProvision.toJson(), request, response);

		} else {
			//redirect to the appropriate provisions page

			//if the provision belongs to the current user's account, redirect to the provision page for this item id
			if (user.getAccountId().equals(updatedProvision.getAccountId())) {
				response.sendRedirect(String.format(TEXT[58], GWUtil.getContextPath(request), updatedProvision.getItemId()));
				return;
			}
			response.sendRedirect(String.format(TEXT[15], GWUtil.getContextPath(request), user.getAccountId()));
		}
	}


	private void provisionOrgEntitlements(HttpServletRequest request,
			HttpServletResponse response, GWRequest gmwRequest,
			GWListingResource listingResource, GWUser user) throws ServletException, IOException {

		//format
		GWFormat format = gmwRequest.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);		

		String jspPath = TEXT[56];

		//forward html requests with an empty query string
		if (GWMacros.emptyQueryStringHtmlForward(request, response, format, jspPath)) {
			return;
		}

		//ensure method is POST
		GWMacros.throwHEIfNotPost(request.getMethod());
		
		GWItem item = listingResource.getItem();
		
		GWItemInfo itemInfo = listingResource.getItemInfo();
		
		GWListing listing = itemInfo.getListing();

		GWRegisteredApp app = null;

		//check if item is an app
		if (itemInfo.getTypeKeywordsSet().contains(TEXT[13])) {

			//is it registered
			app = content.getRegisteredApp(item.getId());
		}
		
		//registered apps may require signed provisions
		boolean requiresSignature = app != null && content.provisionOrgEntitlementsRequiresSignature(app);

		//signed provisions must use https if enableSSL is set
		GWMacros.throwHEIfNotSecure(requiresSignature && enableSSL, request);
		
		GWMacros.throwBadRequestHE(listing.getLicenseBy() != GWListingLicenseByType.LICENSE_BY_USER, TEXT[2]);

		//process request params
		List<String> errStrs = new ArrayList<String>();
		request.setAttribute(TEXT[23], errStrs);

		//get params
		String purchaserAccountId = GWUtil.getParamIgnoreCase(TEXT[57], request);
		String purchaserAccountUrlKey = GWUtil.getParamIgnoreCase(TEXT[52], request);
		//if purc acct id is missing, try a couple of secondary identifiers
		if (GWUtil.isEmpty(purchaserAccountId)) {
			//try looking up by purchaser's account's urlkey
			if (!GWUtil.isEmpty(purchaserAccountUrlKey)) {
				//lookup purchaser account
				GWAccount purcAcct = database.getAccountByUrlKey(purchaserAccountUrlKey);
				if (purcAcct == null) {
					errStrs.add(TEXT[47]);
				} else {
					//found it, get its id
					purchaserAccountId = purcAcct.getId();
				}
			} else {
				//see if we were provided subscription id
				String subscriptionId = GWUtil.getParamIgnoreCase(TEXT[45], request);
				if (!GWUtil.isEmpty(subscriptionId)) {
					//try looking up purchaser account via its subscription id
					GWAccount purcAcct = database.getAccountBySubscriptionId(subscriptionId);
					if (purcAcct == null) {
						errStrs.add(TEXT[54]);
					} else {
						//found it, get its id
						purchaserAccountId = purcAcct.getId();
					}
				} else {
					errStrs.add(TEXT[51]);
				}
			}
		}
		

		GWItemOrgEntitlements entitlements = null;

		String entitlementsStr = GWUtil.getParamIgnoreCase(TEXT[50], request);
		if (GWUtil.isEmpty(entitlementsStr)) {
			errStrs.add(TEXT[55]);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(entitlementsStr);
				entitlements = GWItemOrgEntitlements.fromJson(jsonObject);
			} catch (Exception e) {
				errStrs.add(TEXT[49]);
			}
		}

		String signature = GWUtil.getParamIgnoreCase(TEXT[46], request);
		if (requiresSignature && GWUtil.isEmpty(signature)) {
			errStrs.add(TEXT[48]);
		}

		GWMacros.throwBadRequestHE(!errStrs.isEmpty());
		
		if (requiresSignature) {
			content.provisionOrgEntitlementsVerifySignature(app, signature, entitlementsStr);
		}		
		
		//ensure provision exists
		GWItemProvision prov = content.getItemProvision(listingResource.getItem().getId(), purchaserAccountId);
		if (prov == null) {
			errStrs.add(TEXT[11]);
		}
		GWMacros.throwBadRequestHE(!errStrs.isEmpty());
		
		//ensure it's purchased or a trial
		GWMacros.throwBadRequestHE((!prov.isPurchased() && !prov.isTrial()), TEXT[5]);

		//save it
		GWItemProvision updatedProv = null;
		try {
			updatedProv = content.provisionOrgEntitlements(listingResource, entitlements, prov);
		} catch (Exception e) {
			GWMacros.throwIfHE(e);
			throw new HttpException(TEXT[53], e);
		}		

		if (updatedProv == null) {
			throw new HttpException(TEXT[53]);
		}

		if (format == GWFormat.json) {
			JSONUtil.jsonObjectResponse(updatedProv.toJson(), request, response);

		} else {
			response.sendRedirect(String.format(TEXT[58], GWUtil.getContextPath(request), updatedProv.getItemId()));
		}

	}


	private void provisionUserEntitlements(HttpServletRequest request,
			HttpServletResponse response, GWRequest gmwRequest,
			GWListingResource listingResource, GWUser user) throws ServletException, IOException {

		//format
		GWFormat format = gmwRequest.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);		
		
		String jspPath = TEXT[38];

		//forward html requests with an empty query string
		if (GWMacros.emptyQueryStringHtmlForward(request, response, format, jspPath)) {
			return;
		}

		//ensure method is POST
		GWMacros.throwHEIfNotPost(request.getMethod());
		
		//ensure user is admin or has entitlements admin privileges
		GWMacros.throwBadRequestHE((!GWUserRole.account_admin.equals(user.getRole())) && !perms.hasPrivileges(user, TEXT[4]), TEXT[35]);
		
		//ensure item is user licensed
		GWMacros.throwBadRequestHE((listingResource.getItemInfo().getListing().getLicenseBy() != GWListingLicenseByType.LICENSE_BY_USER), TEXT[2]);

		//process request params
		List<String> errStrs = new ArrayList<String>();
		request.setAttribute(TEXT[23], errStrs);


		//get logged in user's provision
		String purchaserAccountId = user.getAccountId();

		GWItemProvision provision = content.getItemProvision(listingResource.getItem().getId(), purchaserAccountId);

		//ensure provision exists
		GWMacros.throwBadRequestHE(provision == null, TEXT[11]);

		//user licensed item must be purchased or a trial item in order for us to allow provision entitlements
		GWMacros.throwBadRequestHE((!provision.isPurchased() && !provision.isTrial()), TEXT[5]);

		//get entitlements from request
		GWItemUserEntitlementsParam entitlements = null;
		String entitlementsStr = GWUtil.getParamIgnoreCase(entitlementsSegment, request);
		if (GWUtil.isEmpty(entitlementsStr)) {
			errStrs.add(TEXT[40]);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(entitlementsStr);
				entitlements = GWItemUserEntitlementsParam.fromJson(jsonObject);
			} catch (Exception e) {
				errStrs.add(TEXT[37]);
			}
		}
		
		
		//see if there are errors
		GWMacros.throwBadRequestHE(!errStrs.isEmpty());

		//process provision's entitlements
		boolean usernamesAdded = false;
		try {
			usernamesAdded = content.provisionUserEntitlements(listingResource, entitlements, provision);
		} catch (Exception e) {
			GWMacros.throwIfHE(e);
			throw new HttpException(TEXT[36], e);
		}	
		
		
		//log
		logEntitlementChange(listingResource, entitlements);
		

		if (format == GWFormat.json) {
			JSONUtil.jsonObjectResponse(GWUtil.successJson(usernamesAdded, null), request, response);

		} else {
			//redirect to the appropriate entitlement page
			response.sendRedirect(String.format(TEXT[39], GWUtil.getContextPath(request), provision.getItemId()));
		}
	}

	
	private void logEntitlementChange(GWListingResource listingResource,
			GWItemUserEntitlementsParam entitlements) {

		String itemTitle = listingResource.getItemInfo().getTitle();
		
		//determine first entitlement
		String firstEntitlement = null;
		for (String entitlement : entitlements.getEntitlements()) {
			firstEntitlement = firstEntitlementLabels.get(entitlement);
			if (firstEntitlement != null) {
				break;
			}
		}
		
		//build list of labelled entitlements
		StringBuilder entitlementLabelsText = new StringBuilder();
		boolean atLeastOneAdded = false;
		for (String entitlement : entitlements.getEntitlements()) {
			if (entitlementLabels.get(entitlement) != null) {
				if (atLeastOneAdded) {
					entitlementLabelsText.append(TEXT[43]);
				}
				entitlementLabelsText.append(entitlementLabels.get(entitlement));
				atLeastOneAdded = true;
			}
		}
		
		//get usernames
		String usernamesStr = joinUsernames(entitlements.getUsernames());
		//no known entitlement means they were revoked
		if (firstEntitlement == null && atLeastOneAdded == false) {
			PortalLogger.log(Level.INFO, GWLogCode.USER_ENTITLEMENT_REVOKED.params(itemTitle, usernamesStr));
			return;
		}
		PortalLogger.log(Level.INFO, GWLogCode.USER_ENTITLEMENT_PROVISIONED.params(usernamesStr, itemTitle, firstEntitlement, entitlementLabelsText.toString()));
	}


	private String joinUsernames(List<String> usernames) {
		StringBuilder result = new StringBuilder();
		boolean atLeastOneAdded = false;
		for(String username : usernames) {
			if (atLeastOneAdded) {
				result.append(TEXT[43]);
			}
			result.append("").append(username).append("");
			atLeastOneAdded = true;
		}
		return result.toString();
	}


	private void showItemProvisionUserEntitlements(HttpServletRequest request,
			HttpServletResponse response, GWRequest gmwRequest,
			GWListingResource listingResource, GWUser user) throws ServletException, IOException {
		
		//format
		GWFormat format = gmwRequest.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);		
		
		String jspPath = TEXT[33];

		//ensure user is admin or has entitlements admin privileges
		GWMacros.throwForbiddenHE((!GWUserRole.account_admin.equals(user.getRole())) && !perms.hasPrivileges(user, TEXT[4]));
		
		//ensure item is user licensed
		GWMacros.throwBadRequestHE((listingResource.getItemInfo().getListing().getLicenseBy() != GWListingLicenseByType.LICENSE_BY_USER), TEXT[2]);

		//get logged in user's provision
		String purchaserAccountId = user.getAccountId();

		GWItemProvision provision = content.getItemProvision(listingResource.getItem().getId(), purchaserAccountId);

		//ensure provision exists
		GWMacros.throwBadRequestHE(provision == null, TEXT[11]);

		//user licensed item must be purchased or a trial item in order for us to allow provision entitlements
		GWMacros.throwBadRequestHE((!provision.isPurchased() && !provision.isTrial()), TEXT[5]);

		GWItemProvisionUserEntitlements provEnts = null;
		try {
			provEnts = content.getItemProvisionUserEntitlements(provision);
		} catch (Exception e) {
			GWMacros.throwIfHE(e);
			throw new HttpException(TEXT[9], e);
		}
		
		if (format == GWFormat.json) {
			JSONUtil.jsonObjectResponse(provEnts.toJson(), request, response);

		} else {
			request.setAttribute(TEXT[34], provEnts);
			request.getRequestDispatcher(jspPath).forward(request, response);
		}
	}


	/**
	 * Returns a user's entitlements, or generates the user's offline licenses.
	 *
	 * @param targetUsername user whose entitlements are handled
	 * @param generateLicenses true for generating offline licenses, false for generating just user entitlements
	 */
	private void handleUserEntitlements(HttpServletRequest request,
			HttpServletResponse response, GWRequest gmwRequest,
			GWListingResource listingResource, GWUser user,
			String targetUsername, boolean generateLicenses) throws ServletException, IOException {

		//format
		GWFormat format = gmwRequest.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);		

		//user licensed items only
		GWMacros.throwBadRequestHE(listingResource.getItemInfo().getListing().getLicenseBy() != GWListingLicenseByType.LICENSE_BY_USER, TEXT[2]);

		//get user provision
		String purchaserAccountId = user.getAccountId();

		GWItemProvision provision = content.getItemProvision(listingResource.getItem().getId(), purchaserAccountId);

		//ensure provision exists
		GWMacros.throwBadRequestHE(provision == null, TEXT[11]);

		//provision must be purchased or a trial
		GWMacros.throwBadRequestHE((!provision.isPurchased() && !provision.isTrial()), TEXT[5]);

		//if desired username is not logged in username, the logged in user must either be an admin,
		//or have administer provisions privileges
		GWMacros.throwForbiddenHE(!perms.canAdministerUserOrHasPrivileges(user, targetUsername, TEXT[4]));

		if (generateLicenses) {
			//redirect to https if not secure
			GWMacros.throwHEIfNotSecure(enableSSL, request);

			//get license request parameter
			String licenseRequest = GWUtil.getParamIgnoreCase(TEXT[6], request);
			GWMacros.throwBadRequestHE(GWUtil.isEmpty(licenseRequest), TEXT[10]);

			//get timestamp parameter
			String timestamp = GWUtil.getParamIgnoreCase(TEXT[1], request);
			GWMacros.throwBadRequestHE(GWUtil.isEmpty(timestamp), TEXT[0]);

			//ensure timestamp is within an hour difference with current time
			long timestampNum = -1;
			try {
				timestampNum = Long.valueOf(timestamp);
			} catch (Exception e) {
				GWMacros.throwBadRequestHE(true, TEXT[12]);
			}
			GWMacros.throwBadRequestHE(Math.abs(System.currentTimeMillis() - timestampNum) > 3600000L, TEXT[12]);


			//check if item has opted for its license params to be signed
			String itemId = listingResource.getItem().getId();
			GWItemInfo itemInfo = listingResource.getItemInfo();
			GWRegisteredApp app = null;
			//check if item is an app
			if (itemInfo.getTypeKeywordsSet().contains(TEXT[13])) {
				//is it registered
				app = content.getRegisteredApp(itemId);
			}
			//licenses are only generated for registered apps requiring signed provisions
			GWMacros.throwBadRequestHE(!(app != null && content.provisionOrgEntitlementsRequiresSignature(app)), TEXT[3]);

			//generate license and return in response
			GWItemUserLicensesResponse licResponse = null;

			try {
				//get entitlements
				GWItemUserEntitlements itemEntitlements = content.getItemProvisionLicensesForUser(provision, targetUsername, licenseRequest);

				//attach license manager info, if available
				if (licenseManager != null && licenseManager.getLicenseManagerInfo() != null) {
					itemEntitlements.setLicenseManagerInfo(licenseManager.getLicenseManagerInfo());
				}

				//fill licenses
				licResponse = content.createItemUserLicensesResponse(itemEntitlements, app);

			} catch (Exception e) {
				GWMacros.throwIfHE(e);
				throw new HttpException(TEXT[7], e);
			}	

			if (format == GWFormat.json) {
				JSONUtil.jsonObjectResponse(licResponse.toJson(), request, response);
			} else {
				response.getWriter().write(licResponse.toJson().toString(1));
			}

		} else {
			String jspPath = TEXT[8];
			GWItemUserEntitlements itemEntitlements = null;

			try {
				itemEntitlements = content.getItemProvisionEntitlementsForUser(provision, targetUsername);
				//attach license manager info, if available
				if (licenseManager != null && licenseManager.getLicenseManagerInfo() != null) {
					itemEntitlements.setLicenseManagerInfo(licenseManager.getLicenseManagerInfo());
				}

			} catch (Exception e) {
				GWMacros.throwIfHE(e);
				throw new HttpException(TEXT[9], e);
			}
			if (format == GWFormat.json) {
				//wrap entitlements with a container

				JSONObject jsonResponse = new JSONObject();
				jsonResponse.put(entitlementsSegment, itemEntitlements == null ? JSONObject.NULL : itemEntitlements.toJson(false));
				JSONUtil.jsonObjectResponse(jsonResponse, request, response);

			} else {
				request.setAttribute(entitlementsSegment, itemEntitlements);
				request.getRequestDispatcher(jspPath).forward(request, response);
			}
		}
	}


	private void listUserSessions(HttpServletRequest request, HttpServletResponse response, GWRequest gmwRequest,
			GWListingResource listingResource, GWUser user, String targetUsername) throws ServletException, IOException {

		//format
		GWFormat format = gmwRequest.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);		
		
		//ensure item is user licensed
		GWMacros.throwBadRequestHE((listingResource.getItemInfo().getListing().getLicenseBy() != GWListingLicenseByType.LICENSE_BY_USER), TEXT[2]);

		//get logged in user's provision
		String purchaserAccountId = user.getAccountId();
		

		GWItemProvision provision = content.getItemProvision(listingResource.getItem().getId(), purchaserAccountId);

		//ensure provision exists
		GWMacros.throwBadRequestHE(provision == null, TEXT[11]);

		//provision must be purchased or a trial item in order for us to allow provision entitlements
		GWMacros.throwBadRequestHE((!provision.isPurchased() && !provision.isTrial()), TEXT[5]);

		//logged in user must be able to administer the target user
		GWMacros.throwForbiddenHE(!perms.canAdministerUserOrHasPrivileges(user, targetUsername, TEXT[4]));

		List<GWItemUserSession> userSessionsList = new ArrayList<GWItemUserSession>();
		try {
			userSessionsList = content.getItemUserSessionsWithValidityGreaterThan(targetUsername, provision.getItemId(), new Date());
		} catch (Exception e) {
			GWMacros.throwIfHE(e);
			throw new HttpException(TEXT[42], e);
		}
		
		GWItemUserSessionsResponse sessionsResponse = new GWItemUserSessionsResponse();
		sessionsResponse.setSessions(userSessionsList);
		
		if (format == GWFormat.json) {
			JSONUtil.jsonObjectResponse(sessionsResponse.toJson(), request, response);

		} else {
			response.setContentType(TEXT[41]);
			response.getWriter().write(sessionsResponse.toJson().toString(1));
		}
	}


	private void terminateUserSession(HttpServletRequest request, HttpServletResponse response, GWRequest gmwRequest,
			GWListingResource listingResource, GWUser user) throws ServletException, IOException {
		
		//format
		GWFormat format = gmwRequest.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);		

		String jspPath = TEXT[81];

		//forward html requests with an empty query string
		if (GWMacros.emptyQueryStringHtmlForward(request, response, format, jspPath)) {
			return;
		}

		//ensure method is POST
		GWMacros.throwHEIfNotPost(request.getMethod());

		//get username
		String targetUsername = GWUtil.getParamIgnoreCase(TEXT[85], request);
		GWMacros.throwBadRequestHE(GWUtil.isEmpty(targetUsername), TEXT[83]);
		
		//get session id
		String sessionId = GWUtil.getParamIgnoreCase(TEXT[88], request);
		GWMacros.throwBadRequestHE(GWUtil.isEmpty(sessionId), TEXT[86]);

		//ensure item is user licensed
		GWMacros.throwBadRequestHE((listingResource.getItemInfo().getListing().getLicenseBy() != GWListingLicenseByType.LICENSE_BY_USER), TEXT[2]);

		//get logged in user's provision
		String purchaserAccountId = user.getAccountId();

		GWItemProvision provision = content.getItemProvision(listingResource.getItem().getId(), purchaserAccountId);

		//ensure provision exists
		GWMacros.throwBadRequestHE(provision == null, TEXT[11]);

		//provision must be purchased  or a trial item in order for us to allow provision entitlements
		GWMacros.throwBadRequestHE((!provision.isPurchased() && !provision.isTrial()), TEXT[5]);

		//if desired username is not logged in username, the logged in user must either be an admin,
		//or have administer provisions privileges
		GWMacros.throwForbiddenHE(!perms.canAdministerUserOrHasPrivileges(user, targetUsername, TEXT[4]));
		
		boolean terminated = false;
		try {
			//get user session
			GWItemUserSession session = content.getItemUserSession(sessionId, targetUsername, provision.getItemId());
			GWMacros.throwBadRequestHE(session == null, TEXT[82]);
			
			//turn it off
			terminated = content.terminateItemUserSession(session);

		} catch (Exception e) {
			GWMacros.throwIfHE(e);
			throw new HttpException(TEXT[87], e);
		}	

		if (format == GWFormat.json) {
			JSONUtil.jsonObjectResponse(GWUtil.successJson(terminated, null), request, response);

		} else {
			//redirect to the listing's page
			response.sendRedirect(String.format(TEXT[84], GWUtil.getContextPath(request), listingResource.getItem().getId()));
		}
	}


	/**
	 * Obtains a trial provision of the listing.
	 */
	private void provisionTrial(HttpServletRequest request,
			HttpServletResponse response, GWRequest gmwRequest,
			GWListingResource listingResource, GWUser user) throws ServletException, IOException {

		//format
		GWFormat format = gmwRequest.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);		

		String jspPath = TEXT[16];

		//forward html requests with an empty query string
		if (GWMacros.emptyQueryStringHtmlForward(request, response, format, jspPath)) {
			return;
		}

		//ensure method is POST
		GWMacros.throwHEIfNotPost(request.getMethod());

		//populate provision object
		GWItemProvision provision = new GWItemProvision();

		//populate purchaser information from request
		setPurchaserDetails(request, response, gmwRequest, provision);

		//save it
		GWItemProvision updatedProv = null;
		try {
			updatedProv = content.provisionTrial(listingResource, user, provision);
		} catch (Exception e) {
			GWMacros.throwIfHE(e);
			throw new HttpException(TEXT[18], e);
		}
		if (updatedProv == null) {
			throw new HttpException(TEXT[18]);
		}

		//send emails
		boolean minimal = TEXT[17].equalsIgnoreCase(GWUtil.getParamIgnoreCase(TEXT[14], request));
		broadcastEmail(SendMarketplaceEmailsMessage.newSendMarketplaceEmailsMessage(EmailType.PROVISION_TRIAL, updatedProv, minimal));
		

		if (format == GWFormat.json) {
			JSONUtil.jsonObjectResponse(updatedProv.toJson(), request, response);
		} else {
			response.sendRedirect(String.format(TEXT[15], GWUtil.getContextPath(request), user.getAccountId()));
		}
	}

	
	private void provisionInterest(HttpServletRequest request,
			HttpServletResponse response, GWRequest gmwRequest,
			GWListingResource listingResource, GWUser user) throws ServletException, IOException {

		//format
		GWFormat format = gmwRequest.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);		

		String jspPath = TEXT[78];

		//forward html requests with an empty query string
		if (GWMacros.emptyQueryStringHtmlForward(request, response, format, jspPath)) {
			return;
		}

		//ensure method is POST
		GWMacros.throwHEIfNotPost(request.getMethod());

		//populate provision object
		GWItemProvision provision = new GWItemProvision();

		//populate purchaser information from request
		setPurchaserDetails(request, response, gmwRequest, provision);

		//save it
		GWItemProvision updatedProv = null;
		try {
			updatedProv = content.provisionInterest(listingResource, user, provision);
		} catch (Exception e) {
			GWMacros.throwIfHE(e);
			throw new HttpException(TEXT[77], e);
		}
		if (updatedProv == null) {
			throw new HttpException(TEXT[77]);
		}

		//send emails
		boolean minimal = TEXT[17].equalsIgnoreCase(GWUtil.getParamIgnoreCase(TEXT[14], request));
		broadcastEmail(SendMarketplaceEmailsMessage.newSendMarketplaceEmailsMessage(EmailType.PROVISION_INTEREST, updatedProv, minimal));
		

		if (format == GWFormat.json) {
			JSONUtil.jsonObjectResponse(updatedProv.toJson(), request, response);
		} else {
			response.sendRedirect(String.format(TEXT[15], GWUtil.getContextPath(request), user.getAccountId()));
		}
	}

	private void unProvisionInterest(HttpServletRequest request,
			HttpServletResponse response, GWRequest gmwRequest,
			GWListingResource listingResource, GWUser user) throws ServletException, IOException {

		//format
		GWFormat format = gmwRequest.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);		

		String jspPath = TEXT[79];

		//forward html requests with an empty query string
		if (GWMacros.emptyQueryStringHtmlForward(request, response, format, jspPath)) {
			return;
		}

		//ensure method is POST
		GWMacros.throwHEIfNotPost(request.getMethod());

		String accountId = GWUtil.getParamIgnoreCase(TEXT[57], request);
		
		//save it
		GWItemProvision updatedProv = null;
		try {
			updatedProv = content.unProvisionInterest(listingResource, user, accountId);
		} catch (Exception e) {
			GWMacros.throwIfHE(e);
			throw new HttpException(TEXT[80], e);
		}
		if (updatedProv == null) {
			throw new HttpException(TEXT[80]);
		}

		if (format == GWFormat.json) {
			JSONUtil.jsonObjectResponse(updatedProv.toJson(), request, response);
		} else {
			response.sendRedirect(String.format(TEXT[15], GWUtil.getContextPath(request), user.getAccountId()));
		}
	}
	
	private void setPurchaserDetails(HttpServletRequest request,
			HttpServletResponse response, GWRequest gmwRequest,
			GWItemProvision provision) throws ServletException, IOException {
		provision.setPurchaserFullName(GWUtil.getParamIgnoreCase(TEXT[66], request));
		provision.setPurchaserEmail(GWUtil.getParamIgnoreCase(TEXT[67], request));
		provision.setPurchaserPhone(GWUtil.getParamIgnoreCase(TEXT[65], request));
	}
	
	private void showListingCustomers(HttpServletRequest request,
			HttpServletResponse response, GWRequest gmwRequest,
			GWListingResource listingResource, GWUser user) throws ServletException, IOException {

		//format
		GWFormat format = gmwRequest.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);		

		String jspPath = TEXT[30];
		
		GWItemProvisionStatus status = GWItemProvisionStatus.fromString(GWUtil.getParamIgnoreCase(TEXT[29], request));
		
		//get data
		GWListingCustomers listingCustomers = null;
		try {
			listingCustomers = content.getListingCustomers(listingResource.getItem().getId(), status);
		} catch (Exception e) {
			GWMacros.throwIfHE(e);
			throw new HttpException(TEXT[32], e);
		}	
		if (listingCustomers == null) {
			throw new HttpException(TEXT[32]);
		}

		//display customers
		if (format == GWFormat.json) {
			JSONUtil.jsonObjectResponse(listingCustomers.toJson(), request, response);
		} else {
			request.setAttribute(TEXT[31], listingCustomers);
			request.getRequestDispatcher(jspPath).forward(request, response);
		}
	}

	private void downloadAccountResource(HttpServletRequest request, HttpServletResponse response, GWRequest gmwRequest,
			GWListingResource listingResource, GWUser user, String resource) throws ServletException, IOException {

		//ensure resource exists, otherwise leads to an exception
		try {
			GWAccount account = listingResource.getListingAccount().getAccount();
			GWAccountFileResource accountResource = accounts.getResource(resource, account);
			
			GWMacros.throwInvalidUrlHE(accountResource == null);
			
			//check etag, if available
			if (HttpCacheUtil.computeEtag(request)) {
				String token = accountResource.computeETag();
				if (HttpCacheUtil.etagMatch(token, request, response)) {
					return;
				}
			}
			//serve its content
			InputStream in = accounts.getResourceStream(resource, account);
			response.setContentType(GWUtil.guessContentTypeFromName(resource));
			ReadWriteUtil.writeResponse(in, response);
			
			
		} catch (Exception e) {
			GWMacros.throwIfHE(e);
			throw new HttpException(TEXT[44], e);
		}
	}

	
	private void downloadItemInfoFile(HttpServletRequest request, HttpServletResponse response, GWRequest gmwRequest,
			GWListingResource listingResource, GWUser user, String resource) throws ServletException, IOException {

		//ensure resource exists, otherwise leads to an exception
		try {
			//the resource name is the item info file path
			GWItem item = listingResource.getItem();
			
			//check etag, if available
			if (HttpCacheUtil.computeEtag(request)) {
				String token = content.getItemInfoFileEtag(item, resource);
				if (HttpCacheUtil.etagMatch(token, request, response)) {
					return;
				}
			}
			//serve its content
			InputStream in = content.getItemInfoFileStream(item, resource);
			response.setContentType(GWUtil.guessContentTypeFromName(resource));
			ReadWriteUtil.writeResponse(in, response);
			
			
		} catch (Exception e) {
			GWMacros.throwIfHE(e);
			throw new HttpException(TEXT[76], e);
		}
	}


	private void searchListings(HttpServletRequest request,
			HttpServletResponse response, GWRequest gmwRequest, GWUser user) throws ServletException, IOException {

		//format
		GWFormat format = gmwRequest.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);		

		String searchJspPath = TEXT[25];

		//forward html requests with an empty query string
		if (GWMacros.emptyQueryStringHtmlForward(request, response, format, searchJspPath)) {
			return;
		}

		//process query params
		List<String> errStrs = new ArrayList<String>();
		request.setAttribute(TEXT[23], errStrs);

		//construct options from query params
		GWListingSearchOptions options = new GWListingSearchOptions();
		options.setUser(user);
		boolean isMyListings = TEXT[17].equalsIgnoreCase(GWUtil.getParamIgnoreCase(TEXT[27], request));
		options.setMyListingsSearch(isMyListings);

		String query = GWUtil.getParamIgnoreCase("", request);
		if (GWUtil.isEmpty(query) && !isMyListings) {
			errStrs.add(TEXT[26]);
		}
		options.setQuery(query);

		//start
		int start = 1;
		String startStr = GWUtil.getParamIgnoreCase(TEXT[28], request);
		if (!GWUtil.isEmpty(startStr)) {
			try {
				start = Integer.parseInt(startStr);
			} catch (Exception e){
				//NOP - use default
			}
		}
		options.setStart(start);

		//num
		int num = 10;
		String numStr = GWUtil.getParamIgnoreCase(TEXT[22], request);
		if (!GWUtil.isEmpty(numStr)) {
			try {
				num = Integer.parseInt(numStr);
			} catch (Exception e){
				//NOP - use default
			}
		}
		options.setNum(num);

		//sort field
		String sortField = GWUtil.getParamIgnoreCase(TEXT[24], request);
		options.setSortField(sortField);

		//sort order
		if (!GWUtil.isEmpty(options.getSortField())) {
			String sortOrder = GWUtil.getParamIgnoreCase(TEXT[20], request);
			options.setSortOrder(sortOrder);
		}

		//see if there are errors
		GWMacros.throwBadRequestHE(!errStrs.isEmpty());

		//execute search
		GWSearchResults searchResults = null;

		try {
			searchResults = search.searchListings(options);
		} catch (Exception e) {
			GWMacros.throwIfHE(e);
			throw new HttpException(TEXT[21], e);
		}			

		if (searchResults == null) {
			throw new HttpException(TEXT[21]);
		}

		if (format == GWFormat.json) {
			JSONUtil.jsonObjectResponse(search.listingResultsToJson(searchResults), request, response);

		} else {
			//place search results in a request attribute
			request.setAttribute(TEXT[19], searchResults);

			//forward
			request.getRequestDispatcher(searchJspPath).forward(request, response);
		}
	}


	private void showListing(HttpServletRequest request, HttpServletResponse response, GWRequest gmwRequest,
			GWListingResource listingResource, GWUser user) throws ServletException, IOException {

		//format
		GWFormat format = gmwRequest.getFormat();
		GWMacros.throwInvalidFormatHE(format, GWFormat.html, GWFormat.json);		

		String showJspPath = TEXT[68];

		//json
		if (format == GWFormat.json) {
			JSONUtil.jsonObjectResponse(listingResource.toJson(), request, response);
			return;
		}

		request.getRequestDispatcher(showJspPath).forward(request, response);
	}

	private void broadcastEmail(SendMarketplaceEmailsMessage message) {
		//broadcast the message
		jobMessageBroadcaster.broadcastMessage(message.toJobMessage());
	}

	public void setContent(GWContent content) {
		this.content = content;
	}


	public void setDatabase(GWDatabase database) {
		this.database = database;
	}


	public void setCommunity(GWCommunity community) {
		this.community = community;
	}


	public void setPerms(GWSecurityPermissions perms) {
		this.perms = perms;
	}


	public void setSearch(GWSearch search) {
		this.search = search;
	}


	public void setAccounts(GWAccounts accounts) {
		this.accounts = accounts;
	}


	public void setJobMessageBroadcaster(
			JobMessageBroadcaster jobMessageBroadcaster) {
		this.jobMessageBroadcaster = jobMessageBroadcaster;
	}


	public void setEnableSSL(boolean enableSSL) {
		this.enableSSL = enableSSL;
	}

	public GWLicenseManager getLicenseManager() {
		return licenseManager;
	}

	public void setLicenseManager(GWLicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}

}
