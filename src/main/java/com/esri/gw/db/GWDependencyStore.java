package com.esri.gw.db;

import com.esri.gw.data.GWDependenciesRebuildStatus;
import com.esri.gw.data.GWDependency;
import com.esri.gw.data.GWDependencyItem;

import java.util.List;

/**
 * Store of the dependencies between items, and of the state of a rebuild of them per account.
 */
public interface GWDependencyStore
{
	GWDependenciesRebuildStatus getDependenciesRebuildStatus(String accountId);

	/** @return the status as stored */
	GWDependenciesRebuildStatus addDependenciesRebuildStatus(GWDependenciesRebuildStatus status);

	void updateDependenciesRebuildStatus(GWDependenciesRebuildStatus status);

	void deleteDependenciesRebuildStatus(GWDependenciesRebuildStatus status);

	void addDependencies(List<GWDependency> dependencies);

	/** Removes every dependency from the item. */
	void deleteAllDependencyFor(GWDependencyItem item);
}
