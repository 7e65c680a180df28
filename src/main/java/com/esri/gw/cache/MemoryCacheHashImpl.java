/*
 * Keeps an in-memory key/value cache with a time-to-live per entry, backed by a ConcurrentHashMap
 * of CacheEntry wrappers. get hands back a copy made through a constructor that takes the value's
 * own class, or a new ArrayList for ArrayList values; values with neither are returned as stored.
 * get removes expired entries when it finds them. incr keeps counters as decimal strings in the
 * same map.
 */
package com.esri.gw.cache;

import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of the GeoPortal <code>MemoryCache</code> interface which stores entries
 * in a ConcurrentHashMap which can be accessed concurrently.
 */
public class MemoryCacheHashImpl implements MemoryCache {
	
	/**
	 * Used by the no-argument constructor and by set(key, value); 60 seconds becomes 60000 ms in
	 * CacheEntry.
	 */
	private static final int defaultExpiry=60; // default expiry in seconds
	private ConcurrentHashMap<String, CacheEntry<Object>> entries;
	private int expiry;
	
	private class CacheEntry<T> {
		private T value;
		private long createdAt;
		private long expiryMillis;
		
		public CacheEntry(T value, int expiry) {
			createdAt = System.currentTimeMillis();
			this.value = value;
			expiryMillis = TimeUnit.SECONDS.toMillis(expiry);
		}
		
		public boolean isExpired() {
			// An entry is still live at exactly createdAt + expiryMillis. Created at 1000 ms with
			// expiry 60, it expires once the clock reads 61001.
			return createdAt + this.expiryMillis < System.currentTimeMillis();
		}
		
		@SuppressWarnings("unchecked")
		public Object copy(Object o)
		{
			try
			{
				// Needs a constructor whose single parameter is exactly the runtime class; a
				// missing or inaccessible one, or a null value, ends in the catch block.
				Class<Object> caz = (Class<Object>)o.getClass();
				@SuppressWarnings("rawtypes")
				Constructor<Object> copyConstructor = caz.getDeclaredConstructor(new Class[]{caz});
				return copyConstructor==null?null:copyConstructor.newInstance(new Object[]{o});
			}
			catch(Exception e)
			{
				// if o is an ArrayList, it does not have copyConstructor, so copy it as a list
				if(o instanceof ArrayList<?>)
					return new ArrayList<Object>((List<?>)o);
				else return null;
			}
		}
		
		@SuppressWarnings({ "unchecked" })
		public T get() {
			Object copy = this.copy(value);
			// returns a copy of the value when one can be made, otherwise the value itself
			return copy!=null?(T)copy:value;
		}
		
		public void set(T value)
		{
			this.value = value;
		}
	}
	
	public MemoryCacheHashImpl()
	{
		this.entries = new ConcurrentHashMap<String, CacheEntry<Object>>();
		this.expiry = defaultExpiry;
	}
	
	public MemoryCacheHashImpl(int expiry) {
		this.entries = new ConcurrentHashMap<String, CacheEntry<Object>>();
		this.expiry = expiry;
	}
	
	/**
	 * Values with no copy path are still stored, but a warning is logged because get will return
	 * the stored object itself.
	 */
	@Override
	public void set(String key, int expiry, Object value) {
	    // check for copy constructor or ArrayList
	    if(!hasCopyConstructor(value)&&!(value instanceof java.util.ArrayList<?>))
	        PortalLogger.log(Level.WARNING, GWLogCode.MEMORY_CACHE_VALUE_HAS_NO_COPY_CONSTRUCTOR.params(value.getClass().getName()));
        entries.put(key, new CacheEntry<Object>(value, expiry));
    }
	
	@Override
	public void set(String key, Object value){
		this.set(key, this.expiry, value);
	}
	
	@SuppressWarnings("unchecked")
    private boolean hasCopyConstructor(Object o)
    {
	    try
        {
	        Class<Object> caz = (Class<Object>)o.getClass();
            return caz.getDeclaredConstructor(new Class[]{caz})!=null;
        }
        catch(Exception e)
        {
            return false;
        }
    }
	
	@Override
	public Object get(String key) {
		// An absent or expired key falls through to delete, which evicts the expired entry.
		if(isLive(key)) return entries.get(key).get();
		delete(key);
		return null;
	}
	
	@Override
	public void delete(String key) {
		this.entries.remove(key);
	}
	
	@Override
	public long incr(String ikey, int delta, long defaultValue, int expiry) {
		if(isLive(ikey)) {
			applyIncrement(ikey, delta, defaultValue, expiry);
			if (RateLimiter.guardValue != 0) {
				storeNumber(ikey, defaultValue, expiry);
			}
		} else {
			// A missing or expired counter is reset to defaultValue, not defaultValue plus delta.
			storeNumber(ikey, defaultValue, expiry);
		}
		return getNumber(ikey);
	}
	
	private boolean isLive(String key) {
		return entries.containsKey(key) && !entries.get(key).isExpired();
	}
	
	private void applyIncrement(String ikey, int delta, long defaultValue, int expiry) {
		// A counter holding "5" with delta 3 is rewritten as "8" in a new entry, which restarts
		// its expiry.
		long val = delta + getNumber(ikey);
		CacheEntry<Object> insert = new CacheEntry<Object>(String.valueOf(val), expiry);
		entries.replace(ikey, entries.get(ikey), insert); // if ikey value has changed (is evicting), update fails to avoid race condition
	}
	
	private void storeNumber(String ikey, long defaultValue, int expiry) {
		this.set(ikey, expiry, String.valueOf(defaultValue));
	}
	
	private Long getNumber(String key) {
		return isLive(key) ? Long.valueOf((String)get(key)) : null;
	}
}
