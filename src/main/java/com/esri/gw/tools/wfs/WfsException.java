/*
 * Exception whose message is built from an ordered list of detail strings, filled by the
 * constructors and addDetail and joined when getMessage is called.
 */
package com.esri.gw.tools.wfs;

import java.util.ArrayList;
import java.util.List;

/**
 * General exception for WFS GIS services
 * 
 *
 */

public class WfsException extends Exception
{
	List<String> details = new ArrayList<String>();
	WfsException()
	{
	}
	WfsException(String detail)
	{
		this.details.add(detail);
	}
	WfsException(String[] details)
	{
		for (int i = 0; i < details.length; i++) {
			this.details.add(details[i]);
		}
	}
	WfsException(List<String> details)
	{
		for (int i = 0; i < details.size(); i++) {
			this.details.add(details.get(i));
		}
	}
	
	void addDetail(String detail)
	{
		this.details.add(detail);
	}
	
	public Object[] getDetails()
	{
		return this.details.toArray();
	}
	
	@Override
	public String getMessage()
	{
		String message = super.getMessage();
		for (int i = 0; i < this.details.size(); i++) {
			// No constructor passes a message to Exception, so the super message starts as null
			// and is treated as empty; details "a" and "b" yield " a b", and no details yield
			// null.
			message = (message == null ? "" : message) + " " + this.details.get(i);
		}
		return message;
	}
}
