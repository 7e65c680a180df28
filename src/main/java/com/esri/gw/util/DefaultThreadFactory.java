/*
 * Creates threads for an executor, named prefix-1, prefix-2 and so on, each one a daemon thread.
 */
package com.esri.gw.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after a prefix and a running number.
 */
public class DefaultThreadFactory implements ThreadFactory
{
    private final String prefix;
    /**
     * incrementAndGet keeps the numbers unique even when threads are created concurrently.
     */
    private final AtomicInteger count = new AtomicInteger();

    public DefaultThreadFactory(final String prefix)
    {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(final Runnable runnable)
    {
        final Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
        // Daemon threads do not keep the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    }
}
