/*
 * Hands out request codes from one process-wide counter that increments atomically, so concurrent
 * callers never get the same code within a run.
 */
package com.bradator.jordansandhupunjabisongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. With flag 0 the system hands back an existing PendingIntent
 * (with its old extras) for an equal intent and the same code, and PendingIntents outlive the
 * process, so the count starts from the clock rather than from 0 each run.
 */
public final class RequestCodes {
    /**
     * The millisecond clock cast to int keeps only its low 32 bits, so the starting value may be
     * negative.
     */
    private static final AtomicInteger lastCode = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodes() {
    }

    /** A new request code each call. */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
