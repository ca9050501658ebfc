package com.calsarex.Ada.Dand.Masih;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so PendingIntents that differ only in their extras stay distinct.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
