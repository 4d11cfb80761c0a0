/*
 * Issues ints from one AtomicInteger, so concurrent callers never receive the same value.
 */
package com.vellerio.saydmutawliyousefmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids for notifications and request codes for PendingIntents. Every call returns a new
 * value. The counter is seeded from the clock, so a restarted process does not reuse the code of a
 * PendingIntent that is still alive with old extras.
 */
final class NotificationIds {
    /**
     * The mask keeps the seed below 2^30, so about a billion increments pass before the int would
     * overflow into negatives.
     */
    private static final AtomicInteger counter =
            new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    static int next() {
        return counter.incrementAndGet();
    }
}
