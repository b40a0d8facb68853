package com.evnerel.dieselist.utils;

import java.util.concurrent.atomic.AtomicReference;

public class CurrentTimeId {
    /**
     * Holds the last id issued. It is seeded with the clock at class load.
     */
    private static AtomicReference<Long> currentTime = new AtomicReference<>(System.currentTimeMillis());

    /**
     * If another thread wins the compare-and-set, the loop retries. Two calls within the same
     * millisecond 1000 return 1000 and 1001.
     */
    public static Long nextId() {
        Long now = System.currentTimeMillis();
        // if the clock has not advanced, take the last id plus one so ids stay unique and increasing
        Long current;
        do {
            current = currentTime.get();
            now = now > current ? now : current + 1;
        } while (!currentTime.compareAndSet(current, now));
        return now;
    }
}
