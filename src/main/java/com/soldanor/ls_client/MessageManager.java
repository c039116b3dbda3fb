/*
 * Holds one outgoing message together with its progressive number and a single final outcome,
 * which is either an abort carrying an exception or a processed ServerUpdateEvent. Whichever of
 * setAbort or setOutcome is called first wins, and later calls are refused. notifyListener then
 * reports that outcome to the optional listener. Every method is synchronized, so the outcome can
 * be set on one thread and reported on another.
 */
package com.soldanor.ls_client;

class MessageManager {

    /**
     * Stays 0 until enqueued is called; notifyListener passes whatever value is current at that
     * moment.
     */
    private int prog = 0;
    private Exception problem = null;
    private boolean aborted = false;
    private ServerUpdateEvent processed = null;
    private final MessageInfo message;
    private final SendMessageListener listener;

    MessageManager(MessageInfo message, SendMessageListener listener) {
        this.message = message;
        this.listener = listener;
    }

    synchronized void enqueued(int prog) {
        this.prog = prog;
    }

    synchronized int getProg() {
        return prog;
    }

    synchronized int getDelayTimeout() {
        return message.getDelayTimeout();
    }

    synchronized String getSequence() {
        return message.getSequence();
    }

    synchronized String getMessage() {
        return message.getMessage();
    }

    /**
     * Returns false and changes nothing once any outcome exists, so an abort can overwrite neither
     * a processed result nor an earlier abort's problem.
     */
    public synchronized boolean setAbort(Exception problem) {
        boolean accepted = true;
        if (!hasOutcome()) {
            aborted = true;
            this.problem = problem;
        } else {
            accepted = false;
        }
        return accepted;
    }

    /**
     * A null values argument is accepted but leaves processed null, so hasOutcome stays false and
     * a later abort or outcome can still be set.
     */
    public synchronized boolean setOutcome(ServerUpdateEvent values) {
        boolean accepted;
        if (!hasOutcome()) {
            processed = values;
            accepted = true;
        } else {
            accepted = false;
        }
        return accepted;
    }

    public synchronized boolean hasOutcome() {
        return aborted || processed != null;
    }

    /**
     * Throws PushServerException(13) if no outcome is set yet. With a null listener it returns
     * quietly. The outcome is not cleared, so a second call notifies again.
     */
    public synchronized void notifyListener() throws PushServerException {
        if (!hasOutcome()) {
            throw new PushServerException(13);
        }
        if (listener != null) {
            if (aborted) {
                listener.onAbort(message, prog, problem);
            } else if (processed != null) {
                // A processed event with a null error message counts as success; any non-null
                // message goes to onError with the event's error code.
                if (processed.getErrorMessage() == null) {
                    listener.onProcessed(message, prog);
                } else {
                    listener.onError(
                            processed.getErrorCode(),
                            processed.getErrorMessage(),
                            message,
                            prog);
                }
            }
        }
    }

}
