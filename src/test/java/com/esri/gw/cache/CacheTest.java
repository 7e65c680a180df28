/*
 * Checks, on one webapp started with a one-second cache expiry and a login limit of two hits per
 * second, that the memory cache returns copies and expires and deletes entries, that the rate
 * limiter counts per name and lapses, and that the published memcached client stores and reads a
 * value.
 */
package com.esri.gw.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.WebAppServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.spy.memcached.MemcachedClient;

import org.junit.jupiter.api.Test;

class CacheTest
{
    @Test
    void cachesExpireRemoveAndLimitAndMemcachedStores() throws Exception
    {
        try(WebAppServer app = WebAppServer.start(Map.of("cacheExpirySeconds", "1", "loginRateLimit", "2", "loginRateLimitSeconds", "1")))
        {
            final MemoryCacheHashImpl cache = app.part(MemoryCacheHashImpl.class);
            final List<String> list = new ArrayList<String>(List.of("a"));
            cache.set("list", list);
            cache.set("kept", 60, "value");
            // Without seconds of its own this entry takes cacheExpirySeconds, 1, so it is gone
            // after the sleep below, unlike kept's 60.
            cache.set("gone", "value");
            ((List<?>)cache.get("list")).clear(); // a copy comes back: the cached list stays whole
            assertEquals(List.of("a"), cache.get("list"));
            cache.delete("kept");
            assertNull(cache.get("kept"));

            // the login limiter counts a name's hits in the cache: the second (loginRateLimit 2) blocks that name only,
            // and the count lapses loginRateLimitSeconds after the last hit
            final RateLimiter limiter = app.part(RateLimiter.class);
            limiter.hit("alice");
            assertFalse(limiter.hasReachedLimit("alice"));
            limiter.hit("alice");
            assertTrue(limiter.hasReachedLimit("alice"));
            assertFalse(limiter.hasReachedLimit("bob"));

            // 1100 ms passes both one-second windows: gone's expiry and the limiter's count since
            // alice's second hit.
            Thread.sleep(1100);
            assertNull(cache.get("gone"));
            assertFalse(limiter.hasReachedLimit("alice"));

            final MemcachedClient memcached = app.part(MemcachedClient.class);
            // The nanoTime suffix makes the key new on each run, so a value left on the memcached
            // server earlier can't pass the check.
            final String key = "gw-test-" + System.nanoTime();
            assertTrue(memcached.set(key, 60, "stored").get());
            assertEquals("stored", memcached.get(key));
        }
    }
}
