/*
 * Static helpers that open a connection for each call, prepare the SQL of a PreparedStatementData,
 * bind its parameters in order through prepare and bind, and run it. The query methods share
 * query, which may add LIMIT ? OFFSET ? and bind the page size and start after the data's own
 * parameters. doUpdateTransaction runs several statements on one connection with auto-commit off
 * and then restores the earlier mode. Connections, statements and result sets are closed by
 * try-with-resources, also when a step fails.
 */
package com.esri.gw.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

/**
 * Runs the statements of a PreparedStatementData on a DataSource. Query results come back as
 * rows of column values in text form (null for SQL null).
 */
public class DBUtil
{
	private DBUtil()
	{
	}

	public static String[][] doQuery(final PreparedStatementData data, final DataSource dataSource) throws SQLException
	{
		return query(data.getQueryStr(), data, dataSource, null);
	}

	/**
	 * @param start the first row, from 0
	 * @param num the number of rows at most
	 */
	public static String[][] doQueryWithLimit(final PreparedStatementData data, final DataSource dataSource,
			final int start, final int num) throws SQLException
	{
		// The extra values are bound after the data's parameters in this order, so LIMIT takes num
		// and OFFSET takes start; start 20 with num 10 returns rows 21 to 30 of the result.
		return query(data.getQueryStr() + " LIMIT ? OFFSET ?", data, dataSource, new int[] { num, start });
	}

	public static String[][] doQueryWithLimitAndOrderBy(final PreparedStatementData data, final DataSource dataSource,
			final int start, final int num, final String field, final boolean asc) throws SQLException
	{
		// field goes into the SQL text as given while the paging values are bound; asc true adds
		// ASC and false adds DESC, and the query string must not already end in its own ORDER BY
		// or LIMIT.
		return query(data.getQueryStr() + " ORDER BY " + field + (asc ? " ASC" : " DESC") + " LIMIT ? OFFSET ?", data,
				dataSource, new int[] { num, start });
	}

	/**
	 * @return the number of rows changed
	 */
	public static int doUpdate(final PreparedStatementData data, final DataSource dataSource) throws SQLException
	{
		try(Connection connection = dataSource.getConnection();
				PreparedStatement statement = prepare(connection, data.getQueryStr(), data, null))
		{
			return statement.executeUpdate();
		}
	}

	/**
	 * Runs the statements in one transaction: all are committed, or none when one fails.
	 *
	 * @return true when the statements were committed
	 */
	public static boolean doUpdateTransaction(final PreparedStatementData[] datas, final DataSource dataSource)
			throws SQLException
	{
		try(Connection connection = dataSource.getConnection())
		{
			// Remember the mode so that the finally block hands the connection back in the state
			// it came in.
			final boolean autoCommit = connection.getAutoCommit();
			// With auto-commit off, every executeUpdate below belongs to one transaction until
			// commit or rollback.
			connection.setAutoCommit(false);
			try
			{
				for(final PreparedStatementData data : datas)
				{
					// Each statement is closed as soon as it has run, but all of them share the
					// connection and therefore the transaction.
					try(PreparedStatement statement = prepare(connection, data.getQueryStr(), data, null))
					{
						statement.executeUpdate();
					}
				}
				connection.commit();
				// Success always returns true; a failure never returns false but rolls back and
				// rethrows.
				return true;
			}
			catch(final SQLException | RuntimeException e)
			{
				// Undo every statement run so far before passing the error on; a RuntimeException
				// is caught too, such as a ClassCastException from bind on a value of the wrong
				// type.
				connection.rollback();
				throw e;
			}
			finally
			{
				connection.setAutoCommit(autoCommit);
			}
		}
	}

	/**
	 * A statement that sets one column, the value first, then the key of the row.
	 */
	public static PreparedStatementData getSingleUpdatePreparedStatementData(final String query, final String key)
	{
		// Only the key is bound, at the first placeholder, so the query must hold exactly one ?
		// and carry any value in its own text.
		final PreparedStatementData data = new PreparedStatementData(1);
		data.setQueryStr(query);
		data.addParameter(0, key);
		return data;
	}

	public static PreparedStatementData getSingleUpdatePreparedStatementData(final String query, final String value,
			final String key)
	{
		// The value is bound as a STRING at the first placeholder and the key at the second.
		return getSingleUpdatePreparedStatementData(query, PreparedStatementData.ParameterType.STRING, value, key);
	}

	public static PreparedStatementData getSingleUpdatePreparedStatementData(final String query,
			final PreparedStatementData.ParameterType type, final Object value, final String key)
	{
		final PreparedStatementData data = new PreparedStatementData(2);
		data.setQueryStr(query);
		// value takes the first ? with the given type and key the second as a string; a null value
		// is bound as SQL NULL of that type by bind.
		data.addParameter(0, type, value);
		data.addParameter(1, key);
		return data;
	}

	private static String[][] query(final String sql, final PreparedStatementData data, final DataSource dataSource,
			final int[] extra) throws SQLException
	{
		try(Connection connection = dataSource.getConnection();
				PreparedStatement statement = prepare(connection, sql, data, extra);
				ResultSet resultSet = statement.executeQuery())
		{
			// The column count is read once from the metadata, so every row gets an array of that
			// width, even when no rows follow.
			final int columns = resultSet.getMetaData().getColumnCount();
			final List<String[]> rows = new ArrayList<String[]>();
			while(resultSet.next())
			{
				final String[] row = new String[columns];
				for(int i = 0; i < columns; i++)
				{
					// JDBC columns start at 1, hence i + 1; getString gives the value as text and
					// null for SQL NULL.
					row[i] = resultSet.getString(i + 1);
				}
				rows.add(row);
			}
			// No rows yields a zero-length array, never null.
			return rows.toArray(new String[rows.size()][]);
		}
	}

	private static PreparedStatement prepare(final Connection connection, final String sql,
			final PreparedStatementData data, final int[] extra) throws SQLException
	{
		final PreparedStatement statement = connection.prepareStatement(sql);
		try
		{
			// Placeholders start at 1: the data's parameters take 1 to n and the extra values
			// follow, so with two data parameters LIMIT binds at 3 and OFFSET at 4.
			int index = 1;
			for(final PreparedStatementData.Parameter parameter : data.getParameters())
			{
				bind(statement, index++, parameter);
			}
			if(extra != null)
			{
				for(final int value : extra)
				{
					statement.setInt(index++, value);
				}
			}
			return statement;
		}
		catch(final SQLException | RuntimeException e)
		{
			// The statement has not reached the caller's try-with-resources yet, so it is closed
			// here before the error goes on.
			statement.close();
			throw e;
		}
	}

	private static void bind(final PreparedStatement statement, final int index,
			final PreparedStatementData.Parameter parameter) throws SQLException
	{
		// A null parameter slot and a null value both become SQL NULL; a null slot has no type of
		// its own, so it is bound as VARCHAR.
		final Object value = parameter == null ? null : parameter.getValue();
		if(value == null)
		{
			statement.setNull(index, parameter == null ? Types.VARCHAR : sqlType(parameter.getType()));
			return;
		}
		switch(parameter.getType())
		{
			case BOOLEAN:
				// A Boolean is used directly, other values are parsed from their text: "TRUE"
				// gives true and any other text, such as "yes", gives false.
				statement.setBoolean(index, value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString()));
				break;
			case INTEGER:
				// A value that is not a Number throws ClassCastException; a larger Number is
				// narrowed by intValue, so 3000000000L becomes -1294967296.
				statement.setInt(index, ((Number) value).intValue());
				break;
			case LONG:
				statement.setLong(index, ((Number) value).longValue());
				break;
			case FLOAT:
				statement.setFloat(index, ((Number) value).floatValue());
				break;
			case DATE:
				statement.setDate(index, new java.sql.Date(((Date) value).getTime()));
				break;
			case TIMESTAMP:
				// A Timestamp is passed as it is, keeping its nanoseconds; any other Date is
				// converted from its milliseconds.
				statement.setTimestamp(index, value instanceof Timestamp ? (Timestamp) value : new Timestamp(((Date) value).getTime()));
				break;
			case OBJECT:
				statement.setObject(index, value);
				break;
			default:
				// STRING and any other type bind the value's toString text.
				statement.setString(index, value.toString());
				break;
		}
	}

	private static int sqlType(final PreparedStatementData.ParameterType type)
	{
		switch(type)
		{
			case BOOLEAN:
				return Types.BOOLEAN;
			case INTEGER:
				return Types.INTEGER;
			case LONG:
				return Types.BIGINT;
			case FLOAT:
				return Types.FLOAT;
			case DATE:
				return Types.DATE;
			case TIMESTAMP:
				return Types.TIMESTAMP;
			case OBJECT:
				// OBJECT has no concrete column type, so its nulls are bound as Types.NULL.
				return Types.NULL;
			default:
				return Types.VARCHAR;
		}
	}
}
