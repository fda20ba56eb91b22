/*
 * Generates UUIDv7 strings that start with a 48-bit millisecond timestamp followed by a 12-bit
 * counter, so ids made in this JVM sort in creation order. The static lastMillis and sequence are
 * shared by all callers and change only under the class lock.
 */
package com.talvero.common.util;

import java.security.SecureRandom;

/**
 * 时间有序的 UUIDv7（小写、带连字符、36 位）
 */
public final class Uuid7 {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static long lastMillis;

    private static long sequence;

    private Uuid7() {
    }

    public static String next() {
        long millis;
        long seq;
        synchronized (Uuid7.class) {
            // Taking the max keeps the timestamp from stepping back when the clock is set back.
            millis = Math.max(System.currentTimeMillis(), lastMillis);
            if (millis == lastMillis) {
                seq = ++sequence;
                if (seq > 0xFFF) {
                    // Counter exhausted within one millisecond: borrow the next one.
                    millis++;
                    // Example: the call that would make sequence 0x1000 instead stamps lastMillis
                    // + 1 with a new random start. While the clock still reads the earlier
                    // millisecond, max keeps returning the borrowed one and the counter continues.
                    seq = sequence = RANDOM.nextInt(0x800);
                }
            } else {
                // A random start below 0x800 leaves at least 2,048 increments before the counter
                // passes 0xFFF.
                seq = sequence = RANDOM.nextInt(0x800);
            }
            lastMillis = millis;
        }
        // Bits 12 to 15 carry version 7 and the low 12 bits the counter.
        long msb = (millis << 16) | 0x7000L | seq;
        // Clearing the top two bits and then setting the highest one gives variant bits 10, with
        // 62 random bits below.
        long lsb = (RANDOM.nextLong() & 0x3FFFFFFFFFFFFFFFL) | 0x8000000000000000L;
        return new java.util.UUID(msb, lsb).toString();
    }
}
