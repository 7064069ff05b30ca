package com.dordalio.songs.ikhits;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent its own request code.
 */
final class RequestIdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    private RequestIdGenerator()
    {
    }

    static int next()
    {
        return lastId.incrementAndGet();
    }
}
