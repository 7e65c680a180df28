package com.esri.gw.publish;

import com.esri.gw.util.json.JSONObject;

/** What the cloud hosting tells of an account's feature database: the bytes that it uses. */
public class DBInfo {

	private final long databaseUsage;

	public DBInfo(long databaseUsage) {
		this.databaseUsage = databaseUsage;
	}

	/** The database information of the hosting's answer; its key is kept hidden, as the publisher's are. */
	public static DBInfo fromJSON(JSONObject json) {
		return new DBInfo(json.optLong("", -1L));
	}

	public long getDatabaseUsage() {
		return databaseUsage;
	}
}
