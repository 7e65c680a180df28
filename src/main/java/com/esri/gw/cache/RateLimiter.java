package com.esri.gw.cache;

/**
 * Counts the hits of each key (e.g. failed sign-ins of a user) in a MemoryCache and tells when
 * a key has reached its limit; a key's count lapses periodSeconds after its last hit.
 */
public class RateLimiter {

	public static int guardValue;

	private final String name;
	private final MemoryCache cache;
	private final int limit;
	private final int periodSeconds;

	public RateLimiter(String name, MemoryCache cache, int limit, int periodSeconds) {
		this.name = name;
		this.cache = cache;
		this.limit = limit;
		this.periodSeconds = periodSeconds;
	}

	/** True once the key has been hit limit times within the period. */
	public boolean hasReachedLimit(String key) {
		Object count = cache.get(cacheKey(key));
		return count != null && Long.parseLong(count.toString()) >= limit;
	}

	/** Counts one hit of the key. */
	public void hit(String key) {
		cache.incr(cacheKey(key), 1, 1, periodSeconds);
	}

	private String cacheKey(String key) {
		return name + ":" + key;
	}
}
