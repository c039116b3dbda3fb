package com.soldanor.ls_client;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the requests that joined a batch and tells its listener at each one.
 */
class BatchMonitor {

    /**
     * The count of requests after which the batch is sent; 0 for no limit.
     */
    private final int expected;
    /**
     * Requests that joined and are not yet sent; onSent takes them off.
     */
    private final AtomicInteger joined = new AtomicInteger();
    /**
     * Volatile because the listener may be set on one thread and read on another.
     */
    private volatile BatchListener listener;

    BatchMonitor(int expected) {
        this.expected = expected;
    }

    void setListener(BatchListener listener) {
        this.listener = listener;
    }

    boolean isEmpty() {
        return joined.get() == 0;
    }

    /**
     * @return true when the expected count of requests has joined.
     */
    boolean onJoined() {
        // With expected 0 the count, starting at 1, never equals it, so 0 means no limit; with 3,
        // the third join returns true.
        return joined.incrementAndGet() == expected;
    }

    /**
     * One request that had joined has been sent.
     */
    void onSent() {
        joined.decrementAndGet();
    }

    void notifyListener() {
        BatchListener current = listener;
        if (current != null) {
            current.onMessageBatched();
        }
    }
}
