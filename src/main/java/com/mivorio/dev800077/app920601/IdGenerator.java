package com.mivorio.dev800077.app920601;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that tell the app's PendingIntents apart.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
