/*
 * Holds one process-wide generation counter that starts at 1. advance increments it atomically,
 * and isCurrent checks a stored value against the latest one.
 */
package io.weltenor.client.scheduler;

import java.util.concurrent.atomic.AtomicLong;

public final class ResourceGenerationTracker {
    private static final AtomicLong GENERATION = new AtomicLong(1L);

    private ResourceGenerationTracker() {
    }

    public static long current() {
        return GENERATION.get();
    }

    public static long advance() {
        long value = GENERATION.incrementAndGet();
        // If the counter overflows to a non-positive value, it restarts at 1, so returned
        // generations stay positive.
        if (value <= 0L) {
            GENERATION.set(1L);
            return 1L;
        }
        return value;
    }

    public static boolean isCurrent(long generation) {
        return generation == GENERATION.get();
    }
}
