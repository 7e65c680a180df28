package com.esri.gw.db;

import java.util.ArrayList;
import java.util.List;

/**
 * The text of one SQL statement and the values bound to its parameters, by position from 0.
 */
public class PreparedStatementData
{
	/** The type a value is bound with. */
	public enum ParameterType
	{
		STRING, BOOLEAN, INTEGER, LONG, FLOAT, DATE, TIMESTAMP, OBJECT
	}

	/** A value and the type it is bound with. */
	public static class Parameter
	{
		private final ParameterType type;
		private final Object value;

		Parameter(final ParameterType type, final Object value)
		{
			this.type = type;
			this.value = value;
		}

		public ParameterType getType()
		{
			return type;
		}

		public Object getValue()
		{
			return value;
		}
	}

	public static int mode;

	private String queryStr;
	private final List<Parameter> parameters;

	public PreparedStatementData()
	{
		this(0);
	}

	/**
	 * @param size the number of parameters expected; more may be added
	 */
	public PreparedStatementData(final int size)
	{
		parameters = new ArrayList<Parameter>(Math.max(size, 0));
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(final String queryStr)
	{
		this.queryStr = queryStr;
	}

	public void addParameter(final int index, final String value)
	{
		addParameter(index, ParameterType.STRING, value);
	}

	public void addParameter(final int index, final ParameterType type, final Object value)
	{
		while(parameters.size() <= index)
		{
			parameters.add(null);
		}
		parameters.set(index, new Parameter(type, value));
	}

	/** Binds the values in order, the first at the index given. */
	public void addParameters(final int start, final List<String> values)
	{
		for(int i = 0; i < values.size(); i++)
		{
			addParameter(start + i, values.get(i));
		}
	}

	public List<Parameter> getParameters()
	{
		return parameters;
	}
}
