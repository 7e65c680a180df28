/*
 * Contract to save audit events one at a time and to read back a filtered history of events for a
 * type and id between two dates, a page at a time.
 */
package com.esri.gw.db;

import com.esri.gw.data.GWAuditEvent;
import com.esri.gw.search.GWSearchResults;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Store of audit events.
 */
public interface DBAudit
{
	void saveEvent(GWAuditEvent event);

	GWSearchResults<GWAuditEvent> getHistory(String type, String id, Date fromDate, Date toDate, String start, int num,
			boolean desc, Map<String, List<String>> filters);
}
