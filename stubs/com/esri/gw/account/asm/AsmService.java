package com.esri.gw.account.asm;

import com.esri.gw.HttpException;
import com.esri.gw.data.GWUser;
import com.esri.gw.util.json.JSONObject;

/**
 * Stand-in for the account subscription service, the billing service that activates paid subscriptions,
 * validates their tokens and meters and reports their usage. No such service can be had here: it answers
 * unpaid. No code activates, no token validates, nothing is metered and no usage is reported.
 */
public class AsmService {

	/** The account that the activation code pays for: none, so it is refused. */
	public String activate(String code, GWUser user) {
		throw new HttpException(403, "No subscription activates here");
	}

	/** Whether the subscription token is valid: none is. */
	public boolean validate(String token) {
		return false;
	}

	/** Meters a usage event: nothing is metered. */
	public void meterUsageEvent(String orgId, long startTime, long endTime, String etype, String stype, String name,
			String task, long count, long credits, String username, String appId, String appOrgId, String deviceId) {
	}

	/** The usage report of the account: no usage, an empty report. */
	public JSONObject usageReport(String accountId, String startDate, String endDate, String etype, String stype,
			String name, String task, String groupby, String period, String vars, String appId, String deviceId,
			String userOrgId, String appOrgId, String userName) {
		return new JSONObject();
	}
}
