package com.esri.gw.publish;

import com.esri.gw.util.json.JSONObject;

/** What the publishers of cloud services share: the retry limit of their requests and their error answers. */
public class CloudServiceManager {

	/** How many times a request to a cloud service resource is tried before giving up. */
	public static final Short HTTP_RESOURCE_MAX_RETRY = 3;

	/** The error answer of a failed request: a JSON object with the message under "error". */
	public static JSONObject getJsonErrorString(String message) {
		return new JSONObject().put("error", message);
	}
}
