package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the platform's ID: unique, increasing long ids (time-based start, then counted up). */
public class ID {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 12);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
