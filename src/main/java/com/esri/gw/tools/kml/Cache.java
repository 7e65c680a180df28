package com.esri.gw.tools.kml;

import com.esri.gw.content.objectstore.IObjectStore;
import com.esri.gw.content.objectstore.ObjectNotFoundException;
import com.esri.gw.content.objectstore.ObjectStoreException;
import com.esri.gw.util.json.JSONWriter;

import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;

/**
 * <b>Title: Cache</b><br>
 */
public class Cache {

	// flag that mean if to use cache ot not 
	private boolean useCache = false;
	// refresh flag
	private boolean refresh = false;
	private ThreadLocal<String> servletUrl = new ThreadLocal<String>(); 
	private IObjectStore objectStore = null;
	private int  expirationTime;


	private static final String[] strings;
	static {
		// decode the XOR-encoded string constants
		String[] arrayOfString = { "", "", "", "", "", "", "", "", "", "" };
		for (int arrayOfStringIndex = 0; arrayOfStringIndex < arrayOfString.length; arrayOfStringIndex++)
		{
			char[] arrayOfChar = arrayOfString[arrayOfStringIndex].toCharArray();
			int i = 0;
			while (i < arrayOfChar.length)
			{
				int m;
				switch (i % 5)
				{
				case 0: 
					m = 75;
					break;
				case 1: 
					m = 5;
					break;
				case 2: 
					m = 13;
					break;
				case 3: 
					m = 122;
					break;
				default: 
					m = 114;
				}
				arrayOfChar[i] = ((char)(arrayOfChar[i] ^ m));
				i++;
			}
			arrayOfString[arrayOfStringIndex] = new String(arrayOfChar).intern();
		}
		strings = arrayOfString;
	}



	/**
	 * 
	 * <b>Description:</b><br> Getter for get the servlet url.
	 * @return the servlet url
	 */
	public String getServletUrl() {
		return servletUrl.get();
	}

	/**
	 * 
	 * <b>Description:</b><br> Setter for set the servlet url.
	 * 
	 * @param servletUrl
	 * 					The servlet url to set
	 */
	public void setServletUrl(String servletUrl) {
		this.servletUrl.set(servletUrl);
	}


	/**
	 * 
	 * <b>Description:</b><br> Check if use cache.
	 * @return true if to use cache
	 */
	public boolean isUseCache() {
		return useCache;

	}

	/**
	 * 
	 * <b>Description:</b><br> setter for set use cache flag.
	 * @param useCache The use cache flag to set
	 */
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;

	}

	/**
	 * 
	 * <b>Description:</b><br> getter for get the object store.
	 * @return the object store
	 */
	public IObjectStore getObjectStore() {
		return objectStore;
	}

	/**
	 * 
	 * <b>Description:</b><br> Setter for set the object store.
	 * @param objectStore The object store to set
	 */
	public void setObjectStore(IObjectStore objectStore) {
		this.objectStore = objectStore;
	}


	/**
	 * 
	 * <b>Description:</b><br> setter for set the expiration time.
	 * @param expirationTime The expiration time to set, in minutes
	 */
	public void setExpirationTime(int expirationTime) {
		this.expirationTime = expirationTime;
	}

	/**
	 * 
	 * <b>Description:</b><br> Setter for set the refresh flag.
	 * @param refresh The refresh flag to set
	 */
	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	/**
	 * 
	 * <b>Description:</b><br> Getter for get the refresh flag.
	 * @return the refresh flag
	 */
	public boolean getRefresh() {
		return refresh; 
	}


	/**
	 * 
	 * <b>Description:</b><br> put object to the cache.
	 * @param key The key of the object to put
	 * @param obj The object to put
	 */
	public void putObject(String key, Object obj) {

		if (!useCache) {
			return;
		}
		try {
			if (objectStore != null) {
				if (obj == null) {
					return;
				}
				objectStore.put(key, obj);
			}
		} catch (ObjectStoreException e) {
			// ignore. this is cache.
		}
	}

	/**
	 * 
	 * <b>Description:</b><br> get object form cache.
	 * @param key The key of the needed object
	 * @return the object of the key (or null if dont have one or it has expired)
	 */
	public Object getObject(String key) {

		if (!useCache) {
			return null;
		}
		Object returnValue = null;
		try {
			if (objectStore != null) {
				// get cache expiration time:
				Calendar c = Calendar.getInstance();
				c.add(Calendar.MINUTE, -expirationTime);
				Date since = c.getTime();

				// check if cache object has expired:
				if (!objectStore.getInfo(key).getLastModified().before(since)) {
					returnValue = objectStore.getAsObject(key);
				}

			}

		} catch (ObjectNotFoundException e) {
			// ignore. this is cache.
		} catch (ObjectStoreException e) {
			// ignore. this is cache.
		}

		return returnValue;

	}
		

	/**
	 * 
	 * <b>Description:</b><br> Delete the expired objects from the cache.
	 */
	public void clearCache() {

		if (!useCache) {
			return;
		}

		
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, -expirationTime);
		Date since = c.getTime();

		if (objectStore != null) {
			String className = objectStore.getClass().getName();
			if (className.compareToIgnoreCase(strings[8]) == 0 ) {
				return;
			}
			try {
				String[] members = objectStore.keys(strings[7]);
				String key;

				for (String member : members) {
					key = member;

					//  if cache object has expired then delete the object
					if (objectStore.getInfo(key).getLastModified().before(since)) {
						objectStore.delete(key);
					}
				};

			} catch (Exception e) {
				return;
			}

		}
	} 


	/**
	 * 
	 * <b>Description:</b><br> create key for the object store
	 * @param str the value the key is made from
	 * @return the key
	 */
	public String createKey(String str) {

		StringBuilder fileStrBuffer = new StringBuilder(); 
		Formatter formatFilename = new Formatter(fileStrBuffer, null);
		formatFilename.format(strings[9], str.hashCode());
		formatFilename.close();

		return fileStrBuffer.toString();
	}
	public void printDebug(JSONWriter writer) {

		writer.key(strings[5]);

		if (!useCache) {
			writer.value(strings[0]);
			return; 
		}


		writer.array();

		if (objectStore != null) {
			try {
				String className = objectStore.getClass().getName();
				writer.value(strings[4] + className + "");
				String[] members = objectStore.keys(strings[1]);
				if (members != null) {
					String key;

					for (String member : members) {
						key = member;
						Date objectTime = objectStore.getInfo(key).getLastModified();

						writer.value(key + strings[6] + objectTime.toString());
					}			
				}
				else {
					writer.value(strings[2]);
				}
			} catch (Exception e) {
				writer.value(strings[3]);
			}
		}
		writer.endArray();
	}
}
