/*
 * The AtomicInteger hands distinct codes to concurrent callers until the int counter wraps past
 * Integer.MAX_VALUE.
 */
package com.mivorio.dev746621.app851884;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide request codes for PendingIntents: 1, 2, 3, ...
 */
public class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    static int next() {
        return last.incrementAndGet();
    }
}
