package com.esri.gw.publish;

import com.esri.gw.data.GWServer;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.HttpUtil;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

import java.util.Collections;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The publisher of a portal's hosted services: it knows the portal's hosting server (set and removed as the
 * accounts register it) and asks that server's admin endpoint, on behalf of a user's token, what data it keeps.
 * The paths of those requests are kept hidden (""): both ask the admin endpoint itself.
 */
public class AgsServicePublisher {

	private static final Log log = LogFactory.getLog(AgsServicePublisher.class);

	protected volatile GWServer hostedServer = null;

	public void onHostedServerSet(GWServer server) {
		hostedServer = server;
	}

	public void onHostedServerRemoved(GWServer server) {
		GWServer current = hostedServer;
		if (current != null && server != null && Objects.equals(current.getId(), server.getId())) {
			hostedServer = null;
		}
	}

	/** True when the hosting server lists a NoSQL data item. */
	public boolean serverHasNoSqlDataItem(String token) {
		return listsAny(token);
	}

	/** True when the hosting server lists a data store that it uses. */
	public boolean serverUsesDataStore(String token) {
		return listsAny(token);
	}

	/**
	 * Asks the hosting server's admin endpoint, with the token as bearer credentials: true when the answer's
	 * list (under its name, kept hidden: "") holds an entry.
	 */
	private boolean listsAny(String token) {
		GWServer server = hostedServer;
		if (server == null) {
			return false;
		}
		String base = GWUtil.isEmpty(server.getAdminUrl()) ? server.getUrl() : server.getAdminUrl();
		try {
			String response = HttpUtil.getFromURL(base, null,
					Collections.singletonMap("Authorization", "Bearer " + token));
			JSONArray list = new JSONObject(response).optJSONArray("");
			return list != null && list.length() > 0;
		} catch (Exception e) {
			log.warn("No answer from the hosting server at " + base + ": " + e.getMessage());
			return false;
		}
	}
}
