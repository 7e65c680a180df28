/*
 * Mutable bean for a repeating job: id, message type, JSON body, interval in seconds, last start
 * time and generation, each set and read through plain accessors. toString joins id, type and
 * generation with spaces, giving for example "j1 SHARE_ITEM 3".
 */
package com.esri.gw.async;

import com.esri.gw.util.json.JSONObject;

import java.util.Date;

/**
 * A job that is run again every so many seconds; its generation tells runs apart.
 */
public class CronJob
{
	private String id;
	private JobMessageType type;
	private JSONObject body;
	/**
	 * Stored as given; nothing here checks that it is positive.
	 */
	private int runIntervalSeconds;
	/**
	 * Null until set. The Date object itself is kept, so later changes made to it through another
	 * reference show here.
	 */
	private Date lastStart;
	private int generation;

	public String getId()
	{
		return id;
	}

	public void setId(final String id)
	{
		this.id = id;
	}

	public JobMessageType getType()
	{
		return type;
	}

	public void setType(final JobMessageType type)
	{
		this.type = type;
	}

	public JSONObject getBody()
	{
		return body;
	}

	public void setBody(final JSONObject body)
	{
		this.body = body;
	}

	public int getRunIntervalSeconds()
	{
		return runIntervalSeconds;
	}

	public void setRunIntervalSeconds(final int runIntervalSeconds)
	{
		this.runIntervalSeconds = runIntervalSeconds;
	}

	public Date getLastStart()
	{
		return lastStart;
	}

	public void setLastStart(final Date lastStart)
	{
		this.lastStart = lastStart;
	}

	public int getGeneration()
	{
		return generation;
	}

	public void setGeneration(final int generation)
	{
		this.generation = generation;
	}

	@Override
	public String toString()
	{
		return id + " " + type + " " + generation;
	}
}
