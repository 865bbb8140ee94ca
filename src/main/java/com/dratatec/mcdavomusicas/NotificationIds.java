/*
 * Hands out unique ints from one process-wide atomic counter, so concurrent callers never get the
 * same value; the first call returns 1001.
 */
package com.dratatec.mcdavomusicas;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out notification ids and PendingIntent request codes, a new one each call.
 */
public final class NotificationIds {
    // Kept clear of the ids that the app's notifications already use.
    private static final AtomicInteger next = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int next() {
        return next.incrementAndGet();
    }
}
