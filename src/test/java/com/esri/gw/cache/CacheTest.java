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
        try(WebAppServer app = WebAppServer.start(Map.of("cacheExpirySeconds", "1", "loginRateLimit", "3")))
        {
            final MemoryCacheHashImpl cache = app.part(MemoryCacheHashImpl.class);
            final List<String> list = new ArrayList<String>(List.of("a"));
            cache.set("list", list);
            cache.set("kept", 60, "value");
            cache.set("gone", "value");
            ((List<?>)cache.get("list")).clear(); // a copy comes back: the cached list stays whole
            assertEquals(List.of("a"), cache.get("list"));
            cache.delete("kept");
            assertNull(cache.get("kept"));
            Thread.sleep(1100);
            assertNull(cache.get("gone"));

            final RateLimiter limiter = app.part(RateLimiter.class);
            for(int i = 0; i < 3; i++)
            {
                assertFalse(limiter.hasReachedLimit("alice"));
                limiter.hit("alice");
            }
            assertTrue(limiter.hasReachedLimit("alice"));
            assertFalse(limiter.hasReachedLimit("bob"));

            final MemcachedClient memcached = app.part(MemcachedClient.class);
            final String key = "gw-test-" + System.nanoTime();
            assertTrue(memcached.set(key, 60, "stored").get());
            assertEquals("stored", memcached.get(key));
        }
    }
}
