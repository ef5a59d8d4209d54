package com.valredex.musicaoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the process lives, such as PendingIntent request codes.
 */
public final class IdGenerator {

    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return next.getAndIncrement();
    }
}
