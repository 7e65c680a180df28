/*
 * Declares how an account's dependency rebuild is started, stopped, updated and queried, by
 * account or by run, each answering with a status, plus adding dependencies for a list of items.
 */
package com.esri.gw.content;

import com.esri.gw.data.GWDependenciesRebuildStateType;
import com.esri.gw.data.GWDependenciesRebuildStatus;
import com.esri.gw.data.GWItem;

import java.util.List;

/**
 * Rebuilds the stored dependencies of the items of an account.
 */
public interface GWItemDependenciesRebuildManager {

	GWDependenciesRebuildStatus getRebuildDependenciesStatus(String accountId);

	GWDependenciesRebuildStatus getRebuildDependenciesStatusForRun(String runId);

	GWDependenciesRebuildStatus rebuildDependencies(String hostname, String accountId);

	GWDependenciesRebuildStatus stopRebuildDependencies(String hostname, String accountId);

	GWDependenciesRebuildStatus updateRebuildDependenciesStatus(String hostname, String accountId,
			GWDependenciesRebuildStateType type);

	ItemDependenciesRebuildResult addDependenciesForItems(List<GWItem> items);
}
