package com.esri.gw.publish;

import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.hive.AzureHiveInfo;
import com.esri.gw.data.hive.ProviderHiveInfo;
import com.esri.gw.data.hive.ServiceTypeToProviderHive;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.security.AESCryptographer;
import com.esri.gw.security.AccessToken;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The cloud hosting of the accounts' services: the hives of an account (from the database), its server and
 * reports through the Azure publisher, the publisher of a portal's hosting server, and the tokens that the
 * gateway makes for its users' requests to the hosting.
 */
public class CloudServiceManager {

	private static final Log log = LogFactory.getLog(CloudServiceManager.class);

	/** How many times a request to a cloud service resource is tried before giving up. */
	public static final Short HTTP_RESOURCE_MAX_RETRY = 3;

	protected GWDatabase database;
	protected AzureServicePublisher azureServicePublisher;
	protected AgsServicePublisher agsServicePublisher;
	protected AESCryptographer cryptographer;
	protected String defaultUser;

	/** The error answer of a failed request: a JSON object with the message under "error". */
	public static JSONObject getJsonErrorString(String message) {
		return new JSONObject().put("error", message);
	}

	/** The hive that hosts the account's services of that server type (tiles for map servers); null if none. */
	public ProviderHiveInfo retrieveProviderHive(String accountId, ServerType serverType) {
		ServiceTypeToProviderHive hives = database.retrieveServiceTypeToProviderHive(accountId);
		if (hives == null) {
			return null;
		}
		return ServerType.FEATURESERVER.equals(serverType) ? hives.getFeatures() : hives.getTiles();
	}

	/** The URLs of the account's hosting: features, and tiles (from the features hive when tiles come from features). */
	public JSONObject retrieveServiceUrls(String accountId, boolean enableTilesFromFeatures) {
		JSONObject urls = new JSONObject();
		ProviderHiveInfo features = retrieveProviderHive(accountId, ServerType.FEATURESERVER);
		ProviderHiveInfo tiles = enableTilesFromFeatures && features != null ? features
				: retrieveProviderHive(accountId, ServerType.MAPSERVER);
		if (features != null) {
			urls.put("", features.getFeaturesUrl());
		}
		if (tiles != null) {
			urls.put("", tiles.getTilesUrl());
		}
		return urls;
	}

	/** Deletes the account's server at its Azure hive and frees the hive's place; false when that fails. */
	public boolean deleteServer(GWUser user, GWAccount account) {
		AzureHiveInfo hive = azureHive(account.getId());
		if (hive == null) {
			return false;
		}
		log.info("Deleting the server of account " + account.getId() + " (admin " + user.getUsername() + ")");
		if (!azureServicePublisher.deleteServer(account.getId(), new HashMap<String, String>(), hive)) {
			return false;
		}
		return database.divestHiveToTenant(account.getId());
	}

	/** The database information of the account's hosting; null when it has none or the answer can't be read. */
	public DBInfo getDatabaseInfo(String accountId, Map<String, String> props) {
		AzureHiveInfo hive = azureHive(accountId);
		if (hive == null) {
			return null;
		}
		String response = azureServicePublisher.getDatabaseInfo(accountId,
				props == null ? new HashMap<String, String>() : props, hive);
		try {
			return DBInfo.fromJSON(new JSONObject(response));
		} catch (Exception e) {
			log.warn("Unreadable database information of account " + accountId + ": " + e.getMessage());
			return null;
		}
	}

	/** The usage reports of the account's hosting for the parameters; null when it has no hosting. */
	public String getReports(String accountId, Map<String, String> parameters) {
		AzureHiveInfo hive = azureHive(accountId);
		return hive == null ? null : azureServicePublisher.getReports(accountId, parameters, hive);
	}

	private AzureHiveInfo azureHive(String accountId) {
		ProviderHiveInfo hive = retrieveProviderHive(accountId, ServerType.FEATURESERVER);
		return hive instanceof AzureHiveInfo ? (AzureHiveInfo) hive : null;
	}

	/** An access token of the user for requests to the hosting, encrypted as the gateway's tokens are. */
	public String generateUserToken(String username) {
		GWUser user = database.getUser(username);
		return AccessToken.newClassicAccessToken(username, null, user == null ? 0 : user.getSessionGeneration())
				.encrypt(cryptographer);
	}

	/** The server type of a service URL (the segment that names it); null when it names none. */
	public static ServerType getServerTypeFromURL(String url) {
		String[] segments = segments(url);
		int index = serverTypeIndex(segments);
		return index < 0 ? null : serverType(segments[index]);
	}

	/** The name of the service of a service URL (the segment before its server type), as it is in the URL. */
	public static String getServiceNameFromURL(String url) {
		String[] segments = segments(url);
		int index = serverTypeIndex(segments);
		return index < 1 ? null : segments[index - 1];
	}

	/** The service name of the URL, URL-encoded (spaces as %20) or decoded. */
	public String getServiceNameFromURL(String url, boolean encoded) {
		String name = GWUtil.decodeUrl(getServiceNameFromURL(url));
		return encoded ? GWUtil.encodeUrl(name, true) : name;
	}

	private static String[] segments(String url) {
		if (url == null) {
			return new String[0];
		}
		int query = url.indexOf('?');
		return (query < 0 ? url : url.substring(0, query)).split("/");
	}

	private static int serverTypeIndex(String[] segments) {
		for (int i = segments.length - 1; i >= 0; i--) {
			if (serverType(segments[i]) != null) {
				return i;
			}
		}
		return -1;
	}

	private static ServerType serverType(String segment) {
		for (ServerType type : ServerType.values()) {
			if (type.getLabel().equalsIgnoreCase(segment)) {
				return type;
			}
		}
		return null;
	}

	public AgsServicePublisher getAgsServicePublisher() {
		return agsServicePublisher;
	}

	public void setAgsServicePublisher(AgsServicePublisher agsServicePublisher) {
		this.agsServicePublisher = agsServicePublisher;
	}

	public void setAzureServicePublisher(AzureServicePublisher azureServicePublisher) {
		this.azureServicePublisher = azureServicePublisher;
	}

	public void setDatabase(GWDatabase database) {
		this.database = database;
	}

	public void setCryptographer(AESCryptographer cryptographer) {
		this.cryptographer = cryptographer;
	}

	public String getDefaultUser() {
		return defaultUser;
	}

	public void setDefaultUser(String defaultUser) {
		this.defaultUser = defaultUser;
	}
}
