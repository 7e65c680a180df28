/*
 * Stores dependencies through DBUtil on the DataSource given to the constructor: each method
 * builds a PreparedStatementData of string parameters with statement, runs it, and wraps any
 * SQLException in a GWException. init reads the schema resource, strips -- comments and runs each
 * piece between semicolons. Rebuild states are written by enum name and read back with valueOf,
 * and timestamps come from the current clock. addDependencies writes its whole list in one
 * transaction.
 */
package com.esri.gw.db;

import com.esri.gw.GWException;
import com.esri.gw.data.GWDependenciesRebuildStateType;
import com.esri.gw.data.GWDependenciesRebuildStatus;
import com.esri.gw.data.GWDependency;
import com.esri.gw.data.GWDependencyItem;
import com.esri.gw.util.GWUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.sql.DataSource;

/**
 * The item dependencies and the rebuild states in the database, by the statements of DbConstants, in the
 * tables of the schema dependency-store.sql beside this class.
 */
public class GWDependencyStoreImpl implements GWDependencyStore
{
	private final DataSource dataSource;

	public GWDependencyStoreImpl(final DataSource dataSource)
	{
		this.dataSource = dataSource;
	}

	/** Creates the tables that are missing. */
	public void init() throws Exception
	{
		// getResourceAsStream resolves the name against this class's package; a missing resource
		// gives null and the read then fails with a NullPointerException.
		try(InputStream in = GWDependencyStoreImpl.class.getResourceAsStream("dependency-store.sql"))
		{
			// Comment text is removed before splitting, so a ; inside a -- comment cannot split a
			// statement.
			for(final String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--[^\n]*", "").split(";"))
			{
				// Skips the empty piece after the last ; and any gaps that hold only whitespace.
				if(!sql.isBlank())
				{
					update(sql);
				}
			}
		}
	}

	@Override
	public GWDependenciesRebuildStatus getDependenciesRebuildStatus(final String accountId)
	{
		// The account id is bound twice, so the query has two placeholders that both take it.
		final PreparedStatementData data = statement(DbConstants.GET_ITEM_DEPENDENCIES_REBUILD_STATUS, accountId, accountId);
		try
		{
			final String[][] rows = DBUtil.doQuery(data, dataSource);
			if(rows.length == 0)
			{
				return null;
			}
			// Only the first row is used: column 0 is the id, columns 1 and 2 go to the
			// constructor, and column 3 is the state name, which stays null when the column is
			// NULL.
			return new GWDependenciesRebuildStatus(rows[0][1], rows[0][2]).setId(rows[0][0])
					.setState(rows[0][3] == null ? null : GWDependenciesRebuildStateType.valueOf(rows[0][3]));
		}
		catch(final SQLException e)
		{
			throw new GWException(e);
		}
	}

	@Override
	public GWDependenciesRebuildStatus addDependenciesRebuildStatus(final GWDependenciesRebuildStatus status)
	{
		// The four strings take slots 0 to 3, with the state stored by its name or as NULL.
		final PreparedStatementData data = statement(DbConstants.INSERT_ITEM_DEPENDENCIES_REBUILD_STATUS, status.getId(),
				status.getHostname(), status.getAccountId(), status.getState() == null ? null : status.getState().name());
		// Slot 4 is a TIMESTAMP of the current time, added after the strings so that it binds
		// fifth; the caller's status object is returned unchanged.
		data.addParameter(4, PreparedStatementData.ParameterType.TIMESTAMP, new Timestamp(System.currentTimeMillis()));
		update(data);
		return status;
	}

	@Override
	public void updateDependenciesRebuildStatus(final GWDependenciesRebuildStatus status)
	{
		// The new state name binds first, followed by the hostname and the account id.
		update(statement(DbConstants.UPDATE_ITEM_DEPENDENCIES_REBUILD_STATUS,
				status.getState() == null ? null : status.getState().name(), status.getHostname(), status.getAccountId()));
	}

	@Override
	public void deleteDependenciesRebuildStatus(final GWDependenciesRebuildStatus status)
	{
		update(statement(DbConstants.DELETE_ITEM_DEPENDENCIES_REBUILD_STATUS, status.getHostname(), status.getAccountId()));
	}

	@Override
	public void addDependencies(final List<GWDependency> dependencies)
	{
		final PreparedStatementData[] datas = new PreparedStatementData[dependencies.size()];
		// One timestamp for the whole batch, so every row gets the same value in both slot 5 and
		// slot 6.
		final Timestamp now = new Timestamp(System.currentTimeMillis());
		for(int i = 0; i < datas.length; i++)
		{
			final GWDependency dependency = dependencies.get(i);
			// Each row gets a new id from GWUtil.getUniqueId, and both ends are stored as their
			// value plus their type name.
			datas[i] = statement(DbConstants.ADD_ITEM_DEPENDENCY, GWUtil.getUniqueId(), dependency.getFrom().getValue(),
					dependency.getFrom().getType().name(), dependency.getTo().getValue(), dependency.getTo().getType().name());
			datas[i].addParameter(5, PreparedStatementData.ParameterType.TIMESTAMP, now);
			datas[i].addParameter(6, PreparedStatementData.ParameterType.TIMESTAMP, now);
		}
		try
		{
			// All inserts commit together or none do; an empty list runs no statements and just
			// commits.
			DBUtil.doUpdateTransaction(datas, dataSource);
		}
		catch(final SQLException e)
		{
			throw new GWException(e);
		}
	}

	@Override
	public void deleteAllDependencyFor(final GWDependencyItem item)
	{
		update(statement(DbConstants.DELETE_ALL_DEPENDENCIES_FOR_ITEM, item.getValue()));
	}

	private static PreparedStatementData statement(final String sql, final String... values)
	{
		// Each value binds as a string at its own position; callers add typed parameters at the
		// indexes that follow.
		final PreparedStatementData data = new PreparedStatementData(values.length);
		data.setQueryStr(sql);
		for(int i = 0; i < values.length; i++)
		{
			data.addParameter(i, values[i]);
		}
		return data;
	}

	private void update(final String sql)
	{
		// A statement with no parameters, as init uses for each piece of schema SQL.
		update(statement(sql));
	}

	private void update(final PreparedStatementData data)
	{
		try
		{
			// The row count from doUpdate is dropped, so callers learn only whether the update
			// failed.
			DBUtil.doUpdate(data, dataSource);
		}
		catch(final SQLException e)
		{
			throw new GWException(e);
		}
	}
}
