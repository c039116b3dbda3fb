/*
 * Hands queued messages to the ServerManager one at a time on a shared daemon thread pool, and
 * schedules batch closes through the BatchMonitor. Two counters track messages waiting to join a
 * batch and messages batched but not yet processed. A status moves between EMPTY, BATCHING and
 * SENDING as those counters change. enqueueMessage starts the send chain, the BatchListener
 * callback onMessageBatched continues it, and onProcessed runs once per polled message to settle
 * the status.
 */
package com.soldanor.ls_client;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class MessageParallelizer implements BatchListener {
    /**
     * BATCHING is set when messages wait to join a batch, EMPTY when both counters reach zero, and
     * SENDING once a batch close has been scheduled.
     */
    private static final int BATCHING = 2;
    private static final int EMPTY = 1;
    private static final int SENDING = 3;
    /**
     * Static, so every instance shares one cached pool; the threads are daemons, so they do not
     * keep the JVM alive.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SendMessage thread");
            t.setDaemon(true);
            return t;
        }
    });

    private ConcurrentLinkedQueue <MessageManager> queue = new ConcurrentLinkedQueue <MessageManager> ();
    private int status = EMPTY;
    private int waitingToBeBatched = 0;
    private int batched = 0;
    private BatchMonitor monitor;
    private ServerManager manager;

    public MessageParallelizer(BatchMonitor monitor, ServerManager manager) {
        this.monitor = monitor;
        // Registers this object so that the monitor can call onMessageBatched.
        monitor.setListener(this);
        this.manager = manager;
    }

    void enqueueMessage(MessageManager message, int prog) throws PhaseException {
        synchronized(this){
            if(status == EMPTY){
                status = BATCHING;
            }
            queue.add(message);
            waitingToBeBatched++;
            // Only the message that makes the count 1 starts a send task; later ones are picked up
            // by onMessageBatched. For example, enqueue A then B: the count goes to 1 (task
            // started), then 2 (no task); when A is batched the count drops to 1 and a new task
            // polls B.
            if(waitingToBeBatched == 1){
                batchMessage();
            }
        }
    }

    public synchronized void onMessageBatched(){
        waitingToBeBatched--;
        batched++;
        batchMessage();
        // Only the first batched message after a BATCHING period schedules a batch close.
        if(status == BATCHING){
            prepareCloseBatch();
            status = SENDING;
        }
    }

    synchronized void onProcessed(){
        batched--;
        // If both counters are 0, nothing is left and the status is EMPTY. If some batched
        // messages remain, another close is scheduled. If none remain but messages are still
        // waiting, the status returns to BATCHING.
        if(batched == 0 && waitingToBeBatched == 0) {
            status = EMPTY;
        } else if(batched>0) {
            prepareCloseBatch();
            status = SENDING;
        } else {
            status = BATCHING;
        }
    }

    void prepareCloseBatch(){
        threadPool.submit(new Runnable() {
            public void run() {
                // Holding the monitor lock makes the emptiness check, the close and the new batch
                // one step with respect to other code that locks the monitor.
                synchronized(monitor){
                    if(!monitor.isEmpty()) {
                        manager.closeMessageBatch();
                        try {
                            manager.batchMessageRequests(0);
                        } catch (PhaseException e) {
                            //can be ignored, checks on phases are to be done on monitor
                        }
                    }
                }
            }
        });
    }

    synchronized void batchMessage(){
        threadPool.submit(new Runnable() {
            public void run (){
                // poll returns null when the queue is empty, and the task then does nothing.
                MessageManager message = queue.poll();
                if(message != null){
                    try {
                        // On PhaseException the chain is continued by calling onMessageBatched
                        // directly. The finally block calls onProcessed for every polled message,
                        // whether sending succeeded or threw.
                        manager.sendMessage(message, message.getProg());
                    } catch (PhaseException e1) {
                        // the request never reached the batch, so the next message is sent all the same
                        onMessageBatched();
                    } catch (PushConnException | PushServerException | PushUserException
                            | SubscrException e2) {
                        //can be ignored, checks on phases are to be done on monitor
                    } finally {
                        onProcessed();
                    }
                }
            }
        });
    }

}
