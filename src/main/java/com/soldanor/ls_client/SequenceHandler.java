/*
 * Holds the guaranteed messages of one sequence, numbering them from 1 upward as they are enqueued
 * and releasing each only once it has an outcome. Every method synchronizes on the handler, so
 * numbering, lookups and removals from different threads do not interleave.
 */
package com.soldanor.ls_client;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The messages of one sequence, in the order of their progressive numbers.
 */
class SequenceHandler {

    private final LinkedList<MessageManager> messages = new LinkedList<MessageManager>();
    /**
     * Last number handed out, so the first message enqueued gets 1, the next 2, and so on.
     */
    private int lastProg = 0;

    /**
     * Gives the message the next progressive number of the sequence and keeps it.
     */
    synchronized int enqueue(MessageManager message) {
        lastProg++;
        message.enqueued(lastProg);
        messages.add(message);
        return lastProg;
    }

    synchronized MessageManager getMessage(int prog) {
        for (MessageManager message : messages) {
            if (message.getProg() == prog) {
                return message;
            }
        }
        return null;
    }

    synchronized MessageManager[] getMessages() {
        return messages.toArray(new MessageManager[0]);
    }

    synchronized MessageManager ifFirstHasOutcomeExtractIt() {
        // Only the head is examined, so a message with an outcome stays queued while an earlier
        // one still lacks its own.
        if (!messages.isEmpty() && messages.getFirst().hasOutcome()) {
            return messages.removeFirst();
        }
        return null;
    }

    synchronized MessageManager ifHasOutcomeExtractIt(int prog) {
        for (Iterator<MessageManager> it = messages.iterator(); it.hasNext(); ) {
            MessageManager message = it.next();
            if (message.getProg() == prog) {
                if (message.hasOutcome()) {
                    it.remove();
                    return message;
                }
                return null;
            }
        }
        return null;
    }
}
