/*
 * Collects control requests into one POST while a batch is open, and otherwise posts each request
 * alone. getAnswer adds a request's parameters as a line to the current BatchingHttpProvider under
 * the manager's lock, and returns a reader for that line's share of the answer. A batch is sent
 * when a line no longer fits, when its monitor's expected count is reached, when another batch
 * starts, or on closeBatch. Sends and aborts run after the lock is released, so a slow POST does
 * not block other callers.
 */
package com.soldanor.ls_client;

import java.util.HashMap;

/**
 * Puts the requests of an open batch in one POST, a line each.
 */
class BatchManager {

    /**
     * Passed to addLine with every line; changed only through setLimit.
     */
    private int limit = 0;
    private BatchingHttpProvider batch = null;

    synchronized void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Starting a batch while one is open sends the open one, after the new one is already in
     * place.
     */
    void startBatch(String url) {
        BatchingHttpProvider previous;
        synchronized (this) {
            previous = batch;
            batch = new BatchingHttpProvider(url);
        }
        if (previous != null) {
            previous.send();
        }
    }

    void closeBatch() {
        BatchingHttpProvider toSend;
        synchronized (this) {
            toSend = batch;
            batch = null;
        }
        if (toSend != null) {
            toSend.send();
        }
    }

    void abortBatch() {
        BatchingHttpProvider toAbort;
        synchronized (this) {
            toAbort = batch;
            batch = null;
        }
        if (toAbort != null) {
            toAbort.abort();
        }
    }

    MyLineReader getAnswer(String url, HashMap<String,String> params, BatchMonitor monitor) throws PushConnException {
        BatchingHttpProvider full = null;
        BatchingHttpProvider complete = null;
        MyLineReader reader = null;
        synchronized (this) {
            if (batch != null) {
                boolean added = batch.addLine(params, limit);
                // If even a fresh, empty batch rejects the line, the request is not retried and
                // goes alone below.
                if (!added && !batch.isEmpty()) {
                    // the line does not fit: the batch goes and another starts
                    full = batch;
                    batch = new BatchingHttpProvider(url);
                    added = batch.addLine(params, limit);
                }
                if (added) {
                    reader = batch.newReader(monitor);
                    // Once the monitor's expected count is reached, the batch is detached, so
                    // later requests go unbatched until startBatch is called again.
                    if (monitor.onJoined()) {
                        complete = batch;
                        batch = null;
                    }
                }
            }
        }
        // full is sent before complete, so lines keep their order across the two POSTs.
        if (full != null) {
            full.send();
        }
        if (complete != null) {
            complete.send();
        }
        try {
            if (reader == null) {
                reader = getNotBatchedAnswer(url, params);
            }
        } finally {
            // told also when the request went alone or failed, so that the requests waiting for it move on
            monitor.notifyListener();
        }
        return reader;
    }

    /**
     * Posts one request on its own connection and wraps its answer in a reader with a 1024 buffer.
     */
    MyLineReader getNotBatchedAnswer(String url, HashMap<String,String> params) throws PushConnException {
        HttpProvider provider = new HttpProvider(url);
        return new MyLineReader(provider.doPost(params, false), 1024);
    }
}
