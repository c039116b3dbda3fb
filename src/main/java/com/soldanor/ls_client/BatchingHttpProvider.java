package com.soldanor.ls_client;

import java.util.ArrayList;
import java.util.List;

/**
 * One POST of several request lines; each line gets its answer in order.
 */
class BatchingHttpProvider extends HttpProvider {

    /**
     * One monitor per line; a reader's index in this list is also the position of its answer in
     * the shared stream.
     */
    private final List<BatchMonitor> monitors = new ArrayList<BatchMonitor>();
    private MyLineReader answer = null;
    private PushConnException failure = null;
    private boolean sent = false;
    /**
     * Index of the reader allowed to read; each close moves it on by one.
     */
    private int turn = 0;

    BatchingHttpProvider(String address) {
        super(address);
    }

    synchronized boolean isEmpty() {
        return monitors.isEmpty();
    }

    synchronized BatchedLineReader newReader(BatchMonitor monitor) {
        monitors.add(monitor);
        return new BatchedLineReader(monitors.size() - 1);
    }

    /**
     * Posts the lines and hands the answer to the waiting readers; a batch
     * with no request is not posted.
     */
    void send() {
        // A batch is posted at most once; an empty one is only marked sent.
        if (!markSent() || isEmpty()) {
            return;
        }
        try {
            MyLineReader reader = new MyLineReader(connectAndGetAnswer(false), 1024);
            synchronized (this) {
                answer = reader;
                // Wakes the readers blocked in waitTurn.
                notifyAll();
            }
        } catch (PushConnException e) {
            fail(e);
        }
    }

    void abort() {
        markSent();
        fail(new PushConnException("Batch aborted"));
    }

    /**
     * Closes the batch to new lines and tells its monitors, once.
     * @return false if it was already closed.
     */
    private synchronized boolean markSent() {
        if (sent) {
            return false;
        }
        sent = true;
        // Each monitor is told once, since sent is checked first.
        for (BatchMonitor monitor : monitors) {
            monitor.onSent();
        }
        return true;
    }

    private synchronized void fail(PushConnException e) {
        failure = e;
        notifyAll();
    }

    /**
     * Reads the lines of one request's answer, once the answers before it are read.
     */
    class BatchedLineReader extends MyLineReader {

        private final int index;
        private boolean closed = false;

        BatchedLineReader(int index) {
            this.index = index;
        }

        private MyLineReader waitTurn() throws PushConnException {
            synchronized (BatchingHttpProvider.this) {
                // A failure ends the wait even if an answer is there; otherwise a reader waits for
                // the answer and for its own turn.
                while (failure == null && (answer == null || turn != index)) {
                    try {
                        BatchingHttpProvider.this.wait();
                    } catch (InterruptedException e) {
                        throw new PushConnException("Interrupted while waiting for the answer", e);
                    }
                }
                if (failure != null) {
                    // Every waiting reader gets the same exception object.
                    throw failure;
                }
                return answer;
            }
        }

        public String readLine() throws PushConnException {
            return waitTurn().readLine();
        }

        /**
         * Only closing hands the stream to the next reader, so a reader never closed blocks all
         * the readers after it.
         */
        public void close() throws Throwable {
            if (closed) {
                return;
            }
            // Marked before waiting, so a second close returns at once even if the first threw.
            closed = true;
            MyLineReader shared = waitTurn();
            boolean last;
            synchronized (BatchingHttpProvider.this) {
                turn++;
                last = turn == monitors.size();
                BatchingHttpProvider.this.notifyAll();
            }
            // With 3 readers, the third close makes turn 3, and only that close closes the shared
            // stream.
            if (last) {
                shared.close();
            }
        }
    }
}
