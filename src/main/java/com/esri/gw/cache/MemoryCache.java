package com.esri.gw.cache;

/**
 * A cache of values under keys that expire after a number of seconds.
 */
public interface MemoryCache {

	/** Stores the value under the key for expiry seconds. */
	void set(String key, int expiry, Object value);

	/** Stores the value under the key for the cache's default time. */
	void set(String key, Object value);

	/** The value under the key, or null when there is none or it expired. */
	Object get(String key);

	/** Removes the value under the key. */
	void delete(String key);

	/**
	 * Adds delta to the number under the key, or stores defaultValue when there is none; the
	 * number lives expiry seconds from then on.
	 *
	 * @return the number now under the key
	 */
	long incr(String key, int delta, long defaultValue, int expiry);
}
